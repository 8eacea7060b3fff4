package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Eine Entität tauscht Gegenstände; abgebrochen bleibt alles, wie es ist. */
public abstract class LivingSwapItemsEvent extends LivingEvent implements ICancellableEvent {
    protected LivingSwapItemsEvent(LivingEntity entity) {
        super(entity);
    }

    /** Haupt- und Nebenhand werden getauscht. */
    public static class Hands extends LivingSwapItemsEvent {
        private ItemStack toMainHand;
        private ItemStack toOffHand;

        public Hands(LivingEntity entity) {
            super(entity);
            this.toMainHand = entity.getOffhandItem();
            this.toOffHand = entity.getMainHandItem();
        }

        public ItemStack getItemSwappedToMainHand() {
            return toMainHand;
        }

        public ItemStack getItemSwappedToOffHand() {
            return toOffHand;
        }

        public void setItemSwappedToMainHand(ItemStack stack) {
            this.toMainHand = stack;
        }

        public void setItemSwappedToOffHand(ItemStack stack) {
            this.toOffHand = stack;
        }
    }
}
