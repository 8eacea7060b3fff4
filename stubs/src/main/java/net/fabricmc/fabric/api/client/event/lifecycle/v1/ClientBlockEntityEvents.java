// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Block entities loaded into and unloaded from the client level. */
public final class ClientBlockEntityEvents {
    private ClientBlockEntityEvents() {
    }

    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (blockEntity, level) -> { for (var c : callbacks) c.onLoad(blockEntity, level); });
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            callbacks -> (blockEntity, level) -> { for (var c : callbacks) c.onUnload(blockEntity, level); });

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ClientLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(BlockEntity blockEntity, ClientLevel level);
    }
}
