/*
 * Owns the hit side of an unseen bow shot. hit opens a gate and a Frame, snapshots the shooter,
 * target and arrow, and runs the hit scope. basis records one basis value, and hurt is the only
 * place damage may be raised. hurt spends the claim once and forwards the base damage unchanged
 * unless every fact still holds. The frame is invalidated in a finally block, so the receipt dies
 * with the hit.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.UnseenTargetEvidenceEvent;

import java.util.function.DoubleFunction;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.NeoForge;

/**
 * Hit-side owner of an unseen bow shot. Facts are captured when the arrow
 * hits; damage is only changed at the hurt boundary if all of them still hold.
 */
public final class UnseenBowHit {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private UnseenBowHit() { }

    /**
     * A nested hit invalidates the outer frame, and only a root hit may capture facts.
     */
    public static void hit(AbstractArrow arrow, Entity target, Runnable scope) {
        Frame previous = ACTIVE.get();
        if (previous != null) previous.invalidate();
        try (UnseenBowGate gate = UnseenBowGate.open()) {
            Frame frame = new Frame(arrow, target, gate);
            ACTIVE.set(frame);
            try {
                // A failed capture only invalidates the frame. The hit scope still runs normally.
                try { frame.capture(previous == null); } catch (LinkageError | RuntimeException ignored) { frame.invalidate(); }
                scope.run();
            } finally {
                // Invalidating after the scope means the receipt cannot be consumed by any later
                // hurt.
                frame.invalidate();
                if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
            }
        }
    }

    /**
     * Only the first basis for the frame's own arrow counts. A second one invalidates the frame.
     */
    public static void basis(AbstractArrow arrow, int basis) {
        Frame frame = ACTIVE.get();
        if (frame == null || frame.arrow != arrow) return;
        if (frame.observed) frame.invalidate();
        else { frame.observed = true; frame.basis = basis; }
    }

    /**
     * forwarded starts at base, not current, so a rejected hit passes the base amount. Only the
     * first hurt for the frame's arrow is considered, and a repeat invalidates the frame.
     */
    public static boolean hurt(AbstractArrow arrow, Entity entity, DamageSource source,
            float current, float base, DoubleFunction<Boolean> hurt) {
        Frame frame = ACTIVE.get();
        float forwarded = base;
        if (frame != null && frame.arrow == arrow) {
            if (frame.used) frame.invalidate();
            else {
                frame.used = true;
                try {
                    if (frame.receipt != null && frame.observed && frame.target == entity
                            && source.is(DamageTypes.ARROW) && source.getEntity() == frame.receipt.player
                            && source.getDirectEntity() == arrow
                            && frame.evidence != null && frame.current()) {
                        // consume reads the paid observation and the evidence through suppliers.
                        // frame::current is re-run between them to catch re-entrant changes.
                        int level = frame.receipt.claim.consume(
                                () -> UnseenBowPaid.read(frame.receipt.player, frame::current),
                                () -> frame.evidence.current(),
                                frame::current);
                        // Re-checked after consume, because its suppliers may have invalidated the
                        // frame or the claim.
                        if (!frame.invalid && ACTIVE.get() == frame && frame.gate.current()
                                && frame.receipt.claim.current()) {
                            forwarded = UnseenBowRules.append(current, base,
                                    UnseenBowRules.basis(frame.basis, frame.speed,
                                            frame.receipt.baseDamage), level);
                        }
                    }
                } catch (LinkageError | RuntimeException ignored) {
                    frame.invalidate();
                }
            }
        }
        return hurt.apply(forwarded);
    }

    private static final class Frame {
        final UnseenBowGate gate;
        final AbstractArrow arrow;
        final Entity target;
        UnseenBowShot.Receipt receipt;
        UnseenTargetEvidenceEvent.Evidence evidence;
        Vec3 motion;
        long tick; double px, py, pz, x, y, z, ax, ay, az; float health, absorption, speed; int basis;
        boolean invalid, observed, used, safeEntry;

        Frame(AbstractArrow arrow, Entity target, UnseenBowGate gate) {
            this.arrow = arrow;
            this.target = target;
            this.gate = gate;
        }

        /**
         * Invalidation spreads to the receipt, so the shot cannot pay later.
         */
        void invalidate() { invalid = true; if (receipt != null) receipt.invalidate(); }

        /**
         * begin is called before the other tests, so the claim is marked attempted even when this
         * capture then fails. Only a root Mob target with a live receipt and a crouching shooter
         * continues.
         */
        void capture(boolean root) {
            receipt = ((UnseenBowAccess) arrow).dtc$unseenReceipt();
            if (receipt == null || !receipt.claim.begin() || !root || !(target instanceof Mob) || !receipt.live()
                    || !receipt.player.isCrouching()) { invalidate(); return; }
            tick = receipt.level.getGameTime();
            px = receipt.player.getX(); py = receipt.player.getY(); pz = receipt.player.getZ();
            x = target.getX(); y = target.getY(); z = target.getZ();
            ax = arrow.getX(); ay = arrow.getY(); az = arrow.getZ();
            health = ((Mob) target).getHealth(); absorption = ((Mob) target).getAbsorptionAmount();
            // speed is the length of the arrow's motion vector at the moment of the hit.
            motion = arrow.getDeltaMovement(); speed = (float) motion.length();
            safeEntry = UnseenOpeningRules.safePrimaryEntry(target.getClass().getName(), target.isOnFire());
            if (!current()) {
                invalidate();
                return;
            }
            // Evidence is posted only after the snapshot is confirmed current. A null result or
            // any change caused by the event invalidates the frame.
            evidence = NeoForge.EVENT_BUS.post(
                    new UnseenTargetEvidenceEvent(receipt.player, (Mob) target)).evidence();
            if (evidence == null || !current()) invalidate();
        }

        /**
         * Exact tick and exact position equality mean the facts hold only within the same game
         * tick with nothing moved. The leading checks are repeated at the end because the calls in
         * between may re-enter.
         */
        boolean current() {
            return !invalid && gate.current() && ACTIVE.get() == this && receipt != null
                    && receipt.claim.current() && receipt.live() && safeEntry
                    && receipt.player.isCrouching() && receipt.level.getGameTime() == tick
                    && receipt.player.getX() == px && receipt.player.getY() == py && receipt.player.getZ() == pz
                    && target instanceof Mob mob && target.level() == receipt.level && !target.isRemoved()
                    && target.isAlive() && receipt.level.getEntity(target.getId()) == target
                    && target.getX() == x && target.getY() == y && target.getZ() == z
                    && mob.getHealth() == health && mob.getAbsorptionAmount() == absorption
                    && UnseenOpeningRules.safePrimaryEntry(target.getClass().getName(), target.isOnFire())
                    && arrow.getX() == ax && arrow.getY() == ay && arrow.getZ() == az
                    && arrow.getDeltaMovement().equals(motion)
                    && !invalid && gate.current() && ACTIVE.get() == this && receipt.claim.current();
        }
    }
}
