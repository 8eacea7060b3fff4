/*
 * Checks that a supply function sent by b7_decor over InterModComms is picked up when an
 * InterModProcessEvent is posted, and that TapWaterSupply.query then answers from it.
 */
package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.fml.InterModComms;
import de.calsator.neofab.fml.event.lifecycle.InterModProcessEvent;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class TapWaterSupplyTest {
    @Test
    void theTownSupplySentByAnotherModAnswersWhatReachesAFixture() {
        var programm = new Programm();
        // Answers are "kind|region" strings. Negative x gives dirty water in east/old_town, and
        // any other x gives clean water in west.
        BiFunction<ServerLevel, BlockPos, String> supply = (level, pos) -> pos.getX() < 0 ? "dirty|east/old_town" : "clean|west";
        InterModComms.sendTo("b7_decor", "b7_survival", TapWaterSupply.IMC_METHOD, () -> supply);

        Programm.post(new InterModProcessEvent());

        // (-4, 64, 2) has negative x, so it takes the dirty branch. (4, 64, 2) takes the clean
        // one.
        var east = TapWaterSupply.query(programm.level, new BlockPos(-4, 64, 2));
        assertEquals(TapWaterSupply.Kind.DIRTY, east.kind());
        assertEquals("east/old_town", east.regionId());
        assertEquals(TapWaterSupply.Kind.CLEAN, TapWaterSupply.query(programm.level, new BlockPos(4, 64, 2)).kind());
    }
}
