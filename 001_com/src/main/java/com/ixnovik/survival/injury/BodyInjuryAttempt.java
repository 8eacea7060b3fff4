/*
 * A single-use checklist for one damage attempt: it must pass through enter, bind, openActual,
 * enterActual, closeActual, beforeHealth and afterHealth in that order, and then claim. Each stage
 * compares the victim and source it is given by identity with those from the constructor and
 * checks that the earlier stages happened. Any mismatch, repeat or out-of-order call sets the
 * invalid flag, and nothing ever clears it. claim returns true at most once, and only when every
 * stage completed, a health loss was recorded and the caller reports acceptance.
 */
package com.ixnovik.survival.injury;

public final class BodyInjuryAttempt {
    private final Object victim;
    private final Object source;
    private Object container;
    private boolean entered;
    private boolean actualOpened;
    private boolean actualEntered;
    private boolean actualClosed;
    private boolean healthClaimed;
    private boolean loss;
    private boolean used;
    private boolean invalid;

    public BodyInjuryAttempt(Object victim, Object source) {
        this.victim = victim;
        this.source = source;
    }

    public void invalidate() {
        invalid = true;
    }

    public boolean valid() {
        return !invalid;
    }

    public boolean enter(Object entity, Object damageSource) {
        if (entered || entity != victim || damageSource != source) {
            invalid = true;
            return false;
        }
        entered = true;
        return !invalid;
    }

    public boolean bind(Object entity, Object damageSource, Object candidate) {
        if (!entered || container != null || entity != victim || damageSource != source || candidate == null) {
            invalid = true;
            return false;
        }
        container = candidate;
        return !invalid;
    }

    public boolean openActual(Object entity, Object damageSource) {
        if (!entered || container == null || actualOpened || entity != victim || damageSource != source) {
            invalid = true;
            return false;
        }
        actualOpened = true;
        return !invalid;
    }

    public boolean enterActual(Object entity, Object damageSource) {
        if (!actualOpened || actualClosed || actualEntered || entity != victim || damageSource != source) {
            invalid = true;
            return false;
        }
        actualEntered = true;
        return !invalid;
    }

    /**
     * Runs unconditionally. Once this is set, beforeHealth rejects, so health may only be claimed
     * while the actual step is still open.
     */
    public void closeActual() {
        actualClosed = true;
    }

    public boolean beforeHealth(Object entity, Object active) {
        if (!actualOpened || !actualEntered || actualClosed || healthClaimed || entity != victim
                || container == null || active != container) {
            invalid = true;
            return false;
        }
        healthClaimed = true;
        return !invalid;
    }

    /**
     * A loss needs finite values with before above zero and after strictly below it. For example,
     * 20 then 14 records a loss, while 20 then 20 or a NaN value invalidates the attempt.
     */
    public void afterHealth(float before, float after, boolean current) {
        if (!healthClaimed || !current || !Float.isFinite(before) || !Float.isFinite(after)
                || before <= 0.0F || after < 0.0F || after >= before) {
            invalid = true;
            return;
        }
        loss = true;
    }

    /**
     * A second claim invalidates the attempt and returns false, even if the first one succeeded.
     */
    public boolean claim(boolean accepted) {
        if (used) {
            invalid = true;
            return false;
        }
        used = true;
        return !invalid && entered && actualClosed && healthClaimed && loss && accepted;
    }
}
