/*
 * Posted by KlientArmMixin before an avatar renderer draws one first-person arm. Cancelling
 * skips the arm, so a listener that draws it itself takes over.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * All eight values are stored once in the constructor and the getters return them unchanged, as
 * the same references the poster passed; as an ICancellableEvent it can be cancelled by any
 * listener on the bus.
 */
public class RenderArmEvent extends Event implements ICancellableEvent {
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    /**
     * Light in the game's packed int form; a listener drawing the arm itself can pass it on
     * unchanged so the arm is lit as it would have been.
     */
    private final int packedLight;
    private final Identifier skin;
    private final boolean transparent;
    private final AbstractClientPlayer player;
    private final HumanoidArm arm;
    private final ModelPart armPart;

    /** The player may be null when the renderer draws the arm without one at hand. */
    public RenderArmEvent(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, Identifier skin,
                          boolean transparent, AbstractClientPlayer player, HumanoidArm arm, ModelPart armPart) {
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
        this.packedLight = packedLight;
        this.skin = skin;
        this.transparent = transparent;
        // Stored as given, null included; getPlayer then returns null, so listeners check it
        // before use.
        this.player = player;
        this.arm = arm;
        this.armPart = armPart;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public int getPackedLight() {
        return packedLight;
    }

    public Identifier getSkin() {
        return skin;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public AbstractClientPlayer getPlayer() {
        return player;
    }

    public HumanoidArm getArm() {
        return arm;
    }

    /**
     * The poster's own part, not a copy, so pose or visibility changes a listener makes on it stay
     * on that shared part.
     */
    public ModelPart getArmPart() {
        return armPart;
    }
}
