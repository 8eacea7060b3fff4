package com.ixnovik.survival.weapon;

/**
 * Tracks whether one measured shot, identified by target, source and amount, killed its target. A
 * claim is bound once to a container, and beginDeath opens a death window. enterDeath then
 * installs a thread-local scope in which confirmedDeath may record the death, and finished records
 * that positive damage was applied. take consumes the claim once and returns true only if all of
 * this happened and the claim was never invalidated. Mismatches invalidate or are ignored rather
 * than thrown.
 */
public final class MeasuredShotDeathClaim {
    /**
     * Per-thread stack of scopes, linked through DeathScope.previous.
     */
    private static final ThreadLocal<DeathScope> DEATH = new ThreadLocal<>();

    private final Object target;
    private final Object source;
    private final float amount;
    private Object container;
    private boolean deathOpen;
    private boolean deathEntered;
    private boolean deathObserved;
    private boolean healthApplied;
    private boolean consumed;
    private boolean invalid;

    public MeasuredShotDeathClaim(Object target, Object source, float amount) {
        if (target == null || source == null || !Float.isFinite(amount) || amount <= 0.0f) {
            throw new IllegalArgumentException("native death claim");
        }
        this.target = target;
        this.source = source;
        this.amount = amount;
    }

    public void bind(Object boundTarget, Object boundSource, float boundAmount,
                     Object boundContainer) {
        // Objects are compared by identity and the amount by its bits, so a distinct but equal
        // object fails. A second bind also fails, because container is already set.
        if (consumed || invalid || container != null
                || boundContainer == null
                || boundTarget != target
                || boundSource != source
                || Float.floatToRawIntBits(boundAmount) != Float.floatToRawIntBits(amount)) {
            invalid = true;
            return;
        }
        container = boundContainer;
    }

    public boolean beginDeath(Object candidateTarget, Object candidateSource,
                              Object candidateContainer) {
        // Refuses if the window is already open or a death was already seen, so a claim records at
        // most one death.
        if (!matches(candidateTarget, candidateSource, candidateContainer)
                || deathOpen || deathObserved) {
            return false;
        }
        deathOpen = true;
        return true;
    }

    public void confirmedDeath(Object candidateTarget, Object candidateSource,
                               Object candidateContainer) {
        DeathScope scope = DEATH.get();
        // Counts only inside this claim's own scope, and only while that scope is the innermost
        // one on this thread.
        if (scope == null || scope.claim != this || !scope.current()) {
            return;
        }
        if (!deathOpen || !matches(candidateTarget, candidateSource, candidateContainer)) {
            return;
        }
        deathObserved = true;
    }

    public void endDeath() {
        deathOpen = false;
    }

    public static DeathScope enterDeath(MeasuredShotDeathClaim claim) {
        DeathScope current = DEATH.get();
        // Entering a scope while another is active on this thread invalidates both the outer claim
        // and the new one.
        if (current != null && current.claim != null) {
            current.claim.invalidate();
        }
        if (current != null && claim != null) {
            claim.invalidate();
        }
        // A claim becomes active only once and only after beginDeath; otherwise a scope holding no
        // claim is still pushed, so every close stays paired with an enter.
        boolean active = claim != null && claim.deathOpen && !claim.deathEntered && !claim.invalid;
        if (active) {
            claim.deathEntered = true;
        }
        DeathScope next = new DeathScope(current, active ? claim : null);
        DEATH.set(next);
        return next;
    }

    public void finished(Object candidateTarget, Object candidateSource,
                         Object candidateContainer, float damage) {
        if (!matches(candidateTarget, candidateSource, candidateContainer)
                || !Float.isFinite(damage) || damage <= 0.0f) {
            return;
        }
        healthApplied = true;
    }

    public boolean take(boolean hitCurrent) {
        if (consumed) return false;
        consumed = true;
        // The claim is consumed even when the result is false, so a second call always returns
        // false; endDeath must already have closed the window.
        return hitCurrent && !invalid && !deathOpen && deathObserved && healthApplied;
    }

    public void invalidate() {
        invalid = true;
    }

    public boolean notInvalidated() {
        return !invalid;
    }

    private boolean matches(Object candidateTarget, Object candidateSource,
                            Object candidateContainer) {
        return !invalid && !consumed && container != null
                && candidateContainer == container
                && candidateTarget == target
                && candidateSource == source;
    }

    public static final class DeathScope implements AutoCloseable {
        private final DeathScope previous;
        private final MeasuredShotDeathClaim claim;
        private boolean closed;

        private DeathScope(DeathScope previous, MeasuredShotDeathClaim claim) {
            this.previous = previous;
            this.claim = claim;
        }

        public boolean current() {
            return !closed && DEATH.get() == this && claim != null && !claim.invalid;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // Closing a scope that is not innermost invalidates both this claim and the one on
            // top, then clears the thread's whole stack.
            if (DEATH.get() != this) {
                if (claim != null) claim.invalidate();
                DeathScope leaked = DEATH.get();
                if (leaked != null && leaked.claim != null) leaked.claim.invalidate();
                DEATH.remove();
            } else if (previous == null) {
                DEATH.remove();
            } else {
                DEATH.set(previous);
            }
        }
    }
}
