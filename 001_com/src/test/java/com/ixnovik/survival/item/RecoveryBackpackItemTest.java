/*
 * Checks the placement rule of RecoveryBackpackMenu's first slot: it refuses a recovery backpack
 * yet accepts an ordinary bowl. The menu is built directly with container id 3 and the joined
 * player's inventory, without being opened through the server.
 */
package com.ixnovik.survival.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RecoveryBackpackItemTest {
    @Test
    void aRecoveryBackpackDoesNotGoIntoAnotherRecoveryBackpack() {
        var player = new Programm().beitreten("hoarder");
        var backpack = new ItemStack(ModItems.RECOVERY_BACKPACK.get());
        var menu = new RecoveryBackpackMenu(3, player.getInventory());

        assertFalse(menu.slots.get(0).mayPlace(backpack));
        assertTrue(menu.slots.get(0).mayPlace(new ItemStack(Items.BOWL)));
    }
}
