/*
 * Registers the motor sounds of the chainsaw and the auger and resolves them by path. The static
 * block builds every path once and stores its holder in MOTOR. The two motor methods rebuild the
 * same path from their arguments and look it up, throwing for any combination that was never
 * registered.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.motor.MotorContact;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /** Motor-Lebenszyklus der Werkzeuge (Kettensäge, Erdbohrer). */
    public enum MotorCue {
        START, IDLE, REV_UP, FREE_SPIN, WORK, REV_DOWN, STOP, FUEL_OUT, EMPTY_START, REFUEL
    }

    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "b7_survival");

    /** Motor-Sounds nach Pfad ("motor.<werkzeug>.<cue>" bzw. "motor.<werkzeug>.<contact|hit>.<ziel>"). */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> MOTOR = new HashMap<>();

    static {
        for (String tool : new String[] {"chainsaw", "auger"}) {
            for (MotorCue cue : MotorCue.values()) {
                // For example, START on the chainsaw becomes motor.chainsaw.start, so the ten cues
                // make ten paths per tool.
                String path = "motor." + tool + "." + cue.name().toLowerCase(Locale.ROOT);
                MOTOR.put(path, register(path));
            }
            // Pro Kontaktziel je eine Variante für Kontakt und Treffer.
            for (com.ixnovik.survival.motor.MotorContact contact : com.ixnovik.survival.motor.MotorContact.values()) {
                for (String kind : new String[] {"contact", "hit"}) {
                    // With n contact targets, each tool adds 2n paths, for 2 × (10 + 2n) sounds in
                    // total.
                    String path = "motor." + tool + "." + kind + "." + contact.id();
                    MOTOR.put(path, register(path));
                }
            }
        }
    }

    public static DeferredHolder<SoundEvent, SoundEvent> motor(String tool, MotorCue cue) {
        return motorPath(tool, cue.name().toLowerCase(java.util.Locale.ROOT));
    }

    public static DeferredHolder<SoundEvent, SoundEvent> motor(String tool,
            com.ixnovik.survival.motor.MotorContact contact, boolean hit) {
        // A true hit selects the hit variant and false selects the contact variant, matching the
        // paths built in the static block.
        return motorPath(tool, (hit ? "hit." : "contact.") + contact.id());
    }

    private static DeferredHolder<SoundEvent, SoundEvent> motorPath(String tool, String suffix) {
        DeferredHolder<SoundEvent, SoundEvent> holder =
                MOTOR.get("motor." + tool.toLowerCase(java.util.Locale.ROOT) + "." + suffix);
        if (holder == null) {
            // Thrown for any tool other than chainsaw or auger, or for a suffix that was never
            // registered.
            throw new IllegalArgumentException("unknown motor sound " + tool + " " + suffix);
        }
        return holder;
    }

    private ModSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        // Variable-range events take their audible range from the volume they are played at.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(DtcSurvivalMod.id(path)));
    }

    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
