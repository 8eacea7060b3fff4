/*
 * Plans moving stacks from a pocket into a backpack. Each pocket stack first tops up backpack
 * stacks with the same item and components, then fills empty slots in order. Whatever does not fit
 * stays in the remainder pocket, which keeps the source's schema and capacity. The plan also
 * reports whether any count changed.
 */
package com.ixnovik.survival.equipment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class BackpackLegacyTransfer {
    private BackpackLegacyTransfer() {}

    public static Plan plan(BackpackContentsData existing, PocketContentsData source) {
        List<ItemStack> backpack = new ArrayList<>(existing.items());
        List<ItemStack> pocket = new ArrayList<>(source.items());
        boolean changed = false;
        // Shrinking remaining in place changes the pocket list element, and that list becomes the
        // remainder.
        for (ItemStack remaining : pocket) {
            if (remaining.isEmpty()) continue;
            int before = remaining.getCount();
            // First top up matching stacks, then fill empty slots.
            for (ItemStack target : backpack) {
                if (remaining.isEmpty()) break;
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(remaining, target)) continue;
                // Math.max guards against an over-full target. For example, a count of 70 with a
                // maximum of 64 gives a capacity of 0.
                int capacity = Math.max(0, target.getMaxStackSize() - target.getCount());
                int moved = Math.min(capacity, remaining.getCount());
                if (moved > 0) {
                    target.grow(moved);
                    remaining.shrink(moved);
                }
            }
            for (int slot = 0; slot < backpack.size() && !remaining.isEmpty(); slot++) {
                if (backpack.get(slot).isEmpty()) {
                    // For example, 100 of an item that stacks to 64 fills one empty slot with 64
                    // and the next with 36.
                    int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                    if (moved > 0) {
                        backpack.set(slot, remaining.copyWithCount(moved));
                        remaining.shrink(moved);
                    }
                }
            }
            // changed becomes true once any pocket stack lost items. A stack that fit nowhere
            // leaves it unchanged.
            changed |= remaining.getCount() != before;
        }
        return new Plan(changed, backpack,
                new PocketContentsData(source.schemaVersion(), source.capacity(), pocket));
    }

    public record Plan(boolean changed, List<ItemStack> items, PocketContentsData remainder) {
        public Plan {
            // The plan stores its own copies and hands out fresh copies, so editing returned lists
            // or stacks leaves the plan intact.
            List<ItemStack> copies = items.stream().map(ItemStack::copy).toList();
            items = copies;
        }

        public List<ItemStack> items() {
            return items.stream().map(ItemStack::copy).toList();
        }
    }
}
