// Stand-in for the revive mod's snapshot: the payload stored in the grave, and copies of the
// stacks to drop if the payload cannot be used.
package de.selrivik.better_revive.api;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record AddonInventorySnapshot(CompoundTag data, List<ItemStack> fallbackStacks) {
    public static AddonInventorySnapshot empty() {
        return new AddonInventorySnapshot(new CompoundTag(), List.of());
    }
}
