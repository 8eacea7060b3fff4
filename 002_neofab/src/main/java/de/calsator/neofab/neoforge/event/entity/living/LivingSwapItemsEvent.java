package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Eine Entität tauscht Gegenstände; abgebrochen bleibt alles, wie es ist. */
public abstract class LivingSwapItemsEvent extends LivingEvent implements ICancellableEvent {
    protected LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    /** Haupt- und Nebenhand werden getauscht. */
    public static class Hands extends LivingSwapItemsEvent {
        public Hands(LivingEntity entity) {
            super(entity);
        }
    }
}
