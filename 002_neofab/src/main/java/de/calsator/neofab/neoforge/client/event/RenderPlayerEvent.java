/*
 * Around rendering one avatar (player) in the world: its render state, pose stack, submit
 * collector and partial tick. Pre is cancellable and skips the avatar.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Generic over the render state type, so a listener typed to an AvatarRenderState subclass gets it
 * back from getRenderState without a cast.
 */
public abstract class RenderPlayerEvent<S extends AvatarRenderState> extends Event {
    /**
     * The poster's own state object, not a copy, so changes a listener makes land on that object.
     */
    private final S renderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    /**
     * A plain float, where the GUI events pass a DeltaTracker; it is the fraction of a tick used
     * to interpolate between the last and current tick.
     */
    private final float partialTick;

    protected RenderPlayerEvent(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, float partialTick) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
        this.partialTick = partialTick;
    }

    public S getRenderState() {
        return renderState;
    }

    /**
     * A listener that pushes onto this stack pops before returning, or later transforms start from
     * a shifted pose.
     */
    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Pre<S extends AvatarRenderState> extends RenderPlayerEvent<S> implements ICancellableEvent {
        public Pre(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, float partialTick) {
            super(renderState, poseStack, submitNodeCollector, partialTick);
        }
    }

    /**
     * Same data as Pre; cancelling is not available here.
     */
    public static class Post<S extends AvatarRenderState> extends RenderPlayerEvent<S> {
        public Post(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, float partialTick) {
            super(renderState, poseStack, submitNodeCollector, partialTick);
        }
    }
}
