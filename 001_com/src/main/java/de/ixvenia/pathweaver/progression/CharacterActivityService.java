/*
 * Counts how long each character is actively played. Ticks of a living, non-spectating player are
 * gathered in memory and written into the tree's activity every FLUSH_TICKS, before logout, and as
 * a new life after respawn. Writes go through CharacterProgressionOwner.commitActivity, which only
 * replaces the activity that was read; a busy or changed owner keeps the ticks, and a new life, for
 * the next try.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.server.level.ServerPlayer;

public final class CharacterActivityService {
    static final int FLUSH_TICKS = 200;
    /** Ticks played since the last successful write, per player; server thread only. */
    private static final Map<UUID, Long> PENDING = new HashMap<>();
    /** Players whose new life has not been written yet; server thread only. */
    private static final Set<UUID> PENDING_NEW_LIFE = new HashSet<>();

    private CharacterActivityService() {}

    public static void observedTick(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        long pending = PENDING.merge(player.getUUID(), 1L, Long::sum);
        if (pending >= FLUSH_TICKS) flush(player, activity -> activity.played(pending));
    }

    public static void afterRespawn(ServerPlayer player) {
        PENDING_NEW_LIFE.add(player.getUUID());
        long pending = PENDING.getOrDefault(player.getUUID(), 0L);
        flush(player, activity -> activity.played(pending));
    }

    public static void beforeLogout(ServerPlayer player) {
        long pending = PENDING.getOrDefault(player.getUUID(), 0L);
        if (pending > 0L || PENDING_NEW_LIFE.contains(player.getUUID())) {
            flush(player, activity -> activity.played(pending));
        }
        PENDING.remove(player.getUUID());
        PENDING_NEW_LIFE.remove(player.getUUID());
    }

    static void clearSession() {
        PENDING.clear();
        PENDING_NEW_LIFE.clear();
    }

    private static void flush(ServerPlayer player, UnaryOperator<CharacterActivityData> change) {
        Optional<CharacterTreeOwnerData> state = CharacterProgressionOwner.activityState(player);
        if (state.isEmpty()) return;
        CharacterActivityData expected = state.orElseThrow().activity();
        CharacterActivityData changed = change.apply(expected);
        if (PENDING_NEW_LIFE.contains(player.getUUID())) changed = changed.newLife();
        if (CharacterProgressionOwner.commitActivity(player, expected, changed)
                == CharacterProgressionOwner.ActivityCommit.COMMITTED) {
            PENDING.remove(player.getUUID());
            PENDING_NEW_LIFE.remove(player.getUUID());
        }
    }
}
