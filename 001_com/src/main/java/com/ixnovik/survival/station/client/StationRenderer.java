/*
 * Draws each station block entity by copying its kind, facing, lit flag, working flag and time
 * into a StationRenderState, then submitting models rotated to face the block's direction. Two
 * StationModel instances are baked per kind up front. The base model is drawn with the block's own
 * light and break progress. The light-pass model is drawn at full brightness, tinted by a
 * flickering grey glow, and only while the block is lit. The render bounding box reaches past the
 * block so the taller and wider models are not culled early.
 */
package com.ixnovik.survival.station.client;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.station.StationBlock;
import com.ixnovik.survival.station.StationBlockEntity;
import com.ixnovik.survival.station.StationGeometry;
import com.ixnovik.survival.station.StationKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class StationRenderer implements BlockEntityRenderer<StationBlockEntity, StationRenderState> {
    /**
     * Packed light coordinates with both block light and sky light at 15.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private final Map<StationKind, StationModel> models = new EnumMap<>(StationKind.class);
    private final Map<StationKind, StationModel> lights = new EnumMap<>(StationKind.class);

    public StationRenderer(BlockEntityRendererProvider.Context context) {
        for (StationKind kind : StationKind.values()) {
            models.put(kind, new StationModel(context.bakeLayer(layer(kind)), kind, false));
            // Each kind gets its own light-pass bake because the light-pass constructor sets
            // skipDraw on the parts it is given.
            lights.put(kind, new StationModel(context.bakeLayer(layer(kind)), kind, true));
        }
    }

    public static ModelLayerLocation layer(StationKind kind) { return new ModelLayerLocation(DtcSurvivalMod.id(kind.id()), "main"); }
    public static Identifier texture(StationKind kind) { return DtcSurvivalMod.id("textures/entity/station/" + kind.id() + ".png"); }
    @Override public StationRenderState createRenderState() { return new StationRenderState(); }

    @Override
    public void extractRenderState(StationBlockEntity blockEntity, StationRenderState state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, crumbling);
        state.kind = blockEntity.kind();
        // Block states without FACING fall back to north, and those without LIT count as unlit.
        state.facing = blockEntity.getBlockState().hasProperty(StationBlock.FACING) ? blockEntity.getBlockState().getValue(StationBlock.FACING) : Direction.NORTH;
        state.lit = blockEntity.getBlockState().hasProperty(StationBlock.LIT) && blockEntity.getBlockState().getValue(StationBlock.LIT);
        // Working only shows while the block is lit, so the drum and bellows stop as soon as LIT
        // is false.
        state.working = state.lit && blockEntity.working();
        // Game time wraps at 24000 ticks before partialTicks is added, which keeps the float small
        // enough for smooth sine input.
        state.time = blockEntity.getLevel() == null ? 0.0F : (blockEntity.getLevel().getGameTime() % 24_000L) + partialTicks;
        // The product of the two sines lies in -1..1, so the factor ranges from 0.70 to 1.00,
        // giving about 178..255. A product of 0 gives 216.
        int light = Mth.clamp((int) (255.0F * (0.85F + 0.15F * Mth.sin(state.time * 0.7F) * Mth.sin(state.time * 0.23F + 2.0F))), 0, 255);
        // The same level goes into red, green and blue with full alpha, producing an opaque grey
        // tint.
        state.glow = 0xFF000000 | (light << 16) | (light << 8) | light;
    }

    @Override
    public void submit(StationRenderState state, PoseStack poses, SubmitNodeCollector submit, CameraRenderState camera) {
        poses.pushPose();
        // Translating to the block centre before the yaw rotation and back afterwards makes the
        // model turn in place instead of around the block corner.
        poses.translate(0.5F, 0.0F, 0.5F);
        poses.mulPose(Axis.YP.rotationDegrees(StationGeometry.yawDegrees(state.facing)));
        poses.translate(-0.5F, 0.0F, -0.5F);
        submit.submitModel(models.get(state.kind), state, poses, RenderTypes.entityCutout(texture(state.kind)), state.lightCoords, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, 0, state.breakProgress);
        // The light pass gets no crumbling progress, so the break overlay is drawn only on the
        // base model.
        if (state.lit) submit.submitModel(lights.get(state.kind), state, poses, RenderTypes.entityCutout(texture(state.kind)), FULL_BRIGHT, OverlayTexture.NO_OVERLAY, state.glow, null, 0, null);
        poses.popPose();
    }

    /**
     * Returns true so the station keeps rendering when the block origin is off screen but the
     * larger model is still visible.
     */
    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 64; }
    /**
     * The box grows 2 blocks on each horizontal side and 3 blocks upward to cover model parts that
     * extend beyond the block.
     */
    @Override public AABB getRenderBoundingBox(StationBlockEntity blockEntity) { return new AABB(blockEntity.getBlockPos()).inflate(2, 0, 2).expandTowards(0, 3, 0); }
}
