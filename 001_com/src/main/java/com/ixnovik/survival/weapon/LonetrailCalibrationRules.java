/*
 * Describes the single gun id this class supports. matches checks a gun's native settings against
 * exact expected values, and the per-round damage and durability values are derived from the
 * definition's reference numbers.
 */
package com.ixnovik.survival.weapon;

import java.util.Optional;

public final class LonetrailCalibrationRules {
    private static final Definition DEFINITION =
            new Definition(90, "tacz:30_06", 24.0, 65.0, 12.0, 100, 400, 500);

    private LonetrailCalibrationRules() {}

    public static boolean supports(String gunId) {
        return "tacz:lonetrail".equals(gunId);
    }

    public static Optional<Definition> definition(String gunId) {
        return supports(gunId) ? Optional.of(DEFINITION) : Optional.empty();
    }

    public record Definition(int nominalRpm, String ammo, double nativeClose,
                             double referenceEntity, double referenceBlock,
                             int referenceRpm, int durabilityLow, int durabilityHigh) {
        /**
         * Every argument must equal its expected value exactly, floats and doubles included, and
         * tag and extras must be null; any difference makes the whole check false. A null ammoId,
         * mode or list compares unequal and gives false rather than throwing.
         */
        public boolean matches(
                int rpm, String ammoId, int projectilesPerShot, double closeValue,
                int shots, java.util.List<Integer> modeList, String mode,
                java.util.List<String> modes, java.util.List<Integer> modeRpms,
                boolean flagged, String bolt, float recoilKick, float spread, String tag,
                java.util.Map<String, ?> extras, int burstShots, int burstRate, double interval,
                boolean continuous) {
            return rpm == nominalRpm
                    && ammo.equals(ammoId)
                    && projectilesPerShot == 1
                    && closeValue == nativeClose
                    && shots == 1
                    && java.util.List.of(1, 1, 1).equals(modeList)
                    && "semi".equals(mode)
                    && java.util.List.of("semi").equals(modes)
                    && java.util.List.of(nominalRpm).equals(modeRpms)
                    && !flagged
                    && "open_bolt".equals(bolt)
                    && recoilKick == 2.5F
                    && spread == -1.0F
                    && tag == null
                    && extras == null
                    && burstShots == 3
                    && burstRate == 200
                    && interval == 1.0
                    && !continuous;
        }

        public double retention() {
            // Capped at 1.0, so only a nominal rate above the reference lowers damage; with 90
            // nominal and 100 reference the ratio is above 1 and retention stays 1.0.
            return Math.min(1.0, (double) referenceRpm / nominalRpm);
        }

        public double entityPerRound() {
            return referenceEntity * retention();
        }

        public double blockPerRound() {
            return referenceBlock * retention();
        }

        public int durability(int quality) {
            if (quality < 1 || quality > 6) throw new IllegalArgumentException("lonetrail quality");
            // Integer division gives whole steps across the range: quality 1 gives 400, quality 3
            // gives 400 + 100 × 2 / 5 = 440, and quality 6 gives 500.
            return durabilityLow + (durabilityHigh - durabilityLow) * (quality - 1) / 5;
        }
    }
}
