// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A player moved from one server level to another. */
public final class ServerEntityLevelChangeEvents {
    private ServerEntityLevelChangeEvents() {
    }

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = EventFactory.createArrayBacked(AfterPlayerChange.class,
            callbacks -> (player, origin, destination) -> { for (var c : callbacks) c.afterChangeLevel(player, origin, destination); });

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
