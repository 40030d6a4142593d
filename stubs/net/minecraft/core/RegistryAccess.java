// Stand-in for Minecraft's RegistryAccess. There are no registries here, so the serialization
// context is the format's ops as they are.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public final class RegistryAccess {
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) {
        return ops;
    }
}
