// Stand-in for Curios' working stack handler: a fixed number of slots that accept items by a rule.
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * Slots start empty and their number never changes; isItemValid ignores the index and tests only
 * the stack.
 */
public final class DynamicStackHandler implements IDynamicStackHandler {
    private final ItemStack[] stacks;
    private final Predicate<ItemStack> accepts;

    public DynamicStackHandler(int slots, Predicate<ItemStack> accepts) {
        stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
        this.accepts = accepts;
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int index) {
        return stacks[index];
    }

    @Override
    public void setStackInSlot(int index, ItemStack stack) {
        stacks[index] = stack;
    }

    @Override
    public boolean isItemValid(int index, ItemStack stack) {
        return accepts.test(stack);
    }

    @Override
    public String toString() {
        return Arrays.toString(stacks);
    }
}
