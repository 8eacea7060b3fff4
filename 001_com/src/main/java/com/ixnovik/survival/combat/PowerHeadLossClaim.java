/*
 * Tracks one hit on one target through a fixed series of damage stages and records whether it ends
 * in a confirmed death. Each stage checks that the earlier stage was reached and that the entity
 * and source are the very objects given at construction; the first three stages also check the
 * amount. A mismatch or an out-of-order call sets a sticky invalid flag that nothing clears. The
 * order is dispatch, enter, bind, delegate, actual, claim, closeActual, armDeath, enterDeath and
 * then confirmed.
 */
package com.ixnovik.survival.combat;

final class PowerHeadLossClaim {
    private final Object target;
    private final Object source;
    private final float amount;
    private Object container;
    private boolean dispatched;
    private boolean entered;
    private boolean delegated;
    private boolean expectedActual;
    private boolean actual;
    private boolean closedActual;
    private boolean claimed;
    private boolean invalid;
    private boolean deathCall;
    private boolean deathEntered;
    private boolean deathActive;
    private boolean confirmed;

    PowerHeadLossClaim(Object target, Object source, float amount) {
        this.target = target;
        this.source = source;
        this.amount = amount;
    }

    void invalidate() {
        invalid = true;
    }

    boolean valid() {
        return !invalid;
    }

    /**
     * Only the first call with actual set can pass. The stage flag is set even if the claim is
     * already invalid; the return value then reports false.
     */
    boolean dispatch(Object entity, Object source, float amount, boolean actual) {
        if (actual && !dispatched && matches(entity, source, amount)) {
            dispatched = true;
            return !invalid;
        }
        invalid = true;
        return false;
    }

    boolean enter(Object entity, Object source, float amount) {
        if (dispatched && !entered && matches(entity, source, amount)) {
            entered = true;
            return !invalid;
        }
        invalid = true;
        return false;
    }

    /**
     * The container is recorded only once and only after enter. A second bind for the same hit
     * finds a container already set and invalidates the claim.
     */
    boolean bind(Object entity, Object source, float amount, Object container) {
        if (entered && this.container == null && container != null
                && matches(entity, source, amount)) {
            this.container = container;
            return !invalid;
        }
        invalid = true;
        return false;
    }

    /**
     * Opens a window in which exactly one actual call is expected. closeDelegate shuts that window
     * whether or not actual came.
     */
    boolean delegate(Object entity, Object source) {
        if (!valid() || container == null || delegated
                || entity != target || source != this.source) {
            invalid = true;
            return false;
        }
        delegated = true;
        expectedActual = true;
        return true;
    }

    boolean actual(Object entity, Object source, Object container) {
        if (!valid() || !expectedActual || actual
                || container != this.container || entity != target
                || source != this.source) {
            invalid = true;
            return false;
        }
        expectedActual = false;
        actual = true;
        return true;
    }

    /**
     * Ends the window in which claim can succeed. It also records that the window closed, which
     * armDeath requires.
     */
    void closeActual() {
        actual = false;
        closedActual = true;
    }

    void closeDelegate() {
        expectedActual = false;
    }

    /**
     * Unlike the other stages, a refused claim only returns false and does not invalidate. A claim
     * succeeds at most once.
     */
    boolean claim(Object entity, Object container) {
        if (!valid() || !actual || claimed
                || entity != target || container != this.container) {
            return false;
        }
        claimed = true;
        return true;
    }

    /**
     * deathCall is reassigned on every call, so a later non-matching call disarms the claim
     * without invalidating it.
     */
    boolean armDeath(Object entity, Object source) {
        deathCall = valid() && claimed && closedActual
                && entity == target && source == this.source;
        return deathCall;
    }

    boolean enterDeath(Object entity, Object source) {
        if (!valid()
                || !deathCall
                || deathEntered || entity != target || source != this.source) {
            invalid = true;
            return false;
        }
        deathEntered = true;
        deathActive = true;
        return true;
    }

    void closeDeathBody() {
        deathActive = false;
    }

    void closeDeath() {
        deathCall = false;
    }

    /**
     * Counts only inside an armed death body, after enterDeath and before closeDeathBody.
     */
    void confirmed(Object entity, Object source) {
        if (valid() && deathCall && deathActive
                && entity == target && source == this.source) {
            confirmed = true;
        }
    }

    boolean confirmed() {
        return valid() && confirmed;
    }

    /**
     * Bit patterns are compared, so equality is exact: 4.0F matches 4.0F but not 4.0000005F. NaN,
     * infinities, zero and negative amounts never match.
     */
    private boolean matches(Object entity, Object source, float amount) {
        return entity == target && source == this.source
                && Float.isFinite(amount) && amount > 0.0F
                && Float.floatToIntBits(amount) == Float.floatToIntBits(this.amount);
    }
}
