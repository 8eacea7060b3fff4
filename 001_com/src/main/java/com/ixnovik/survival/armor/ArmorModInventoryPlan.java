/*
 * Picks the inventory slot where a removed modification stack can go whole, recording that slot's
 * contents before and after as defensive copies.
 */
package com.ixnovik.survival.armor;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * Copies are taken on construction and on every read, so holders cannot change the planned stacks.
 */
record ArmorModInventoryPlan(int inventorySlot, ItemStack before, ItemStack after) {
    ArmorModInventoryPlan {
        if (inventorySlot < 0) throw new IllegalArgumentException("inventorySlot must not be negative");
        before = before.copy();
        after = after.copy();
        if (after.isEmpty()) throw new IllegalArgumentException("planned inventory result must not be empty");
    }

    /** Prefers merging into a matching stack that has room; otherwise uses the first empty slot that fits. */
    static Optional<ArmorModInventoryPlan> plan(List<ItemStack> snapshot, ItemStack returned, int inventoryStackLimit) {
        if (returned.isEmpty()) throw new IllegalArgumentException("returned modification must not be empty");
        ArmorModInventoryPlan firstEmpty = null;
        for (int index = 0; index < snapshot.size(); index++) {
            ItemStack before = snapshot.get(index);
            int slotLimit = Math.min(inventoryStackLimit, returned.getMaxStackSize());
            // Slots that cannot take the full count are skipped, so nothing is split; with a limit
            // of 64, a matching stack of 60 cannot take 5.
            if (slotLimit - before.getCount() < returned.getCount()) continue;
            if (before.isEmpty()) {
                if (firstEmpty == null) firstEmpty = new ArmorModInventoryPlan(index, before, returned);
                continue;
            }
            // A matching stack anywhere wins over an earlier empty slot, which is used only when
            // no merge fits.
            if (ItemStack.isSameItemSameComponents(before, returned)) {
                ItemStack merged = before.copy();
                merged.grow(returned.getCount());
                return Optional.of(new ArmorModInventoryPlan(index, before, merged));
            }
        }
        return Optional.ofNullable(firstEmpty);
    }

    @Override public ItemStack before() { return before.copy(); }
    @Override public ItemStack after() { return after.copy(); }
}
