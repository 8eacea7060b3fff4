/*
 * Judges what one workbench click actually gave a player, by comparing copies of state taken
 * before and after. A snapshot holds the six output slots at matrix indices 1 to 6. It also holds
 * the player's owned stacks: main inventory, offhand and cursor. `stationClick` requires that
 * exactly one item kind left the outputs and arrived in the owned stacks in the same count.
 * `cursorCommitted` instead checks a committed transfer against the cursor change. Every failure
 * returns `NONE`.
 */
package com.ixnovik.survival.station;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Observes one workbench click and grants a pickup only when every non-empty stack that leaves the
 * temporary outputs is observed as gained by the clicking player, in exactly the same count.
 */
final class StationAcquisitionProof {
    /**
     * Shared result for "no proven gain"; its count of 0 makes `confirmed()` false.
     */
    private static final Gain NONE = new Gain(ItemStack.EMPTY, 0);

    private StationAcquisitionProof() {}

    static Snapshot capture(Container matrix, ServerPlayer player, ItemStack carried) {
        List<ItemStack> outputs = new ArrayList<>(6);
        // Slot 0 of the matrix is not part of the outputs.
        for (int i = 0; i < 6; i++) outputs.add(matrix.getItem(1 + i));
        List<ItemStack> owned = new ArrayList<>(38);
        owned.addAll(player.getInventory().getNonEquipmentItems());
        owned.add(player.getOffhandItem());
        owned.add(carried);
        return snapshot(outputs, owned);
    }

    static Snapshot snapshot(List<ItemStack> outputs, List<ItemStack> owned) {
        return new Snapshot(copy(outputs), copy(owned));
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>(stacks.size());
        // Copies keep later changes to the live stacks from altering the snapshot.
        for (ItemStack stack : stacks) copies.add(stack.copy());
        return List.copyOf(copies);
    }

    static Gain stationClick(Snapshot before, Snapshot after) {
        // Snapshots must have six outputs and matching owned sizes.
        if (before == null || after == null || before.outputs().size() != 6
                || after.outputs().size() != before.outputs().size()
                || after.owned().size() != before.owned().size()) return NONE;
        // Collects each distinct item-plus-components kind seen in any of the four lists.
        List<ItemStack> kinds = new ArrayList<>();
        for (List<ItemStack> stacks : List.of(before.outputs(), after.outputs(), before.owned(), after.owned())) {
            for (ItemStack stack : stacks) {
                if (!stack.isEmpty() && kinds.stream()
                        .noneMatch(kind -> ItemStack.isSameItemSameComponents(kind, stack))) {
                    kinds.add(stack);
                }
            }
        }
        Gain confirmed = NONE;
        for (ItemStack kind : kinds) {
            long removed = total(before.outputs(), kind) - total(after.outputs(), kind);
            long gained = total(after.owned(), kind) - total(before.owned(), kind);
            // Example: outputs drop from 4 to 1, so the player must hold exactly 3 more. Outputs
            // that grew, or any gain that differs from the removal, void the proof. This includes
            // a kind that left nothing but still changed the owned stacks.
            if (removed < 0L || gained != removed || removed > Integer.MAX_VALUE) return NONE;
            if (removed > 0L) {
                // A second kind leaving the outputs voids the proof, so only one kind can be
                // confirmed.
                if (confirmed.confirmed()) return NONE;
                confirmed = new Gain(kind.copyWithCount(1), (int) removed);
            }
        }
        return confirmed;
    }

    static Gain cursorCommitted(
            WorkbenchLockpickOwner.OutputTransfer transfer, ItemStack prototype,
            ItemStack cursorBefore, ItemStack cursorAfter, int hostDelta) {
        // Example: cursor goes from 2 to 5 with `hostDelta` 3, and `hostDelta` must not exceed the
        // prototype count. The cursor before must be empty or the same kind.
        if (transfer != WorkbenchLockpickOwner.OutputTransfer.COMMITTED
                || prototype == null || prototype.isEmpty()
                || cursorBefore == null || cursorAfter == null || hostDelta <= 0
                || hostDelta > prototype.getCount()
                || cursorAfter.isEmpty()
                || !ItemStack.isSameItemSameComponents(cursorAfter, prototype)
                || (!cursorBefore.isEmpty()
                && !ItemStack.isSameItemSameComponents(cursorBefore, prototype))
                || ((long) cursorAfter.getCount()
                - (cursorBefore.isEmpty() ? 0 : cursorBefore.getCount())) != hostDelta) {
            return NONE;
        }
        return new Gain(prototype.copyWithCount(1), hostDelta);
    }

    /**
     * Sums in a `long` so large counts across many stacks cannot overflow.
     */
    private static long total(List<ItemStack> stacks, ItemStack kind) {
        long total = 0L;
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, kind)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    record Gain(ItemStack prototype, int count) {
        boolean confirmed() { return count > 0 && !prototype.isEmpty(); }
    }

    record Snapshot(List<ItemStack> outputs, List<ItemStack> owned) {}
}
