/*
 * Computes one frame of a looping 24-second animated figure from a time in seconds. sample wraps
 * the time with phase, finds the two KEYS that bracket it, eases between them with smooth, and
 * places hip, chest and neck from the eased lean plus small sine wobbles. solve then turns each
 * shoulder or hip and its hand or foot target into a two-segment Limb. The result is an immutable
 * Pose, and the class keeps no mutable state.
 */
package com.ixnovik.survival.client;

import java.util.Arrays;

final class DtcMenuOperatorMotion {
	static final double LOOP_SECONDS = 24.0;
	static final float ARM_SEGMENT = 0.30F;
	static final float LEG_SEGMENT = 0.375F;
	static final float HIP_HEIGHT = 0.53F;
	static final float SOLE_OFFSET = 0.025F;
	static final float HEAD_SIZE = 0.375F;

	/**
	 * Times must rise from 0 to LOOP_SECONDS so that every phase in [0, 24) falls in exactly one
	 * [time, next time) interval. The first and last keys hold equal values, so the pose has no
	 * jump at the wrap.
	 */
	private static final Key[] KEYS = new Key[]{
			new Key(0.0, 0.0F, 0.090F, 0.075F, 0.115F, Action.MONITOR),
			new Key(2.8, 0.0F, 0.090F, 0.075F, 0.115F, Action.MONITOR),
			new Key(3.1, 0.0F, -0.050F, -0.025F, 0.145F, Action.STATIC_BURST),
			new Key(3.45, 0.0F, -0.180F, -0.045F, 0.145F, Action.CHECK_CORRIDOR),
			new Key(3.82, 0.38F, -0.430F, -0.055F, 0.125F, Action.REACH_HEADSET),
			new Key(4.5, 1.0F, -0.080F, -0.015F, 0.155F, Action.REACH_HEADSET),
			new Key(6.8, 1.0F, -0.080F, -0.015F, 0.155F, Action.LISTEN),
			new Key(9.1, 1.0F, -0.430F, -0.055F, 0.125F, Action.CHECK_CORRIDOR),
			new Key(10.6, 1.0F, -0.430F, -0.055F, 0.125F, Action.CHECK_CORRIDOR),
			new Key(12.2, 1.0F, 0.030F, 0.105F, 0.180F, Action.TRANSMIT),
			new Key(14.2, 1.0F, 0.030F, 0.105F, 0.180F, Action.TRANSMIT),
			new Key(16.1, 0.0F, 0.080F, 0.060F, 0.125F, Action.RELEASE),
			new Key(20.0, 0.0F, 0.090F, 0.075F, 0.115F, Action.RESET),
			new Key(24.0, 0.0F, 0.090F, 0.075F, 0.115F, Action.MONITOR)
	};

	private DtcMenuOperatorMotion() {
	}

	static Pose sample(double loopSeconds, float yawOffset, float pitchOffset, Anchors anchors) {
		double t = phase(loopSeconds);
		Key current = KEYS[0], next = KEYS[1];
		for (int i = 0; i + 1 < KEYS.length; i++) {
			if (t >= KEYS[i].time && t < KEYS[i + 1].time) {
				current = KEYS[i];
				next = KEYS[i + 1];
				break;
			}
		}

		// Example: t = 4.0 lies in [3.82, 4.5), giving a raw fraction of 0.18 / 0.68 ≈ 0.265.
		// smooth maps that to about 0.120, so reach becomes 0.38 + 0.62 × 0.120 ≈ 0.454.
		float k = smooth((t - current.time) / (next.time - current.time));
		float reach = lerp(current.headsetReach, next.headsetReach, k);
		float lean = lerp(current.forwardLean, next.forwardLean, k);
		float idle = (float) Math.sin((t * Math.PI * 2.0) / 4.6) * 0.0020F;
		float sway = (float) Math.sin((t * Math.PI * 2.0) / 12.0) * 0.0030F;

		// Smaller y is higher: the hip sits HIP_HEIGHT above floorY, and the chest sits a further
		// HIP_HEIGHT up.
		Vec hip = new Vec(anchors.x + sway, anchors.floorY - HIP_HEIGHT, anchors.z);
		Vec chest = hip.add(new Vec(-0.015F, -HIP_HEIGHT + idle, -lean));
		Vec neck = chest.add(new Vec(0.0F, -0.045F, -0.012F));
		Vec leftShoulder = chest.add(new Vec(-0.270F, 0.075F, 0.008F));
		Vec rightShoulder = chest.add(new Vec(0.270F, 0.075F, 0.008F));

		float typing = (float) Math.sin((t * Math.PI * 2.0) / 2.4) * 0.0080F;
		Vec working = new Vec(anchors.x - 0.390F + typing, anchors.floorY - 0.770F, anchors.z - 0.520F);
		// The support hand moves from its resting spot up to the headset as reach goes from 0 to 1.
		Vec headset = new Vec(anchors.x + 0.265F, anchors.floorY - 0.710F, anchors.z - 0.500F)
				.lerp(neck.add(new Vec(0.200F, -0.145F, -0.045F)), reach);
		Vec workingHint = new Vec(-0.450F, 0.660F, -0.150F);
		Vec supportHint = new Vec(0.620F, 0.620F, -0.150F);
		// Each hand can be at most 2 × ARM_SEGMENT = 0.6 from its shoulder. Farther targets are
		// pulled in by solve, and the Limb end then differs from working or headset.
		Limb workingArm = solve(leftShoulder, working, ARM_SEGMENT, ARM_SEGMENT, workingHint);
		Limb supportArm = solve(rightShoulder, headset, ARM_SEGMENT, ARM_SEGMENT, supportHint);

		Vec leftHip = hip.add(new Vec(-0.115F, 0.0F, 0.0F));
		Vec rightHip = hip.add(new Vec(0.115F, 0.0F, 0.0F));
		Vec leftFoot = new Vec(anchors.x - 0.260F, anchors.floorY - SOLE_OFFSET, anchors.z - 0.300F);
		Vec rightFoot = new Vec(anchors.x + 0.310F, anchors.floorY - SOLE_OFFSET, anchors.z - 0.250F);
		Limb leftLeg = solve(leftHip, leftFoot, LEG_SEGMENT, LEG_SEGMENT, new Vec(-0.350F, 0.0F, -1.0F));
		Limb rightLeg = solve(rightHip, rightFoot, LEG_SEGMENT, LEG_SEGMENT, new Vec(0.350F, 0.0F, -1.0F));
		// The offsets are clamped before scaling, so yaw gains at most ±0.056 and pitch at most
		// ±0.024. A NaN or infinite offset adds nothing.
		float headYaw = lerp(current.headYaw, next.headYaw, k) + finiteClamp(yawOffset, -0.16F, 0.16F) * 0.35F;
		float headPitch = lerp(current.headPitch, next.headPitch, k) + finiteClamp(pitchOffset, -0.08F, 0.08F) * 0.30F;
		boolean blink = t >= 5.2 && t < 5.34 || t >= 12.1 && t < 12.24 || t >= 19.9 && t < 20.04;
		// action always comes from the earlier key, so the old action stays until the next key's
		// time is reached. torsoTop receives chest and headPivot receives neck.
		return new Pose(hip, chest, neck, workingArm, supportArm, leftLeg, rightLeg, working, headset,
				headYaw, headPitch, blink, reach, current.action);
	}

	// Two-segment inverse kinematics; the joint bends toward the side of bendHint.
	static Limb solve(Vec start, Vec end, float len0, float len1, Vec bendHint) {
		Vec delta = end.subtract(start);
		float distance = delta.length();
		Vec dir = distance > 1.0e-5F ? delta.scale(1.0F / distance) : new Vec(0.0F, 1.0F, 0.0F);
		// Clamping the distance to just inside the range from |len0 − len1| to len0 + len1 keeps a
		// valid triangle. An unreachable end is moved along the same ray, so the returned end may
		// not equal end.
		float reachable = Math.max(Math.abs(len0 - len1) + 1.0e-4F, Math.min(len0 + len1 - 1.0e-4F, distance));
		Vec target = start.add(dir.scale(reachable));
		// By the law of cosines, projected is how far along dir the joint lies and offset is its
		// sideways distance. With lengths 0.3 and 0.3 and a reach of 0.4, projected is 0.16 / 0.8
		// = 0.2 and offset is √0.05 ≈ 0.224.
		float projected = (len0 * len0 - len1 * len1 + reachable * reachable) / (2.0F * reachable);
		float offset = (float) Math.sqrt(Math.max(0.0F, len0 * len0 - projected * projected));
		// Removing the hint's component along dir leaves only the bend side. If the hint is
		// parallel to the limb, the x axis stands in, or the z axis when dir lies nearly along x.
		Vec hint = bendHint.subtract(dir.scale(bendHint.dot(dir)));
		if (hint.length() < 1.0e-4F) {
			Vec axis = Math.abs(dir.x) < 0.8F ? new Vec(1.0F, 0.0F, 0.0F) : new Vec(0.0F, 0.0F, 1.0F);
			hint = axis.subtract(dir.scale(axis.dot(dir)));
		}
		Vec elbow = start.add(dir.scale(projected)).add(hint.normalized().scale(offset));
		return new Limb(start, elbow, target);
	}

	static double phase(double loopSeconds) {
		// Non-finite input gives 0 instead of NaN. Java's % keeps the dividend's sign, so −1
		// becomes −1 + 24 = 23, while 50 gives 2.
		if (!Double.isFinite(loopSeconds)) {
			return 0.0;
		}
		double value = loopSeconds % LOOP_SECONDS;
		return value < 0.0 ? value + LOOP_SECONDS : value;
	}

	static double[] keyTimes() {
		return Arrays.stream(KEYS).mapToDouble(Key::time).toArray();
	}

	// Smootherstep on the clamped [0, 1] range.
	private static float smooth(double value) {
		// The curve has zero slope at both ends, so neighbouring key segments join without a
		// visible kink.
		double x = Math.max(0.0, Math.min(1.0, value));
		return (float) (x * x * x * (x * (x * 6.0 - 15.0) + 10.0));
	}

	private static float lerp(float from, float to, float k) {
		return from + (to - from) * k;
	}

	private static float finiteClamp(float value, float minimum, float maximum) {
		return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 0.0F;
	}

	enum Action {
		MONITOR,
		STATIC_BURST,
		REACH_HEADSET,
		LISTEN,
		CHECK_CORRIDOR,
		TRANSMIT,
		RELEASE,
		RESET
	}

	record Vec(float x, float y, float z) {
		Vec add(Vec other) {
			return new Vec(x + other.x, y + other.y, z + other.z);
		}

		Vec subtract(Vec other) {
			return new Vec(x - other.x, y - other.y, z - other.z);
		}

		Vec scale(float scale) {
			return new Vec(x * scale, y * scale, z * scale);
		}

		float dot(Vec other) {
			return x * other.x + y * other.y + z * other.z;
		}

		float length() {
			return (float) Math.sqrt(dot(this));
		}

		Vec normalized() {
			float length = length();
			return length > 1.0e-5F ? scale(1.0F / length) : new Vec(0.0F, 1.0F, 0.0F);
		}

		Vec lerp(Vec other, float amount) {
			return add(other.subtract(this).scale(amount));
		}
	}

	record Limb(Vec start, Vec joint, Vec end) {
	}

	record Anchors(float x, float z, float floorY) {
	}

	record Pose(
			Vec hip,
			Vec torsoTop,
			Vec headPivot,
			Limb workingArm,
			Limb supportArm,
			Limb leftLeg,
			Limb rightLeg,
			Vec workingContact,
			Vec supportContact,
			float headYaw,
			float headPitch,
			boolean blink,
			float headsetReach,
			Action action
	) {
	}

	private record Key(double time, float headsetReach, float headYaw, float headPitch, float forwardLean, Action action) {
	}
}
