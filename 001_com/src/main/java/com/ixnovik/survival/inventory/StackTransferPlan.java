/*
 * Plans stack moves on MutableSlot working copies instead of real slots, so a caller can inspect
 * or discard the outcome. transfer tops up matching partial stacks and then fills empty slots, for
 * each eligible source in order. consolidateAndSort rebuilds the slot contents from scratch. It
 * merges equal stacks, orders them, and finds a complete slot assignment by augmenting-path
 * matching, writing nothing unless every stack gets a slot. Every fit test combines a slot's
 * acceptance predicate with its count limit.
 */
package com.ixnovik.survival.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Deterministically transfers or compacts item stacks between working slot copies.
 *
 * <p>Stacks only merge with the same item and components and never exceed the
 * smaller of the item's and the slot's limit.
 */
public final class StackTransferPlan {
    private StackTransferPlan() {
    }

    /**
     * Moves eligible source stacks into the targets in source order, first
     * topping up matching partial stacks and then filling empty compatible
     * targets. Returns the number of items moved.
     */
    public static int transfer(
            final List<MutableSlot> sources,
            final List<MutableSlot> targets,
            final Predicate<ItemStack> eligible
    ) {
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(targets, "targets");
        Objects.requireNonNull(eligible, "sourceFilter");
        int moved = 0;

        // Sources are changed in place; their stacks shrink by whatever was moved out.
        for (final MutableSlot source : sources) {
            final ItemStack stack = source.stack();
            if (stack.isEmpty() || !eligible.test(stack)) {
                continue;
            }
            final int before = stack.getCount();
            mergeExisting(stack, targets);
            fillEmpty(stack, targets);
            // The count lost by each source is the amount moved; topping up never creates items,
            // so the sum equals the items placed in targets.
            moved += before - stack.getCount();
        }

        return moved;
    }

    /**
     * Merges equal stacks, sorts them (most constrained first, then by item id)
     * and assigns each to a slot it fits. If no complete assignment exists, the
     * slots remain unchanged and false is returned.
     */
    public static boolean consolidateAndSort(final List<MutableSlot> targets) {
        Objects.requireNonNull(targets, "slots");
        final var desired = new ArrayList<ItemStack>();

        for (final MutableSlot target : targets) {
            // A copy is used so that building the desired list never changes the slots before an
            // assignment is found.
            final ItemStack stack = target.stack().copy();
            if (stack.isEmpty()) {
                continue;
            }

            for (final ItemStack existing : desired) {
                if (stack.isEmpty()) {
                    break;
                }
                // Merging here uses only the item's own maximum, not any slot's limit; a slot that
                // caps lower shows up later when fits rejects the stack.
                if (ItemStack.isSameItemSameComponents(stack, existing)) {
                    final int moved = Math.min(
                            stack.getCount(),
                            existing.getMaxStackSize() - existing.getCount());
                    if (moved > 0) {
                        existing.grow(moved);
                        stack.shrink(moved);
                    }
                }
            }

            // Leftovers are split into full stacks; 100 of an item whose maximum is 64 become 64
            // and 36.
            while (!stack.isEmpty()) {
                final int count = Math.min(stack.getCount(), stack.getMaxStackSize());
                desired.add(stack.copyWithCount(count));
                stack.shrink(count);
            }
        }

        // Stacks that fit the fewest slots sort first. Item id, then component hash, then count
        // break ties, so equal input always gives the same order.
        desired.sort(Comparator
                .comparingInt((ItemStack stack) -> fittingSlotCount(targets, stack))
                .thenComparing(stack -> BuiltInRegistries.ITEM
                        .getKey(stack.getItem())
                        .toString())
                .thenComparingInt(ItemStack::hashItemAndComponents)
                .thenComparingInt(ItemStack::getCount));
        // More stacks than slots can never be placed, so the method fails before trying.
        if (desired.size() > targets.size()) {
            return false;
        }

        // assignments maps each slot to an index in desired, with -1 for empty. A fresh visited
        // array for each stack lets every search start over.
        final int[] assignments = new int[targets.size()];
        Arrays.fill(assignments, -1);
        // The first failure returns false before the write loop below, so the slots remain
        // unchanged.
        for (int item = desired.size() - 1; item >= 0; item--) {
            if (!assign(item, desired, targets, assignments, new boolean[targets.size()])) {
                return false;
            }
        }

        for (int slot = 0; slot < targets.size(); slot++) {
            final int item = assignments[slot];
            targets.get(slot).set(item < 0 ? ItemStack.EMPTY : desired.get(item));
        }
        return true;
    }

    /**
     * Tries each free fitting slot in order. If a slot is taken, it tries to move the previous
     * occupant to another slot recursively. visited stops a search from revisiting a slot and
     * looping.
     */
    private static boolean assign(
            final int item,
            final List<ItemStack> desired,
            final List<MutableSlot> targets,
            final int[] assignments,
            final boolean[] visited
    ) {
        final ItemStack stack = desired.get(item);
        for (int slot = 0; slot < targets.size(); slot++) {
            if (visited[slot] || !fits(targets.get(slot), stack)) {
                continue;
            }
            visited[slot] = true;
            final int previous = assignments[slot];
            if (previous < 0 || assign(previous, desired, targets, assignments, visited)) {
                assignments[slot] = item;
                return true;
            }
        }
        return false;
    }

    private static int fittingSlotCount(
            final List<MutableSlot> targets, final ItemStack stack) {
        return (int) targets.stream()
                .filter(target -> fits(target, stack))
                .count();
    }

    private static boolean fits(final MutableSlot target, final ItemStack stack) {
        // A slot that accepts the item still rejects a stack larger than its limit; with a limit
        // of 16, a stack of 20 does not fit.
        return target.accepts(stack) && stack.getCount() <= target.maxCount(stack);
    }

    /**
     * Returns a filter matching the exact item variants currently present in
     * the given slots.
     */
    public static Predicate<ItemStack> exactVariantsPresentIn(
            final List<MutableSlot> slots) {
        // The variants are copied when the filter is built, so later changes to these slots do not
        // change what the filter matches.
        final List<ItemStack> variants = slots.stream()
                .map(MutableSlot::stack)
                .filter(stack -> !stack.isEmpty())
                .map(ItemStack::copy)
                .toList();
        return candidate -> variants.stream().anyMatch(variant ->
                ItemStack.isSameItemSameComponents(variant, candidate));
    }

    private static void mergeExisting(
            final ItemStack stack, final List<MutableSlot> targets) {
        for (final MutableSlot target : targets) {
            if (stack.isEmpty()) {
                return;
            }
            final ItemStack existing = target.stack();
            if (existing.isEmpty()
                    || !ItemStack.isSameItemSameComponents(existing, stack)
                    || !target.accepts(stack)) {
                continue;
            }

            // Example: existing 60, item maximum 64, slot limit 100, incoming 10. The limit is 64
            // and 4 items move. If existing already exceeds the limit, moved is negative and the
            // guard skips the slot.
            final int limit = Math.min(
                    existing.getMaxStackSize(), target.maxCount(stack));
            final int moved = Math.min(stack.getCount(), limit - existing.getCount());
            if (moved > 0) {
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
    }

    private static void fillEmpty(
            final ItemStack stack, final List<MutableSlot> targets) {
        for (final MutableSlot target : targets) {
            if (stack.isEmpty()) {
                return;
            }
            if (!target.stack().isEmpty() || !target.accepts(stack)) {
                continue;
            }

            // An empty target gets at most the smaller of the item's maximum and the slot's limit;
            // a limit of 0 moves nothing.
            final int limit = Math.min(stack.getMaxStackSize(), target.maxCount(stack));
            final int moved = Math.min(stack.getCount(), limit);
            if (moved > 0) {
                target.set(stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
    }

    /** Working copy of one slot with its acceptance rule and count limit. */
    public static final class MutableSlot {
        /**
         * The stack is copied on construction and in set, but stack() returns the live working
         * stack, which transfer grows and shrinks directly.
         */
        private ItemStack stack;
        private final Predicate<ItemStack> accepts;
        private final ToIntFunction<ItemStack> maxCount;

        public MutableSlot(
                final ItemStack stack,
                final Predicate<ItemStack> accepts,
                final ToIntFunction<ItemStack> maxCount
        ) {
            this.stack = Objects.requireNonNull(stack, "stack").copy();
            this.accepts = Objects.requireNonNull(accepts, "accepts");
            this.maxCount = Objects.requireNonNull(maxCount, "maxCount");
        }

        /** Slot that accepts any stack up to the stack's own maximum size. */
        public static MutableSlot unrestricted(final ItemStack stack) {
            return new MutableSlot(stack, item -> true, ItemStack::getMaxStackSize);
        }

        public ItemStack stack() {
            return stack;
        }

        public boolean accepts(final ItemStack candidate) {
            return accepts.test(candidate);
        }

        public int maxCount(final ItemStack candidate) {
            // A negative limit from the supplied function is treated as zero.
            return Math.max(0, maxCount.applyAsInt(candidate));
        }

        public void set(final ItemStack replacement) {
            this.stack = Objects.requireNonNull(replacement, "replacement").copy();
        }
    }
}
