// Stand-in for the revive mod's addon type: moves a mod's own inventory into the grave at death
// and back at revival.
package de.selrivik.better_revive.api;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface GraveInventoryAddon {
    Identifier id();

    AddonInventoryTransaction beginCapture(ServerPlayer player);

    AddonInventoryRestoreTransaction beginRestore(ServerPlayer player, CompoundTag encoded);

    void restore(ServerPlayer player, CompoundTag encoded) throws Exception;

    int removeMatchingItems(ServerPlayer player, Predicate<ItemStack> matcher);
}
