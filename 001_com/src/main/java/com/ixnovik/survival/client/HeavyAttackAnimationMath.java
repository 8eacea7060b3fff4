/*
 * Computes arm offsets for a heavy attack from its clock. phases() splits the timeline into three
 * eased parts. Load lasts up to a style-dependent share of the contact tick, the strike runs from
 * there to just past contact, and recovery lasts until contact plus swing length. pose() and
 * thrustPose() turn those phases into first-person position and rotation offsets, while
 * observerPose() gives smaller offsets plus an attack time. All methods are static and keep no
 * state; progress is measured in the same units as time and swingLength.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.combat.HeavyAttackProfile;

// Converts server heavy-attack timing into simple, smooth local arm offsets.
final class HeavyAttackAnimationMath {
    private HeavyAttackAnimationMath() {
    }

    /**
     * Only the sign of swing is used, and it mirrors just the sideways offset, yaw and roll; zero
     * counts as positive.
     */
    static Pose pose(HeavyAttackProfile.Style style, float swing,
            float progress, int time, int swingLength) {
        if (style == null) {
            throw new IllegalArgumentException("style must not be null");
        }
        Phases phases =
                phases(style, progress, time, swingLength);
        float direction = swing < 0.0F ? -1.0F : 1.0F;
        float load = phases.loadPose;
        float through = phases.followThrough;
        // release eases strikeAmount as s²(2-s), starting flat: s = 0.5 gives 0.375 and s = 1
        // gives 1.
        float release = phases.strikeAmount * phases.strikeAmount
                * (2.0F - phases.strikeAmount);
        // windup fades as the strike releases and snap fades during recovery, so the arm goes from
        // the cocked pose to the struck pose and back.
        float windup = phases.loadAmount * (1.0F - release);
        float snap = release * (1.0F - phases.recoveryAmount);
        // 4s(1-s) is 0 at both ends of the strike and peaks at 1 halfway through, adding a bump at
        // the hit; settle does the same in mid-recovery.
        float impact = 4.0F * phases.strikeAmount
                * (1.0F - phases.strikeAmount)
                * (1.0F - phases.recoveryAmount);
        float settle = 4.0F * phases.recoveryAmount
                * (1.0F - phases.recoveryAmount);

        // Each style weights the same terms differently; the y and z offsets and the pitch are
        // never mirrored.
        return switch (style) {
            case FIST -> new Pose(
                    direction * (-0.10F * load
                            - 0.19F * through + 0.03F * settle),
                    0.12F * load + 0.08F * through
                            - 0.04F * settle,
                    0.20F * load - 0.68F * through,
                    32.0F * windup - 38.0F * snap,
                    direction * (-16.0F * windup
                            + 11.0F * snap),
                    direction * (18.0F * windup
                            - 12.0F * snap));
            case BLADE -> new Pose(
                    direction * (0.025F * load
                            - 0.11F * through + 0.015F * settle),
                    0.035F * load - 0.040F * through
                            + 0.025F * impact
                            - 0.015F * settle,
                    0.045F * load - 0.09F * through,
                    18.0F * windup - 62.0F * snap,
                    direction * (-12.0F * windup
                            + 18.0F * snap),
                    direction * (-24.0F * windup
                            + 40.0F * snap));
            case BALANCED -> new Pose(
                    direction * (0.045F * load
                            - 0.12F * through + 0.02F * settle),
                    0.03F * load - 0.06F * through
                            + 0.035F * impact
                            - 0.02F * settle,
                    0.065F * load - 0.11F * through,
                    24.0F * windup - 50.0F * snap,
                    direction * (-34.0F * windup
                            + 44.0F * snap),
                    direction * (-28.0F * windup
                            + 32.0F * snap));
            // CHOPPING and TOOL share one shape, with TOOL scaled down.
            case CHOPPING -> chopping(load, through, windup, snap,
                    impact, settle, direction, 1.0F);
            case IMPACT -> new Pose(
                    direction * (0.020F * load
                            - 0.055F * through + 0.02F * settle),
                    0.105F * load - 0.13F * through
                            + 0.04F * impact
                            - 0.025F * settle,
                    0.09F * load - 0.14F * through,
                    38.0F * windup - 96.0F * snap,
                    direction * (-9.0F * windup
                            + 13.0F * snap),
                    direction * (-12.0F * windup
                            + 18.0F * snap));
            case TOOL -> chopping(load, through, windup, snap,
                    impact, settle, direction, 0.78F);
        };
    }

    /**
     * Defaults to pointing toward the target.
     */
    static Pose thrustPose(float swing, float progress,
            int time, int swingLength) {
        return thrustPose(swing, progress, time,
                swingLength, true);
    }

    static Pose thrustPose(float swing, float progress,
            int time, int swingLength,
            boolean pointTowardTarget) {
        // Thrusts always use BLADE timing, whatever the weapon style.
        Phases phases = phases(HeavyAttackProfile.Style.BLADE,
                progress, time, swingLength);
        float direction = swing < 0.0F ? -1.0F : 1.0F;
        float set = phases.loadPose;
        float extend = phases.followThrough;
        // Unlike in pose(), the windup here lasts through the strike and only fades during
        // recovery, so the yaw holds while the arm extends.
        float windup = phases.loadAmount
                * (1.0F - phases.recoveryAmount);
        // At full windup the yaw is -70 when pointing toward the target and -110 otherwise.
        float yaw = pointTowardTarget ? -70.0F : -110.0F;
        return new Pose(
                direction * (-0.035F * windup
                        - 0.065F * extend),
                0.035F * windup,
                0.14F * set - 0.48F * extend,
                yaw * windup,
                direction * 9.0F * windup,
                0.0F);
    }

    static Phases phases(HeavyAttackProfile.Style style,
            float progress, int time, int swingLength) {
        // Contact and recovery lengths are raised to at least 1 and the clock to at least 0, and
        // NaN or infinite progress counts as 0. This keeps every divisor below positive.
        int contact = Math.max(1, time);
        int recover = Math.max(1, swingLength);
        float clock = Float.isFinite(progress)
                ? Math.max(0.0F, progress)
                : 0.0F;
        float loadShare = switch (style) {
            case FIST -> 0.40F;
            case BLADE -> 0.43F;
            case BALANCED -> 0.52F;
            case CHOPPING -> 0.58F;
            case IMPACT -> 0.64F;
            case TOOL -> 0.60F;
        };
        // Example, BLADE with time 10 and swingLength 10: the strike starts at 4.3,
        // accelerationEnd is 10 + min(2.5, 1.8) = 11.8, and recovery ends at 20. With time 1, the
        // 0.5 floor still puts the strike start before contact.
        float strikeTime = Math.max(0.5F, contact * loadShare);
        float load = smoothStep(
                clamp(clock / strikeTime));
        // The strike runs past contact by 10 percent of the recovery for fists, capped at 1, and
        // by 18 percent for other styles, capped at 2.5.
        float accelerationEnd = contact
                + (style == HeavyAttackProfile.Style.FIST
                        ? Math.min(1.0F, recover * 0.10F)
                        : Math.min(2.5F, recover * 0.18F));
        float impact = smoothStep(clamp(
                (clock - strikeTime)
                        / (accelerationEnd - strikeTime)));
        float settle = smoothStep(clamp(
                (clock - accelerationEnd)
                        / (contact + recover - accelerationEnd)));
        // loadPose rises to 1 by the strike start and falls as the strike eases in; followThrough
        // rises during the strike and falls during recovery. In the example above, clock 11.8
        // gives loadPose 0 and followThrough 1.
        return new Phases(load * (1.0F - impact),
                impact * (1.0F - settle),
                impact, settle, load, clock >= contact,
                clock >= contact + recover);
    }

    static ObserverPose observerPose(
            HeavyAttackProfile.Style style, float swing,
            float progress, int time, int swingLength) {
        if (style == null) {
            throw new IllegalArgumentException("style must not be null");
        }
        Phases phases = phases(style, progress, time,
                swingLength);
        float direction = swing < 0.0F ? -1.0F : 1.0F;
        float load = phases.loadPose;
        float through = phases.followThrough;
        // Phases at exactly the contact tick; their strikeAmount is how far the strike has eased
        // by contact, and it is above 0 because the strike always starts before contact.
        Phases finished = phases(style, Math.max(1, time), time, swingLength);
        float release = finished.strikeAmount;
        // The attack time reaches this value at contact and then rises to 1 over the recovery.
        float contactTick = style == HeavyAttackProfile.Style.FIST
                ? 0.48F
                : 0.16F;
        float attack;
        if (phases.contactReached) {
            // Uses raw progress here. With BLADE, time 10 and swingLength 10, progress 15 gives
            // smoothStep(0.5) = 0.5 and an attack of 0.16 + 0.84 × 0.5 = 0.58.
            float recovery = smoothStep(clamp(
                    (progress - Math.max(1, time))
                            / Math.max(1, swingLength)));
            attack = contactTick
                    + (1.0F - contactTick) * recovery;
        } else {
            // Dividing by release makes the value before contact meet contactTick at contact. For
            // fists, loadAmount is 1 by then, giving 0.14 + 0.34 = 0.48; other styles reach 0.16.
            attack = style == HeavyAttackProfile.Style.FIST
                    ? 0.14F * phases.loadAmount
                            + 0.34F * phases.strikeAmount / release
                    : 0.16F * phases.strikeAmount / release;
        }
        // Observer offsets use only loadPose and followThrough, so they stay far smaller than the
        // first-person ones and have no impact or settle bump.
        return switch (style) {
            case FIST -> new ObserverPose(
                    direction * (-0.016F * load
                            + 0.020F * through),
                    0.0F,
                    0.014F * load - 0.018F * through,
                    1.0F * load - 1.6F * through,
                    direction * (-8.0F * load
                            + 10.0F * through),
                    direction * (2.0F * load
                            - 2.5F * through),
                    attack);
            case BLADE -> new ObserverPose(
                    direction * (0.018F * load
                            - 0.026F * through),
                    0.0F,
                    0.018F * load - 0.012F * through,
                    -1.5F * load + 2.0F * through,
                    direction * (7.0F * load
                            - 9.0F * through),
                    direction * (-2.0F * load
                            + 2.8F * through),
                    attack);
            case BALANCED -> new ObserverPose(
                    direction * (0.025F * load
                            - 0.035F * through),
                    0.0F,
                    0.024F * load - 0.018F * through,
                    -2.5F * load + 3.3F * through,
                    direction * (10.0F * load
                            - 13.0F * through),
                    direction * (-2.8F * load
                            + 3.8F * through),
                    attack);
            case CHOPPING -> new ObserverPose(
                    direction * (0.017F * load
                            - 0.025F * through),
                    0.010F * load - 0.014F * through,
                    0.035F * load - 0.025F * through,
                    -6.0F * load + 8.5F * through,
                    direction * (4.5F * load
                            - 6.5F * through),
                    direction * (-3.5F * load
                            + 4.8F * through),
                    attack);
            case IMPACT -> new ObserverPose(
                    direction * (0.040F * load
                            - 0.055F * through),
                    0.008F * load - 0.016F * through,
                    0.045F * load - 0.035F * through,
                    -4.0F * load + 5.5F * through,
                    direction * (16.0F * load
                            - 20.0F * through),
                    direction * (-5.0F * load
                            + 6.5F * through),
                    attack);
            case TOOL -> new ObserverPose(
                    direction * (0.013F * load
                            - 0.020F * through),
                    0.007F * load - 0.010F * through,
                    0.027F * load - 0.020F * through,
                    -4.5F * load + 6.0F * through,
                    direction * (3.5F * load
                            - 5.0F * through),
                    direction * (-2.5F * load
                            + 3.5F * through),
                    attack);
        };
    }

    /**
     * scale multiplies only the y offset and the pitch.
     */
    private static Pose chopping(float load, float through,
            float windup, float snap, float impact,
            float settle, float direction, float scale) {
        return new Pose(
                direction * (0.015F * load
                        - 0.040F * through + 0.015F * settle),
                scale * (0.075F * load
                        - 0.090F * through + 0.030F * impact
                        - 0.020F * settle),
                0.060F * load - 0.120F * through,
                scale * (30.0F * windup - 88.0F * snap),
                direction * (-4.0F * windup
                        + 8.0F * snap),
                direction * (-8.0F * windup
                        + 12.0F * snap));
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Cubic ease 3v²-2v³ with flat ends; callers clamp to 0..1 first, so 0 maps to 0, 0.5 to 0.5
     * and 1 to 1.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * strikeAmount and recoveryAmount are the eased 0..1 progress through strike and recovery, and
     * loadAmount is the eased load. The two flags mark the clock reaching contact and reaching
     * contact plus recovery.
     */
    record Phases(float loadPose, float followThrough,
            float strikeAmount, float recoveryAmount,
            float loadAmount, boolean contactReached,
            boolean recoveryComplete) {
    }

    /**
     * Three position offsets followed by three rotation angles.
     */
    record Pose(float x, float y, float z,
            float pitch, float yaw, float roll) {
    }

    /**
     * attackTime is the 0..1 swing value for a third-person view, computed in observerPose.
     */
    record ObserverPose(float x, float y, float z,
            float pitch, float yaw, float roll,
            float attackTime) {
    }
}
