/*
 * Wraps a shared DamageContainer in Forge living-entity events for two damage stages. Pre reads
 * and writes the container directly, so a listener's setNewDamage is seen by anything else holding
 * that container. Post hands the container's source, original, new and absorbed damage to the
 * port201 Post constructor, keeps the container too, and caches blocked and inflicted damage when
 * it is built.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingDamageEvent extends LivingEvent {
   /**
    * Held by reference; every getter asks the container on each call rather than keeping its own
    * copy of the values.
    */
   protected final DamageContainer container;

   protected LivingDamageEvent(LivingEntity entity, DamageContainer container) {
      super(entity);
      this.container = container;
   }

   public DamageContainer getContainer() {
      return this.container;
   }

   public DamageSource getSource() {
      return this.container.getSource();
   }

   public static class Pre extends LivingDamageEvent {
      public Pre(LivingEntity entity, DamageContainer container) {
         super(entity, container);
      }

      public float getOriginalDamage() {
         return this.container.getOriginalDamage();
      }

      public float getNewDamage() {
         return this.container.getNewDamage();
      }

      /**
       * Writes straight into the shared container, so a Post later built from the same container
       * starts from this value.
       */
      public void setNewDamage(float newDamage) {
         this.container.setNewDamage(newDamage);
      }
   }

   public static class Post extends de.ixvenia.dtccore.port201.event.LivingDamageEvent.Post {
      private final DamageContainer container;
      private final float blockedDamage;
      private final float inflictedDamage;

      public Post(LivingEntity entity, DamageContainer container) {
         super(entity, container.getSource(), container.getOriginalDamage(), container.getNewDamage(),
               container.getAbsorbedDamage());
         this.container = container;
         // Blocked and inflicted amounts are read once here, so changes made to the container
         // afterwards do not alter what these getters return.
         this.blockedDamage = container.getBlockedDamage();
         this.inflictedDamage = container.getInflictedDamage();
      }

      public DamageContainer getContainer() {
         return this.container;
      }

      public float getBlockedDamage() {
         return this.blockedDamage;
      }

      /**
       * Returns the same cached blocked amount as getBlockedDamage.
       */
      public float getShieldDamage() {
         return this.blockedDamage;
      }

      public float getInflictedDamage() {
         return this.inflictedDamage;
      }
   }
}
