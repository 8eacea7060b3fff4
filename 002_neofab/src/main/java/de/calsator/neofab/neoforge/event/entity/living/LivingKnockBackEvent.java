/*
 * Holds the strength and the X and Z ratios of a knockback so listeners can rewrite them one by
 * one or cancel it. The fields are protected, so subclasses may change them directly as well as
 * through the setters.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Rückstoß auf eine Entität; Stärke und Richtung lassen sich ändern. */
public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    protected float strength;
    /**
     * Together with ratioZ this gives the horizontal direction; no Y ratio is kept.
     */
    protected double ratioX;
    protected double ratioZ;

    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
        super(target);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public double getRatioX() {
        return ratioX;
    }

    public void setRatioX(double ratioX) {
        this.ratioX = ratioX;
    }

    public double getRatioZ() {
        return ratioZ;
    }

    public void setRatioZ(double ratioZ) {
        this.ratioZ = ratioZ;
    }
}
