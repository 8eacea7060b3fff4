/*
 * Carries the figures of one damage instance on a living entity. The original amount stays fixed,
 * while newDamage starts equal to it and is rewritten only through setNewDamage. The blocked,
 * shield and absorbed figures are recorded through their setters and never change newDamage here.
 * captureInflictedDamage copies the current newDamage as the final inflicted amount.
 */
package de.calsator.neofab.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Die Zahlen eines Schadensvorgangs an einer Entität, von der eingehenden Menge bis zum
 *  zugefügten Schaden; die Schadensereignisse lesen und ändern sie. */
public class DamageContainer {
    private final LivingEntity entity;
    private final DamageSource source;
    private final float originalDamage;
    /**
     * Starts at the original damage; this is the figure that the later stages rewrite and that
     * captureInflictedDamage snapshots.
     */
    private float newDamage;
    private float blockedDamage;
    private float shieldDamage;
    private float absorbedDamage;
    private float inflictedDamage;
    /**
     * Defaults to 20 unless a setter call replaces it.
     */
    private int postAttackInvulnerabilityTicks = 20;

    public DamageContainer(LivingEntity entity, DamageSource source, float originalDamage) {
        this.entity = entity;
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageContainer(DamageSource source, float originalDamage) {
        // Without an entity, getEntity returns null.
        this(null, source, originalDamage);
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float newDamage) {
        this.newDamage = newDamage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    /** Vom Schild abgefangene Menge; sie zählt nicht mehr zum weiteren Schaden. */
    public void setBlockedDamage(float blockedDamage) {
        this.blockedDamage = blockedDamage;
    }

    public float getShieldDamage() {
        return shieldDamage;
    }

    public void setShieldDamage(float shieldDamage) {
        this.shieldDamage = shieldDamage;
    }

    public float getAbsorbedDamage() {
        return absorbedDamage;
    }

    public void setAbsorbedDamage(float absorbedDamage) {
        this.absorbedDamage = absorbedDamage;
    }

    public float getInflictedDamage() {
        return inflictedDamage;
    }

    /** Hält den Schaden fest, der nach allen Stufen tatsächlich zugefügt wird. */
    public void captureInflictedDamage() {
        // Must run after every stage that changes newDamage; until it runs, getInflictedDamage
        // reads 0.
        this.inflictedDamage = newDamage;
    }

    public int getPostAttackInvulnerabilityTicks() {
        return postAttackInvulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        this.postAttackInvulnerabilityTicks = ticks;
    }
}
