package com.ixnovik.survival.respawn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;

import de.calsator.neofab.neoforge.common.CommonHooks;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class RespawnChoiceTest {
    @Test
    void aDeathThatLeavesABackpackOffersToRespawnBesideIt() {
        var programm = new Programm();
        var player = programm.beitreten("fallen");
        player.getInventory().setItem(20, new ItemStack(Items.IRON_INGOT, 5));
        programm.level.setBlock(player.blockPosition().below(), Blocks.STONE.defaultBlockState(), 3);
        player.setHealth(0.0F);

        // As b7_survival's mixin wraps the player's death in the host.
        try (var death = DeathRespawnService.begin(player)) {
            boolean cancelled = CommonHooks.onLivingDeath(player, player.damageSources().generic());
            DeathRespawnService.afterDeathHook(player, cancelled);
            death.completedNormally();
        }

        assertTrue(ServerPlayNetworking.sent().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof DeathRespawnOfferPayload));
    }
}
