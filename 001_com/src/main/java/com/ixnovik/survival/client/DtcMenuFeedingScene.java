/*
 * Draws an animated title-screen scene of a radio operator in a room as a picture-in-picture GUI
 * element, and only while the title screen is open with no world loaded and no overlay showing.
 * install sets the default stage, registers SceneRenderer for SceneState on the mod bus, and
 * listens for screen openings on the game bus. Each call to render updates shared static state
 * (models, skin probe timing, eased head angles, scene start time), then passes an immutable
 * SceneState to BrueckeK.guiPip. SceneRenderer draws that state into a texture, stage first and
 * operator second, under one fixed pitch/yaw camera. The static projection and limb helpers
 * reproduce that camera's math so world points can be mapped to screen fractions.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.DtcSurvivalMod;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.BrueckeK;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** Title-screen scene: a radio scout in a metro radio room. */
public final class DtcMenuFeedingScene {
    /**
     * Used for the operator's equipment, and for the whole operator when the bundled skin has not
     * been found.
     */
    private static final Identifier PIXEL_SURFACE =
            Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * render probes for this resource every two seconds until it is present.
     */
    private static final Identifier RADIO_SCOUT_SKIN =
            Identifier.fromNamespaceAndPath("b7_survival", "textures/entity/menu_radio_scout.png");

    /**
     * A fully straight two-segment limb reaches 2 * 0.375 = 0.75, which is the largest distance
     * solveLimb can hit without clamping.
     */
    static final float LIMB_SEGMENT = 0.375F;
    static final float FOOT_CLEARANCE = 0.015F;
    static final float LEFT_FOOT_FORWARD = -0.22F;
    static final float RIGHT_FOOT_FORWARD = -0.18F;
    /**
     * render multiplies a cursor offset clamped to -1..1 by these limits, so the eased head turns
     * at most 9 degrees sideways and 4.5 degrees up or down.
     */
    static final float MAX_HEAD_YAW = (float) Math.toRadians(9.0);
    static final float MAX_HEAD_PITCH = (float) Math.toRadians(4.5);

    /**
     * The same angles drive the projection helpers below and the rotations in renderToTexture, so
     * changing them here moves the drawn scene and the computed screen fractions together.
     */
    static final float CAMERA_PITCH_DEGREES = 8.0F;
    static final float CAMERA_YAW_DEGREES = -12.0F;
    /**
     * sceneScale fits this 5 by 2.7 world-unit box into the viewport.
     */
    static final float SCENE_WORLD_WIDTH = 5.0F;
    static final float SCENE_WORLD_HEIGHT = 2.7F;
    /** Screen-fraction composition targets for the scout and the floor. */
    static final float SURVIVOR_TARGET_SCREEN_X = 0.70F;
    static final float FLOOR_TARGET_SCREEN_Y = 0.84F;

    /**
     * Set by registerRenderer; until then render refuses to draw because no renderer exists for
     * SceneState.
     */
    private static boolean rendererRegistered;
    /**
     * Compared by reference; a different model set, such as after a resource reload, rebuilds
     * models and restarts skin probing.
     */
    private static @Nullable EntityModelSet inspectedModels;
    private static @Nullable SceneModels models;
    private static long nextSkinProbeAt;
    private static boolean missingSkinLogged;
    /**
     * The screen that the current scene run belongs to; null forces a restart of timing and head
     * tracking on the next render.
     */
    private static @Nullable Screen sceneScreen;
    private static @Nullable StageRenderer stageRenderer;
    /**
     * sceneStartedAt is the base of the animation clock, lastVisibleAt feeds the capture freshness
     * check, and lastTrackingAt gives the easing time step.
     */
    private static long sceneStartedAt;
    private static long lastVisibleAt;
    private static long lastTrackingAt;
    /**
     * Eased head angles in radians, carried from frame to frame and reset to zero when the scene
     * restarts.
     */
    private static float headYaw;
    private static float headPitch;

    private DtcMenuFeedingScene() {}

    /**
     * A null stage leaves only the operator drawn; the new value takes effect from the next
     * SceneState built by render.
     */
    public static void setStageRenderer(@Nullable StageRenderer renderer) {
        stageRenderer = renderer;
    }

    /**
     * Must run before the picture-in-picture renderers are registered, or registerRenderer never
     * fires and render keeps returning false.
     */
    public static void install(IEventBus modBus, IEventBus gameBus) {
        setStageRenderer(DtcMenuSubwayStage::render);
        Bruecke.addListener(
                modBus, DtcMenuFeedingScene::registerRenderer, RegisterPictureInPictureRenderersEvent.class);
        Bruecke.addListener(gameBus, DtcMenuFeedingScene::screenOpening, ScreenEvent.Opening.class);
    }

    /**
     * The framework builds SceneRenderer instances from this factory; the flag lets render know
     * that drawing a SceneState will work.
     */
    private static void registerRenderer(RegisterPictureInPictureRenderersEvent event) {
        event.register(SceneState.class, SceneRenderer::new);
        rendererRegistered = true;
    }

    public static boolean render(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // The default look target is the horizontal centre, 26% down the viewport. That sits just
        // above the 30% pitch reference, so the head tilts slightly: for height 200 the offset is
        // -8 / 144, giving about -0.25 degrees.
        return render(graphics, x, y, width, height, x + width * 0.5F, y + height * 0.26F);
    }

    public static boolean render(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            float mouseX, float mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns false without drawing unless the title screen is showing with no world loaded
        // and no overlay, and the viewport is at least 96 by 72.
        if (!rendererRegistered || minecraft.level != null
                || !(minecraft.gui.screen() instanceof TitleScreen)
                || minecraft.gui.overlay() != null || width < 96 || height < 72) {
            return false;
        }

        EntityModelSet entityModels = minecraft.getEntityModels();
        // The empty set means entity models are not loaded yet, so nothing is drawn.
        if (entityModels == EntityModelSet.EMPTY) return false;
        long now = Util.getMillis();
        if (entityModels != inspectedModels) {
            inspectedModels = entityModels;
            models = new SceneModels(false);
            nextSkinProbeAt = 0L;
            missingSkinLogged = false;
        }
        // Rebuilding SceneModels discards the old operator figure and its rendered flag.
        if (models == null) return false;

        // Re-probe the bundled skin periodically until it is present.
        if (skinProbeDue(models.scoutSkinReady, now, nextSkinProbeAt)) {
            boolean present = minecraft.getResourceManager()
                    .getResource(RADIO_SCOUT_SKIN).isPresent();
            // The next probe is scheduled whether or not the skin was found. Once it is found,
            // models carry scoutSkinReady, so skinProbeDue stays false until the model set
            // changes.
            nextSkinProbeAt = now + 2000L;
            if (present) {
                models = new SceneModels(true);
                DtcSurvivalMod.LOGGER.info(
                        "BLOCK 7 title operator: bundled 64x64 skin active");
            } else if (!missingSkinLogged) {
                DtcSurvivalMod.LOGGER.warn(
                        "BLOCK 7 title operator: skin resource unavailable; retrying while title is visible");
                missingSkinLogged = true;
            }
        }
        // A new screen restarts the clock and head tracking, and stops the ambient feed sound.
        if (sceneScreen != minecraft.gui.screen()) {
            sceneScreen = minecraft.gui.screen();
            sceneStartedAt = now;
            lastTrackingAt = now;
            headYaw = 0.0F;
            headPitch = 0.0F;
            minecraft.getSoundManager().stop(
                    Identifier.fromNamespaceAndPath("b7_core", "zombie_feed"), SoundSource.AMBIENT);
        }

        // Ease the head toward the cursor within a small bounded look range.
        float targetHeadYaw = -clamp((mouseX - x - width * 0.5F) / Math.max(180.0F, width * 0.95F),
                -1.0F, 1.0F) * MAX_HEAD_YAW;
        float targetHeadPitch = clamp((mouseY - y - height * 0.30F) / Math.max(120.0F, height * 0.72F),
                -1.0F, 1.0F) * MAX_HEAD_PITCH;
        // The time step is capped at 0.1 s so a stall cannot snap the head. tracking = 1 -
        // exp(-2.6 dt) moves about 4.2% of the remaining gap per frame at 60 fps, and about 22.9%
        // at the cap.
        double dtSeconds = Math.min(0.10, Math.max(0.0, (now - lastTrackingAt) / 1000.0));
        float tracking = (float) (1.0 - Math.exp(-dtSeconds * 2.6));
        headYaw += (targetHeadYaw - headYaw) * tracking;
        headPitch += (targetHeadPitch - headPitch) * tracking;
        lastTrackingAt = now;
        // isReadyForCapture treats the scene as visible for 750 ms after this stamp.
        lastVisibleAt = now;

        float sceneScale = sceneScale(width, height);
        float compositionX = horizontalCompositionOffset(width, sceneScale);
        float compositionY = verticalCompositionOffset(height, sceneScale);
        // The current scissor rectangle is stored in the state and also clips the bounds, so the
        // texture is drawn only inside the visible area.
        ScreenRectangle scissor = BrueckeK.scissorPeek(graphics);
        // Elapsed milliseconds times 30 / 1000 gives a 30 fps frame counter; the renderer redraws
        // its texture only when this or the layout changes. The pose matrix is copied so later
        // pose changes do not affect this state.
        BrueckeK.guiPip(graphics, new SceneState(models, stageRenderer,
                (now - sceneStartedAt) * 30L / 1000L, headYaw, headPitch, x, y,
                x + width, y + height, sceneScale, compositionX, compositionY,
                new Matrix3x2f(graphics.pose()), scissor,
                PictureInPictureRenderState.getBounds(x, y, x + width, y + height, scissor)));
        return true;
    }

    /**
     * Example: with no skin, now 5000 and next probe 6000, this returns false; at 6000 or later it
     * returns true.
     */
    static boolean skinProbeDue(boolean skinReady, long now, long nextProbeAt) {
        return !skinReady && now >= nextProbeAt;
    }

    /**
     * True only if the renderer has prepared the current models at least once, the same screen and
     * model set are still active, no world or overlay is present, and render ran within the last
     * 750 ms.
     */
    public static boolean isReadyForCapture() {
        Minecraft minecraft = Minecraft.getInstance();
        return models != null && models.rendered && sceneScreen != null
                && minecraft.gui.screen() == sceneScreen && minecraft.level == null
                && minecraft.gui.overlay() == null
                && inspectedModels == minecraft.getEntityModels()
                && Util.getMillis() - lastVisibleAt <= 750L;
    }

    public static double animationSecondsForCapture() {
        // Returns -1.0 as a marker while the scene is not ready for capture.
        return isReadyForCapture() ? (Util.getMillis() - sceneStartedAt) / 1000.0 : -1.0;
    }

    private static void screenOpening(ScreenEvent.Opening event) {
        // Restart the scene and head tracking when a different screen opens.
        if (event.getNewScreen() != sceneScreen) {
            // Clearing sceneScreen makes the next render restart the scene. Reopening the same
            // screen instance changes nothing.
            sceneScreen = null;
            lastTrackingAt = 0L;
        }
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    static float sceneScale(int width, int height) {
        // Fit the world-space stage into the viewport without stretching.
        return Math.min(width / SCENE_WORLD_WIDTH, height / SCENE_WORLD_HEIGHT);
    }

    /** Camera-space projection of world coordinates, before the composition offsets. */
    static float cameraHorizontal(float x, float z) {
        // A rotation about the vertical axis by the camera yaw: cos(-12°) ≈ 0.978 and sin(-12°) ≈
        // -0.208.
        float yaw = (float) Math.toRadians(CAMERA_YAW_DEGREES);
        return (float) Math.cos(yaw) * x + (float) Math.sin(yaw) * z;
    }

    static float cameraVertical(float x, float y, float z) {
        float pitch = (float) Math.toRadians(CAMERA_PITCH_DEGREES);
        float yaw = (float) Math.toRadians(CAMERA_YAW_DEGREES);
        // The world point is rotated by yaw, then that horizontal component is tilted by pitch
        // together with the height.
        float cameraRight = -(float) Math.sin(yaw) * x + (float) Math.cos(yaw) * z;
        return (float) Math.cos(pitch) * y - (float) Math.sin(pitch) * cameraRight;
    }

    /** Horizontal offset that places the scout at the target screen fraction. */
    static float horizontalCompositionOffset(int width, float sceneScale) {
        // Zero scale returns 0 to avoid dividing by it. The offset is in world units, chosen so
        // the anchor (1.22, -0.08) lands at 0.70 of the width: composedScreenXFraction gives 0.5 +
        // 0.20 * width / scale * scale / width = 0.70.
        if (sceneScale <= 0.0F) return 0.0F;
        return (SURVIVOR_TARGET_SCREEN_X - 0.50F) * width / sceneScale
                - cameraHorizontal(1.22F, -0.08F);
    }

    static float composedScreenXFraction(int width, int height, float worldX, float worldZ) {
        float scale = sceneScale(width, height);
        // Applies the same mapping as renderToTexture's translate, so at the anchor point this
        // always returns SURVIVOR_TARGET_SCREEN_X.
        return 0.5F + (horizontalCompositionOffset(width, scale)
                + cameraHorizontal(worldX, worldZ)) * scale / width;
    }

    /** Vertical offset that places the scene at the floor target screen fraction. */
    static float verticalCompositionOffset(int height, float sceneScale) {
        // In the same way, the point (1.22, 1.62, -0.08) is mapped to 0.84 of the height.
        if (sceneScale <= 0.0F) return 0.0F;
        return (FLOOR_TARGET_SCREEN_Y - 0.50F) * height / sceneScale
                - cameraVertical(1.22F, 1.62F, -0.08F);
    }

    static float composedScreenYFraction(int width, int height, float worldX, float worldY, float worldZ) {
        float scale = sceneScale(width, height);
        return 0.5F + (verticalCompositionOffset(height, scale)
                + cameraVertical(worldX, worldY, worldZ)) * scale / height;
    }

    static DtcMenuOperatorMotion.Anchors operatorAnchors() {
        // These numbers match the anchor used by both composition offsets, so the figure's
        // placement and the framing stay aligned only while the two agree.
        return new DtcMenuOperatorMotion.Anchors(1.22F, -0.08F, 1.62F);
    }

    /** Two-segment limb solve by the law of cosines; the bend takes the sign of bendSign. */
    static LimbAngles solveLimb(float downTarget, float forwardTarget, float bendSign) {
        // 0.28125 is 2 * LIMB_SEGMENT * LIMB_SEGMENT.
        float bend = Math.copySign((float) Math.acos(clamp(
                (downTarget * downTarget + forwardTarget * forwardTarget - 0.28125F) / 0.28125F,
                -1.0F, 1.0F)), bendSign);
        // The bend is from the law of cosines, clamped so out-of-reach or degenerate targets give
        // a straight or fully folded limb. upper is the angle to the target minus the angle the
        // second segment adds. Example: target (0.53, 0) gives a bend near 90 degrees and upper
        // near -45 degrees.
        float upper = (float) Math.atan2(forwardTarget, downTarget)
                - (float) Math.atan2(LIMB_SEGMENT * Math.sin(bend), LIMB_SEGMENT + LIMB_SEGMENT * Math.cos(bend));
        return new LimbAngles(upper, bend);
    }

    static LimbEndpoint limbEndpoint(LimbAngles angles) {
        // Forward kinematics matching solveLimb: cosine gives the down part and sine the forward
        // part. Solving for (0.75, 0) gives angles 0 and 0, and this returns (0.75, 0) back.
        float thighDirection = angles.upper;
        float shinDirection = angles.upper + angles.bend;
        return new LimbEndpoint(
                LIMB_SEGMENT * ((float) Math.cos(thighDirection) + (float) Math.cos(shinDirection)),
                LIMB_SEGMENT * ((float) Math.sin(thighDirection) + (float) Math.sin(shinDirection)));
    }

    /** Camera-space depth of a world point. */
    static float pictureInPictureDepth(float xRight, float yRight, float zBack) {
        float pitch = (float) Math.toRadians(CAMERA_PITCH_DEGREES);
        float yaw = (float) Math.toRadians(CAMERA_YAW_DEGREES);
        // Uses the same yaw and pitch as cameraVertical, but combines the rotated horizontal part
        // with the height to give depth instead of screen height.
        float cameraXRight = -(float) Math.sin(yaw) * xRight + (float) Math.cos(yaw) * zBack;
        return -((float) Math.sin(pitch) * yRight + (float) Math.cos(pitch) * cameraXRight);
    }

    /**
     * Angles in radians: upper is measured from the down axis toward forward, and bend is relative
     * to upper.
     */
    record LimbAngles(float upper, float bend) {}

    record LimbEndpoint(float down, float forward) {}

    /**
     * Replaced whenever the model set changes or the skin is found, so rendered tracks whether
     * this particular instance has been prepared.
     */
    private static final class SceneModels {
        final DtcMenuOperatorFigure operator = new DtcMenuOperatorFigure();
        final boolean scoutSkinReady;
        boolean rendered;

        SceneModels(boolean scoutSkinReady) {
            this.scoutSkinReady = scoutSkinReady;
        }
    }

    private static final class SceneRenderer
            extends PictureInPictureRenderer<SceneState> {
        /**
         * The starting values never match a real state, so the first frame always renders to the
         * texture.
         */
        private long renderedFrame = Long.MIN_VALUE;
        private @Nullable SceneModels renderedModels;
        private @Nullable StageRenderer renderedStage;
        private float renderedScale = Float.NaN;
        private float renderedCompositionX = Float.NaN;
        private float renderedCompositionY = Float.NaN;

        SceneRenderer() {}

        public Class<SceneState> getRenderStateClass() { return SceneState.class; }

        @Override
        public void prepare(
                SceneState state, GuiRenderState guiState,
                FeatureRenderDispatcher dispatcher, int guiScale) {
            super.prepare(state, guiState, dispatcher, guiScale);
            // Logs readiness once per SceneModels instance and marks it rendered, which
            // isReadyForCapture requires.
            if (!state.models.rendered) {
                state.models.rendered = true;
                DtcSurvivalMod.LOGGER.info(
                        "BLOCK7_MENU_RADIO_ROOM_READY scene=v10 style=metro_distress_signal loop=24s fps=30 stage={} viewport={}x{} guiScale={}",
                        state.stage != null, state.x1 - state.x0, state.y1 - state.y0, guiScale);
            }
        }

        @Override protected boolean textureIsReadyToBlit(SceneState state) {
            // Head angles are not compared, so a head change appears only when the 30 fps frame
            // counter or the layout changes.
            return renderedFrame == state.animationFrame && renderedModels == state.models
                    && renderedStage == state.stage
                    && Float.compare(renderedScale, state.scale) == 0
                    && Float.compare(renderedCompositionX, state.compositionX) == 0
                    && Float.compare(renderedCompositionY, state.compositionY) == 0;
        }

        protected float getTranslateY(int height, int guiScale) {
            // Center the scene vertically in the texture.
            return height * 0.50F;
        }

        @Override
        protected void renderToTexture(SceneState state, PoseStack pose, SubmitNodeCollector collector) {
            Minecraft minecraft = Minecraft.getInstance();
            // Seconds come from the frame counter, so stage and operator motion advance in 1/30 s
            // steps.
            double seconds = state.animationFrame / 30.0;
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            // Stage and operator share the scene camera transform.
            pose.translate(state.compositionX, state.compositionY, 0.0F);
            pose.rotate(Axis.XP.rotationDegrees(CAMERA_PITCH_DEGREES));
            pose.rotate(Axis.YP.rotationDegrees(CAMERA_YAW_DEGREES));
            if (state.stage != null) state.stage.render(pose, collector, seconds);

            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.PLAYER_SKIN);
            // The pose is sampled once and shared by the skin and equipment passes, so both draw
            // the same posture.
            DtcMenuOperatorMotion.Pose operatorPose = DtcMenuOperatorMotion.sample(
                    seconds, state.headYaw, state.headPitch, DtcMenuFeedingScene.operatorAnchors());
            if (state.models.scoutSkinReady) {
                // Skinned operator first, then its equipment on the plain surface texture.
                collector.order(1).submitCustomGeometry(
                        pose, RenderTypes.entityCutout(RADIO_SCOUT_SKIN),
                        (last, buffer) -> {
                            PoseStack operatorStroke = new PoseStack();
                            operatorStroke.last().set(last);
                            // Geometry is emitted when the collector flushes, so the lighting
                            // entry is selected again here.
                            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.PLAYER_SKIN);
                            state.models.operator.renderSkin(operatorStroke, buffer, operatorPose);
                        });
                // Order 2 places equipment after the order-1 skinned body.
                collector.order(2).submitCustomGeometry(pose,
                        RenderTypes.entityCutout(PIXEL_SURFACE),
                        (last, buffer) -> {
                            PoseStack equipmentStroke = new PoseStack();
                            equipmentStroke.last().set(last);
                            state.models.operator.renderEquipment(equipmentStroke, buffer, operatorPose);
                        });
            } else {
                // Without the bundled skin, draw the operator on the plain surface texture.
                collector.order(1).submitCustomGeometry(
                        pose, RenderTypes.entityCutout(PIXEL_SURFACE),
                        (last, buffer) -> {
                            PoseStack operatorStroke = new PoseStack();
                            operatorStroke.last().set(last);
                            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.PLAYER_SKIN);
                            state.models.operator.render(operatorStroke, buffer, operatorPose);
                        });
            }
            // Remembers the inputs of this texture so textureIsReadyToBlit can reuse it.
            renderedFrame = state.animationFrame;
            renderedModels = state.models;
            renderedStage = state.stage;
            renderedScale = state.scale;
            renderedCompositionX = state.compositionX;
            renderedCompositionY = state.compositionY;
        }

        protected String getTextureLabel() { return "BLOCK 7 metro radio room"; }
    }

    /**
     * An immutable snapshot handed from render to SceneRenderer; its models field is the shared
     * mutable SceneModels instance.
     */
    private record SceneState(
            SceneModels models, @Nullable StageRenderer stage, long animationFrame, float headYaw,
            float headPitch, int x0, int y0, int x1, int y1, float scale,
            float compositionX, float compositionY, Matrix3x2f pose,
            @Nullable ScreenRectangle scissorArea,
            @Nullable ScreenRectangle bounds) implements PictureInPictureRenderState {}

    @FunctionalInterface
    public interface StageRenderer {
        /**
         * Receives the scene pose after the camera rotations and the elapsed animation seconds.
         */
        void render(PoseStack pose, SubmitNodeCollector collector, double seconds);
    }
}
