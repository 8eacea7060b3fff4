/*
 * Maps eight rifle ids to fixed calibration entries, checks requested firing data against an
 * entry, and derives per-round values and a quality-based durability from it. A caller first gets
 * a Definition through definition or supports and then calls matches with the gun's actual data.
 * The derived methods depend only on the stored entry.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class AdditionalRifleCalibrationRules {
	private AdditionalRifleCalibrationRules() {}

	public static boolean supports(String gunId) {
		return definition(gunId).isPresent();
	}

	/**
	 * Null and unknown ids both give an empty Optional, so supports is false for them.
	 */
	public static Optional<Definition> definition(String gunId) {
		if (gunId == null) return Optional.empty();
		Definition definition = switch (gunId) {
			case "tacz:mk14" -> new Definition(300, "tacz:308", 16.0, List.of("semi", "auto"),
			List.of(300, 680), null, 3, 200, 1.0, false, 680);
			case "tacz:fn_fal" -> new Definition(350, "tacz:308", 13.0, List.of("semi", "auto"),
			List.of(350, 650), "tacz:xmag_reload_logic", 3, 200, 1.0, false, 650);
			case "tacz:scar_h" -> new Definition(570, "tacz:308", 14.0, List.of("semi", "auto"),
			List.of(570, 570), "tacz:xmag_reload_logic", 3, 200, 1.0, false, 570);
			case "tacz:hk_g3" -> new Definition(350, "tacz:308", 12.0, List.of("semi", "auto"),
			List.of(350, 700), "tacz:xmag_reload_logic", 3, 200, 1.0, false, 700);
			case "tacz:qbz_95" -> new Definition(660, "tacz:58x42", 7.5,
			List.of("auto", "semi", "burst"), List.of(660, 660, 660), null, 3, 850, 0.45, false, 850);
			case "tacz:qbz_191" -> new Definition(750, "tacz:58x42", 7.5, List.of("auto", "semi"),
			List.of(750, 750), "tacz:xmag_reload_logic", 3, 200, 1.0, false, 750);
			case "tacz:type_81" -> new Definition(630, "tacz:762x39", 9.0,
			List.of("auto", "semi"), List.of(630, 300), null, 3, 900, 0.3, false, 630);
			case "tacz:sks_tactical" -> new Definition(510, "tacz:762x39", 11.0,
			List.of("semi"), List.of(510), "tacz:xmag_reload_logic", 3, 200, 1.0, false, 510);
			default -> null;
		};
		return Optional.ofNullable(definition);
	}

	/**
	 * In every entry envelopeRpm is the fastest listed rate. That is the highest modeRpms value,
	 * or burstRpm when burst is a mode and faster, as with 850 for tacz:qbz_95.
	 */
	public record Definition(int nominalRpm, String ammo, double nativeClose,
	List<String> modes, List<Integer> modeRpms, String script, int burstCount,
	int burstRpm, double burstInterval, boolean continuousBurst, int envelopeRpm) {
		/**
		 * List.copyOf makes both lists unmodifiable and throws on a null list or a null element.
		 */
		public Definition {
			modes = List.copyOf(modes);
			modeRpms = List.copyOf(modeRpms);
		}

		public boolean matches(int rpm, String bullet, int pellets, double close,
		String mode, List<String> requestedModes, List<Integer> requestedRpms,
		String bolt, String requestedScript, int requestedBurstCount,
		int requestedBurstRpm, double requestedBurstInterval,
		boolean requestedContinuousBurst) {
			// Every field must agree exactly, list order included. A request must also have a
			// single pellet and a closed bolt, and its burst settings must match even for guns
			// without a burst mode. Doubles are compared with ==.
			return rpm == nominalRpm && ammo.equals(bullet) && pellets == 1
			&& close == nativeClose && mode != null && modes.contains(mode)
			&& modes.equals(requestedModes) && modeRpms.equals(requestedRpms)
			&& "closed_bolt".equals(bolt) && Objects.equals(script, requestedScript)
			&& requestedBurstCount == burstCount && requestedBurstRpm == burstRpm
			&& requestedBurstInterval == burstInterval
			&& requestedContinuousBurst == continuousBurst;
		}

		/**
		 * For tacz:mk14, 21465 / 680 gives about 31.57; a faster envelope gives a smaller
		 * per-round value.
		 */
		public double entityPerRound() { return 21_465d / envelopeRpm; }
		public double blockPerRound() { return 2_430d / envelopeRpm; }
		/**
		 * Quality 1 gives 400 and quality 6 gives 700, rising by 60 per step; any other quality
		 * throws.
		 */
		public int durability(int quality) {
			if (quality < 1 || quality > 6) throw new IllegalArgumentException(
				"additional rifle quality");
			return 400 + 60 * (quality - 1);
		}
	}
}
