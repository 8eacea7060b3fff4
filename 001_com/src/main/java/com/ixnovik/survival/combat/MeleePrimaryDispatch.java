/*
 * One-shot gate that ties a single primary melee dispatch to a BrawlingHitBinding. The constructor
 * fixes the expected target, source and amount, and dispatch succeeds at most once, opening the
 * binding. While it is open, enter, bind, claim, confirmedDeath and damageFinished are forwarded;
 * finishDispatch closes it, and only after that may claimKill and claimControl reach the binding.
 */
package com.ixnovik.survival.combat;

final class MeleePrimaryDispatch {
    private final Object target;
    private final Object source;
    private final float amount;
    private boolean attempted;
    private boolean open;
    private BrawlingHitBinding binding;

    /**
     * Rejects null participants and any amount that is not finite and positive, such as 0F, -1F or
     * NaN.
     */
    MeleePrimaryDispatch(Object target, Object source, float amount) {
        if (target == null || source == null || !Float.isFinite(amount)
            || amount <= 0F) {
            throw new IllegalArgumentException("primary dispatch");
        }
        this.target = target;
        this.source = source;
        this.amount = amount;
    }

    boolean dispatch(Object candidateTarget, Object candidateSource,
        float candidateAmount, boolean eligible) {
        // attempted is set before the checks, so a failed first call also uses up the single
        // dispatch.
        if (attempted) {
            return false;
        }
        attempted = true;
        // The amount must match bit for bit: 4.0F matches 4.0F, but a value rounded differently
        // does not.
        if (!eligible || candidateTarget != target || candidateSource != source
            || Float.floatToIntBits(candidateAmount)
            != Float.floatToIntBits(amount)) {
            return false;
        }
        // binding is assigned before open is set, so the forwarding methods never see open without
        // a binding.
        binding = new BrawlingHitBinding(candidateTarget, candidateSource, candidateAmount);
        open = true;
        return true;
    }

    boolean enter(Object candidateTarget, Object candidateSource,
        float candidateAmount) {
        return open && binding.enter(candidateTarget, candidateSource, candidateAmount);
    }

    boolean bind(Object candidateTarget, Object candidateSource,
        float candidateAmount, Object candidateRuntime) {
        return open && binding.bind(candidateTarget, candidateSource,
            candidateAmount, candidateRuntime);
    }

    boolean claim(Object candidateTarget, Object candidateSource,
        Object candidateRuntime) {
        return open && binding.claim(candidateTarget, candidateSource,
            candidateRuntime);
    }

    void confirmedDeath(Object candidateTarget, Object candidateSource) {
        if (open) {
            binding.confirmedDeath(candidateTarget, candidateSource);
        }
    }

    void damageFinished(Object candidateTarget, Object candidateSource,
        Object candidateRuntime, float dealtAmount) {
        if (open) {
            binding.damageFinished(candidateTarget, candidateSource,
                candidateRuntime, dealtAmount);
        }
    }

    /**
     * Allowed only after finishDispatch, and never when dispatch did not succeed, because binding
     * then stays null.
     */
    boolean claimKill(boolean requested) {
        return !open && binding != null && binding.claimKill(requested);
    }

    boolean claimControl(boolean requested) {
        return !open && binding != null && binding.claimControl(requested);
    }

    /**
     * Forwarded whenever a binding exists, whether the dispatch is open or closed.
     */
    void leaveContainer() {
        if (binding != null) {
            binding.leaveContainer();
        }
    }

    void finishDispatch() {
        open = false;
    }
}
