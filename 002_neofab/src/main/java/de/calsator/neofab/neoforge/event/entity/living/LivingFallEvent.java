/*
 * Lets listeners adjust a landing: the fall distance and damage multiplier start from the caller's
 * values and can be overwritten through the setters, and the event can be cancelled because it
 * implements ICancellableEvent.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Eine Entität landet nach einem Fall; Strecke und Schadensfaktor lassen sich ändern. */
public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
    private double distance;
    private float damageMultiplier;

    public LivingFallEvent(LivingEntity entity, double distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
        this.damageMultiplier = damageMultiplier;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    /**
     * Replaces rather than scales the factor, so a second listener overrides the first.
     */
    public void setDamageMultiplier(float damageMultiplier) {
        this.damageMultiplier = damageMultiplier;
    }
}
