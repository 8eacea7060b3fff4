/*
 * Carries the damage of one hit after armor and shield to listeners in two stages that share one
 * DamageContainer. Pre reads and writes straight through to the container, so an amount set with
 * setNewDamage is what the container holds afterwards. Post copies the six amounts out of the
 * container when it is built, so its number getters stay fixed even if the container changes
 * later. getContainer, getSource and the invulnerability ticks are still read from the live
 * container.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Schaden nach Rüstung und Schild: {@link Pre} ändert die Menge, {@link Post} meldet das Ergebnis. */
public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    /** Vor dem Abzug der Gesundheit; die neue Menge gilt. */
    public static class Pre extends LivingDamageEvent {
        private final DamageContainer container;

        public Pre(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
        }

        public DamageContainer getContainer() {
            return container;
        }

        public DamageSource getSource() {
            return container.getSource();
        }

        public float getOriginalDamage() {
            return container.getOriginalDamage();
        }

        public float getNewDamage() {
            return container.getNewDamage();
        }

        /**
         * Writes through to the shared container rather than a field here, so with several
         * listeners the last call wins and later listeners see it through getNewDamage.
         */
        public void setNewDamage(float newDamage) {
            container.setNewDamage(newDamage);
        }
    }

    /** Nach dem Abzug; die Zahlen stehen fest. */
    public static class Post extends LivingDamageEvent {
        private final DamageContainer container;
        private final float originalDamage;
        private final float newDamage;
        private final float blockedDamage;
        private final float shieldDamage;
        private final float absorbedDamage;
        private final float inflictedDamage;

        public Post(LivingEntity entity, DamageContainer container) {
            super(entity);
            this.container = container;
            // Each amount is read once here; e.g. if the container reports 6.0 new damage now and
            // setNewDamage(2.0) is called on it afterwards, getNewDamage here still returns 6.0.
            this.originalDamage = container.getOriginalDamage();
            this.newDamage = container.getNewDamage();
            this.blockedDamage = container.getBlockedDamage();
            this.shieldDamage = container.getShieldDamage();
            this.absorbedDamage = container.getAbsorbedDamage();
            this.inflictedDamage = container.getInflictedDamage();
        }

        public DamageContainer getContainer() {
            return container;
        }

        public DamageSource getSource() {
            return container.getSource();
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getNewDamage() {
            return newDamage;
        }

        public float getBlockedDamage() {
            return blockedDamage;
        }

        public float getShieldDamage() {
            return shieldDamage;
        }

        public float getAbsorbedDamage() {
            return absorbedDamage;
        }

        /** Der tatsächlich zugefügte Schaden. */
        public float getInflictedDamage() {
            return inflictedDamage;
        }

        /**
         * Unlike the amounts above, this is asked of the container on every call rather than
         * frozen at construction.
         */
        public int getPostAttackInvulnerabilityTicks() {
            return container.getPostAttackInvulnerabilityTicks();
        }
    }
}
