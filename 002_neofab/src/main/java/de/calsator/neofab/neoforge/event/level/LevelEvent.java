/*
 * Defines world load and unload events. Both subclasses only pass the world to the base, which
 * stores it and returns it from getLevel, typed as LevelAccessor so that subclasses may narrow it.
 */
package de.calsator.neofab.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

/** Ereignisse an einer ganzen Welt: laden, entladen, speichern. */
public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }
}
