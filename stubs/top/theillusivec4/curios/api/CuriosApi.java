// Stand-in for the Curios API entry point: keeps each player's Curios inventory, if the player has one.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<ServerPlayer, ICuriosItemHandler> INVENTORIES = new HashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(ServerPlayer player) {
        return Optional.ofNullable(INVENTORIES.get(player));
    }

    // Where Curios attaches the inventory to the player; the host (example or test) calls it here.
    public static void setCuriosInventory(ServerPlayer player, ICuriosItemHandler inventory) {
        INVENTORIES.put(player, inventory);
    }
}
