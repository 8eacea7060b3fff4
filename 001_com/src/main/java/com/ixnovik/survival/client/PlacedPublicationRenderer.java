/*
 * Draws a placed publication lying flat on its block, using the item's own model. Rendering runs
 * in two steps. extractRenderState copies the yaw and resolves the item model into the render
 * state. submit then reads only that state to position and emit the model, so anything submit
 * needs must be copied during extraction.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.block.entity.PlacedPublicationBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 以物品模型將放置的列印品平放繪製在方塊上，並依其朝向旋轉。
 */
public final class PlacedPublicationRenderer
        implements BlockEntityRenderer<PlacedPublicationBlockEntity, PlacedPublicationRenderState> {
    /**
     * Taken from the renderer context and reused for every block entity this renderer handles.
     */
    private final ItemModelResolver itemModelResolver;

    public PlacedPublicationRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public PlacedPublicationRenderState createRenderState() {
        return new PlacedPublicationRenderState();
    }

    @Override
    public void extractRenderState(PlacedPublicationBlockEntity publication, PlacedPublicationRenderState state,
            float ticks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The inherited extraction runs first and fills the shared state fields, such as
        // lightCoords, that submit passes on.
        BlockEntityRenderer.super.extractRenderState(publication, state, ticks, cameraPosition, crumbling);
        state.yawDegrees = publication.yawDegrees();
        // The block position's hash is the seed, so a given block resolves the same way every
        // frame. The NONE display context selects no hand or GUI display transform.
        itemModelResolver.updateForTopItem(state.publication, publication.publicationView(), ItemDisplayContext.NONE,
                publication.getLevel(), null, publication.getBlockPos().hashCode());
    }

    @Override
    public void submit(PlacedPublicationRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // An empty resolved model leaves nothing to draw. Returning before pushPose keeps the pose
        // stack balanced.
        if (state.publication.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // Moves to the block's horizontal center just above its floor, turns around the vertical
        // axis by the stored yaw, then tips 90 degrees around X so the upright item lies flat. The
        // yaw comes before the tilt, so the flat item turns around the world's vertical axis
        // rather than its own tilted one.
        poseStack.translate(0.5D, 0.035D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yawDegrees));
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
        state.publication.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }
}
