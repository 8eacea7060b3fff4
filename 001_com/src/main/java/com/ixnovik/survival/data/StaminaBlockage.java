/*
 * Turns two hydration readings into a blocked share of the stamina bar and then into reduced
 * maximums. fraction() adds share() for each reading, capped at 1. blockedPoints() scales that
 * share by the vanilla maximum, and usableMaximum() and blockedShareOfBar() apply those points to
 * a chosen maximum.
 */
package com.ixnovik.survival.data;

/** Stamina-capacity blockage; it lowers the ceiling rather than spending stamina. */
public final class StaminaBlockage {
	private StaminaBlockage() {
	}

	public static float share(float hydrationProgress) {
		if (!Float.isFinite(hydrationProgress)) return 0F;
		// Lower progress blocks more: 0.1 gives 0.40, 0.5 gives 0.20 and 0.51 gives 0, while NaN
		// or infinity gives 0.
		if (hydrationProgress <= 0.02F) return 0.60F;
		if (hydrationProgress <= 0.25F) return 0.40F;
		if (hydrationProgress <= 0.50F) return 0.20F;
		return 0F;
	}

	public static float fraction(float minerWater, float escalationWater) {
		// Two readings of 0.0 give 0.60 + 0.60, which is capped to 1.
		return Math.min(1F, share(minerWater) + share(escalationWater));
	}

	public static float blockedPoints(float vanillaMaximum, float fraction) {
		// Points come from vanillaMaximum, not the chosen maximum. A maximum of 20 and a fraction
		// of 0.4 block 8 points, so a chosen maximum of 10 leaves 2 usable and a blocked bar share
		// of 0.8.
		return Math.max(0F, Math.min(1F, finite(fraction))) * Math.max(0F, finite(vanillaMaximum));
	}

	/** Computes the usable stamina ceiling after the blocked points are removed. */
	public static float usableMaximum(float chosenVanillaMaximum, float vanillaMaximum, float fraction) {
		if (!Float.isFinite(chosenVanillaMaximum) || chosenVanillaMaximum <= 0F) return 0F;
		return Math.max(0F, chosenVanillaMaximum - blockedPoints(vanillaMaximum, fraction));
	}

	public static float blockedShareOfBar(float chosenVanillaMaximum, float vanillaMaximum, float fraction) {
		if (!Float.isFinite(chosenVanillaMaximum) || chosenVanillaMaximum <= 0F) return 0F;
		return Math.min(1F, blockedPoints(vanillaMaximum, fraction) / chosenVanillaMaximum);
	}

	/** Subtracts a non-negative penalty from the base maximum; non-finite inputs count as zero. */
	public static float characterMaximum(float baseMaximum, float fixedPenalty) {
		return Math.max(0F, finite(baseMaximum) - Math.max(0F, finite(fixedPenalty)));
	}

	private static float finite(float value) {
		return Float.isFinite(value) ? value : 0F;
	}
}
