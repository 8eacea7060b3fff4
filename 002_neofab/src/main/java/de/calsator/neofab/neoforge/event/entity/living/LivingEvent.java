/*
 * Base for the events about living entities. It keeps the entity as a LivingEntity, so getEntity
 * can return that narrower type without casts, and it nests two small events. The visibility event
 * starts from a multiplier given by the caller and lets each listener scale it.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.event.entity.EntityEvent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Grundlage der Ereignisse an lebenden Entitäten. */
public abstract class LivingEvent extends EntityEvent {
    private final LivingEntity livingEntity;

    protected LivingEvent(LivingEntity entity) {
        super(entity);
        this.livingEntity = entity;
    }

    @Override
    public LivingEntity getEntity() {
        return livingEntity;
    }

    /** Nach dem Absprung vom Boden. */
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }
    }

    /** Wie sichtbar die Entität für einen Betrachter ist; Zuhörer vervielfachen den Wert. */
    public static class LivingVisibilityEvent extends LivingEvent {
        private final Entity lookingEntity;
        private double visibilityModifier;

        public LivingVisibilityEvent(LivingEntity livingEntity, Entity lookingEntity, double originalMultiplier) {
            super(livingEntity);
            this.lookingEntity = lookingEntity;
            this.visibilityModifier = originalMultiplier;
        }

        public void modifyVisibility(double mod) {
            // Multiplies rather than replaces, so listeners combine regardless of order: starting
            // at 1.0, mods of 0.5 and 0.8 give 0.4, and any mod of 0 fixes the result at 0.
            visibilityModifier *= mod;
        }

        public double getVisibilityModifier() {
            return visibilityModifier;
        }

        public Entity getLookingEntity() {
            return lookingEntity;
        }
    }
}
