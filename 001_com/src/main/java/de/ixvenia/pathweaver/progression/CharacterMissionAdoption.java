/*
 * A pre-enrollment recorded after a confirmed enrollment. It can be claimed once, by the same
 * player over the same connection in the same level, while the storage it was made for is still
 * installed and no server tick has passed.
 */
package de.ixvenia.pathweaver.progression;

import java.lang.ref.WeakReference;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class CharacterMissionAdoption {
    private final WeakReference<ServerPlayer> player;
    private final WeakReference<Object> connection;
    private final WeakReference<ServerLevel> level;
    private final CharacterProgressionStorage storage;
    private final int tick;
    private boolean claimed;

    CharacterMissionAdoption(ServerPlayer player, Object connection, ServerLevel level,
                             CharacterProgressionStorage storage, int tick) {
        this.player = new WeakReference<>(player);
        this.connection = new WeakReference<>(connection);
        this.level = new WeakReference<>(level);
        this.storage = storage;
        this.tick = tick;
    }

    boolean claim(ServerPlayer candidate, Object candidateConnection, ServerLevel candidateLevel,
                  CharacterProgressionStorage current, int currentTick) {
        if (claimed) return false;
        claimed = true;
        return player.get() == candidate && connection.get() == candidateConnection && level.get() == candidateLevel
                && storage == current && tick == currentTick;
    }
}
