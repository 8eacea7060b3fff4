/*
 * Holds calibration for four machine gun ids and builds a new Definition on each lookup. matches
 * compares a gun's live settings against a definition. The definition turns its envelope rate into
 * per-round entity and block values and turns quality into durability.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Optional;

public final class MachineGunCalibrationRules {
    private MachineGunCalibrationRules() {}

    public static boolean supports(String gunId) {
        return definition(gunId).isPresent();
    }

    public static Optional<Definition> definition(String gunId) {
        // Needed because the switch below would throw on a null String.
        if (gunId == null) return Optional.empty();
        Definition value = switch (gunId) {
            case "tacz:m249" -> new Definition(750, "tacz:556x45", 7.5, 7.0,
                    List.of("auto"), List.of(750), "open_bolt", "magazine", null,
                    3, 200, 1.0, false, 750);
            case "tacz:rpk" -> new Definition(630, "tacz:762x39", 10.0, 10.0,
                    List.of("auto", "semi"), List.of(630, 630), "closed_bolt", "magazine",
                    null, 3, 200, 1.0, false, 630);
            case "tacz:fn_evolys" -> new Definition(750, "tacz:308", 12.0, 12.0,
                    List.of("auto"), List.of(750), "open_bolt", "magazine", null,
                    3, 200, 1.0, false, 750);
            // The only entry with heat settings, inventory reload and continuous burst, and its
            // envelope rate is above its nominal rate, so its per-round values come out lower than
            // its 1200 rate alone would give.
            case "tacz:minigun" -> new Definition(1200, "tacz:308", 8.0, 8.0,
                    List.of("auto", "burst"), List.of(1200, 1200), "open_bolt", "inventory",
                    new Heat(500, 2, 15, 5, 2500, 1, 1.2f, 1, 1.2f),
                    6, 1200, 0.5, true, 1440);
            default -> null;
        };
        return Optional.ofNullable(value);
    }

    public record Heat(float maximum, float perShot, float coolingMultiplier,
                       long coolingDelay, long overheatTime, float minInaccuracy,
                       float maxInaccuracy, float minRpm, float maxRpm) {}

    public record Definition(int nominalRpm, String ammo, double nativeRaw, double nativeClose,
                             List<String> modes, List<Integer> modeRpms, String bolt,
                             String reloadType, Heat heat, int burstCount, int burstRpm,
                             double burstInterval, boolean continuousBurst, int envelopeRpm) {
        public Definition {
            // Copies the lists so the record keeps its own unmodifiable ones whatever the caller
            // later does to theirs; a null list or element throws here.
            modes = List.copyOf(modes);
            modeRpms = List.copyOf(modeRpms);
        }

        /**
         * The selected mode must be one of the definition's modes, and the mode list and per-mode
         * rates must match in order. inventoryReload must be true exactly when the reload type is
         * "inventory". heat is compared with Objects.equals, so a null heat matches only a
         * definition without heat.
         */
        public boolean matches(
                int rpm, String ammoId, int projectilesPerShot, double rawValue,
                double closeValue, String mode, java.util.List<String> modeList,
                java.util.List<Integer> modeRpmList, boolean flagged, String boltType,
                String tag, java.util.Map<String, ?> extras, String reload,
                boolean inventoryReload, Heat heat, int burstShots, int burstRate,
                double interval, boolean continuous) {
            return rpm == nominalRpm
                    && ammo.equals(ammoId)
                    && projectilesPerShot == 1
                    && rawValue == nativeRaw
                    && closeValue == nativeClose
                    && mode != null && modes.contains(mode)
                    && modes.equals(modeList)
                    && modeRpms.equals(modeRpmList)
                    && !flagged
                    && bolt.equals(boltType)
                    && tag == null && extras == null
                    && reloadType.equals(reload)
                    && inventoryReload == "inventory".equals(reloadType)
                    && java.util.Objects.equals(this.heat, heat)
                    && burstShots == burstCount
                    && burstRate == burstRpm
                    && interval == burstInterval
                    && continuous == continuousBurst;
        }

        /**
         * Fixed totals spread over the envelope rate: 750 gives about 41.07 entity and 3.52 block
         * per round, and 1440 gives about 21.39 and 1.83.
         */
        public double entityPerRound() { return 30_800.0 / envelopeRpm; }
        public double blockPerRound() { return 2_640.0 / envelopeRpm; }

        public int durability(int quality) {
            if (quality < 1 || quality > 6) {
                throw new IllegalArgumentException("machine gun quality");
            }
            // Quality 1 gives 700 and each step adds 80, so quality 6 gives 1100.
            return 700 + 80 * (quality - 1);
        }
    }
}
