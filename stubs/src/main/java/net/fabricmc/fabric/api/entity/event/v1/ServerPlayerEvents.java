// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** A server player being copied into a new player object (death, return from the End) and respawning. */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static final Event<CopyFrom> COPY_FROM = EventFactory.createArrayBacked(CopyFrom.class,
            callbacks -> (oldPlayer, newPlayer, alive) -> { for (var c : callbacks) c.copyFromPlayer(oldPlayer, newPlayer, alive); });
    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class,
            callbacks -> (oldPlayer, newPlayer, alive) -> { for (var c : callbacks) c.afterRespawn(oldPlayer, newPlayer, alive); });

    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
