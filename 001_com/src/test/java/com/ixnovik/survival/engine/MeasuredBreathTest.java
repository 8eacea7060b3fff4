package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Measured Needs spaces out the air a player uses under water (NeoFab's AtemMixin posts the air tick). */
class MeasuredBreathTest {
    @Test
    void atRankOneAPlayerUnderWaterUsesFiveAirInSevenTicks() {
        var programm = new Programm();
        var player = programm.beitreten("diver");
        QuietPresenceTest.learn(player, "survival_attribute", "measured_needs");
        programm.level.setBlock(BlockPos.containing(player.getEyePosition()), Blocks.WATER.defaultBlockState(), 3);

        programm.ticks(7);

        assertEquals(player.getMaxAirSupply() - 5, player.getAirSupply());
    }
}
