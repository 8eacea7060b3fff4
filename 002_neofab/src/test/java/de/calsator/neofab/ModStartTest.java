/*
 * Runs NeoFab.onInitialize once and checks that the probe mod was constructed with the global bus
 * and a container whose id is "probe". It also checks that the mod is listed as loaded and that
 * its subscriber was set up exactly once.
 */
package de.calsator.neofab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.probe.ProbeAbonnent;
import de.calsator.neofab.probe.ProbeMod;

import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void einstiegKonstruiertDieModMitBusUndContainerUndMeldetIhreAbonnentenAn() {
        new NeoFab().onInitialize();

        assertSame(Bus.GLOBAL, ProbeMod.modBus);
        assertEquals("probe", ProbeMod.container.getModId());
        assertTrue(ModList.get().isLoaded("probe"));
        assertEquals(1, ProbeAbonnent.einrichtungen);
    }
}
