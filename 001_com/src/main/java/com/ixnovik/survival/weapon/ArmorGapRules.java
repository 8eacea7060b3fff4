/*
 * Reduces an armor value by an awareness rank and reports whether a gun belongs to any supported
 * firearm family.
 */
package com.ixnovik.survival.weapon;

public final class ArmorGapRules {
	private ArmorGapRules() {}

	public static boolean supported(String gunId) {
		return FirearmSkillRules.family(gunId) != FirearmSkillRules.Family.UNSUPPORTED;
	}

	public static float totalArmor(float italianArmor, float referenceArmor,
	float referenceTough, int awarenessRank) {
		if (awarenessRank < 0 || awarenessRank > 5) throw new IllegalArgumentException(
			"armor gaps rank");
		// Rank 0 and out-of-range or non-finite inputs leave the armor untouched.
		if (awarenessRank == 0 || !Float.isFinite(italianArmor)
			|| italianArmor < 0 || italianArmor > 30 || !Float.isFinite(referenceArmor)
			|| referenceArmor <= 0 || !Float.isFinite(referenceTough) || referenceTough < 0
			|| referenceTough > 20) return italianArmor;
		// Rank 1 removes 10%, rank 2 removes 15% and ranks 3 to 5 remove 20%, so 10 armor at rank
		// 3 becomes 8.
		float loss = awarenessRank == 1 ? .10f : awarenessRank == 2 ? .15f : .20f;
		return italianArmor * (1f - loss);
	}
}
