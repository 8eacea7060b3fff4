/*
 * Holds fixed calibration data for six precision rifles keyed by gun id. Callers look up a
 * Definition, use matches to confirm the gun's native data has exactly the expected values, then
 * read the scaled per-round damage and the durability for a quality level.
 */
package com.ixnovik.survival.weapon;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class PrecisionRifleCalibrationRules {
    /**
     * Script parameters expected only for the kar98; parametersMatch requires the same key set and
     * exactly equal double values.
     */
    private static final Map<String, Double> KAR_PARAMS = Map.ofEntries(
        Map.entry("bolt_time", 0.87D), Map.entry("bolt_feed_time", 0.68D), Map.entry("intro_empty", 0.75D),
        Map.entry("intro", 0.75D), Map.entry("loop", 0.68D), Map.entry("ending", 0.6D),
        Map.entry("intro_empty_feed", 2.78D), Map.entry("loop_feed", 0.42D),
        Map.entry("clip_load", 3.0D), Map.entry("clip_load_feed", 2.78D), Map.entry("bullet_lost", 0.3D)
    );

    private PrecisionRifleCalibrationRules() {}
    public static boolean supports(String key) {
        return definition(key).isPresent();
    }
    public static Optional<Definition> definition(String key) {
        Definition value;
        // A switch on a null String throws NullPointerException, so null is turned away first;
        // unknown ids reach the default null and come back empty.
        if (key == null) return Optional.empty();
        value = switch (key) {
        case "tacz:m107" -> new Definition(400, "tacz:50bmg", 50, "manual_action", 0F, null, null,
            100, 8, 140, 700, 1100);
        case "tacz:ai_awp" -> new Definition(171, "tacz:338", 42, "manual_action", 0.9F, null, null,
            100, 8, 140, 700, 1100);
        case "tacz:kar98" -> new Definition(250, "tacz:792x57", 26, "manual_action", 0.85F, "tacz:kar98_gun_logic", KAR_PARAMS,
            58, 7, 120, 200, 400);
        case "tacz:m95" -> new Definition(151, "tacz:50bmg", 75, "manual_action", 1.43F, null, null,
            100, 8, 140, 700, 1100);
        case "tacz:m700" -> new Definition(180, "tacz:30_06", 24, "manual_action", 0.75F, null, null,
            58, 7, 120, 200, 400);
        case "tacz:springfield1873" -> new Definition(90, "tacz:45_70", 35, "open_bolt", 2.5F, null, null,
            58, 7, 120, 200, 400);
        default -> null;
        };
        return Optional.ofNullable(value);
    }
    public record Definition(int nominalRpm, String ammo, double nativeClose, String bolt,
        float boltSeconds, String script, Map<String, Double> scriptParameters,
        double referenceEntity, double referenceBlock, int referenceRpm,
        int durabilityLow, int durabilityHigh) {
        public Definition {
            // Map.copyOf keeps an unmodifiable copy, while null stays null and means the gun must
            // have no script parameters.
            scriptParameters = scriptParameters == null ? null : Map.copyOf(scriptParameters);
        }
        /**
         * Besides the per-gun fields, every entry needs one bullet, semi as the only mode, a
         * single shoot rpm equal to nominalRpm, no lock, sprint value -1, burst 3, 200 and 1, and
         * non-infinite; floats and doubles are compared exactly.
         */
        public boolean matches(int rpm, String ammoType, int bulletAmount, double close, String fire,
            List<String> fireModes, List<Integer> shootRpm, boolean lock, String bolt, float boltType,
            float sprintType, String scriptPath, Map<String, ?> parameters, int burstCount,
            int burstRpm, double burstInterval, boolean infinite) {
            return rpm == nominalRpm && ammo.equals(ammoType) && bulletAmount == 1 && close == nativeClose
                && "semi".equals(fire) && List.of("semi").equals(fireModes)
                && List.of(nominalRpm).equals(shootRpm) && !lock && this.bolt.equals(bolt)
                && boltType == boltSeconds && sprintType == -1 && Objects.equals(script, scriptPath)
                && parametersMatch(parameters) && burstCount == 3 && burstRpm == 200
                && burstInterval == 1 && !infinite;
        }
        private boolean parametersMatch(Map<String, ?> parameters) {
            // Null expected parameters match only null actual ones; otherwise a non-Number value,
            // such as a string, fails the match.
            if (scriptParameters == null) return parameters == null;
            if (parameters == null || !scriptParameters.keySet().equals(parameters.keySet())) return false;
            for (var entry : scriptParameters.entrySet()) {
                if (!(parameters.get(entry.getKey()) instanceof Number value)
                    || value.doubleValue() != entry.getValue()) return false;
            }
            return true;
        }
        public double retention() {
            // Scales down when the rifle fires faster than referenceRpm and caps at 1: m107 gives
            // 140/400 = 0.35, while springfield1873's 120/90 caps to 1.0.
            return Math.min(1.0D, (double) referenceRpm / nominalRpm);
        }
        /**
         * For m107, 100 × 0.35 = 35 entity damage and 8 × 0.35 = 2.8 block damage per round.
         */
        public double entityPerRound() {
            return referenceEntity * retention();
        }
        public double blockPerRound() {
            return referenceBlock * retention();
        }
        public int durability(int quality) {
            if (quality < 1 || quality > 6) throw new IllegalArgumentException("precision quality");
            // Linear from durabilityLow at quality 1 to durabilityHigh at 6 with integer division:
            // kar98 quality 3 gives 200 + 200 × 2 / 5 = 280.
            return durabilityLow + (durabilityHigh - durabilityLow) * (quality - 1) / 5;
        }
    }
}
