package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/** Reicht Fabrics Schadens-Rückrufe als NeoForges Schadensereignisse weiter. Fabric lässt Schaden
 *  nur zu oder verweigert ihn: ein abgebrochener oder auf null gesenkter eingehender Schaden wird
 *  verweigert, eine andere neue Menge kann Fabric nicht übernehmen. */
public final class Schaden {
    private static boolean angemeldet;

    private Schaden() {
    }

    /** Meldet die Rückrufe bei Fabric an, nur beim ersten Aufruf; NeoFab ruft es beim Start auf. */
    public static synchronized void anmelden() {
        if (angemeldet) {
            return;
        }
        angemeldet = true;
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((wesen, quelle, menge) -> {
            var event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(wesen, new DamageContainer(wesen, quelle, menge)));
            return !event.isCanceled() && event.getAmount() > 0;
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((wesen, quelle, grundschaden, schaden, abgeblockt) -> {
            var behaelter = new DamageContainer(wesen, quelle, grundschaden);
            behaelter.setNewDamage(schaden);
            behaelter.captureInflictedDamage();
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(wesen, behaelter));
        });
    }
}
