/*
 * Lays out the 36 slots of a player-inventory container in a menu through a caller-supplied slot
 * adder, with the main grid before the hotbar.
 */
package com.ixnovik.survival.port;

import java.util.function.Function;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

public final class MenuSlots {
    private MenuSlots() {
    }

    /**
     * Adds a standard player-inventory grid (3 rows x 9 columns) followed by the
     * hotbar row, at the given pixel origin.
     */
    public static void addStandardInventorySlots(Function<Slot, Slot> addSlot,
            Container container, int x, int y) {
        // Main 3x9 grid (slots 9..35 of the player inventory)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The container index skips the first nine: row 0 col 0 is 9 and row 2 col 8 is
                // 35. Slots are 18 pixels apart both ways.
                addSlot.apply(new Slot(container, col + (row + 1) * 9, x + col * 18, y + row * 18));
            }
        }
        // Hotbar (slots 0..8)
        for (int col = 0; col < 9; col++) {
            // y + 58 places the hotbar 4 pixels below the three 18-pixel rows.
            addSlot.apply(new Slot(container, col, x + col * 18, y + 58));
        }
    }
}
