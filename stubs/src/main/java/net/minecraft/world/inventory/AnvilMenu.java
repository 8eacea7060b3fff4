// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The anvil: two of the same damageable item make the left one repaired by the durability the right one has left
 *  (2 levels); the stand-in knows no enchanting, renaming or repair materials. */
public class AnvilMenu extends ItemCombinerMenu {
    public int repairItemCountCost;
    private String itemName;
    private final DataSlot cost = DataSlot.standalone();

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId, inventory, access);
        addDataSlot(cost);
    }

    @Override
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        ItemStack result = ItemStack.EMPTY;
        int levels = 0;
        repairItemCountCost = 0;
        if (!left.isEmpty() && !right.isEmpty() && left.isDamageableItem() && left.is(right.getItem())) {
            result = left.copy();
            result.setDamageValue(left.getDamageValue() - (right.getMaxDamage() - right.getDamageValue()));
            levels = 2;
        }
        resultSlots.setItem(0, result);
        setCost(levels);
    }

    public int getCost() {
        return cost.get();
    }

    public void setCost(int value) {
        cost.set(value);
    }
}
