/*
 * Writes the result of an item transform back only if the live stack still equals the snapshot
 * taken before the transform ran. One path handles the stack on the cursor and one handles a slot.
 * Each returns whether the stored stack now matches the completed one.
 */
package com.ixnovik.survival.inventory;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Applies item transforms only after re-reading the exact live source, so a
 * stale result never replaces a different item.
 */
final class SelectedItemUseTransaction {
    private SelectedItemUseTransaction() {
    }

    static boolean finishCarried(
            final AbstractContainerMenu menu,
            final BooleanSupplier stillValid,
            final UnaryOperator<ItemStack> completion) {
        // Snapshot of the carried stack before the completion runs. The completion may take effect
        // on the world, so validity and the carried stack are checked again afterwards.
        final ItemStack expected = menu.getCarried();
        if (expected.isEmpty() || !stillValid.getAsBoolean()) {
            return false;
        }
        final ItemStack completed = Objects.requireNonNull(
                completion.apply(expected), "Item completion returned null");
        if (!stillValid.getAsBoolean()
                || !ItemStack.matches(menu.getCarried(), expected)) {
            return false;
        }
        menu.setCarried(completed.copy());
        return ItemStack.matches(menu.getCarried(), completed);
    }

    static boolean finishInPlace(
            final Slot slot, final UnaryOperator<ItemStack> completion) {
        final ItemStack expected = slot.getItem();
        if (expected.isEmpty()) {
            return false;
        }
        try {
            final ItemStack completed = Objects.requireNonNull(
                    completion.apply(expected), "Item completion returned null");
            // A changed slot, or a non-empty result larger than the slot's limit for that stack,
            // is rejected. setChanged is still called so the slot's state is resent.
            if (!ItemStack.matches(slot.getItem(), expected)
                    || !completed.isEmpty()
                            && completed.getCount() > slot.getMaxStackSize(completed)) {
                slot.setChanged();
                return false;
            }
            // The old stack is passed as a copy alongside the new one, so the player-set hook sees
            // both.
            slot.setByPlayer(completed.copy(), expected.copy());
            return ItemStack.matches(slot.getItem(), completed);
        } catch (final RuntimeException exception) {
            slot.setChanged();
            throw exception;
        }
    }
}
