/*
 * Defines chunk load and unload events, which carry the chunk on top of the world held by
 * LevelEvent.
 */
package de.calsator.neofab.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** Ein Chunk wird geladen oder entladen. */
public abstract class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelChunk chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    @Override
    public Level getLevel() {
        // The constructor takes a Level, so the value stored in LevelEvent is always a Level and
        // this narrowing cast cannot fail.
        return (Level) super.getLevel();
    }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(LevelChunk chunk, Level level, boolean newChunk) {
            super(chunk, level);
            this.newChunk = newChunk;
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelChunk chunk, Level level) {
            super(chunk, level);
        }
    }
}
