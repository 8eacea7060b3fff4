package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.inventory.BulkInventoryAction;
import com.ixnovik.survival.inventory.InventoryBulkTest;
import com.ixnovik.survival.network.InventoryBulkActionPayload;

import de.calsator.neofab.BrueckeK;
import de.calsator.neofab.TastenZusatz;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The bulk inventory keys the client registers carry their Alt modifier and the GUI context, and act on a chest's screen. */
class InventoryBulkKeysTest {
    @Test
    void restockCarriedIsAltOnTheTakeAllKeyInScreensAndDoesNotClashWithIt() {
        ClientStart.client();
        var takeAll = KeyMapping.get("key.b7_survival.inventory.take_all");
        var restockCarried = KeyMapping.get("key.b7_survival.inventory.restock_carried");

        assertEquals(KeyModifier.ALT, TastenZusatz.modifikator(restockCarried));
        assertEquals(KeyConflictContext.GUI, TastenZusatz.kontext(restockCarried));
        assertEquals(false, takeAll.same(restockCarried));
    }

    @Test
    void aBulkKeyReboundWithAnotherModifierKeepsItThroughTheOptionsFile() {
        var client = ClientStart.client();
        var depositAll = KeyMapping.get("key.b7_survival.inventory.deposit_all");
        BrueckeK.tasteSetzen(depositAll, KeyModifier.SHIFT, depositAll.getKey());
        client.options.save();

        // The next start: the mapping comes with its default modifier, then the options file is read.
        BrueckeK.tasteSetzen(depositAll, KeyModifier.ALT, depositAll.getKey());
        client.options.load();

        assertEquals(KeyModifier.SHIFT, TastenZusatz.modifikator(depositAll));
    }

    @Test
    void onTheScreenOfAChestTheServerOpenedTheSortKeyAsksTheServerToSortThePlayersInventory() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("sorter");
        player.getInventory().setItem(9, new ItemStack(Items.BONE, 3));
        player.getInventory().setItem(12, new ItemStack(Items.BONE, 2));
        // The chest's menu the server opens sends the client what it holds, the player's inventory with it.
        var menu = InventoryBulkTest.openChest(player);

        // Alt and the sort key (scancode 16) on the chest's screen, through the keyboard handler.
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_LEFT_ALT, 226, 0));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_M, 16, GLFW.GLFW_MOD_ALT));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_M, 16, GLFW.GLFW_MOD_ALT));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_LEFT_ALT, 226, 0));
        client.setScreen(null);

        assertEquals(new InventoryBulkActionPayload(menu.containerId, BulkInventoryAction.SORT_PLAYER), ClientPlayNetworking.sent().getLast());
    }

    @Test
    void theTakeAllKeyOnAChestsScreenTakesWhatTheServerPutInTheChest() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("looter");
        var menu = InventoryBulkTest.openChest(player);
        menu.getContainer().setItem(5, new ItemStack(Items.BONE, 4));
        // The player's tick sends the client the chest's changed slot.
        programm.ticks(1);

        // The take-all key (scancode 21) on the chest's screen, through the keyboard handler.
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_R, 21, 0));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_R, 21, 0));
        client.setScreen(null);

        assertEquals(new InventoryBulkActionPayload(menu.containerId, BulkInventoryAction.TAKE_ALL), ClientPlayNetworking.sent().getLast());
        assertTrue(menu.getContainer().getItem(5).isEmpty(), "the server took the bones into the inventory");
    }

    @Test
    void aClickOnAChestSlotOfItsScreenTakesTheStackOnTheServer() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("taker");
        var menu = InventoryBulkTest.openChest(player);
        var chest = menu.getContainer();
        chest.setItem(0, new ItemStack(Items.BONE, 3));
        var screen = (ContainerScreen) client.screen;

        // The chest's first slot lies at 8, 18 in the screen.
        screen.mouseClicked(new MouseButtonEvent(screen.getLeftPos() + 10, screen.getTopPos() + 20, new MouseButtonInfo(0, 0)), false);
        client.setScreen(null);

        assertTrue(chest.getItem(0).isEmpty());
        assertEquals(3, menu.getCarried().getCount());
    }
}
