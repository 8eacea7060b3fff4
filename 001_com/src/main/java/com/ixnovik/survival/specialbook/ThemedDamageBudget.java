/*
 * Limits how themed damage bonuses combine per attacked entity. Each entity gets a State, held
 * under a weak identity key, that accumulates the reduction other books already applied, capped at
 * 5%, plus a flag that allows only one claim attempt. begin hands out at most one Claim per entity
 * and per context object; current confirms that a claim is still valid, and finish releases it. At
 * most capacity entities are tracked at once.
 */
package com.ixnovik.survival.specialbook;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Conservative combination budget with one claimant per attacked entity. */
final class ThemedDamageBudget {
    /**
     * Weak keys land here once their entity has been garbage-collected; state() drains the queue
     * to drop those entries.
     */
    private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    private final Map<IdentityReference, State> seen = new HashMap<>();
    private final IdentityHashMap<Object, Claim> active = new IdentityHashMap<>();
    private final int capacity;

    ThemedDamageBudget(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("positive capacity");
        this.capacity = capacity;
    }

    private State state(Object entity) {
        if (entity == null) return null;
        // Purging first frees room before the capacity check below.
        for (Reference<?> reference = collected.poll(); reference != null; reference = collected.poll()) {
            seen.remove(reference);
        }
        // A fresh lookup key equals the stored one while the entity is alive, because both hash by
        // identityHashCode and compare referents by identity.
        IdentityReference key = new IdentityReference(entity, collected);
        State existing = seen.get(key);
        if (existing != null) return existing;
        // Once full, new entities get no State, so they receive neither observations nor claims.
        if (seen.size() >= capacity) return null;
        State created = new State();
        seen.put(key, created);
        return created;
    }

    void observedOtherBookReduction(Object entity, double fraction) {
        State state = state(entity);
        if (state == null) return;
        // A non-finite or out-of-range fraction pins prior at the 0.05 maximum, which makes
        // remainingMultiplier return 1.0.
        if (!Double.isFinite(fraction) || fraction < 0.0 || fraction > 0.05) {
            state.prior = 0.05;
        } else {
            // Reductions combine multiplicatively and are capped: a prior of 0.02 with a fraction
            // of 0.03 gives 1 − 0.98 × 0.97 = 0.0494.
            state.prior = Math.min(0.05, 1.0 - (1.0 - state.prior) * (1.0 - fraction));
        }
        // Bumping the revision invalidates any claim taken before this observation.
        state.revision += 1L;
    }

    static float remainingMultiplier(double prior) {
        // Scales so the combined reduction totals 5%: a prior of 0 gives 0.95, and 0.02 gives 0.95
        // / 0.98 ≈ 0.9694. A prior of 0.05 or more gives 1.0.
        return Double.isFinite(prior) && prior >= 0.0 && prior < 0.05
                ? (float) (0.95 / (1.0 - prior)) : 1.0F;
    }

    Claim begin(Object entity, Object context) {
        if (entity == null || context == null) return null;
        Claim member = active.get(context);
        // An existing claim for the same context is invalidated before the entity is checked, so
        // even a failed second begin spoils it.
        if (member != null) member.invalid = true;
        State state = state(entity);
        if (state == null || state.attempted) return null;
        // Nothing here resets attempted, so a tracked entity gets a claim at most once, even if
        // this call then returns null.
        state.attempted = true;
        if (member != null) return null;
        Claim claim = new Claim(context, state);
        active.put(context, claim);
        return claim;
    }

    boolean current(Claim claim) {
        // A claim is valid only if it is not invalidated, is still registered for its owner, and
        // no reduction has been observed since it began.
        return claim != null && !claim.invalid && active.get(claim.owner) == claim
                && claim.state.revision == claim.revision;
    }

    void finish(Claim claim) {
        // Removes the entry only when this claim is the registered one, so finishing a stale claim
        // does nothing.
        if (claim != null && active.get(claim.owner) == claim) active.remove(claim.owner);
    }

    static final class Claim {
        final Object owner;
        final State state;
        final long revision;
        /**
         * The prior as it stood at begin, for the caller's multiplier.
         */
        final double prior;
        boolean invalid;

        Claim(Object owner, State state) {
            this.owner = owner;
            this.state = state;
            this.revision = state.revision;
            this.prior = state.prior;
        }
    }

    private static final class IdentityReference extends WeakReference<Object> {
        private final int hash;

        IdentityReference(Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.hash = System.identityHashCode(value);
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            // After the referent is cleared, only the reference object itself compares equal,
            // which lets the enqueued stored key remove its own entry.
            return this == other || get() != null && other instanceof IdentityReference that
                    && get() == that.get();
        }
    }

    private static final class State {
        double prior;
        long revision;
        boolean attempted;
    }
}
