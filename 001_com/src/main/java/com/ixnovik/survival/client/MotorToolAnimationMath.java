/*
 * Pure math for a held motor tool's animation. pose() adds layered offsets: body jitter that fades
 * out as cutting blends in, a lean and shake while cutting, a swing sweep, and a sputter shake.
 * canPose() moves a fuel can, and frame() picks a refuel frame. smoothstep windows shape each
 * envelope, and clamp01 turns non-finite inputs into 0.
 */
package com.ixnovik.survival.client;

final class MotorToolAnimationMath {
    static final float CUT_BLEND_TICKS = 3.0F;
    static final int SPUTTER_TICKS = 6;

    private MotorToolAnimationMath() {
    }

    record Pose(float x, float y, float z, float pitch, float yaw, float roll) {
        static final Pose NONE = new Pose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Reversed or equal edges, or a non-finite value, fall back to a hard step at edge1. For
     * example, (0, 0.15, 0.075) gives unit 0.5 and so 0.5.
     */
    static float smoothstep(float edge0, float edge1, float value) {
        if (!(edge1 > edge0) || !Float.isFinite(value)) {
            return value >= edge1 ? 1.0F : 0.0F;
        }
        float unit = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
        return unit * unit * (3.0F - 2.0F * unit);
    }

    /**
     * A negative swingProgress skips the swing entirely. Sputter and cut are clamped, so
     * out-of-range values saturate.
     */
    static Pose pose(float age, boolean active, float cutWeight, float swingProgress,
                     float sputterProgress, float facing) {
        float side = facing < 0.0F ? -1.0F : 1.0F;
        float seconds = Float.isFinite(age) ? age : 0.0F;
        float cut = clamp01(cutWeight);

        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        float pitch = 0.0F;
        float yaw = 0.0F;
        float roll = 0.0F;

        if (active) {
            // A cut weight of 0.5 halves the body jitter.
            float bodyGap = 1.0F - cut;
            x += bodyGap * 0.0025F * (float) Math.sin(seconds * 4.1F);
            y += bodyGap * 0.003F * (float) Math.sin(seconds * 6.7F + 1.3F);
        }

        if (cut > 0.0F) {
            z -= 0.07F * cut;
            y -= 0.02F * cut;
            pitch -= 6.0F * cut;
            x += 0.01F * cut * (float) Math.sin(seconds * 9.7F);
            y += 0.008F * cut * (float) Math.sin(seconds * 12.3F + 0.7F);
            roll += 1.2F * cut * (float) Math.sin(seconds * 8.9F);
        }

        if (swingProgress >= 0.0F) {
            float progress = clamp01(swingProgress);
            // The sweep ramps up over the first 15% of the swing and down over the last 15%. The
            // strike shake holds only from 30% to 75%.
            float sweep = smoothstep(0.0F, 0.15F, progress) * (1.0F - smoothstep(0.85F, 1.0F, progress));
            float strike = smoothstep(0.25F, 0.3F, progress) * (1.0F - smoothstep(0.75F, 0.8F, progress));
            x -= 0.10F * side * sweep;
            y -= 0.16F * sweep;
            z += 0.05F * sweep;
            roll += 28.0F * side * sweep;
            pitch += 12.0F * sweep;
            y += 0.01F * strike * (float) Math.sin(seconds * 0.9F);
        }

        float sputter = clamp01(sputterProgress);
        if (sputter > 0.0F) {
            y += 0.02F * sputter * (float) Math.sin(seconds * 15.0F);
            pitch += 2.0F * sputter * (float) Math.sin(seconds * 11.0F);
        }

        return new Pose(x, y, z, pitch, yaw, roll);
    }

    /**
     * A negative progress means no can. At pull 0 the can sits at y -0.40, and at full pull it
     * rises to 0.06.
     */
    static Pose canPose(float canProgress, float age, float facing) {
        if (canProgress < 0.0F) {
            return Pose.NONE;
        }
        float progress = clamp01(canProgress);
        float side = facing < 0.0F ? -1.0F : 1.0F;
        float pull = smoothstep(0.05F, 0.25F, progress) * (1.0F - smoothstep(0.80F, 0.95F, progress));
        float swing = smoothstep(0.25F, 0.35F, progress) * (1.0F - smoothstep(0.70F, 0.80F, progress));
        return new Pose(0.22F * side * pull, -0.40F * (1.0F - pull) + 0.06F * pull + 0.012F * swing * (float) Math.sin(age * 0.9F),
                -0.05F * pull, -15.0F * pull, 0.0F, 55.0F * side * swing);
    }

    /**
     * Cycles 1 to 4, moving on every 25 dayTime units, and gives 0 when not animating. floorMod
     * keeps it positive; for example, 130 gives 130/25 = 5, 5 mod 4 = 1, so frame 2.
     */
    static float frame(boolean refuelAnimating, long dayTime) {
        return refuelAnimating ? 1.0F + Math.floorMod(dayTime / 25L, 4L) : 0.0F;
    }

    private static float clamp01(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
