package com.ixnovik.survival.weaponmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ToolBreakageTest {
    @Test
    void aWornOutToolThatWasKeptMinesNothingWhileAWholeOneMinesAtItsSpeed() {
        var player = new Programm().beitreten("miner");
        var tool = new ItemStack(Items.IRON_INGOT);
        tool.set(DataComponents.MAX_DAMAGE, 100);
        tool.set(DataComponents.DAMAGE, 40);
        tool.set(DataComponents.WEAPON, new Weapon(1, 0.0F));
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);

        // NeoFab's SpielerEreignisMixin posts BreakSpeed from getDestroySpeed; a cancelled one mines nothing (-1).
        assertEquals(1.0F, player.getDestroySpeed(Blocks.STONE.defaultBlockState()));
        tool.setDamageValue(100);
        assertEquals(-1.0F, player.getDestroySpeed(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void aBowWornOutWhileDrawnIsLetGoOnTheNextUseTick() {
        var programm = new Programm();
        var player = programm.beitreten("archer");
        var bow = new ItemStack(Items.BOW);
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        player.getInventory().setItem(9, new ItemStack(Items.ARROW));
        Programm.benutzen(player, InteractionHand.MAIN_HAND);
        programm.ticks(1);
        assertTrue(player.isUsingItem());

        bow.setDamageValue(bow.getMaxDamage());
        programm.ticks(1);

        assertFalse(player.isUsingItem());
    }

    @Test
    void aKeptToolWornToItsEndStaysInHandWhileAPlainOneBreaks() {
        var player = new Programm().beitreten("smith");
        var tool = new ItemStack(Items.IRON_INGOT);
        tool.set(DataComponents.MAX_DAMAGE, 100);
        tool.set(DataComponents.DAMAGE, 99);
        var plain = tool.copy();
        tool.set(DataComponents.WEAPON, new Weapon(1, 0.0F));

        tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        plain.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);

        assertEquals(1, tool.getCount());
        assertEquals(100, tool.getDamageValue());
        assertEquals(true, plain.isEmpty());
    }
}
