/*
 * Fixed calibration for seven pistols and revolvers keyed by gun id. Each Definition records the
 * native values a gun must still have, checked by matches, plus reference damage and a durability
 * band. Damage is scaled by the envelope rate. Charge holds per-mode charge settings, which
 * revolvers use and other sidearms leave absent.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class RemainingSidearmCalibrationRules {
    private RemainingSidearmCalibrationRules() {}
    public static boolean supports(String key) { return definition(key).isPresent(); }
    public static Optional<Definition> definition(String key) {
        Definition value;
        // Null is rejected before the switch, which would otherwise throw; unknown ids map to null
        // and return empty.
        if (key == null) return Optional.empty();
        value = switch (key) {
        case "tacz:hk_mk23" -> new Definition(50, "tacz:45acp", 12, "closed_bolt", "tacz:hk_mk23_logic",
            List.of("semi", "burst"), List.of(50, 300), List.of(Charge.absent(), Charge.absent()),
            1, 1200, 0.2, false, 300, 50, 6, 480, 500, 700);
        case "tacz:deagle" -> new Definition(300, "tacz:50ae", 16, "closed_bolt", "tacz:xmag_reload_logic",
            List.of("semi"), List.of(300), List.of(Charge.absent()), 3, 200, 1, false, 300,
            90, 12, 130, 500, 700);
        case "tacz:deagle_golden" -> new Definition(350, "tacz:357mag", 12, "closed_bolt", "tacz:xmag_reload_logic",
            List.of("semi"), List.of(350), List.of(Charge.absent()), 3, 200, 1, false, 350,
            90, 12, 130, 500, 700);
        case "tacz:rhino357" -> new Definition(200, "tacz:357mag", 10.5D, "open_bolt", null,
            List.of("semi"), List.of(200), List.of(Charge.revolver(0.3F)), 3, 200, 1, false, 200,
            65, 12, 100, 400, 500);
        case "tacz:taurus500" -> new Definition(120, "tacz:500mag", 40, "open_bolt", null,
            List.of("semi"), List.of(120), List.of(Charge.revolver(0.5F)), 3, 200, 1, false, 120,
            65, 12, 100, 400, 500);
        case "tacz:taurus943" -> new Definition(180, "tacz:22wmr", 6, "open_bolt", null,
            List.of("semi"), List.of(180), List.of(Charge.revolver(0.3F)), 3, 200, 1, false, 180,
            37, 6, 180, 300, 400);
        case "tacz:timeless50" -> new Definition(300, "tacz:50ae", 16, "closed_bolt", "tacz:xmag_reload_logic",
            List.of("semi"), List.of(300), List.of(Charge.absent()), 3, 200, 1, false, 300,
            90, 12, 130, 500, 700);
        default -> null;
        };
        return Optional.ofNullable(value);
    }
    /**
     * Compared with equals inside matches, so every field, including the float gains, must agree
     * with the gun's charge data.
     */
    public record Charge(String type, float increase, float decrease, float onFire, float maximum,
        float threshold, boolean duringCooldown) {
        public static Charge absent() { return new Charge("none", 0, 0, 0, 0, 0, false); }
        /**
         * Revolver charge: type auto, increase and decrease 0.1, with on-fire gain, maximum and
         * threshold all set to the given value.
         */
        private static Charge revolver(float gain) { return new Charge("auto", .1F, .1F, gain, gain, gain, false); }
    }
    public record Definition(int nominalRpm, String ammo, double nativeClose, String bolt, String script,
        List<String> modes, List<Integer> modeRpms, List<Charge> charges, int burstCount,
        int burstRpm, double burstInterval, boolean continuousBurst, int envelopeRpm,
        double referenceEntity, double referenceBlock, int referenceRpm, int durabilityLow,
        int durabilityHigh) {
        /**
         * List.copyOf gives unmodifiable copies and throws on a null list or element, so a
         * Definition always holds non-null lists.
         */
        public Definition { modes = List.copyOf(modes); modeRpms = List.copyOf(modeRpms); charges = List.copyOf(charges); }
        /**
         * modes, modeRpms and charges are compared as ordered lists, so the same modes in another
         * order fail; defaultFire must be non-null and one of the modes.
         */
        public boolean matches(int rpm, String ammoType, int bulletAmount, double close, String boltType,
            String scriptPath, String defaultFire, List<String> fireModes, List<Integer> shootRpm,
            List<Charge> chargeData, int burstCount, int burstRpm, double burstInterval, boolean infinite) {
            return rpm == nominalRpm && ammo.equals(ammoType) && bulletAmount == 1 && close == nativeClose
                && bolt.equals(boltType) && Objects.equals(script, scriptPath)
                && defaultFire != null && modes.contains(defaultFire) && modes.equals(fireModes)
                && modeRpms.equals(shootRpm) && charges.equals(chargeData)
                && this.burstCount == burstCount && this.burstRpm == burstRpm
                && this.burstInterval == burstInterval && continuousBurst == infinite;
        }
        /**
         * Uses envelopeRpm, not nominalRpm: deagle gives 130/300 ≈ 0.433, about 39 entity and 5.2
         * block damage per round, while hk_mk23's 480/300 caps at 1.0 and keeps its full 50.
         */
        public double retention() { return Math.min(1D, (double) referenceRpm / envelopeRpm); }
        public double entityPerRound() { return referenceEntity * retention(); }
        public double blockPerRound() { return referenceBlock * retention(); }
        /**
         * Quality outside 1..6 throws; rhino357 quality 4 gives 400 + 100 × 3 / 5 = 460.
         */
        public int durability(int quality) {
            if (quality < 1 || quality > 6) throw new IllegalArgumentException("sidearm quality");
            return durabilityLow + (durabilityHigh - durabilityLow) * (quality - 1) / 5;
        }
    }
}
