// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.HashMap;
import java.util.Map;

/** A server level's chunks and the tickets that keep them loaded. */
public class ServerChunkCache extends ChunkSource {
    private final ChunkSource chunks;
    private final Map<TicketType, Map<ChunkPos, Integer>> tickets = new HashMap<>();

    public ServerChunkCache(ChunkSource chunks) {
        this.chunks = chunks;
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return chunks == null ? null : chunks.getChunkNow(x, z);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(type, t -> new HashMap<>()).put(pos, radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Map<ChunkPos, Integer> ofType = tickets.get(type);
        if (ofType != null) ofType.remove(pos);
    }

    public boolean hasTicket(TicketType type, ChunkPos pos) {
        return tickets.getOrDefault(type, Map.of()).containsKey(pos);
    }

    /** Sends the packet to the players tracking the entity and, for a player, to itself; the stand-in tracks nothing. */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }
}
