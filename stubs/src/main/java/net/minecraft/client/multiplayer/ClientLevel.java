// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The level the client shows: the entities it knows by id. */
public class ClientLevel extends Level {
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final BlockStatePredictionHandler blockStatePredictionHandler = new BlockStatePredictionHandler();

    public void addEntity(int id, Entity entity) {
        entitiesById.put(id, entity);
    }

    public void removeEntity(int id) {
        entitiesById.remove(id);
    }

    public @Nullable Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    BlockStatePredictionHandler getBlockStatePredictionHandler() {
        return blockStatePredictionHandler;
    }
}
