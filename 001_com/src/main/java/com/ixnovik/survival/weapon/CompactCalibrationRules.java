/*
 * Holds fixed calibration entries for pistol and SMG ids, checks requested firing data against
 * them, and derives per-round values and durability. Each Definition carries a Reference that
 * picks the constants used by entityPerRound, blockPerRound and durability. Changing an entry's
 * reference therefore changes all three.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class CompactCalibrationRules {
	private CompactCalibrationRules() {}

	public static boolean supports(String gunId) {
		return definition(gunId).isPresent();
	}

	/**
	 * Null and unknown ids give an empty Optional, so supports is false for them.
	 */
	public static Optional<Definition> definition(String gunId) {
		if (gunId == null) return Optional.empty();
		Definition definition = switch (gunId) {
			case "tacz:m1911" -> new Definition(Reference.PISTOL, 350, "tacz:45acp", 11.0,
			List.of("semi"), List.of(350), "closed_bolt", null, 3, 200,
			1.0, false, 350);
			case "tacz:p320" -> new Definition(Reference.PISTOL, 450, "tacz:45acp", 10.0,
			List.of("semi"), List.of(450), "closed_bolt", null, 3, 200,
			1.0, false, 450);
			case "tacz:cz75" -> new Definition(Reference.SMG, 900, "tacz:9mm", 5.0,
			List.of("auto"), List.of(900), "closed_bolt", null, 3, 200,
			1.0, false, 900);
			case "tacz:uzi" -> new Definition(Reference.SMG, 600, "tacz:9mm", 6.5,
			List.of("auto"), List.of(600), "open_bolt", null, 3, 200,
			1.0, false, 600);
			case "tacz:b93r" -> new Definition(Reference.SMG, 900, "tacz:9mm", 7.5,
			List.of("burst", "semi"), List.of(900, 900), "closed_bolt",
			"tacz:xmag_reload_logic", 3, 900, 0.4, false, 900);
			case "tacz:vector45" -> new Definition(Reference.SMG, 1200, "tacz:45acp", 7.0,
			List.of("auto", "burst", "semi"), List.of(1200, 1200, 1200),
			"closed_bolt", "tacz:xmag_reload_logic", 2, 900, 0.3, false, 1200);
			case "tacz:ump45" -> new Definition(Reference.SMG, 660, "tacz:45acp", 9.0,
			List.of("auto", "burst"), List.of(660, 660), "closed_bolt",
			null, 2, 700, 0.35, false, 700);
			case "tacz:p90" -> new Definition(Reference.SMG, 810, "tacz:57x28", 5.5,
			List.of("auto", "burst"), List.of(810, 810), "closed_bolt",
			null, 5, 1200, 0.6, true, 1200);
			default -> null;
		};
		return Optional.ofNullable(definition);
	}

	public enum Reference { PISTOL, SMG }

	/**
	 * As in the table, envelopeRpm is the fastest listed rate, and it uses burstRpm when burst is
	 * a mode and faster, as with 700 for tacz:ump45.
	 */
	public record Definition(Reference reference, int nominalRpm, String ammo,
	double nativeClose, List<String> modes, List<Integer> modeRpms,
	String bolt, String script, int burstCount, int burstRpm,
	double burstInterval, boolean continuousBurst, int envelopeRpm) {
		/**
		 * List.copyOf makes both lists unmodifiable and throws on a null list or a null element.
		 */
		public Definition {
			modes = List.copyOf(modes);
			modeRpms = List.copyOf(modeRpms);
		}

		public boolean matches(int rpm, String bullet, int pellets, double close,
		String mode, List<String> requestedModes, List<Integer> requestedRpms,
		String requestedBolt, String requestedScript, int requestedBurstCount,
		int requestedBurstRpm, double requestedBurstInterval,
		boolean requestedContinuousBurst) {
			// Here the bolt type is part of the entry, so an open-bolt request matches only
			// tacz:uzi. All other fields must also agree exactly, including list order, a single
			// pellet and the burst settings.
			return rpm == nominalRpm && ammo.equals(bullet) && pellets == 1
			&& close == nativeClose && mode != null && modes.contains(mode)
			&& modes.equals(requestedModes) && modeRpms.equals(requestedRpms)
			&& bolt.equals(requestedBolt) && Objects.equals(script, requestedScript)
			&& requestedBurstCount == burstCount && requestedBurstRpm == burstRpm
			&& requestedBurstInterval == burstInterval
			&& requestedContinuousBurst == continuousBurst;
		}

		/**
		 * tacz:m1911 gives 6660 / 350, about 19.03, and tacz:p90 gives 24000 / 1200 = 20.
		 */
		public double entityPerRound() {
			return reference == Reference.PISTOL
				? 6_660d / envelopeRpm : 24_000d / envelopeRpm;
		}

		/**
		 * tacz:m1911 gives 6 * 180 / 350, about 3.09, and tacz:p90 gives 6 * 480 / 1200 = 2.4.
		 */
		public double blockPerRound() {
			double repeated = reference == Reference.PISTOL ? 180d : 480d;
			return 6d * repeated / envelopeRpm;
		}

		public int durability(int quality) {
			if (quality < 1 || quality > 6) throw new IllegalArgumentException(
				"compact firearm quality");
			// Across qualities 1 to 6, pistols run from 300 to 400 in steps of 20 and SMGs from
			// 500 to 700 in steps of 40.
			return reference == Reference.PISTOL
				? 300 + 20 * (quality - 1) : 500 + 40 * (quality - 1);
		}
	}
}
