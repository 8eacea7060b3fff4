/*
 * Counts in a public static field how often the common-setup event reaches this subscriber of mod
 * "probe", so a test can read the count afterwards.
 */
package de.calsator.neofab.probe;

import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.fml.event.lifecycle.FMLCommonSetupEvent;

import net.neoforged.bus.api.SubscribeEvent;

/** Ein Abonnent neben der Mod-Klasse. */
@EventBusSubscriber(modid = "probe")
public final class ProbeAbonnent {
    public static int einrichtungen;

    private ProbeAbonnent() {
    }

    @SubscribeEvent
    static void einrichten(FMLCommonSetupEvent ereignis) {
        einrichtungen++;
    }
}
