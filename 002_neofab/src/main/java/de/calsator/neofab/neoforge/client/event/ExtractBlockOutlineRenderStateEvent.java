/*
 * Posted by KlientUmrissMixin after the targeted block's outline state was extracted. Cancelling
 * removes the outline for this frame.
 */
package de.calsator.neofab.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Every field is final and set once in the constructor, and each getter returns the object it was
 * given rather than a copy. Changes a listener makes through a returned object, such as the
 * LevelRenderState, therefore reach the caller's own instance. Cancellation comes from
 * ICancellableEvent.
 */
public class ExtractBlockOutlineRenderStateEvent extends Event implements ICancellableEvent {
    private final ClientLevel level;
    private final BlockPos blockPos;
    private final BlockState blockState;
    private final BlockHitResult hitResult;
    /**
     * Both flags are stored as given; nothing here derives them from the block state.
     */
    private final boolean translucent;
    private final boolean highContrast;
    private final Camera camera;
    private final LevelRenderState levelRenderState;

    /**
     * No argument is checked, so a null passed here comes back unchanged from its getter.
     */
    public ExtractBlockOutlineRenderStateEvent(ClientLevel level, BlockPos blockPos, BlockState blockState,
                                               BlockHitResult hitResult, boolean translucent, boolean highContrast,
                                               Camera camera, LevelRenderState levelRenderState) {
        this.level = level;
        this.blockPos = blockPos;
        this.blockState = blockState;
        this.hitResult = hitResult;
        this.translucent = translucent;
        this.highContrast = highContrast;
        this.camera = camera;
        this.levelRenderState = levelRenderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    public boolean isTranslucent() {
        return translucent;
    }

    public boolean isHighContrast() {
        return highContrast;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * This is the instance given to the constructor, shared with the code that posted the event.
     */
    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }
}
