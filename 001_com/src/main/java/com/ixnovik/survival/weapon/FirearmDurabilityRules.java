/*
 * Decides which gun ids have managed durability and what maximum wear each quality tier gets, and
 * supplies the arithmetic for carrying wear across a change of maximum and for one shot of wear.
 * maximum first checks support, then queries each calibration family's definition in a fixed order
 * and uses the first one that knows the id. The four ids named directly here fall through to fixed
 * linear formulas. FirearmDurabilityData's constructor calls maximum, so changing a value here
 * changes which saved stamps still decode.
 */
package com.ixnovik.survival.weapon;

public final class FirearmDurabilityRules {
    private FirearmDurabilityRules() {
    }

    /**
     * Every id accepted here must also resolve in maximum; otherwise maximum reaches its default
     * branch and throws after supports has said yes.
     */
    public static boolean supports(String gunId) {
        return "tacz:glock_17".equals(gunId)
                || "tacz:m9a4".equals(gunId)
                || "tacz:ak47".equals(gunId)
                || "tacz:hk_mp5a5".equals(gunId)
                || ShotgunCalibrationRules.supports(gunId)
                || RifleCalibrationRules.supports(gunId)
                || CompactCalibrationRules.supports(gunId)
                || AdditionalRifleCalibrationRules.supports(gunId)
                || RemainingSidearmCalibrationRules.supports(gunId)
                || PrecisionRifleCalibrationRules.supports(gunId)
                || MachineGunCalibrationRules.supports(gunId)
                || LonetrailCalibrationRules.supports(gunId)
                || LauncherCalibrationRules.supports(gunId);
    }

    public static int maximum(String gunId, int quality) {
        // Quality is a tier from 1 to 6. Invalid input throws instead of returning a sentinel.
        if (!supports(gunId) || quality < 1 || quality > 6) {
            throw new IllegalArgumentException("firearm quality");
        }
        // The first family with a definition wins, so this order only matters for an id that more
        // than one family claims.
        var launcher = LauncherCalibrationRules.definition(gunId);
        if (launcher.isPresent()) {
            return launcher.get().durability(quality);
        }
        var machineGun = MachineGunCalibrationRules.definition(gunId);
        if (machineGun.isPresent()) {
            return machineGun.get().durability(quality);
        }
        var lonetrail = LonetrailCalibrationRules.definition(gunId);
        if (lonetrail.isPresent()) {
            return lonetrail.get().durability(quality);
        }
        var precisionRifle = PrecisionRifleCalibrationRules.definition(gunId);
        if (precisionRifle.isPresent()) {
            return precisionRifle.get().durability(quality);
        }
        var remainingSidearm = RemainingSidearmCalibrationRules.definition(gunId);
        if (remainingSidearm.isPresent()) {
            return remainingSidearm.get().durability(quality);
        }
        var additionalRifle = AdditionalRifleCalibrationRules.definition(gunId);
        if (additionalRifle.isPresent()) {
            return additionalRifle.get().durability(quality);
        }
        var rifle = RifleCalibrationRules.definition(gunId);
        if (rifle.isPresent()) {
            return rifle.get().durability(quality);
        }
        var compact = CompactCalibrationRules.definition(gunId);
        if (compact.isPresent()) {
            return compact.get().durability(quality);
        }
        var shotgun = ShotgunCalibrationRules.definition(gunId);
        if (shotgun.isPresent()) {
            var definition = shotgun.get();
            // Linear interpolation from low at quality 1 to high at quality 6, multiplying before
            // the integer division; for example low 100, high 200, quality 3 gives 100 + 100 * 2 /
            // 5 = 140.
            return definition.durabilityLow()
                    + (definition.durabilityHigh() - definition.durabilityLow()) * (quality - 1) / 5;
        }
        // Fixed tables: the two pistols run from 300 to 400 in steps of 20, ak47 from 200 to 400
        // in steps of 40, and hk_mp5a5 from 500 to 700 in steps of 40.
        return switch (gunId) {
            case "tacz:glock_17", "tacz:m9a4" -> 300 + 20 * (quality - 1);
            case "tacz:ak47" -> 200 + 40 * (quality - 1);
            case "tacz:hk_mp5a5" -> 500 + 40 * (quality - 1);
            default -> throw new IllegalArgumentException("unsupported firearm");
        };
    }

    /** Scales wear proportionally to the new maximum, rounding up. */
    public static int rescaleDamage(int oldDamage, int oldMaximum, int newMaximum) {
        // Wear must lie within 0..oldMaximum, and both maxima must be positive.
        if (oldMaximum <= 0 || newMaximum <= 0 || oldDamage < 0 || oldDamage > oldMaximum) {
            throw new IllegalArgumentException("firearm wear");
        }
        // Zero wear stays zero, and an unchanged maximum needs no arithmetic.
        if (oldDamage == 0 || oldMaximum == newMaximum) {
            return oldDamage;
        }
        // Ceiling of oldDamage * newMaximum / oldMaximum, computed in long; for example 100 of 300
        // rescaled to 320 gives (32000 + 299) / 300 = 107. Rounding up keeps any nonzero wear
        // nonzero, and the result never exceeds newMaximum because oldDamage is at most
        // oldMaximum.
        return Math.toIntExact(((long) oldDamage * newMaximum + oldMaximum - 1L)
                        / oldMaximum);
    }

    public static int afterConfirmedEmission(int damage, int maximum) {
        // One emission adds one point of wear. A gun whose damage already equals its maximum
        // counts as broken and throws instead of going past the maximum.
        if (maximum <= 0 || damage < 0 || damage >= maximum) {
            throw new IllegalArgumentException("broken firearm");
        }
        return damage + 1;
    }
}
