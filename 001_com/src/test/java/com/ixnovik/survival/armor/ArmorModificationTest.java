/*
 * Drives gear mods through the character screen's requests. A shared helper equips an iron
 * chestplate, puts the pockets mod in inventory slot 9, opens the character menu, sends an install
 * request naming that menu's id and ticks once. The tests then check three outcomes: the mod
 * leaves the inventory and four pocket slots open; taking the chestplate off with two menu clicks
 * closes them again; and a removal request leaves the mod in place while a pocket holds an item.
 */
package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.network.ArmorModActionPayload;
import com.ixnovik.survival.network.OpenCharacterPayload;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModItems;

import com.ixnovik.survival.menu.DTCCharacterMenu;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Gear mods go into armor as the character screen asks for it; the data pack's profiles decide what fits. */
class ArmorModificationTest {
    @Test
    void pocketsFittedIntoTheChestPieceOpenFourPocketSlots() {
        var player = pocketsFitted(new Programm());

        // Slot 9 is where the helper put the mod, so an empty slot shows the install took it out
        // of the inventory.
        assertTrue(player.getInventory().getItem(9).isEmpty());
        assertEquals(4, PocketStorage.unlockedSlotCount(player));
    }

    @Test
    void pocketSlotsGoBackToZeroWhenTheChestplateIsTakenOffByClicks() {
        var player = pocketsFitted(new Programm());
        // Both clicks must carry the id of the character menu the helper opened, which is the
        // player's open menu at this point.
        int id = player.containerMenu.containerId;

        // The chest slot (menu slot 6) is picked up and put into the inventory's first free slot.
        player.connection.handleContainerClick(new ServerboundContainerClickPacket(id, 6, 0, ContainerInput.PICKUP));
        player.connection.handleContainerClick(new ServerboundContainerClickPacket(id, DTCCharacterMenu.PLAYER_MAIN_START, 0, ContainerInput.PICKUP));

        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(0, PocketStorage.unlockedSlotCount(player));
    }

    @Test
    void pocketsThatStillHoldSomethingAreNotTakenOut() {
        var programm = new Programm();
        var player = pocketsFitted(programm);
        var chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Coal in the first pocket means the pockets hold something before the removal is asked
        // for.
        chest.set(ModDataComponents.POCKET_CONTENTS.get(), PocketStorage.contents(chest).withItem(0, new ItemStack(Items.COAL)));

        ServerPlayNetworking.receive(player, ArmorModActionPayload.remove(player.containerMenu.containerId,
                EquipmentSlot.CHEST, 0, chest.copy(), new ItemStack(ModItems.GEAR_MODS.get("pockets").get())));
        programm.ticks(1);

        assertTrue(PocketStorage.hasPocketMod(player.getItemBySlot(EquipmentSlot.CHEST)));
        // No pockets mod reached the ordinary inventory, so the mod neither left the chestplate
        // nor came back as an item.
        assertTrue(player.getInventory().getNonEquipmentItems().stream().noneMatch(stack -> stack.is(ModItems.GEAR_MODS.get("pockets").get())));
    }

    /** A player whose chestplate got the pockets through the character screen. */
    private static ServerPlayer pocketsFitted(Programm programm) {
        var player = programm.beitreten("tailor");
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        player.getInventory().setItem(9, new ItemStack(ModItems.GEAR_MODS.get("pockets").get()));
        // The character menu has to be open first: the install request below names its container
        // id, read from the player's open menu.
        ServerPlayNetworking.receive(player, new OpenCharacterPayload());
        programm.ticks(1);

        ServerPlayNetworking.receive(player, ArmorModActionPayload.install(player.containerMenu.containerId,
                EquipmentSlot.CHEST, 9, player.getItemBySlot(EquipmentSlot.CHEST), player.getInventory().getItem(9)));
        programm.ticks(1);
        return player;
    }
}
