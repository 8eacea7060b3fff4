/*
 * Tests the auger motor tool against a Programm instance. Every test gets a player from beitreten
 * and puts an auger in the main hand. It then drives the auger through the attack hook, a
 * block-action packet, or the refuel and throttle payloads given to ServerPlayNetworking.receive.
 * Each payload test calls programm.ticks before asserting. The results are read from the stack's
 * fuel, the last system message, the payloads recorded by ServerPlayNetworking.sent and the pig's
 * health.
 */
package com.ixnovik.survival.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.MotorRefuelPayload;
import com.ixnovik.survival.network.MotorStatePayload;
import com.ixnovik.survival.network.MotorThrottlePayload;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.common.CommonHooks;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Each test builds its own Programm, so no level, player or fuel carries over from one test to the
 * next.
 */
class MotorToolTest {
    @Test
    void aMotorToolNeverStrikesLikeANormalMeleeWeapon() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        // The target is a second player from beitreten, so the hook sees one player attacking
        // another player with the auger in hand.
        var target = programm.beitreten("target");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));

        // The attack hook NeoFab puts into Player.attack.
        assertFalse(CommonHooks.onPlayerAttackTarget(player, target));
    }

    /** The client's left click on a block with the auger does not hit the block: blocks are worked only by its cut. */
    @Test
    void aLeftClickWithTheAugerLeavesTheBlock() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));
        // The stone sits at y 64, one block along z from the origin; flag 3 is the usual
        // block-update-and-notify flag of Level.setBlock.
        var pos = new BlockPos(0, 64, 1);
        programm.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);

        // START_DESTROY_BLOCK on the top face with sequence 0 is the packet a client sends when a
        // left click on a block begins.
        player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                pos, Direction.UP, 0));

        // The block still being stone straight after the packet shows that the left click did not
        // break or replace it.
        assertEquals(Blocks.STONE, programm.level.getBlockState(pos).getBlock());
    }

    /** The launcher's server is an integrated one, whose player list the motor tool accepts. */
    @Test
    void aRefuelWithNoGasolineInTheInventoryIsAnsweredSo() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));

        // With nothing but the auger on the player, the refuel is expected to be refused, and the
        // answer is read after one tick.
        ServerPlayNetworking.receive(player, new MotorRefuelPayload());
        programm.ticks(1);

        // The reply is checked by its translation key, so the check holds in any language; getLast
        // takes the newest system message.
        assertEquals("motor.b7_survival.no_gasoline", ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey());
    }

    /** A plain player refuels the auger from the gasoline in the inventory and runs it into the pig in front of it. */
    @Test
    void aPlayerRefuelsTheAugerFromGasolineAndCutsThePigInFront() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));
        // Sixteen gasoline go in slot 1, beside slot 0, where the auger sits as the selected
        // main-hand item.
        player.getInventory().setItem(1, new ItemStack(gasoline(), 16));
        // Looking down at a pig half a block ahead.
        player.setXRot(45.0F);
        var pig = new Pig(EntityTypes.PIG, programm.level);
        // The pig stands at z 1, ahead of the player along the way it faces; the 45 degree pitch
        // set above tilts the look down toward it.
        pig.setPos(0.0, 0.0, 1.0);
        programm.level.addFreshEntity(pig);

        ServerPlayNetworking.receive(player, new MotorRefuelPayload());
        // Ninety ticks pass before the throttle is sent; the part-filled test waits the same 90
        // ticks before it reads the fuel.
        programm.ticks(90);
        // The throttle is sent with true, and ten more ticks pass before the fuel, state and pig
        // are checked.
        ServerPlayNetworking.receive(player, new MotorThrottlePayload(true));
        programm.ticks(10);

        assertTrue(MotorFuel.fuel(player.getMainHandItem()) > 0);
        // reduce((a, b) -> b) keeps the last MotorStatePayload in the sent list, so the assertion
        // reads the auger's newest state rather than an earlier one.
        assertEquals(MotorStatePayload.State.CUTTING, ServerPlayNetworking.sent().stream().map(ServerPlayNetworking.Sent::payload)
                .filter(MotorStatePayload.class::isInstance).map(MotorStatePayload.class::cast).reduce((a, b) -> b).orElseThrow().state());
        assertTrue(pig.getHealth() < pig.getMaxHealth(), "the auger cut the pig");
    }

    /** A tank with fuel left in it takes the gasoline too. */
    @Test
    void aPartFilledTankIsRefuelled() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        var auger = new ItemStack(ModItems.AUGER.get());
        // The tank starts at 13. Reading 29 afterwards means 16 were added, the same number as the
        // 16 gasoline placed in slot 1.
        MotorFuel.setFuel(auger, 13);
        player.setItemInHand(InteractionHand.MAIN_HAND, auger);
        player.getInventory().setItem(1, new ItemStack(gasoline(), 16));

        ServerPlayNetworking.receive(player, new MotorRefuelPayload());
        programm.ticks(90);

        assertEquals(29, MotorFuel.fuel(player.getMainHandItem()));
    }

    /** The vehicles mod's gasoline, which the motor tools know by its id. */
    private static Item gasoline() {
        // The key names the item in another mod's namespace; the lookup depends on the id alone.
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_vehicles", "gasoline"));
        // getOptional returns the item when it is already registered; otherwise a plain item is
        // registered under the same key, so later calls in the run find that one.
        return BuiltInRegistries.ITEM.getOptional(key)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key))));
    }
}
