// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's inventory: 36 item slots, then the equipment slots, and the selected hotbar slot. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    /** Container slots 36 and up map to these equipment slots. */
    private static final List<EquipmentSlot> EQUIPMENT_SLOTS = List.of(
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD,
            EquipmentSlot.OFFHAND, EquipmentSlot.BODY, EquipmentSlot.SADDLE);

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    /** Whether a stack may feed vanilla crafting; the stand-in knows no reason to refuse one. */
    public static boolean isUsableForCrafting(ItemStack stack) { return true; }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot");
        this.selected = slot;
    }

    public ItemStack getSelectedItem() { return items.get(selected); }

    public int getTimesChanged() { return timesChanged; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack held = items.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && held.getCount() < getMaxStackSize(held)) return i;
        }
        return -1;
    }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    /** Puts the stack into a stack of the same item with room, else a free slot; the given stack is emptied by what went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot >= 0) {
                ItemStack held = items.get(slot);
                int moved = Math.min(stack.getCount(), getMaxStackSize(held) - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            } else {
                slot = getFreeSlot();
                if (slot < 0) return false;
                items.set(slot, stack.copyWithCount(Math.min(stack.getCount(), getMaxStackSize(stack))));
                stack.shrink(items.get(slot).getCount());
            }
            setChanged();
        }
        return true;
    }

    /** The first slot holding the ingredient that can join the grid's stack (any, when the grid is empty); -1 if none. */
    public int findSlotMatchingCraftingIngredient(Holder<Item> ingredient, ItemStack gridStack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty() && stack.is(ingredient)
                    && (gridStack.isEmpty() || ItemStack.isSameItemSameComponents(gridStack, stack))) return i;
        }
        return -1;
    }

    /** Adds the stack, dropping what does not fit (the stand-in has no world to drop it in). */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
    }

    @Override
    public int getContainerSize() { return items.size() + EQUIPMENT_SLOTS.size(); }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < items.size()) return items.get(slot);
        int equipment = slot - items.size();
        return equipment >= 0 && equipment < EQUIPMENT_SLOTS.size() ? player.getItemBySlot(EQUIPMENT_SLOTS.get(equipment)) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) {
            items.set(slot, stack);
        } else if (slot - items.size() >= 0 && slot - items.size() < EQUIPMENT_SLOTS.size()) {
            player.setItemSlot(EQUIPMENT_SLOTS.get(slot - items.size()), stack);
        }
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack held = getItem(slot);
        if (held.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = held.split(amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack held = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return held;
    }

    @Override
    public void setChanged() { timesChanged++; }

    @Override
    public boolean stillValid(Player player) { return player.isAlive(); }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
