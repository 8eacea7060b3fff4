/*
 * Picks which character attribute governs a gun's headshot bonus from its firearm family, then
 * reads that attribute's rank. It scales a base multiplier by a rank-based bonus, weighted by how
 * much of the cap the condition reaches.
 */
package com.ixnovik.survival.weapon;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

public final class AttributeHeadshotRules {
	private AttributeHeadshotRules() {}

	public static CharacterSkillRanks.Role role(String gunId) {
		return switch (FirearmSkillRules.family(gunId)) {
			case SHOTGUN -> CharacterSkillRanks.Role.POWER;
			case PRECISION -> CharacterSkillRanks.Role.AWARENESS;
			case SUSTAINED -> CharacterSkillRanks.Role.RESILIENCE;
			case COMPACT -> CharacterSkillRanks.Role.COORDINATION;
			case UNSUPPORTED -> null;
		};
	}

	public static int selectedRank(String gunId, CharacterSkillRanks.Snapshot ranks,
	boolean fatigued) {
		CharacterSkillRanks.Role role = role(gunId);
		// && binds first, so fatigue forces rank 1 only for RESILIENCE guns; unsupported guns and
		// missing ranks also give 1.
		if (role == null || ranks == null || role == CharacterSkillRanks.Role.RESILIENCE
		&& fatigued) return 1;
		return ranks.rank(role);
	}

	/** Like selectedRank, but perk 5 raises the rank by one, capped at 10. */
	public static int effectiveRank(String gunId, CharacterSkillRanks.Snapshot ranks,
	boolean fatigued, int equippedPerk) {
		CharacterSkillRanks.Role role = role(gunId);
		if (role == null || ranks == null || role == CharacterSkillRanks.Role.RESILIENCE
		&& fatigued) return 1;
		int rank = ranks.rank(role);
		return equippedPerk == 5
			? Math.min(10, rank + 1) : rank;
	}

	public static double bonus(int rank) {
		if (rank < 1 || rank > 10) {
			throw new IllegalArgumentException("attribute rank outside 1..10");
		}
		// Ranks 1 to 8 give 0 to 0.7 in steps of 0.1, then rank 9 gives 0.85 and rank 10 gives 1.
		if (rank <= 8) return (rank - 1) / 10d;
		return rank == 9 ? .85d : 1d;
	}

	public static float multiplier(float base, float condition, float cap, int rank) {
		double bonus = bonus(rank);
		// Rank 1 has no bonus, and bad inputs return base unchanged; a rank outside 1..10 throws
		// before these checks.
		if (bonus == 0d || !Float.isFinite(base) || base <= 0f
		|| !Float.isFinite(condition) || condition <= 0f
		|| !Float.isFinite(cap) || cap <= 0f) return base;
		// condition is clamped to cap, so base 2, condition 5, cap 10 and rank 5 give 2 * (1 + 0.4
		// * 0.5) = 2.4.
		double next = (double) base * (1d + bonus * Math.min(condition, cap) / cap);
		if (!Double.isFinite(next) || next > Float.MAX_VALUE) return base;
		float adjusted = (float) next;
		// The result is also dropped when multiplying it by cap would overflow a float.
		return Float.isFinite(cap * adjusted) ? adjusted : base;
	}
}
