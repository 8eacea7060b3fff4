/*
 * Exercises Bus.GLOBAL with listeners added by class, by priority, by method reference and through
 * an object registered with @SubscribeEvent methods. It checks that post returns the very event it
 * was given, that cancelling in an earlier listener stops later ones, and that hat reports whether
 * any listener would hear a given event type. Both tests share the global bus, so listeners added
 * in one test stay in place for the other.
 */
package de.calsator.neofab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

class BusTest {
    static class Probe extends Event implements ICancellableEvent {
    }

    static final class ProbeNah extends Probe {
    }

    static final class ProbeVerweis extends Event {
    }

    static final class ProbeAbo extends Event {
    }

    /**
     * The list is static so that both the static hoeren and the instance method abonniert write
     * into it; its entries follow the order in which events are posted.
     */
    static final List<Event> gehoert = new ArrayList<>();

    /**
     * Used as a method reference, so the bus learns the event type ProbeVerweis from this method's
     * parameter.
     */
    static void hoeren(ProbeVerweis e) {
        gehoert.add(e);
    }

    @SubscribeEvent
    void abonniert(ProbeAbo e) {
        gehoert.add(e);
    }

    @Test
    void postGibtEreignisZurueckAbbruchHaeltSpaetereLauscherAufUndHatKenntLauscher() {
        var bus = Bus.GLOBAL;
        assertFalse(bus.hat(ProbeNah.class));

        List<String> gehoert = new ArrayList<>();
        // HIGH runs before the default-priority listener added next, and the cancel here is why
        // the expected list holds only "hoch".
        bus.addListener(EventPriority.HIGH, Probe.class, e -> {
            gehoert.add("hoch");
            e.setCanceled(true);
        });
        bus.addListener(Probe.class, e -> gehoert.add("normal"));

        // Ein Lauscher der Oberklasse hört auch die Unterklasse.
        assertTrue(bus.hat(ProbeNah.class));
        var ereignis = new ProbeNah();
        assertSame(ereignis, bus.post(ereignis));
        assertTrue(ereignis.isCanceled());
        assertEquals(List.of("hoch"), gehoert);
    }

    @Test
    void methodenverweisUndAngemeldetesObjektLauschenAufIhreEreignisartUndSindBekannt() {
        Bus.GLOBAL.addListener(BusTest::hoeren);
        Bus.GLOBAL.register(this);

        // Nach der Art fragen heiße Stellen, bevor sie ein Ereignis bauen.
        assertTrue(Bus.GLOBAL.hat(ProbeVerweis.class) && Bus.GLOBAL.hat(ProbeAbo.class));
        var verweis = Bus.GLOBAL.post(new ProbeVerweis());
        var abo = Bus.GLOBAL.post(new ProbeAbo());
        assertEquals(List.of(verweis, abo), gehoert);
    }
}
