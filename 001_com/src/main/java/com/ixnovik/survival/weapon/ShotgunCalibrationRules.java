/*
 * Calibration table for six 12-gauge shotguns keyed by gun id. Each Definition gives the native
 * values a gun must still carry and fixed per-shell entity and block damage. Damage is stored
 * directly per shell and is not scaled by a rate.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ShotgunCalibrationRules {
    private ShotgunCalibrationRules() {}
    public static boolean supports(String key) { return definition(key).isPresent(); }
    public static Optional<Definition> definition(String key) {
        Definition value;
        // Null is rejected before the switch, which would throw on it.
        if (key == null) return Optional.empty();
        value = switch (key) {
        case "tacz:m1014" -> new Definition(200, 8, 40, List.of("semi"), "closed_bolt",
            "tacz:m1014_gun_logic", 0, 0, 0, 70.35D, 18.90D,
            700, 1100);
        case "tacz:aa12" -> new Definition(350, 10, 30, List.of("semi", "auto"), "open_bolt",
            null, 0, 0, 0, 40.20D, 10.80D, 700, 1100);
        case "tacz:db_long" -> new Definition(100, 10, 30, List.of("semi"), "open_bolt",
            null, 0, 0, 0, 111D, 54D, 200, 400);
        case "tacz:db_short" -> new Definition(150, 16, 24, List.of("burst", "semi"), "open_bolt",
            "tacz:db_short_gun_logic", 1, 600, 0.5D, 111D, 54D,
            200, 400);
        // Per-shell damage is written as totals over six: 302/6 ≈ 50.33 entity and 108/6 = 18
        // block.
        case "tacz:m870" -> new Definition(180, 9, 36, List.of("semi"), "manual_action",
            "tacz:m870_gun_logic", 0, 0, 0, 302D / 6, 108D / 6, 400, 700);
        case "tacz:spas_12" -> new Definition(200, 8, 64, List.of("semi", "burst"), "manual_action",
            "tacz:spas_12_gun_logic", 1, 180, 0.3D, 70.35D,
            18.90D, 700, 1100);
        default -> null;
        };
        return Optional.ofNullable(value);
    }
    public record Definition(int nominalRpm, int pellets, double nativeClose, List<String> modes,
        String bolt, String script, int burstCount, int burstRpm, double burstInterval,
        double entityPerShell, double blockPerShell, int durabilityLow, int durabilityHigh) {
        public Definition { modes = List.copyOf(modes); }
        /**
         * bulletAmount must equal the pellet count, and burstOrSingleRpm must equal rpm. By
         * precedence the last clause reads not-burst OR all burst fields equal and not continuous,
         * so burst values are ignored for shotguns without a burst mode.
         */
        public boolean matches(int rpm, String ammo, int bulletAmount, double close, String fire,
            List<String> fireModes, int burstCount, int burstRpm, double burstInterval,
            boolean continuousBurst, String bolt, String scriptPath, int burstOrSingleRpm) {
            return rpm == nominalRpm && burstOrSingleRpm == rpm && "tacz:12g".equals(ammo)
                && bulletAmount == pellets && close == nativeClose && modes.equals(fireModes)
                && fire != null && modes.contains(fire) && this.bolt.equals(bolt)
                && Objects.equals(script, scriptPath)
                && (!modes.contains("burst") || burstCount == this.burstCount
                && burstRpm == this.burstRpm && burstInterval == this.burstInterval
                && !continuousBurst);
        }
    }
}
