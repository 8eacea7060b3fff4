// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port201.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** The older port's shared damage events. */
public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    /** After damage was dealt: the original and the new amount, and what absorption took. */
    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float newDamage;
        private final float absorbedDamage;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage, float absorbedDamage) {
            super(entity, source);
            this.originalDamage = originalDamage;
            this.newDamage = newDamage;
            this.absorbedDamage = absorbedDamage;
        }

        public float getOriginalDamage() {
            return originalDamage;
        }

        public float getNewDamage() {
            return newDamage;
        }

        public float getAbsorbedDamage() {
            return absorbedDamage;
        }
    }
}
