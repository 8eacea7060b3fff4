/*
 * Defines the events before and after a world tick, each holding the world and a time check.
 */
package de.calsator.neofab.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Jeder Tick einer Welt, davor ({@link Pre}) und danach ({@link Post}). */
public abstract class LevelTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final Level level;

    protected LevelTickEvent(BooleanSupplier hasTime, Level level) {
        this.hasTime = hasTime;
        this.level = level;
    }

    public boolean hasTime() {
        // Asks the supplier anew on every call, so the answer can change while listeners run
        // within one tick.
        return hasTime.getAsBoolean();
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier hasTime, Level level) {
            super(hasTime, level);
        }

        public Pre(Level level) {
            // Without a supplier, hasTime always answers true.
            super(() -> true, level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier hasTime, Level level) {
            super(hasTime, level);
        }

        public Post(Level level) {
            // Same default as Pre: hasTime always returns true.
            super(() -> true, level);
        }
    }
}
