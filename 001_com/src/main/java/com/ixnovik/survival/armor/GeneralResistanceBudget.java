/*
 * Tracks which objects have already been admitted and which players are mid-operation, with begin
 * and finish guarded by the instance lock.
 */
package com.ixnovik.survival.armor;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

/** Admits each object once (held weakly, by identity) and allows only one active begin per player until finish. */
final class GeneralResistanceBudget {
    private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    /**
     * Holds weak identity references so admitted objects can still be garbage collected; their
     * cleared references arrive on the queue.
     */
    private final Set<IdentityReference> attempted = new HashSet<>();
    private final IdentityHashMap<Object, Boolean> activePlayers = new IdentityHashMap<>();

    synchronized boolean begin(Object stack, Object player) {
        Objects.requireNonNull(stack);
        Objects.requireNonNull(player);
        // Draining the queue first keeps the set from holding entries for objects that have been
        // collected.
        for (Reference<?> removed = collected.poll(); removed != null; removed = collected.poll()) {
            attempted.remove(removed);
        }
        // The object is recorded before the player check, so a refusal because the player is
        // already active still uses up that object's single admission.
        if (!attempted.add(new IdentityReference(stack, collected))) return false;
        if (activePlayers.containsKey(player)) return false;
        activePlayers.put(player, Boolean.TRUE);
        return true;
    }

    /**
     * After a successful begin, every later begin for that player returns false until this is
     * called.
     */
    synchronized void finish(Object player) { activePlayers.remove(player); }

    private static final class IdentityReference extends WeakReference<Object> {
        private final int hash;

        IdentityReference(Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            // The hash is captured up front so the reference can still be found in the set after
            // its referent is cleared.
            hash = System.identityHashCode(value);
        }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            Object value = get();
            // A cleared reference equals only itself, which lets the queued instance remove its
            // own entry.
            return value != null && other instanceof IdentityReference that && value == that.get();
        }
    }
}
