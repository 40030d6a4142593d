// Stand-in for Curios' stack handler: a row of slots.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();

    ItemStack getStackInSlot(int index);

    void setStackInSlot(int index, ItemStack stack);

    boolean isItemValid(int index, ItemStack stack);
}
