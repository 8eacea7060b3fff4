/*
 * Posted by NeoFabKlient at the end of level render-state extraction, after the shared render
 * data was cleared, so listeners add this frame's state.
 */
package de.calsator.neofab.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/**
 * Unlike the block outline event, this one does not implement ICancellableEvent. Listeners act
 * only through the objects it carries.
 */
public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState renderState;
    private final ClientLevel level;
    private final Camera camera;
    private final DeltaTracker deltaTracker;

    /**
     * References are stored without copying or null checks. getRenderState returns the same
     * instance, so what a listener writes into it is seen by the code that posted the event.
     */
    public ExtractLevelRenderStateEvent(LevelRenderer levelRenderer, LevelRenderState renderState, ClientLevel level,
                                        Camera camera, DeltaTracker deltaTracker) {
        this.levelRenderer = levelRenderer;
        this.renderState = renderState;
        this.level = level;
        this.camera = camera;
        this.deltaTracker = deltaTracker;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The tracker is passed through unread; listeners take any partial-tick value from it
     * themselves.
     */
    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
