/*
 * Posted by NeoFabKlient while the level's submits are collected, so listeners submit their own
 * geometry for this frame through the pose stack and node collector.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/**
 * All four references are fixed in the constructor and handed out unchanged by the getters, so
 * listeners work on exactly the pose stack and collector the poster passed in and cannot swap
 * them.
 */
public class SubmitCustomGeometryEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    public SubmitCustomGeometryEvent(LevelRenderer levelRenderer, LevelRenderState levelRenderState, PoseStack poseStack,
                                     SubmitNodeCollector submitNodeCollector) {
        this.levelRenderer = levelRenderer;
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    /**
     * Every listener gets the same pose stack object, so a transform pushed and not popped carries
     * over to later listeners and to the poster's own use of the stack.
     */
    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }
}
