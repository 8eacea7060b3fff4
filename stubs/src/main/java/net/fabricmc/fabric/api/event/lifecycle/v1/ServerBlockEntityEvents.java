// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity loaded into or unloaded from a server level. */
public final class ServerBlockEntityEvents {
    private ServerBlockEntityEvents() {
    }

    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (blockEntity, level) -> { for (var c : callbacks) c.onLoad(blockEntity, level); });
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            callbacks -> (blockEntity, level) -> { for (var c : callbacks) c.onUnload(blockEntity, level); });

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(BlockEntity blockEntity, ServerLevel level);
    }
}
