package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.fml.InterModComms;
import de.calsator.neofab.fml.event.lifecycle.InterModProcessEvent;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class WaterQuestTest {
    @Test
    void aDirtyTapNextToATreatmentPlantOutageOpensARepairQuest() {
        var programm = new Programm();
        var player = programm.beitreten("plumber");
        BiFunction<ServerLevel, BlockPos, String> incident = (level, pos) -> "town_a#3|treatment_plant|10|64|-5";
        BiFunction<ServerLevel, BlockPos, String> component = (level, pos) -> "";
        BiFunction<ServerLevel, String, String> action = (level, request) -> "ok|inspect";
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_INCIDENT, () -> incident);
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_COMPONENT, () -> component);
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_ACTION, () -> action);
        Programm.post(new InterModProcessEvent());

        // As the tap's feedback does after drawing dirty water.
        WaterQuestService.discover(player, programm.level, new BlockPos(8, 64, -3), TapWaterSupply.Kind.DIRTY);

        var quests = player.getData(ModAttachments.WATER_QUESTS.get());
        assertTrue(WaterIncidentLink.connected());
        assertEquals("town_a#3", quests.open().getFirst().key());
        assertEquals("treatment_plant", quests.open().getFirst().facility());
    }
}
