/*
 * Fixes the numbers for the power reserve kill buff: only rank 5 qualifies, a kill opens a
 * 100-tick window, and an active window gives 25 percent resistance.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.weapon.ShotgunCalibrationRules;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

public final class PowerReserveKillRules {
	private PowerReserveKillRules() {
	}

	public static boolean melee(CharacterSkillRanks.Role role) {
		return role == CharacterSkillRanks.Role.FIRM_SWING
				|| role == CharacterSkillRanks.Role.HEAVY_IMPACT;
	}

	public static boolean shotgun(String familyIdentity) {
		return ShotgunCalibrationRules.supports(familyIdentity);
	}

	public static boolean eligible(int rank) {
		return rank == 5;
	}

	public static Sample killed(
			Sample current,
			long tick,
			int rank
	) {
		// Ticks where tick + 100 would overflow a long are refused.
		if (!eligible(rank)
				|| tick < 0L
				|| tick > Long.MAX_VALUE - 100L) {
			return null;
		}
		// An active window comes back unchanged rather than extended; the same sample object tells
		// the caller nothing changed.
		return current == null || !current.active(tick)
				? new Sample(
						tick,
						tick + 100L
				)
				: current;
	}

	public static int resistance(
			Sample active,
			long tick,
			int rank
	) {
		return eligible(rank)
				&& active != null
				&& active.active(tick)
						? 25
						: 0;
	}

	public record Sample(long started, long deadline) {
		public Sample {
			if (started < 0L
					|| started > Long.MAX_VALUE - 100L
					|| deadline != started + 100L) {
				throw new IllegalArgumentException("power reserve duration");
			}
		}

		public boolean active(long tick) {
			// The deadline tick itself is outside: a window started at 1000 is active through
			// 1099.
			return tick >= started && tick < deadline;
		}
	}
}
