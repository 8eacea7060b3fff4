/*
 * Decides which stack a selected-item action refers to. The carried cursor stack always wins;
 * otherwise a menu slot qualifies only while its stack still matches the one originally selected.
 * resolvePriority tries a primary slot first and falls back to a second slot.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.SelectedItemActionPayload;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

final class SelectedItemSelection {
    private SelectedItemSelection() {
    }

    static @Nullable Reference resolve(ItemStack carried, int menuSlot,
                                                ItemStack currentMenuStack, ItemStack originalMenuStack) {
        // A carried stack gets slot -1 because the carried source needs no slot.
        if (!carried.isEmpty()) return new Reference(SelectedItemActionPayload.Source.CARRIED, -1, carried);
        // Item and components must still match the original, so a slot whose contents were swapped
        // yields null. Count is not compared, so a stack that only shrank still resolves.
        if (menuSlot < 0 || currentMenuStack.isEmpty() ||
                !ItemStack.isSameItemSameComponents(currentMenuStack, originalMenuStack)) return null;
        return new Reference(SelectedItemActionPayload.Source.MENU_SLOT, menuSlot, currentMenuStack);
    }

    static @Nullable Reference resolvePriority(ItemStack carried, int menuSlot,
                                             ItemStack currentMenuStack, ItemStack originalMenuStack,
                                             int fallbackSlot, ItemStack fallbackStack) {
        Reference primary = resolve(carried, menuSlot, currentMenuStack, originalMenuStack);
        // The fallback stack is compared with itself, so it resolves whenever its slot is
        // non-negative and the stack is not empty.
        return primary != null ? primary : resolve(ItemStack.EMPTY, fallbackSlot, fallbackStack, fallbackStack);
    }

    record Reference(SelectedItemActionPayload.Source source, int menuSlot, ItemStack stack) {
    }
}
