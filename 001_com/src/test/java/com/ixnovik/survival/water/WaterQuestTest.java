package com.ixnovik.survival.water;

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
    void anOpenWaterQuestClosesOnceTheWaterworksReportsItDone() {
        var programm = new Programm();
        BiFunction<ServerLevel, BlockPos, String> nothingHere = (level, pos) -> "";
        BiFunction<ServerLevel, String, String> actions = (level, request) -> request.startsWith("state|") ? "ok|done" : "invalid";
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_INCIDENT, () -> nothingHere);
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_COMPONENT, () -> nothingHere);
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_ACTION, () -> actions);
        Programm.post(new InterModProcessEvent());
        var player = programm.beitreten("plumber");
        var quests = player.getData(ModAttachments.WATER_QUESTS.get())
                .discover(new WaterIncidentLink.Incident("east/old_town#3", "waterworks", 10, 64, 10), "none");
        player.setData(ModAttachments.WATER_QUESTS.get(), quests);

        programm.ticks(WaterQuestService.POLL_TICKS);

        var after = player.getData(ModAttachments.WATER_QUESTS.get());
        assertTrue(after.open().isEmpty() && after.find("east/old_town#3").orElseThrow().done());
    }
}
