/*
 * Tests the USE, EQUIP and REPAIR actions that SelectedItemActionPayload asks for on one selected
 * slot, in the character menu and in an open chest. Most tests go through act, which opens
 * DTCCharacterMenu and finds the menu slot backed by a player-inventory index. It then sends the
 * payload with that slot's current stack, lets a tick pass, and cuts the last system message's
 * translation key down to its final segment, such as used or equipped. The assertions then read
 * what the action changed: inventory counts, worn equipment, knowledge points or chest contents.
 */
package com.ixnovik.survival.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.OpenCharacterPayload;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.ixnovik.survival.network.SelectedItemActionPayload.Action;
import com.ixnovik.survival.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;

import org.junit.jupiter.api.Test;

/** Use, equip and repair of a stack the player selects in the character menu. */
class SelectedItemActionTest {
    @Test
    void usingAMagazineFromTheBackpackReadsOneCopyAndPutsTheRestBack() {
        var programm = new Programm();
        var player = programm.beitreten("browser");
        // Index 9 holds three magazines, and using them should read a single copy, leaving 2 in
        // the same slot.
        player.getInventory().setItem(9, new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.VORRAT).get(), 3));
        // The points are sampled first so that the check only needs them to rise, not to reach a
        // fixed amount.
        int before = KnowledgeService.points(player, KnowledgeSeries.VORRAT);

        assertEquals("used", act(programm, player, 9, Action.USE));

        assertEquals(2, player.getInventory().getItem(9).getCount());
        // An empty cursor shows that the unread copies went back to slot 9 and did not stay
        // carried.
        assertTrue(player.containerMenu.getCarried().isEmpty());
        assertTrue(KnowledgeService.points(player, KnowledgeSeries.VORRAT) > before);
    }

    @Test
    void equippingTheLastHelmetOfAStackSwapsItWithTheWornOneAndOneOfManyMovesTheWornToTheBackpack() {
        var programm = new Programm();
        var player = programm.beitreten("dresser");
        // Both helmets are ordinary items made head-equippable by helmet(); the bucket and the
        // compass keep them apart for ItemStack.matches.
        var worn = helmet(new ItemStack(Items.BUCKET));
        var chosen = helmet(new ItemStack(Items.COMPASS));
        player.setItemSlot(EquipmentSlot.HEAD, worn);
        player.getInventory().setItem(12, chosen);

        // With a one-item stack chosen, equipping swaps: the chosen helmet goes to HEAD and the
        // worn bucket takes its place at index 12.
        assertEquals("equipped", act(programm, player, 12, Action.EQUIP));
        assertTrue(ItemStack.matches(chosen, player.getItemBySlot(EquipmentSlot.HEAD)));
        assertTrue(ItemStack.matches(worn, player.getInventory().getItem(12)));

        // One of a stack of three: the worn helmet goes to the first free backpack slot.
        player.getInventory().setItem(12, helmet(new ItemStack(ModItems.FORGED_STEEL.get(), 3)));
        // After the swap above, the compass is worn; equipping one of three leaves 2 at index 12,
        // and the compass moves to index 9, which this test never filled.
        assertEquals("equipped", act(programm, player, 12, Action.EQUIP));
        assertEquals(1, player.getItemBySlot(EquipmentSlot.HEAD).getCount());
        assertEquals(2, player.getInventory().getItem(12).getCount());
        assertTrue(ItemStack.matches(chosen, player.getInventory().getItem(9)));
    }

    @Test
    void aMagazineInAnOpenChestIsReadWhereItLies() {
        var programm = new Programm();
        var player = programm.beitreten("looter");
        var magazine = new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.VORRAT).get(), 2);
        // In a chest menu the chest's slots come first, so menu slot 4 is chest index 4.
        var menu = InventoryBulkTest.openChest(player);
        var chest = menu.getContainer();
        chest.setItem(4, magazine.copy());

        // The payload is sent directly because act only addresses player-inventory slots in the
        // character menu; the magazine stack passed is what the slot is expected to hold.
        ServerPlayNetworking.receive(player, SelectedItemActionPayload.menuSlot(menu.containerId, 4, Action.USE, magazine));
        programm.ticks(1);

        // One of the two copies is read in place, and the other stays in the chest.
        assertEquals(1, chest.getItem(4).getCount());
        // The full key is compared here, and act's used is the last segment of this same key.
        assertEquals("message.b7_survival.selected_action.used",
                ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey());
    }

    @Test
    void repairingAWornToolUsesUpOneRepairKit() {
        var programm = new Programm();
        var player = programm.beitreten("fixer");
        var wrench = new ItemStack(ModItems.SALVAGE_WRENCH.get());
        // Damage 40 must go back to 0.
        wrench.setDamageValue(40);
        player.getInventory().setItem(9, wrench);
        // The kit sits at index 3, away from the tool at 9, and one of its two copies must be used
        // up.
        player.getInventory().setItem(3, new ItemStack(ModItems.FIREARM_REPAIR_KIT.get(), 2));

        assertEquals("repaired", act(programm, player, 9, Action.REPAIR));

        assertEquals(0, player.getInventory().getItem(9).getDamageValue());
        assertEquals(1, player.getInventory().getItem(3).getCount());
    }

    /**
     * Adds a HEAD equippable component to the given stack in place and returns that same stack.
     */
    private static ItemStack helmet(ItemStack stack) {
        stack.set(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD));
        return stack;
    }

    /** Opens the character menu, asks for the action on the slot showing that inventory index, returns the answer's code. */
    private static String act(Programm programm, ServerPlayer player, int inventoryIndex, Action action) {
        ServerPlayNetworking.receive(player, new OpenCharacterPayload());
        programm.ticks(1);
        var menu = assertInstanceOf(DTCCharacterMenu.class, player.containerMenu);
        // Finds the menu slot whose container is the player's inventory at inventoryIndex;
        // orElseThrow fails the test if the menu shows no such slot.
        int slot = menu.slots.stream().filter(s -> s.container == player.getInventory()
                && s.getContainerSlot() == inventoryIndex).findFirst().orElseThrow().index;
        ServerPlayNetworking.receive(player, SelectedItemActionPayload.menuSlot(menu.containerId, slot, action,
                player.getInventory().getItem(inventoryIndex)));
        programm.ticks(1);
        var key = ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey();
        // Keeps the text after the last dot, so message.b7_survival.selected_action.used becomes
        // used.
        return key.substring(key.lastIndexOf('.') + 1);
    }
}
