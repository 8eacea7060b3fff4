/*
 * Checks the lockpick knowledge gate on the WERKBANK series: eleven reads leave
 * WorkbenchLockpickRules.knowledge false, and the twelfth read turns it true.
 */
package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;

import org.junit.jupiter.api.Test;

class WorkbenchLockpickKnowledgeTest {
    @Test
    void theLockpickOpensAtTwelveWorkbenchPointsAsTheShippedGateSays() {
        var player = new Programm().beitreten("burglar");
        for (int read = 0; read < 11; read++) KnowledgeService.read(player, KnowledgeSeries.WERKBANK);
        assertFalse(WorkbenchLockpickRules.knowledge(player));

        KnowledgeService.read(player, KnowledgeSeries.WERKBANK);

        // If the check fails, the message shows the points counted at the boundary.
        assertTrue(WorkbenchLockpickRules.knowledge(player), "points " + WorkbenchLockpickRules.knowledgePoints(player));
    }
}
