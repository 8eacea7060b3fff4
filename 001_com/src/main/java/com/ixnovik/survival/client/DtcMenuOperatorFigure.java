/*
 * Builds a blocky figure from a Pose supplied by DtcMenuOperatorMotion and writes it as quads into
 * a VertexConsumer. Three entry points each pick a pass: the palette-colored body with two solid
 * head boxes, a skin-textured body drawn in a base and an outer layer, or the head boxes alone.
 * Each torso or limb segment goes through bone or skinBone, which turn a start-to-end span into a
 * box along local +Y. That box is split into six faces, and each face into palette cells or one
 * texture rectangle. Every transform pushed on the caller's PoseStack is popped again, so the
 * stack ends as it started.
 */
package com.ixnovik.survival.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class DtcMenuOperatorFigure {
    /**
     * The same packed light value goes on every vertex, so brightness differences across the
     * figure come only from shadeFace and the colors.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Grid unit for palette cells; 16 of them make the head's edge, 0.375 units.
     */
    private static final float VOXEL = 0.375F / 16.0F;
    /**
     * Used as both width and depth of every arm segment; at VOXEL spacing one arm face rounds to 8
     * cells (0.18 / 0.0234375 = 7.68).
     */
    static final float ARM_WIDTH = 0.18F;
    static final float HAND_LENGTH = 0.12F;

    /**
     * Legacy pass: palette-colored body and head plus the two solid head boxes.
     */
    void render(PoseStack pose, VertexConsumer consumer, DtcMenuOperatorMotion.Pose figure) {
        render(pose, consumer, figure, Pass.LEGACY);
    }

    /**
     * Skin pass: textured body and head only; the solid head boxes are left out.
     */
    void renderSkin(PoseStack pose, VertexConsumer consumer, DtcMenuOperatorMotion.Pose figure) {
        render(pose, consumer, figure, Pass.SKIN);
    }

    /**
     * Equipment pass: only the two solid head boxes, still placed with the head's yaw and pitch.
     */
    void renderEquipment(PoseStack pose, VertexConsumer consumer, DtcMenuOperatorMotion.Pose figure) {
        render(pose, consumer, figure, Pass.EQUIPMENT);
    }

    private void render(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuOperatorMotion.Pose figure,
            Pass pass
    ) {
        // LEGACY draws body and base, SKIN draws a textured body and no base, EQUIPMENT draws the
        // base only.
        boolean body = pass != Pass.EQUIPMENT;
        boolean base = pass != Pass.SKIN;
        boolean skin = pass == Pass.SKIN;
        if (body) {
            leg(pose, consumer, figure.leftLeg(), DtcMenuSkinUv.BodyPart.LEFT_LEG, skin);
            leg(pose, consumer, figure.rightLeg(), DtcMenuSkinUv.BodyPart.RIGHT_LEG, skin);
            if (skin) {
                // The torso runs from torsoTop to hip and uses the full vertical span of the torso
                // texture rect, 0 to 1.
                skinBone(pose, consumer, figure.torsoTop(), figure.hip(), 0.44F, 0.21F,
                        DtcMenuSkinUv.BodyPart.TORSO, 0.0F, 1.0F, 0.0F, -0.015F);
            } else {
                bone(pose, consumer, figure.torsoTop(), figure.hip(), 0.44F, 0.21F,
                        DtcMenuOperatorPalette.Part.JACKET, 0.0F, -0.015F);
            }
            // workingArm always takes the left-arm skin rect and supportArm the right-arm rect.
            arm(pose, consumer, figure.workingArm(), DtcMenuSkinUv.BodyPart.LEFT_ARM, skin);
            arm(pose, consumer, figure.supportArm(), DtcMenuSkinUv.BodyPart.RIGHT_ARM, skin);
        }

        // The head transform is pushed even when no body is drawn, because the base boxes must
        // follow the head's turn.
        pose.pushPose();
        DtcMenuOperatorMotion.Vec head = figure.headPivot();
        pose.translate(head.x(), head.y(), head.z());
        // Yaw is applied before pitch, so the pitch turns about the already-yawed X axis.
        pose.mulPose(Axis.YP.rotation(figure.headYaw()));
        pose.mulPose(Axis.XP.rotation(figure.headPitch()));
        float size = VOXEL * 16.0F;
        if (body) {
            if (skin) {
                // The head box spans y from -size to 0, so the pivot lies on its y + height face.
                skinBox(pose, consumer, -size / 2.0F, -size, -size / 2.0F, size, size, size,
                        DtcMenuSkinUv.BodyPart.HEAD, 0.0F, 1.0F);
            } else {
                box(pose, consumer, -size / 2.0F, -size, -size / 2.0F, size, size, size,
                        DtcMenuOperatorPalette.Part.HEAD, figure.blink());
            }
        }
        if (base) {
            // Offsets are in head space after yaw and pitch; size / 2 is the head's +X side. The
            // first box overlaps it by 0.002, and the second starts exactly where the first ends
            // (0.1875 - 0.002 + 0.018 = 0.2035).
            solid(pose, consumer, size / 2.0F - 0.002F, -0.225F, -0.043F,
                    0.018F, 0.064F, 0.078F, 0xFF20282C);
            solid(pose, consumer, size / 2.0F + 0.016F, -0.203F, -0.023F,
                    0.004F, 0.028F, 0.039F, 0xFF71827D);
        }
        pose.popPose();
    }

    private void leg(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuOperatorMotion.Limb limb,
            DtcMenuSkinUv.BodyPart part,
            boolean skin
    ) {
        // Two segments, start to joint and joint to end; the first samples the top half of the
        // texture rect, the second the bottom half. The -0.008 insets make both reach 0.008 past
        // the joint so they overlap, and the 0.1 end inset stops the lower segment 0.1 short of
        // limb.end().
        if (skin) {
            skinBone(pose, consumer, limb.start(), limb.joint(), 0.19F,
                    0.2F, part, 0.0F, 0.5F, 0.0F, -0.008F);
            skinBone(pose, consumer, limb.joint(), limb.end(), 0.19F,
                    0.2F, part, 0.5F, 1.0F, -0.008F, 0.1F);
        } else {
            bone(pose, consumer, limb.start(), limb.joint(), 0.19F,
                    0.2F, DtcMenuOperatorPalette.Part.TROUSERS, 0.0F, -0.008F);
            bone(pose, consumer, limb.joint(), limb.end(), 0.19F,
                    0.2F, DtcMenuOperatorPalette.Part.TROUSERS, -0.008F, 0.1F);
        }
    }

    private void arm(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuOperatorMotion.Limb limb,
            DtcMenuSkinUv.BodyPart part,
            boolean skin
    ) {
        // Wrist is 60% of the way from joint to end, so the forearm covers 0.6 of that span and
        // the hand 0.4.
        DtcMenuOperatorMotion.Vec wrist = limb.joint().lerp(limb.end(), 0.6F);
        // UV slices 0–0.5, 0.5–0.8 and 0.8–1.0 follow the three segments; the upper arm and
        // forearm each reach 0.01 past the joint.
        if (skin) {
            skinBone(pose, consumer, limb.start(), limb.joint(), ARM_WIDTH, ARM_WIDTH,
                    part, 0.0F, 0.5F, 0.0F, -0.01F);
            skinBone(pose, consumer, limb.joint(), wrist, ARM_WIDTH, ARM_WIDTH,
                    part, 0.5F, 0.8F, -0.01F, 0.0F);
            skinBone(pose, consumer, wrist, limb.end(), ARM_WIDTH, ARM_WIDTH,
                    part, 0.8F, 1.0F, 0.0F, 0.0F);
        } else {
            bone(pose, consumer, limb.start(), limb.joint(), ARM_WIDTH, ARM_WIDTH,
                    DtcMenuOperatorPalette.Part.UPPER_ARM, 0.0F, -0.01F);
            bone(pose, consumer, limb.joint(), wrist, ARM_WIDTH, ARM_WIDTH,
                    DtcMenuOperatorPalette.Part.FOREARM, -0.01F, 0.0F);
            bone(pose, consumer, wrist, limb.end(), ARM_WIDTH, ARM_WIDTH,
                    DtcMenuOperatorPalette.Part.HAND, 0.0F, 0.0F);
        }
    }

    /**
     * Same placement as bone but textured; v0 and v1 are fractions of the part's texture rect
     * height, passed through to skinFace.
     */
    private void skinBone(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuOperatorMotion.Vec start,
            DtcMenuOperatorMotion.Vec end,
            float width,
            float depth,
            DtcMenuSkinUv.BodyPart part,
            float v0,
            float v1,
            float startInset,
            float endInset
    ) {
        DtcMenuOperatorMotion.Vec delta = end.subtract(start);
        float length = delta.length();
        // Spans shorter than 0.0001 are skipped; normalizing them would divide by nearly zero and
        // give rotationTo no usable direction.
        if (length < 0.0001F) {
            return;
        }
        DtcMenuOperatorMotion.Vec direction = delta.scale(1.0F / length);
        pose.pushPose();
        pose.translate(start.x(), start.y(), start.z());
        // rotationTo maps local +Y onto the segment direction, so a box built along +Y lands on
        // the start-to-end line.
        pose.mulPose(new Quaternionf().rotationTo(
                new Vector3f(0.0F, 1.0F, 0.0F),
                new Vector3f(direction.x(), direction.y(), direction.z())
        ));
        // The box runs from startInset to length - endInset along the bone, and a negative inset
        // reaches past that end. Height never drops below 0.001, e.g. length 0.05 with insets
        // -0.008 and 0.1 gives 0.001 instead of -0.042.
        skinBox(pose, consumer,
                -width / 2.0F, startInset, -depth / 2.0F,
                width, Math.max(0.001F, length - startInset - endInset), depth,
                part, v0, v1);
        pose.popPose();
    }

    /**
     * Palette counterpart of skinBone; bones always pass blink as false, only the head box passes
     * the pose's blink flag.
     */
    private void bone(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuOperatorMotion.Vec start,
            DtcMenuOperatorMotion.Vec end,
            float width,
            float depth,
            DtcMenuOperatorPalette.Part part,
            float startInset,
            float endInset
    ) {
        DtcMenuOperatorMotion.Vec delta = end.subtract(start);
        float length = delta.length();
        if (length < 0.0001F) {
            return;
        }
        DtcMenuOperatorMotion.Vec direction = delta.scale(1.0F / length);
        pose.pushPose();
        pose.translate(start.x(), start.y(), start.z());
        pose.mulPose(new Quaternionf().rotationTo(
                new Vector3f(0.0F, 1.0F, 0.0F),
                new Vector3f(direction.x(), direction.y(), direction.z())
        ));
        box(pose, consumer,
                -width / 2.0F, startInset, -depth / 2.0F,
                width, Math.max(0.001F, length - startInset - endInset), depth,
                part, false);
        pose.popPose();
    }

    private void box(
            PoseStack pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            DtcMenuOperatorPalette.Part part,
            boolean blink
    ) {
        // A solidColor of 0 means colors come from DtcMenuOperatorPalette.
        drawBox(pose, consumer, x, y, z, width, height, depth, part, blink, 0);
    }

    private void solid(
            PoseStack pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            int color
    ) {
        // With a nonzero color, face uses one cell in that color, so HAIR never reaches the
        // palette lookup; a color of 0 would fall back to HAIR palette colors.
        drawBox(pose, consumer, x, y, z, width, height, depth,
                DtcMenuOperatorPalette.Part.HAIR, false, color);
    }

    private void skinBox(
            PoseStack pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            DtcMenuSkinUv.BodyPart part,
            float v0,
            float v1
    ) {
        skinLayerBox(pose, consumer, x, y, z, width, height, depth,
                part, DtcMenuSkinUv.Layer.BASE, v0, v1);
        // The outer layer grows by 0.008 on every side so it sits just outside the base layer; its
        // texture coordinates are not changed by the inflation.
        float inflate = 0.008F;
        skinLayerBox(pose, consumer,
                x - inflate, y - inflate, z - inflate,
                width + inflate * 2.0F, height + inflate * 2.0F, depth + inflate * 2.0F,
                part, DtcMenuSkinUv.Layer.OUTER, v0, v1);
    }

    private void skinLayerBox(
            PoseStack pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            DtcMenuSkinUv.BodyPart part,
            DtcMenuSkinUv.Layer layer,
            float v0,
            float v1
    ) {
        // Each face gets a corner, a u edge, a v edge and an outward normal. TOP sits at the low-y
        // side with normal -Y and BOTTOM at y + height with +Y, so along a bone TOP faces the
        // start point.
        skinFace(pose, consumer, part, layer, DtcMenuOperatorPalette.Face.FRONT,
                v0, v1, x, y, z, width, 0, 0, 0, height, 0, 0, 0, -1);
        skinFace(pose, consumer, part, layer, DtcMenuOperatorPalette.Face.BACK,
                v0, v1, x + width, y, z + depth, -width, 0, 0, 0, height, 0, 0, 0, 1);
        skinFace(pose, consumer, part, layer, DtcMenuOperatorPalette.Face.LEFT,
                v0, v1, x, y, z + depth, 0, 0, -depth, 0, height, 0, -1, 0, 0);
        skinFace(pose, consumer, part, layer, DtcMenuOperatorPalette.Face.RIGHT,
                v0, v1, x + width, y, z, 0, 0, depth, 0, height, 0, 1, 0, 0);
        skinFace(pose, consumer, part, layer, DtcMenuOperatorPalette.Face.TOP,
                v0, v1, x, y, z + depth, width, 0, 0, 0, 0, -depth, 0, -1, 0);
        skinFace(pose, consumer, part, layer, DtcMenuOperatorPalette.Face.BOTTOM,
                v0, v1, x, y + height, z, width, 0, 0, 0, 0, depth, 0, 1, 0);
    }

    private void skinFace(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuSkinUv.BodyPart part,
            DtcMenuSkinUv.Layer layer,
            DtcMenuOperatorPalette.Face face,
            float v0,
            float v1,
            float x,
            float y,
            float z,
            float ux,
            float uy,
            float uz,
            float vx,
            float vy,
            float vz,
            float nx,
            float ny,
            float nz
    ) {
        // rect() gives pixel coordinates, divided by 64 below to get 0–1 texture coordinates. Side
        // faces take the v0..v1 slice of the rect, e.g. rect v0 20, height 12 and slice 0.5–1.0
        // give rows 26 to 32; TOP and BOTTOM always use the whole rect.
        DtcMenuSkinUv.Rect uv = DtcMenuSkinUv.rect(part, layer, face);
        float top = face == DtcMenuOperatorPalette.Face.TOP
                || face == DtcMenuOperatorPalette.Face.BOTTOM
                ? uv.v0() : uv.v0() + uv.height() * v0;
        float bottom = face == DtcMenuOperatorPalette.Face.TOP
                || face == DtcMenuOperatorPalette.Face.BOTTOM
                ? uv.v1() : uv.v0() + uv.height() * v1;
        // shadeFace on -1, opaque white, yields a gray equal to the face shade, e.g. 211 on each
        // channel for LEFT, which tints the texture per face.
        int color = shadeFace(-1, face);
        // Corner order is start, start + v, start + u + v, start + u, the same order face uses.
        vertex(consumer, pose.last(), x, y, z, color,
                uv.u0() / 64.0F,
                top / 64.0F, nx, ny, nz);
        vertex(consumer, pose.last(), x + vx, y + vy, z + vz, color,
                uv.u0() / 64.0F,
                bottom / 64.0F, nx, ny, nz);
        vertex(consumer, pose.last(), x + ux + vx, y + uy + vy, z + uz + vz, color,
                uv.u1() / 64.0F,
                bottom / 64.0F, nx, ny, nz);
        vertex(consumer, pose.last(), x + ux, y + uy, z + uz, color,
                uv.u1() / 64.0F,
                top / 64.0F, nx, ny, nz);
    }

    /**
     * Same six-face layout as skinLayerBox, but each face is filled from the palette or a solid
     * color instead of a texture.
     */
    private void drawBox(
            PoseStack pose,
            VertexConsumer consumer,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            DtcMenuOperatorPalette.Part part,
            boolean blink,
            int solidColor
    ) {
        face(pose, consumer, part, DtcMenuOperatorPalette.Face.FRONT, blink, solidColor, x, y, z, width, 0, 0, 0, height, 0, 0, 0, -1);
        face(pose, consumer, part, DtcMenuOperatorPalette.Face.BACK, blink, solidColor, x + width, y, z + depth, -width, 0, 0, 0, height, 0, 0, 0, 1);
        face(pose, consumer, part, DtcMenuOperatorPalette.Face.LEFT, blink, solidColor, x, y, z + depth, 0, 0, -depth, 0, height, 0, -1, 0, 0);
        face(pose, consumer, part, DtcMenuOperatorPalette.Face.RIGHT, blink, solidColor, x + width, y, z, 0, 0, depth, 0, height, 0, 1, 0, 0);
        face(pose, consumer, part, DtcMenuOperatorPalette.Face.TOP, blink, solidColor, x, y, z + depth, width, 0, 0, 0, 0, -depth, 0, -1, 0);
        face(pose, consumer, part, DtcMenuOperatorPalette.Face.BOTTOM, blink, solidColor, x, y + height, z, width, 0, 0, 0, 0, depth, 0, 1, 0);
    }

    private void face(
            PoseStack pose,
            VertexConsumer consumer,
            DtcMenuOperatorPalette.Part part,
            DtcMenuOperatorPalette.Face face,
            boolean blink,
            int solidColor,
            float x,
            float y,
            float z,
            float ux,
            float uy,
            float uz,
            float vx,
            float vy,
            float vz,
            float nx,
            float ny,
            float nz
    ) {
        // Grid size: one cell for a solid color, a fixed 16 × 16 for HEAD and MAP whatever their
        // size, otherwise edge length divided by VOXEL, at least 1. A 0.44-wide torso face gives
        // round(18.77) = 19 cells across.
        int uCells = solidColor != 0
                ? 1 : part == DtcMenuOperatorPalette.Part.HEAD
                ? 16 : part == DtcMenuOperatorPalette.Part.MAP
                ? 16 : Math.max(1, Math.round((Math.abs(ux) + Math.abs(uy) + Math.abs(uz)) / VOXEL));
        int vCells = solidColor != 0
                ? 1 : part == DtcMenuOperatorPalette.Part.HEAD
                ? 16 : part == DtcMenuOperatorPalette.Part.MAP
                ? 16 : Math.max(1, Math.round((Math.abs(vx) + Math.abs(vy) + Math.abs(vz)) / VOXEL));
        for (int v = 0; v < vCells; v++) {
            // u advances by the length of each run, not by one.
            for (int u = 0; u < uCells; ) {
                int shadedColor = solidColor != 0
                        ? solidColor
                        : DtcMenuOperatorPalette.color(part, face, u, v, uCells, vCells, blink);
                int color = shadeFace(shadedColor, face);
                int runEnd = u + 1;
                if (solidColor == 0) {
                    // Following cells in the same row with the same palette color join into one
                    // quad. With colors A A B, u = 0 runs to 2, then u = 2 gives a single-cell
                    // quad, so three cells need two quads. Solid faces skip this because they have
                    // only one cell.
                    while (runEnd < uCells && shadedColor == DtcMenuOperatorPalette.color(part, face, runEnd, v, uCells, vCells, blink)) {
                        runEnd++;
                    }
                }
                // Run and row bounds as fractions of the face, then mapped onto the u and v edge
                // vectors.
                float u0 = u / (float) uCells;
                float u1 = runEnd / (float) uCells;
                float v0 = v / (float) vCells;
                float v1 = (v + 1) / (float) vCells;
                vertex(consumer, pose.last(), x + ux * u0 + vx * v0, y + uy * u0 + vy * v0, z + uz * u0 + vz * v0, color, nx, ny, nz);
                vertex(consumer, pose.last(), x + ux * u0 + vx * v1, y + uy * u0 + vy * v1, z + uz * u0 + vz * v1, color, nx, ny, nz);
                vertex(consumer, pose.last(), x + ux * u1 + vx * v1, y + uy * u1 + vy * v1, z + uz * u1 + vz * v1, color, nx, ny, nz);
                vertex(consumer, pose.last(), x + ux * u1 + vx * v0, y + uy * u1 + vy * v0, z + uz * u1 + vz * v0, color, nx, ny, nz);
                u = runEnd;
            }
        }
    }

    /**
     * Scales each channel by a fixed per-face factor and keeps alpha; integer division rounds
     * down, so channel 128 on a RIGHT face becomes 128 × 196 / 255 = 98.
     */
    private static int shadeFace(int color, DtcMenuOperatorPalette.Face face) {
        int shade = switch (face) {
            case FRONT -> 255;
            case TOP -> 238;
            case LEFT -> 211;
            case RIGHT -> 196;
            case BACK -> 181;
            case BOTTOM -> 166;
        };
        int alpha = color & 0xFF000000;
        int red = ((color >>> 16) & 255) * shade / 255;
        int green = ((color >>> 8) & 255) * shade / 255;
        int blue = (color & 255) * shade / 255;
        return alpha | red << 16 | green << 8 | blue;
    }

    /**
     * Every untextured vertex gets UV (0.5, 0.5), so cell colors travel only in the vertex color;
     * light is always FULL_BRIGHT with no overlay.
     */
    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            int color,
            float nx,
            float ny,
            float nz
    ) {
        consumer.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Textured vertex; u and v arrive already divided by 64 in skinFace.
     */
    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            int color,
            float u,
            float v,
            float nx,
            float ny,
            float nz
    ) {
        consumer.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * LEGACY and SKIN both draw the body; LEGACY and EQUIPMENT both draw the head boxes.
     */
    private enum Pass {
        LEGACY,
        SKIN,
        EQUIPMENT
    }
}
