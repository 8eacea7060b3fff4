/*
 * Calibration table for eight 5.56 rifles keyed by gun id. matches confirms a gun's native data,
 * and the record derives per-round damage and durability. Ammo and bolt type are fixed for every
 * entry, and damage depends only on envelopeRpm.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class RifleCalibrationRules {
    private RifleCalibrationRules() {}
    public static boolean supports(String key) { return definition(key).isPresent(); }
    public static Optional<Definition> definition(String key) {
        Definition value;
        // Null is rejected before the switch, which would throw on it.
        if (key == null) return Optional.empty();
        value = switch (key) {
        case "tacz:hk416d" -> new Definition(943, 6.5, List.of("auto", "semi"),
            List.of(943, 943), "tacz:xmag_reload_logic", 3, 200, 1, false, 943);
        case "tacz:m4a1" -> new Definition(810, 6.5, List.of("auto", "semi"),
            List.of(810, 810), "tacz:xmag_reload_logic", 3, 200, 1, false, 810);
        case "tacz:aug" -> new Definition(710, 7, List.of("auto", "semi"),
            List.of(710, 710), null, 3, 200, 1, false, 710);
        case "tacz:m16a1" -> new Definition(750, 8.5, List.of("auto", "semi"),
            List.of(750, 750), null, 3, 900, 0.3, false, 750);
        case "tacz:g36k" -> new Definition(780, 7, List.of("auto", "semi"),
            List.of(780, 780), "tacz:xmag_reload_logic", 3, 200, 1, false, 780);
        case "tacz:scar_l" -> new Definition(650, 7.5, List.of("auto", "burst", "semi"),
            List.of(650, 650, 650), "tacz:xmag_reload_logic", 3, 800, 0.45, true, 800);
        case "tacz:m16a4" -> new Definition(400, 8, List.of("burst", "semi"),
            List.of(400, 400), null, 3, 937, 0.4, false, 937);
        case "tacz:spr15hb" -> new Definition(700, 10, List.of("semi", "burst"),
            List.of(300, 700), "tacz:xmag_reload_logic", 2, 750, 0.5, true, 750);
        default -> null;
        };
        return Optional.ofNullable(value);
    }
    public record Definition(int nominalRpm, double nativeClose, List<String> modes,
        List<Integer> modeRpms, String script, int burstCount, int burstRpm,
        double burstInterval, boolean continuousBurst, int envelopeRpm) {
        /**
         * Unmodifiable copies; a null list throws here.
         */
        public Definition { modes = List.copyOf(modes); modeRpms = List.copyOf(modeRpms); }
        /**
         * fire must be one of modes, and both lists must equal the given ones in order; burst
         * settings are compared even for rifles without a burst mode.
         */
        public boolean matches(int rpm, String ammo, int bulletAmount, double close, String fire,
            List<String> fireModes, List<Integer> shootRpm, String bolt, String scriptPath,
            int burstCount, int burstRpm, double burstInterval, boolean continuous) {
            return rpm == nominalRpm && "tacz:556x45".equals(ammo) && bulletAmount == 1
                && close == nativeClose && fire != null && modes.contains(fire)
                && modes.equals(fireModes) && modeRpms.equals(shootRpm)
                && "closed_bolt".equals(bolt) && Objects.equals(script, scriptPath)
                && burstCount == this.burstCount && burstRpm == this.burstRpm
                && burstInterval == this.burstInterval && continuous == this.continuousBurst;
        }
        /**
         * entityPerRound × envelopeRpm is always 21465, so a higher envelope means less per round:
         * hk416d at 943 gets about 22.76, scar_l at 800 about 26.83.
         */
        public double entityPerRound() { return 21465D / envelopeRpm; }
        /**
         * Same shape with 2430: m4a1 at 810 gets exactly 3.0 block damage per round.
         */
        public double blockPerRound() { return 2430D / envelopeRpm; }
        public int durability(int quality) {
            if (quality < 1 || quality > 6) throw new IllegalArgumentException("rifle quality");
            // Quality 1 gives 400, each step adds 60, and quality 6 gives 700.
            return 400 + 60 * (quality - 1);
        }
    }
}
