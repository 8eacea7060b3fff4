/*
 * Tracks, per server object and player UUID, which clone actor and connection a recorded death was
 * handed to, so that the later respawn of exactly that actor can claim it once. Callers feed it
 * events in order: died clears any leftover binding, cloned binds, spends or ignores the debt, and
 * respawned removes the binding and returns the death id only when everything still matches.
 * alive, loggedOut and stopped discard bindings that were never claimed. All state sits in one
 * unsynchronized map, and most methods act only when the caller reports that it is on the server
 * thread.
 */
package com.ixnovik.survival.respawn;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Pairs one recorded death with at most one respawn.
 *
 * <p>A death becomes spendable only if the same actor is observed first cloning and then respawning with the same
 * connection. Bindings are kept per server instance and per player UUID; ticks of a living actor, logout and server
 * stop clear them.
 */
final class DeathNeedsLedger<S, A, C> {

    /** What to do with the death needs debt after an observed death. */
    enum Death {
        IGNORE,
        RECORD,
        CLEAR
    }

    /** What to do with the death needs debt after an observed clone. */
    enum Clone {
        IGNORE,
        SPEND,
        BIND
    }

    /**
     * Keyed by server identity, not by equals. Inner maps are removed as soon as they become
     * empty, so pending reports 0 for a server with nothing left.
     */
    private final Map<S, Map<UUID, Binding<A, C>>> servers = new IdentityHashMap<>();

    /** Drops any stale binding and decides whether a managed death may be recorded. */
    Death died(S server, UUID playerId, boolean sameThread, boolean deathEventActor, boolean hasConnection,
            boolean unmanaged) {
        if (sameThread && server != null && playerId != null) {
            forget(server, playerId);
            // Any binding left from an earlier death is removed first. CLEAR tells the caller to
            // discard an existing debt instead of recording a new one.
            return !unmanaged && deathEventActor && hasConnection ? Death.RECORD : Death.CLEAR;
        }
        return Death.IGNORE;
    }

    /** Binds a clone only when the debt, the actors and their shared connection prove continuity. */
    Clone cloned(S server, UUID uuid, UUID clonedUuid, A source, A clone, C sourceConnection, C clonedConnection,
            UUID debtDeath, boolean debtOwnedByUuid, boolean actualDeath, boolean sameThread,
            boolean sourceAtUuid, boolean sourceAlreadyDead, boolean sameServer) {
        if (sameThread && server != null && uuid != null) {
            // If a binding was already present, this UUID had a second clone with no respawn in
            // between, and that counts as a mismatch below.
            boolean duplicate = forget(server, uuid);
            if (debtDeath == null) {
                return Clone.IGNORE;
            }
            // Every check must hold to bind. The source and the clone must be different objects
            // sharing one connection object; equal but distinct connections still lead to SPEND.
            if (duplicate || !debtOwnedByUuid || !actualDeath || !sameServer || !sourceAtUuid
                    || !sourceAlreadyDead || source == null || clone == null || clone == source
                    || !uuid.equals(clonedUuid) || sourceConnection == null || sourceConnection != clonedConnection) {
                return Clone.SPEND;
            }
            servers.computeIfAbsent(server, ignored -> new HashMap<>())
                    .put(uuid, new Binding<>(clone, clonedConnection, debtDeath));
            return Clone.BIND;
        }
        return Clone.IGNORE;
    }

    /** Returns the bound death only for the exact clone actor and connection recorded at clone time. */
    UUID respawned(S server, UUID uuid, A actor, C connection, boolean endConquered,
            boolean sameThread, boolean sameUuid, boolean alive) {
        if (sameThread && server != null && uuid != null) {
            Map<UUID, Binding<A, C>> actors = servers.get(server);
            // The binding is removed before the checks, so it can be used only once: a respawn
            // that fails the checks also consumes it.
            Binding<A, C> bound = actors == null ? null : actors.remove(uuid);
            if (actors != null && actors.isEmpty()) {
                servers.remove(server);
            }
            // An end-conquered respawn, a different actor object or a different connection object
            // all return null even though the binding is gone.
            return bound != null && !endConquered && actor != null && bound.target() == actor
                    && connection != null && bound.connection() == connection && sameUuid && alive ? bound.death() : null;
        }
        return null;
    }

    /** Discards any binding of a ticking living actor. */
    boolean alive(S server, UUID uuid, boolean sameThread, boolean sameUuid) {
        if (sameThread && sameUuid && server != null && uuid != null) {
            forget(server, uuid);
            return true;
        }
        return false;
    }

    /** Clears the binding of a logged-out UUID. */
    void loggedOut(S server, UUID uuid, boolean sameThread) {
        if (sameThread) {
            forget(server, uuid);
        }
    }

    /** Clears every binding of a stopped server. */
    void stopped(S server) {
        servers.remove(server);
    }

    /** Number of bindings pending for a server. */
    int pending(S server) {
        Map<UUID, Binding<A, C>> actors = servers.get(server);
        return actors == null ? 0 : actors.size();
    }

    private boolean forget(S server, UUID uuid) {
        Map<UUID, Binding<A, C>> actors = servers.get(server);
        if (actors == null) {
            return false;
        }
        boolean removed = actors.remove(uuid) != null;
        if (actors.isEmpty()) {
            servers.remove(server);
        }
        return removed;
    }

    private record Binding<A, C>(A target, C connection, UUID death) {
    }
}
