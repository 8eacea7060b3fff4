/*
 * Offers a shield block to listeners with the DamageContainer, whether the block originally
 * succeeded and how much it stops. The blocked amount starts as the container's new damage at
 * construction and then lives only in this event, so setBlockedDamage does not touch the
 * container.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein Schild fängt Schaden ab; ob und wie viel, lässt sich ändern. */
public class LivingShieldBlockEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;
    /**
     * Fixed at construction; listeners can read but not change the original block decision.
     */
    private final boolean blocked;
    private float blockedDamage;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean originalBlockedState) {
        super(blocker);
        this.container = container;
        this.blocked = originalBlockedState;
        this.blockedDamage = container.getNewDamage();
    }

    public DamageContainer getDamageContainer() {
        return container;
    }

    public DamageSource getDamageSource() {
        return container.getSource();
    }

    public boolean getBlocked() {
        return blocked;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blockedDamage) {
        this.blockedDamage = blockedDamage;
    }
}
