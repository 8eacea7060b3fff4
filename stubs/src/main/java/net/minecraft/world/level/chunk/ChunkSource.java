// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.chunk;

/** A level's loaded chunks. */
public abstract class ChunkSource {
    public abstract LevelChunk getChunkNow(int x, int z);

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
}
