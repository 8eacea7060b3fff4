/*
 * Exposes the shared DamageContainer to listeners before armor and shield. Every getter and setter
 * reads or writes the container directly, so changes are seen by whoever holds the same container
 * afterwards.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Schaden kommt an, bevor Rüstung und Schild wirken; Zuhörer ändern die Menge oder brechen ab. */
public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageContainer container;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container) {
        super(entity);
        this.container = container;
    }

    public DamageContainer getContainer() {
        return container;
    }

    public DamageSource getSource() {
        return container.getSource();
    }

    public float getAmount() {
        return container.getNewDamage();
    }

    public float getOriginalAmount() {
        return container.getOriginalDamage();
    }

    /**
     * Changes only the new amount; getOriginalAmount keeps returning the container's original
     * value.
     */
    public void setAmount(float newDamage) {
        container.setNewDamage(newDamage);
    }

    /**
     * Hands the tick count to the container instead of keeping it here, so it lives as long as the
     * container does.
     */
    public void setInvulnerabilityTicks(int ticks) {
        container.setPostAttackInvulnerabilityTicks(ticks);
    }
}
