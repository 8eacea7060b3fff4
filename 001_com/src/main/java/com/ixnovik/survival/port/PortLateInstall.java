/*
 * Runs a setup callback exactly once, as soon as the named mod has been constructed. If that mod
 * has no container, the callback runs at once. Otherwise a construct listener on the mod's own bus
 * races a common-setup listener on gameBus, and the shared AtomicBoolean lets only the first of
 * them run it.
 */
package com.ixnovik.survival.port;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.event.lifecycle.FMLCommonSetupEvent;
import de.calsator.neofab.fml.event.lifecycle.FMLConstructModEvent;

public final class PortLateInstall {

    public static void afterConstruct(String modId, IEventBus gameBus, Runnable afterConstruct) {
        AtomicBoolean ran = new AtomicBoolean();
        IEventBus own = ModList.get().getModContainerById(modId)
                .map(ModContainer::getEventBus).orElse(null);
        // Without a container for modId no construct event can be observed, so nothing is
        // deferred.
        if (own == null) {
            ran.set(true);
            afterConstruct.run();
            return;
        }

        own.addListener(FMLConstructModEvent.class, event -> {
            if (ran.compareAndSet(false, true)) {
                afterConstruct.run();
                DtcSurvivalMod.LOGGER.info("B7 Survival: Spiel-Listener nach der Konstruktion von {} angemeldet (26.2-Reihenfolge)", modId);
            }
        });
        // Fallback for when the construct event was not seen first; it is logged as a warning
        // because the callback then runs only at common setup.
        gameBus.addListener(FMLCommonSetupEvent.class, event -> {
            if (ran.compareAndSet(false, true)) {
                DtcSurvivalMod.LOGGER.warn("B7 Survival: {} war schon vor Survival konstruiert (ordering-Kette fehlt?); Spiel-Listener werden jetzt angemeldet", modId);
                afterConstruct.run();
            }
        });
    }

    private PortLateInstall() {
    }
}
