package de.calsator.neofab.neoforge.event.entity.living;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Gebrauch eines Gegenstands über mehrere Ticks: Beginn, Tick, Abbruch und Abschluss. */
public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;
    private final InteractionHand hand;
    private int duration;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, InteractionHand hand, int duration) {
        super(entity);
        this.item = item;
        this.hand = hand;
        this.duration = duration;
    }

    public ItemStack getItem() {
        return item;
    }

    /** Die Hand, in der der Gegenstand gebraucht wird. */
    public InteractionHand getHand() {
        return hand != null ? hand : getEntity().getUsedItemHand();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Der Gebrauch beginnt; abgebrochen oder mit negativer Dauer beginnt er nicht. */
    public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Start(LivingEntity entity, ItemStack item, InteractionHand hand, int duration) {
            super(entity, item, hand, duration);
        }
    }

    /** Jeder Tick des Gebrauchs; abgebrochen oder bei Dauer 0 endet er. */
    public static class Tick extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Tick(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, null, duration);
        }
    }

    /** Der Gebrauch wird vorzeitig losgelassen; abgebrochen bleibt das Loslassen ohne Wirkung. */
    public static class Stop extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Stop(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, null, duration);
        }
    }

    /** Der Gebrauch ist vollendet; der Ergebnisstapel lässt sich ersetzen. */
    public static class Finish extends LivingEntityUseItemEvent {
        private ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
            super(entity, item, null, duration);
            this.result = result;
        }

        public ItemStack getResultStack() {
            return result;
        }

        public void setResultStack(ItemStack result) {
            this.result = result;
        }
    }
}
