/*
 * Recognises the crafting menus this code supports and locates their result slot and input grid.
 * PortCraftingMenu's own accessors are preferred; otherwise the code relies on the vanilla layout
 * of the result slot first and the grid next.
 */
package com.ixnovik.survival.port;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Classify and read crafting containers. Vanilla's crafting menus keep their result slot first and the
 * grid after it; {@link PortCraftingMenu} exposes its own result and grid slots, so both are handled.
 */
public final class CraftingMenus {
    private CraftingMenus() {}

    /** Vanilla crafting/inventory menus and {@link PortCraftingMenu}. */
    public static boolean isCrafting(AbstractContainerMenu menu) {
        return menu instanceof CraftingMenu || menu instanceof InventoryMenu || menu instanceof PortCraftingMenu;
    }

    /** The crafts-into slot: {@link PortCraftingMenu}'s own, otherwise the menu's first slot. */
    public static Slot resultSlot(AbstractContainerMenu menu) {
        if (menu instanceof PortCraftingMenu port) return port.getResultSlot();
        // Any other menu also gets slot 0, whether or not isCrafting accepts it; an empty slot
        // list throws IndexOutOfBoundsException.
        return menu.slots.get(0);
    }

    /** The input grid: {@link PortCraftingMenu} first, then a 3x3 for the 3x3 workbench, the 2x2 for the inventory. */
    public static List<Slot> inputGridSlots(AbstractContainerMenu menu) {
        if (menu instanceof PortCraftingMenu port) return port.getInputGridSlots();
        // subList returns a live view of menu.slots: indices 1 to 9 are the nine workbench cells,
        // and 1 to 4 below are the four inventory cells.
        if (menu instanceof CraftingMenu) return menu.slots.subList(1, 10);
        if (menu instanceof InventoryMenu) return menu.slots.subList(1, 5);
        // Unrecognised menus get an immutable empty list.
        return List.of();
    }
}
