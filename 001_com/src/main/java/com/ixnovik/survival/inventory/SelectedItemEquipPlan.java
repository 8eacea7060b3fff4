/*
 * Computes, without touching any live slot, the three stacks that result from wearing one item
 * taken from a source stack. The stored stacks and every accessor return are copies, so neither
 * callers nor the plan can change each other's stacks.
 */
package com.ixnovik.survival.inventory;

import net.minecraft.world.item.ItemStack;

/** Final stack contents for one equip swap; wearing a new stack never inflates a source stack. */
record SelectedItemEquipPlan(ItemStack equippedAfter, ItemStack sourceAfter, ItemStack displaced) {
    SelectedItemEquipPlan {
        equippedAfter = equippedAfter.copy();
        sourceAfter = sourceAfter.copy();
        displaced = displaced.copy();
    }

    /**
     * Example: source of 3 and a worn helmet gives equipped 1, source 2, and the helmet displaced.
     * With a source of 1 and replacement allowed, the source slot receives the helmet and nothing
     * is displaced. An empty source throws.
     */
    static SelectedItemEquipPlan create(final ItemStack source, final ItemStack currentItem,
            final boolean allowSourceReplacement) {
        if (source.isEmpty()) {
            throw new IllegalArgumentException("equipment source must not be empty");
        }
        final ItemStack equipped = source.copyWithCount(1);
        final ItemStack sourceAfter = source.copy();
        sourceAfter.shrink(1);
        if (currentItem.isEmpty()) {
            return new SelectedItemEquipPlan(equipped, sourceAfter, ItemStack.EMPTY);
        }
        if (sourceAfter.isEmpty() && allowSourceReplacement) {
            return new SelectedItemEquipPlan(equipped, currentItem, ItemStack.EMPTY);
        }
        return new SelectedItemEquipPlan(equipped, sourceAfter, currentItem);
    }

    @Override
    public ItemStack equippedAfter() {
        return equippedAfter.copy();
    }

    @Override
    public ItemStack sourceAfter() {
        return sourceAfter.copy();
    }

    @Override
    public ItemStack displaced() {
        return displaced.copy();
    }
}
