// Stand-in for Curios' handler of one slot type: regular and cosmetic stacks and a render flag a slot.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    List<Boolean> getRenders();

    void updateActiveState(int index);
}
