/*
 * Checks that a listener added through Bruecke on the global bus receives the posted event exactly
 * once, by comparing a one-element list with the event that post returns.
 */
package de.calsator.neofab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.fml.event.lifecycle.InterModEnqueueEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BrueckeTest {
    @Test
    void lauscherUeberDieBrueckeErhaeltSeinEreignis() {
        List<InterModEnqueueEvent> erhalten = new ArrayList<>();
        Bruecke.addListener(Bus.GLOBAL, erhalten::add, InterModEnqueueEvent.class);

        var ereignis = Bus.GLOBAL.post(new InterModEnqueueEvent());

        assertEquals(List.of(ereignis), erhalten);
    }
}
