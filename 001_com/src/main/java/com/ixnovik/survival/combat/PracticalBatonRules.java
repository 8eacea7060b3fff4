/*
 * Pure arithmetic for the stun baton: which practical ranks charge it, shock durations, pulse
 * strength and the slowdown curve.
 */
package com.ixnovik.survival.combat;

/** Baton-specific arithmetic. */
public final class PracticalBatonRules {
	private PracticalBatonRules() {
	}

	public static boolean accelerated(int practicalRank) {
		return practicalRank >= 4 && practicalRank <= 5;
	}

	/** Toggles the charge between zero and four. */
	public static int nextCharge(int charge, int practicalRank) {
		if (!accelerated(practicalRank) || charge != 0 && charge != 4) {
			throw new IllegalArgumentException("baton charge");
		}
		return charge == 0 ? 4 : 0;
	}

	public static int duration(int shockRank) {
		if (shockRank < 0 || shockRank > 5) {
			throw new IllegalArgumentException("shock rank");
		}
		// Rank 0 gives 80 ticks and each rank adds 16, up to 160 at rank 5.
		return 80 + 16 * shockRank;
	}

	/** Returns the pulse value for the accelerated ranks. */
	public static float pulse(int practicalRank) {
		if (!accelerated(practicalRank)) {
			throw new IllegalArgumentException("practical rank");
		}
		return practicalRank == 5 ? 4.0F : 1.0F;
	}

	public static double slowdown(int remaining, int duration) {
		if (remaining <= 0 || duration < 80 || duration > 160) {
			return 0.0D;
		}
		// Rises linearly from 0.05 to 0.90 with the remaining share: 40 of 80 ticks gives 0.05 +
		// 0.85 * 0.5 = 0.475; durations outside 80 to 160 give 0.
		double capacity = Math.min(1.0D, Math.max(0.0D, (double) remaining / duration));
		return 0.05D + 0.85D * capacity;
	}
}
