/*
 * Hands listeners the dying entity, through the LivingEvent base, together with the DamageSource
 * behind the death; both are fixed when the event is built, so a listener can only read them or
 * cancel.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Eine Entität stirbt; abgebrochen bleibt sie am Leben. */
public class LivingDeathEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
