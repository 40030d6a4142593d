// Stand-in for Curios' working handler of one slot type: as many regular as cosmetic slots, each
// visible at first, and all accepting items by one rule.
package top.theillusivec4.curios.api.type.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class CurioStacksHandler implements ICurioStacksHandler {
    private final IDynamicStackHandler stacks;
    private final IDynamicStackHandler cosmeticStacks;
    private final List<Boolean> renders;

    public CurioStacksHandler(int slots) {
        this(slots, stack -> true);
    }

    public CurioStacksHandler(int slots, Predicate<ItemStack> accepts) {
        stacks = new DynamicStackHandler(slots, accepts);
        cosmeticStacks = new DynamicStackHandler(slots, accepts);
        renders = new ArrayList<>(Collections.nCopies(slots, true));
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public List<Boolean> getRenders() {
        return renders;
    }

    // Curios applies the item's equipped effects here; the stand-in has none to apply.
    @Override
    public void updateActiveState(int index) {
    }
}
