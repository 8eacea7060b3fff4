/*
 * Tests the water quest flow against an outage owner connected through inter-mod messages.
 * outageOwnerConnected sends three functions under WaterIncidentLink's keys, for incidents,
 * components and actions, then posts InterModProcessEvent so the link receives them. One test
 * discovers a dirty tap near the canned incident and expects a quest keyed to that incident. The
 * other seeds an open quest and, after one poll interval, expects the action answer to close it as
 * done.
 */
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
    // One outage owner per run (the link keeps the first one), so both tests share these answers.
    private static final BiFunction<ServerLevel, BlockPos, String> INCIDENT = (level, pos) -> "town_a#3|treatment_plant|10|64|-5";
    /**
     * Returns an empty string for every position asked about.
     */
    private static final BiFunction<ServerLevel, BlockPos, String> COMPONENT = (level, pos) -> "";
    /**
     * Only a state request for east/old_town#3 is answered done; any other request gets inspect.
     * The closing test therefore passes only if the service asks with exactly that key.
     */
    private static final BiFunction<ServerLevel, String, String> ACTION =
            (level, request) -> request.equals("state|east/old_town#3") ? "ok|done" : "ok|inspect";

    private static Programm outageOwnerConnected() {
        var programm = new Programm();
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_INCIDENT, () -> INCIDENT);
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_COMPONENT, () -> COMPONENT);
        InterModComms.sendTo("b7_decor", "b7_survival", WaterIncidentLink.IMC_ACTION, () -> ACTION);
        // The queued messages are processed only once this event is posted. Until then the link
        // has no functions to call.
        Programm.post(new InterModProcessEvent());
        return programm;
    }

    @Test
    void aDirtyTapNextToATreatmentPlantOutageOpensARepairQuest() {
        var programm = outageOwnerConnected();
        var player = programm.beitreten("plumber");

        // As the tap's feedback does after drawing dirty water.
        WaterQuestService.discover(player, programm.level, new BlockPos(8, 64, -3), TapWaterSupply.Kind.DIRTY);

        var quests = player.getData(ModAttachments.WATER_QUESTS.get());
        assertTrue(WaterIncidentLink.connected());
        // getFirst throws if no quest was opened, so this line also fails when discovery found
        // nothing.
        assertEquals("town_a#3", quests.open().getFirst().key());
        assertEquals("treatment_plant", quests.open().getFirst().facility());
    }

    @Test
    void anOpenWaterQuestClosesOnceTheWaterworksReportsItDone() {
        var programm = outageOwnerConnected();
        var player = programm.beitreten("fitter");
        var quests = player.getData(ModAttachments.WATER_QUESTS.get())
                .discover(new WaterIncidentLink.Incident("east/old_town#3", "waterworks", 10, 64, 10), "none");
        player.setData(ModAttachments.WATER_QUESTS.get(), quests);

        // Exactly POLL_TICKS ticks pass, enough for one poll of the action function before the
        // quest is read.
        programm.ticks(WaterQuestService.POLL_TICKS);

        var after = player.getData(ModAttachments.WATER_QUESTS.get());
        assertTrue(after.open().isEmpty() && after.find("east/old_town#3").orElseThrow().done());
    }
}
