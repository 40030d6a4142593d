// Stand-in for the revive mod's API entry point: keeps the registered grave inventory addons for
// the host (here the example) and tells grave compasses apart.
package de.selrivik.better_revive.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class BetterReviveApi {
    private static final List<GraveInventoryAddon> ADDONS = new ArrayList<>();

    private BetterReviveApi() {
    }

    public static void registerGraveInventoryAddon(GraveInventoryAddon addon) {
        ADDONS.add(addon);
    }

    public static List<GraveInventoryAddon> graveInventoryAddons() {
        return List.copyOf(ADDONS);
    }

    public static boolean isGraveCompass(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem().equals("better_revive:grave_compass");
    }
}
