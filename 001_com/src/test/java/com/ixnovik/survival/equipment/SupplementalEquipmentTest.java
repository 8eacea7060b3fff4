/*
 * Opens the character menu for a joined player through its network payload and finds the gloves
 * slot by its supplemental equipment slot. It then checks that the slot refuses shears and takes a
 * registered work glove. The glove must land in the player's supplemental equipment attachment and
 * show up as cold protection in the armor computation.
 */
package com.ixnovik.survival.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.armor.ArmorComputation;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.OpenCharacterPayload;
import com.ixnovik.survival.registry.ModAttachments;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * The game has no gloves; another mod's (here b7_test:work_gloves, whose equipment profile the test
 * data pack ships) go into the character menu's gloves slot and count for the hands.
 */
class SupplementalEquipmentTest {
    @Test
    void glovesGoIntoTheGlovesSlotAndWarmTheHands() {
        var programm = new Programm();
        var player = programm.beitreten("glover");
        // The payload is received as if the client had sent it, and a tick runs before the test
        // expects containerMenu to be the character menu.
        ServerPlayNetworking.receive(player, new OpenCharacterPayload());
        programm.ticks(1);
        var menu = assertInstanceOf(DTCCharacterMenu.class, player.containerMenu);
        // The slot is picked by its equipment slot, not by index, and orElseThrow fails the test
        // if the menu has no gloves slot.
        var slot = menu.slots.stream().filter(s -> s instanceof DTCCharacterMenu.SupplementalSlot gear
                && gear.equipmentSlot() == SupplementalEquipmentSlot.GLOVES).findFirst().orElseThrow();
        var gloves = new ItemStack(workGloves());

        // Shears stand for an item that is not gloves, which the slot must refuse.
        assertFalse(slot.mayPlace(new ItemStack(Items.SHEARS)));
        assertTrue(slot.mayPlace(gloves));
        slot.set(gloves);

        assertEquals(workGloves(), player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get()).gloves().getItem());
        // One pair of these gloves is expected to give exactly 0.1 cold protection.
        assertEquals(0.1F, ArmorComputation.calculate(player).coldProtection());
    }

    private static Item workGloves() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_test", "work_gloves"));
        // The item is registered only when it is absent, so the two calls in the test return the
        // same item, which the equality check on the attachment relies on.
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties().setId(key)));
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
