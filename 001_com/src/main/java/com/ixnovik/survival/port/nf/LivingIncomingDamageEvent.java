/*
 * Cancelable incoming-damage event that sends amount reads and writes through a DamageContainer
 * instead of the superclass's own amount. The superclass still receives the source and original
 * damage when constructed, but the overrides answer from the container, so calling setAmount(4)
 * and then getAmount() returns 4.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingIncomingDamageEvent extends de.ixvenia.dtccore.port201.event.LivingIncomingDamageEvent {
   private final DamageContainer container;

   public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) {
      super(entity, container.getSource(), container.getOriginalDamage());
      this.container = container;
   }

   public DamageContainer getContainer() {
      return this.container;
   }

   @Override
   public DamageSource getSource() {
      return this.container.getSource();
   }

   @Override
   public float getAmount() {
      return this.container.getNewDamage();
   }

   /**
    * Unlike getAmount, this keeps returning the container's original damage after setAmount.
    */
   public float getOriginalAmount() {
      return this.container.getOriginalDamage();
   }

   @Override
   public void setAmount(float amount) {
      this.container.setNewDamage(amount);
   }

   public void setInvulnerabilityTicks(int ticks) {
      this.container.setPostAttackInvulnerabilityTicks(ticks);
   }
}
