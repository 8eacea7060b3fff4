package com.ixnovik.survival.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.MotorRefuelPayload;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.common.CommonHooks;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MotorToolTest {
    @Test
    void aMotorToolNeverStrikesLikeANormalMeleeWeapon() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        var target = programm.beitreten("target");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));

        // The attack hook NeoFab puts into Player.attack.
        assertFalse(CommonHooks.onPlayerAttackTarget(player, target));
    }

    /** The launcher's server is an integrated one, whose player list the motor tool accepts. */
    @Test
    void aRefuelWithNoGasolineInTheInventoryIsAnsweredSo() {
        var programm = new Programm();
        var player = programm.beitreten("driller");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));

        ServerPlayNetworking.receive(player, new MotorRefuelPayload());
        programm.ticks(1);

        assertEquals("motor.b7_survival.no_gasoline", ((TranslatableContents) player.systemMessages().getLast().getContents()).getKey());
    }
}
