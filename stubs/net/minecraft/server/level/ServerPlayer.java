// Stand-in for Minecraft's ServerPlayer: a player on the server, known by identity.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;

public final class ServerPlayer {
    private static final RegistryAccess REGISTRY_ACCESS = new RegistryAccess();

    public RegistryAccess registryAccess() {
        return REGISTRY_ACCESS;
    }
}
