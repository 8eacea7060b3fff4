/*
 * Tracks, per screen, the loot-menu slot the player last left-clicked, and combines it with the
 * carried stack and hovered slot into the current selection. mousePressed stores the container id,
 * slot index and a copy of the clicked stack. current revalidates that record against the live
 * menu and discards it when the container changed, the index is out of range, the slot is no
 * longer usable or the item differs, then delegates the choice to
 * SelectedItemSelection.resolvePriority. Records are keyed weakly by screen, so closed screens are
 * not kept alive.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.inventory.SelectedItemUseMenus;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

import org.jspecify.annotations.Nullable;

final class LootItemSelection {
    /**
     * Holds at most one record per screen, and each qualifying click overwrites it.
     */
    private static final Map<AbstractContainerScreen<?>, Clicked> CLICKED = new WeakHashMap<>();

    private LootItemSelection() {}

    static void mousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button (0) on the currently shown approved loot screen is tracked.
        if (event.getButton() != 0
            || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)
            || Minecraft.getInstance().gui.screen() != screen
            || !SelectedItemUseMenus.isApprovedLootMenu(screen.getMenu())) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.containerMenu != screen.getMenu()) return;
        Slot slot = slotAt(screen, event.getMouseX(), event.getMouseY());
        // A click that hits no slot, or hits overlapping slots, leaves the existing record as it
        // was.
        if (slot == null) return;
        // Clicking an unusable or empty slot clears the selection rather than keeping the old one.
        if (!SelectedItemUseMenus.canUseSlot(screen.getMenu(), slot, player) || !slot.hasItem()) {
            CLICKED.remove(screen);
            return;
        }
        CLICKED.put(
            screen,
            new Clicked(screen.getMenu().containerId, slot.index, slot.getItem().copy())
        );
    }

    /**
     * Returns null when the player is not on this screen's approved loot menu.
     */
    static SelectedItemSelection.@Nullable Reference current(AbstractContainerScreen<?> screen) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null
            || player.containerMenu != screen.getMenu()
            || !SelectedItemUseMenus.isApprovedLootMenu(screen.getMenu())) return null;
        AbstractContainerMenu menu = screen.getMenu();
        Clicked clicked = CLICKED.get(screen);
        int clickedSlotIndex = -1;
        ItemStack clickedSlotStack = ItemStack.EMPTY;
        ItemStack clickedSnapshot = ItemStack.EMPTY;
        if (clicked != null) {
            // The container id check rejects a record left from an earlier menu, and the bounds
            // check guards against stale indices.
            if (clicked.containerId() == menu.containerId
                && clicked.slot() >= 0 && clicked.slot() < menu.slots.size()) {
                Slot slot = menu.slots.get(clicked.slot());
                if (SelectedItemUseMenus.canUseSlot(menu, slot, player)
                    && ItemStack.isSameItemSameComponents(slot.getItem(), clicked.snapshot())) {
                    clickedSlotIndex = clicked.slot();
                    clickedSlotStack = slot.getItem();
                    clickedSnapshot = clicked.snapshot();
                }
            }
            // An invalid record is removed so later calls skip the check.
            if (clickedSlotIndex < 0) CLICKED.remove(screen);
        }
        Slot hovered = screen.getHoveredSlot();
        boolean hoveredUsable = hovered != null
            && SelectedItemUseMenus.canUseSlot(menu, hovered, player);
        ItemStack hoveredStack = hoveredUsable ? hovered.getItem() : ItemStack.EMPTY;
        // An index of -1 with an EMPTY stack means "none" for both the clicked and hovered inputs.
        return SelectedItemSelection.resolvePriority(
            menu.getCarried(),
            clickedSlotIndex,
            clickedSlotStack,
            clickedSnapshot,
            hoveredUsable ? hovered.index : -1,
            hoveredStack
        );
    }

    /**
     * Prefers the hovered slot when the cursor is inside it; otherwise it scans all slots and
     * returns null if more than one contains the cursor, so overlapping slots never give an
     * ambiguous pick.
     */
    private static @Nullable Slot slotAt(
        AbstractContainerScreen<?> screen,
        double mouseX,
        double mouseY
    ) {
        Slot hovered = screen.getHoveredSlot();
        if (inside(screen, hovered, mouseX, mouseY)) return hovered;
        Slot found = null;
        for (Slot candidate: screen.getMenu().slots) {
            if (!inside(screen, candidate, mouseX, mouseY)) continue;
            if (found != null) return null;
            found = candidate;
        }
        return found;
    }

    private static boolean inside(
        AbstractContainerScreen<?> screen,
        @Nullable Slot slot,
        double mouseX,
        double mouseY
    ) {
        // Inactive slots never match. The hitbox is a 16-pixel square offset from the container
        // origin: leftPos 100 and slot.x 8 cover x in [108, 124).
        if (slot == null || !slot.isActive()) return false;
        int left = screen.getLeftPos() + slot.x;
        int top = screen.getTopPos() + slot.y;
        return mouseX >= left && mouseX < left + 16
            && mouseY >= top && mouseY < top + 16;
    }

    private record Clicked(int containerId, int slot, ItemStack snapshot) {}
}
