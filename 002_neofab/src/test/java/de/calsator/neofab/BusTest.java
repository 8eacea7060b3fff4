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

import org.junit.jupiter.api.Test;

class BusTest {
    static class Probe extends Event implements ICancellableEvent {
    }

    static final class ProbeNah extends Probe {
    }

    @Test
    void postGibtEreignisZurueckAbbruchHaeltSpaetereLauscherAufUndHatKenntLauscher() {
        var bus = Bus.GLOBAL;
        assertFalse(bus.hat(ProbeNah.class));

        List<String> gehoert = new ArrayList<>();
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
}
