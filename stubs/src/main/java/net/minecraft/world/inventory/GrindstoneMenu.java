// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The grindstone: two inputs (top, bottom), a result, then the player's inventory. Two of the same damageable item
 *  merge into one with the durability of both; the stand-in knows no enchantments to take off, so nothing else gives
 *  a result. A change of the inputs makes the result anew. */
public class GrindstoneMenu extends AbstractContainerMenu {
    private final Container resultSlots = new ResultContainer();
    private final Container repairSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };

    public GrindstoneMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        addSlot(new Slot(repairSlots, 0, 49, 19));
        addSlot(new Slot(repairSlots, 1, 49, 40));
        addSlot(new Slot(resultSlots, 0, 129, 34));
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == repairSlots) createResult();
    }

    private void createResult() {
        ItemStack top = repairSlots.getItem(0);
        ItemStack bottom = repairSlots.getItem(1);
        ItemStack result = ItemStack.EMPTY;
        if (!top.isEmpty() && !bottom.isEmpty() && top.isDamageableItem() && top.is(bottom.getItem())) {
            result = mergeItems(top, bottom);
        }
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    private ItemStack mergeItems(ItemStack first, ItemStack second) {
        ItemStack merged = first.copyWithCount(1);
        int left = first.getMaxDamage() - first.getDamageValue() + second.getMaxDamage() - second.getDamageValue();
        merged.setDamageValue(merged.getMaxDamage() - left);
        return merged;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
