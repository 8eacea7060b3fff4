/*
 * Drives a test server through a jump and a block break and checks that each one lowers the
 * stamina held in the player's survival state attachment.
 */
package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class StaminaTest {
    @Test
    void aJumpCostsStamina() {
        var player = new Programm().beitreten("runner");
        float before = player.getData(ModAttachments.SURVIVAL_STATE).stamina();

        // NeoFab's LebenKleinMixin posts the jump from the game's jumpFromGround.
        player.jumpFromGround();

        float after = player.getData(ModAttachments.SURVIVAL_STATE).stamina();
        // Only a drop is asserted, not its size, so the test holds for whatever cost the stamina
        // rules charge, and the message shows both values on failure.
        assertTrue(after < before, before + " -> " + after);
    }

    /** The game mode breaks the block; NeoFab's hook there posts the break the stamina listener charges. */
    @Test
    void aBrokenBlockCostsStamina() {
        var programm = new Programm();
        var player = programm.beitreten("miner");
        var pos = new BlockPos(1, 64, 1);
        // Flag 3 places the stone with neighbour and client updates, so the block is really there
        // when the game mode breaks it.
        programm.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        float before = player.getData(ModAttachments.SURVIVAL_STATE).stamina();

        // destroyBlock reports whether the break went through, so a break that failed cannot pass
        // as a missing stamina charge.
        assertTrue(player.gameMode.destroyBlock(pos));

        float after = player.getData(ModAttachments.SURVIVAL_STATE).stamina();
        assertTrue(after < before, before + " -> " + after);
    }
}
