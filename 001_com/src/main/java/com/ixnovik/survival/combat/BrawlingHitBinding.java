/*
 * A single-use token that checks the callbacks of one primary hit arrive in order and for the same
 * target, source and amount. enter must succeed before bind, bind happens once and records the
 * container, and claim consumes it once. leaveContainer drops the live container but keeps the
 * primary one for damageFinished. Death and damage reports set flags that claimKill and
 * claimControl each read at most once.
 */
package com.ixnovik.survival.combat;

/** One sequential guarded brawling callback token. */
final class BrawlingHitBinding {

    private final Object target;
    private final Object source;
    private final float amount;
    private boolean entered;
    private boolean consumed;
    private boolean boundOnce;
    private Object container;
    private Object primaryContainer;
    private boolean deathConfirmed;
    private boolean lethalApplied;
    private boolean killClaimed;
    private boolean healthApplied;
    private boolean controlClaimed;

    /**
     * Rejects null identities and any non-finite or non-positive amount, so matches always
     * compares against a valid hit.
     */
    BrawlingHitBinding(Object target, Object source, float amount) {
        if (target == null || source == null || !Float.isFinite(amount)
                || amount <= 0.0F) {
            throw new IllegalArgumentException("primary hit");
        }
        this.target = target;
        this.source = source;
        this.amount = amount;
    }

    boolean enter(Object target, Object source, float amount) {
        if (entered || !matches(target, source, amount)) {
            return false;
        }
        entered = true;
        return true;
    }

    /**
     * Needs an earlier enter and no earlier bind or claim. A null container never binds.
     */
    boolean bind(Object target, Object source, float amount, Object container) {
        if (!entered || consumed || boundOnce
                || container == null
                || !matches(target, source, amount)) {
            return false;
        }
        this.container = container;
        this.primaryContainer = container;
        boundOnce = true;
        return true;
    }

    boolean claim(Object target, Object source, Object container) {
        if (consumed || this.container == null
                || this.container != container
                || this.target != target || this.source != source) {
            return false;
        }
        consumed = true;
        return true;
    }

    void leaveContainer() {
        container = null;
    }

    void confirmedDeath(Object target, Object source) {
        if (entered && boundOnce && this.target == target
                && this.source == source) {
            deathConfirmed = true;
        }
    }

    /**
     * Only a finite, positive final damage on the primary container counts. lethalApplied is set
     * only when confirmedDeath came first, so a death reported after this call never makes the
     * kill claimable.
     */
    void damageFinished(Object target, Object source, Object container,
            float newDamage) {
        if (entered && boundOnce && this.target == target
                && this.source == source && container == primaryContainer
                && Float.isFinite(newDamage) && newDamage > 0.0F) {
            healthApplied = true;
            if (deathConfirmed) {
                lethalApplied = true;
            }
        }
    }

    boolean claimControl(boolean expedition) {
        if (controlClaimed || !expedition || !healthApplied) {
            return false;
        }
        controlClaimed = true;
        return true;
    }

    /**
     * Needs the native hit to have succeeded, plus a confirmed death that was applied with damage.
     * A second call returns false.
     */
    boolean claimKill(boolean expedition) {
        if (killClaimed || !expedition || !deathConfirmed || !lethalApplied) {
            return false;
        }
        killClaimed = true;
        return true;
    }

    /**
     * Target and source are compared by identity and the amount bit for bit, so 0.5f matches only
     * an exact 0.5f.
     */
    private boolean matches(Object target, Object source, float amount) {
        return this.target == target && this.source == source
                && Float.floatToIntBits(this.amount) == Float.floatToIntBits(amount);
    }
}
