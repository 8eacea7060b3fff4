/*
 * Tests how worn-out items behave. An item that carries the WEAPON component is kept at full
 * damage instead of breaking, and it then mines at speed -1. A bow that wears out while drawn is
 * let go. A broken flint and steel used on a creeper is refused with a notice, while an intact one
 * or a broken bow passes. The use-entity tests call Fabric's UseEntityCallback invoker directly,
 * with a new creeper and a null hit result.
 */
package com.ixnovik.survival.weaponmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ToolBreakageTest {
    @Test
    void aWornOutToolThatWasKeptMinesNothingWhileAWholeOneMinesAtItsSpeed() {
        var player = new Programm().beitreten("miner");
        // An iron ingot with MAX_DAMAGE becomes damageable, and the WEAPON component marks it as
        // the kind kept at full wear.
        var tool = new ItemStack(Items.IRON_INGOT);
        tool.set(DataComponents.MAX_DAMAGE, 100);
        tool.set(DataComponents.DAMAGE, 40);
        tool.set(DataComponents.WEAPON, new Weapon(1, 0.0F));
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);

        // NeoFab's SpielerEreignisMixin posts BreakSpeed from getDestroySpeed; a cancelled one mines nothing (-1).
        assertEquals(1.0F, player.getDestroySpeed(Blocks.STONE.defaultBlockState()));
        // Damage equal to the maximum of 100 makes the tool worn out.
        tool.setDamageValue(100);
        assertEquals(-1.0F, player.getDestroySpeed(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void aBowWornOutWhileDrawnIsLetGoOnTheNextUseTick() {
        var programm = new Programm();
        var player = programm.beitreten("archer");
        var bow = new ItemStack(Items.BOW);
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        // The arrow sits in slot 9, outside the hotbar, and the bow still finds it as ammunition.
        player.getInventory().setItem(9, new ItemStack(Items.ARROW));
        Programm.benutzen(player, InteractionHand.MAIN_HAND);
        programm.ticks(1);
        // One tick after use starts, the bow is being drawn.
        assertTrue(player.isUsingItem());

        // Wearing the bow out mid-draw, the next tick must end the use.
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
        // The copy is taken before WEAPON is set, so plain lacks the component.
        var plain = tool.copy();
        tool.set(DataComponents.WEAPON, new Weapon(1, 0.0F));

        // One more point takes both from 99 to the maximum of 100. The kept tool stays one item at
        // damage 100, and the plain one breaks to empty.
        tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        plain.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);

        assertEquals(1, tool.getCount());
        assertEquals(100, tool.getDamageValue());
        assertEquals(true, plain.isEmpty());
    }

    @Test
    void aBrokenFlintAndSteelOnACreeperIsRefusedWithTheBrokenToolNotice() {
        var programm = new Programm();
        var player = programm.beitreten("igniter");
        var flint = new ItemStack(Items.FLINT_AND_STEEL);
        flint.setDamageValue(flint.getMaxDamage());

        assertEquals(InteractionResult.FAIL, useOnCreeper(programm, player, flint));
        // The refusal must also leave a translatable system message with the broken-tool key as
        // the player's latest.
        assertEquals("message.b7_survival.tool_broken.use",
                ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey());
    }

    @Test
    void anIntactFlintAndSteelOnACreeperIsNotRefused() {
        var programm = new Programm();
        assertEquals(InteractionResult.PASS,
                useOnCreeper(programm, programm.beitreten("lighter"), new ItemStack(Items.FLINT_AND_STEEL)));
    }

    @Test
    void aWornOutBowOnACreeperIsNotRefused() {
        var programm = new Programm();
        var bow = new ItemStack(Items.BOW);
        bow.setDamageValue(bow.getMaxDamage());
        assertEquals(InteractionResult.PASS, useOnCreeper(programm, programm.beitreten("bowman"), bow));
    }

    /** The player right-clicks a creeper with the stack in hand: the host's use-entity callback, where NeoFab posts EntityInteract. */
    private static InteractionResult useOnCreeper(Programm programm, ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The creeper is new and never added to the level, and the hit result is null.
        return UseEntityCallback.EVENT.invoker().interact(player, programm.level, InteractionHand.MAIN_HAND,
                new Creeper(EntityTypes.CREEPER, programm.level), null);
    }
}
