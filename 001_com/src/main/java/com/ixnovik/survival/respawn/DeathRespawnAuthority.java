/*
 * Provides two identity-based checks for a respawn move: a comparison of two collection snapshots
 * by object identity, and a one-shot permit. addedIdentities returns the elements present after
 * but not before, comparing references, so equal but distinct objects still count as added. Permit
 * records the exact player, connection, level and token, and take succeeds at most once.
 */
package com.ixnovik.survival.respawn;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Identity helpers for authenticating a death respawn move. */
final class DeathRespawnAuthority {

    private DeathRespawnAuthority() {
    }

    /** Object identities added between two collection snapshots, without relying on external element equality. */
    static <T> Map<T, Boolean> addedIdentities(Collection<T> before, Collection<T> after) {
        Map<T, Boolean> old = new IdentityHashMap<>();
        // Identity maps ignore equals and hashCode, so two equal but distinct objects stay
        // separate keys; the Boolean values only mark presence.
        before.forEach(element -> old.put(element, Boolean.TRUE));
        Map<T, Boolean> added = new IdentityHashMap<>();
        for (T element : after) {
            if (!old.containsKey(element)) {
                added.put(element, Boolean.TRUE);
            }
        }
        return added;
    }

    /** Single-use permit bound to one player, connection, level and token. */
    static final class Permit {

        private final Object player;
        private final Object connection;
        private final Object level;
        private final UUID token;
        private boolean used;

        Permit(Object player, Object connection, Object level, UUID token) {
            this.player = Objects.requireNonNull(player);
            this.connection = Objects.requireNonNull(connection);
            this.level = Objects.requireNonNull(level);
            this.token = Objects.requireNonNull(token);
        }

        /** Consumes the permit once, on the server thread, for the exact identities and token. */
        boolean take(
                Object sourcePlayer,
                Object sourceConnection,
                Object sourceLevel,
                UUID sourceToken,
                boolean serverThread
        ) {
            // Once the permit is used, or when called off the server thread, take fails without
            // changing state.
            if (used || !serverThread) {
                return false;
            }
            // A mismatched attempt leaves used false, so the permit can still be taken later by a
            // caller with the exact player, connection, level and token.
            used = player == sourcePlayer && connection == sourceConnection
                    && level == sourceLevel && token.equals(sourceToken);
            return used;
        }
    }
}
