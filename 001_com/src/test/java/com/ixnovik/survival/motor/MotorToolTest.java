package com.ixnovik.survival.motor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.common.CommonHooks;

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
}
