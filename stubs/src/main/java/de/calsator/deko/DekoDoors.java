// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.calsator.deko;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** b7_decor's door sounds: the mechanical unlock and the movement sound of each length. */
public final class DekoDoors {
    private static final SoundEvent MECH_UNLOCK_EVENT = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("b7_decor", "door.mech_unlock"));
    private static final Map<String, SoundEvent> MOVES = new ConcurrentHashMap<>();

    public static final Supplier<SoundEvent> MECH_UNLOCK = () -> MECH_UNLOCK_EVENT;

    private DekoDoors() {
    }

    /** The sound of a mechanical door opening or closing over the given ticks; one event per kind and length. */
    public static Supplier<SoundEvent> mechanicalMove(boolean opening, int ticks) {
        String path = "door.mech_" + (opening ? "open_" : "close_") + ticks;
        SoundEvent event = MOVES.computeIfAbsent(path,
                key -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("b7_decor", key)));
        return () -> event;
    }
}
