/*
 * Cancellable event with final fields carrying the state of one first-person hand render (hand,
 * pose stack, submit collector, light and animation values) from
 * ClientHooks.renderSpecificFirstPersonHand to its listeners, which signal that they took over by
 * cancelling.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final PoseStack pose;
    private final SubmitNodeCollector sammler;
    private final int licht;
    private final float tick;
    private final float neigung;
    private final float schwung;
    private final float ausruest;
    private final ItemStack stack;

    /**
     * Arguments are positional, with one int and then four floats in a row, so swapping
     * partialTick, pitch, swing or equip values would still compile. ClientHooks passes them in
     * exactly this order.
     */
    public RenderHandEvent(InteractionHand hand, PoseStack pose, SubmitNodeCollector sammler, int licht, float tick, float neigung, float schwung, float ausruest, ItemStack stack) {
        this.hand = hand;
        this.pose = pose;
        this.sammler = sammler;
        this.licht = licht;
        this.tick = tick;
        this.neigung = neigung;
        this.schwung = schwung;
        this.ausruest = ausruest;
        this.stack = stack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /**
     * Returns the caller's own PoseStack object, so any transform a listener pushes and leaves
     * unpopped stays on the caller's stack.
     */
    public PoseStack getPoseStack() {
        return pose;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return sammler;
    }

    public int getPackedLight() {
        return licht;
    }

    public float getPartialTick() {
        return tick;
    }

    public float getInterpolatedPitch() {
        return neigung;
    }

    public float getSwingProgress() {
        return schwung;
    }

    public float getEquipProgress() {
        return ausruest;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
