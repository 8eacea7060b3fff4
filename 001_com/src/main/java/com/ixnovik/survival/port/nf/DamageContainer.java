/*
 * Carries the figures of one damage application to one entity while DamageEvents and its listeners
 * work on it. originalDamage is fixed at construction. newDamage starts equal to it and is
 * rewritten at each stage. The package-private setters and flags can be written only from this
 * package, chiefly by DamageEvents.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Mutable per-damage-event container. Represents one in-flight damage application to a
 * {@link LivingEntity} and carries the accumulated outcome fields (original/new/blocked/
 * inflicted/absorbed damage …) that listeners read and mutate during the damage lifecycle.
 *
 * <p>Validity is tracked on the container itself — the {@link #posted} flag and the
 * {@link #canceled}/{@link #actuallyHurt} markers.
 */
public final class DamageContainer {
    private final LivingEntity entity;
    private final DamageSource source;

    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private float inflictedDamage;
    /**
     * Defaults to 20 and changes only through the public setter; nothing in this class reads it
     * otherwise.
     */
    private int postAttackInvulnerabilityTicks = 20;
    /**
     * -1 means no reading was taken. recordAbsorptionAfter ignores its input until
     * recordAbsorptionBefore has stored a value of zero or more.
     */
    private float absorptionBefore = -1f;
    private float absorbedDamage;

    boolean canceled;
    boolean actuallyHurt;
    /** Guards against double-posting {@link LivingDamageEvent.Post} for this damage event. */
    boolean posted;

    public DamageContainer(LivingEntity entity, DamageSource source, float originalDamage) {
        this.entity = entity;
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public LivingEntity getEntity() { return entity; }

    public DamageSource getSource() { return source; }

    public float getOriginalDamage() { return originalDamage; }

    public float getNewDamage() { return newDamage; }

    public void setNewDamage(float newDamage) { this.newDamage = newDamage; }

    public float getBlockedDamage() { return blockedDamage; }

    void setBlockedDamage(float blockedDamage) { this.blockedDamage = blockedDamage; }

    public float getShieldDamage() { return blockedDamage; }

    public float getInflictedDamage() { return inflictedDamage; }

    /**
     * Copies newDamage as it stands at the call, so calling it before the last setNewDamage leaves
     * a stale value. Until it is called, the inflicted damage reads 0.
     */
    public void captureInflictedDamage() { this.inflictedDamage = newDamage; }

    public float getAbsorbedDamage() { return absorbedDamage; }

    void recordAbsorptionBefore(float absorptionBefore) { this.absorptionBefore = absorptionBefore; }

    void recordAbsorptionAfter(float absorptionAfter) {
        if (absorptionBefore >= 0f) {
            // Example: 6 before and 2 after gives 4. If absorption rose, say from 2 to 5, the
            // clamp gives 0 instead of -3.
            this.absorbedDamage = Math.max(0f, absorptionBefore - absorptionAfter);
        }
    }

    public int getPostAttackInvulnerabilityTicks() { return postAttackInvulnerabilityTicks; }

    public void setPostAttackInvulnerabilityTicks(int postAttackInvulnerabilityTicks) {
        this.postAttackInvulnerabilityTicks = postAttackInvulnerabilityTicks;
    }

    public boolean wasActuallyHurt() { return actuallyHurt; }

    public boolean isCanceled() { return canceled; }

    public void markActuallyHurt() { this.actuallyHurt = true; }
}
