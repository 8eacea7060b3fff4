/*
 * Maps a gun id to a skill family and turns a 0..5 skill rank into damage bonuses. family consults
 * the calibration tables in a fixed order, and selectedRank uses that family to pick which of the
 * caller's per-family ranks applies. The bonus methods then take that one rank, so they see the
 * rank for the gun actually held.
 */
package com.ixnovik.survival.weapon;

public final class FirearmSkillRules {
    private FirearmSkillRules() {}

    /**
     * Checks run in order, so an id supported by more than one table takes the first family it
     * matches: precision wins over compact, compact over shotgun, and shotgun over sustained.
     */
    public static Family family(String gunId) {
        // Needed because a switch on a null String throws NullPointerException.
        if (gunId == null) return Family.UNSUPPORTED;
        if (PrecisionRifleCalibrationRules.supports(gunId)) return Family.PRECISION;
        if (CompactCalibrationRules.supports(gunId)
                || RemainingSidearmCalibrationRules.supports(gunId)
                || LonetrailCalibrationRules.supports(gunId)) return Family.COMPACT;
        if (ShotgunCalibrationRules.supports(gunId)) return Family.SHOTGUN;
        if (RifleCalibrationRules.supports(gunId)
                || AdditionalRifleCalibrationRules.supports(gunId)
                || MachineGunCalibrationRules.supports(gunId))
            return Family.SUSTAINED;
        // Reached only for ids that no table above claims.
        return switch (gunId) {
            case "tacz:glock_17", "tacz:m9a4", "tacz:hk_mp5a5" -> Family.COMPACT;
            case "tacz:ak47" -> Family.SUSTAINED;
            default -> Family.UNSUPPORTED;
        };
    }

    public static int selectedRank(String gunId, int compactRank, int sustainedRank) {
        return selectedRank(gunId, compactRank, sustainedRank, 0);
    }

    public static int selectedRank(String gunId, int compactRank, int sustainedRank, int shotgunRank) {
        return selectedRank(gunId, compactRank, sustainedRank, shotgunRank, 0);
    }

    /**
     * All four ranks are checked even though only one is returned, so an out-of-range rank for
     * another family still throws; an unsupported gun yields 0.
     */
    public static int selectedRank(
            String gunId,
            int compactRank,
            int sustainedRank,
            int shotgunRank,
            int precisionRank) {
        check(compactRank);
        check(sustainedRank);
        check(shotgunRank);
        check(precisionRank);
        return switch (family(gunId)) {
            case COMPACT -> compactRank;
            case SUSTAINED -> sustainedRank;
            case SHOTGUN -> shotgunRank;
            case PRECISION -> precisionRank;
            case UNSUPPORTED -> 0;
        };
    }

    /**
     * Only a precision gun at rank 5 gets 0.5; rank 4, or any other family, gives 0.0.
     */
    public static double foresightEntityBonus(String gunId, int rank) {
        check(rank);
        return rank == 5 && family(gunId) == Family.PRECISION ? 0.5 : 0.0;
    }

    public static double entityBonus(int rank) {
        check(rank);
        // Rank 3 gives 0.3 and rank 5 gives 0.5.
        return rank / 10.0;
    }

    public static double blockBonus(int rank) {
        check(rank);
        // Rank 3 gives 0.6 and rank 5 gives 1.0.
        return rank / 5.0;
    }

    public static double blockBonus(String gunId, int rank) {
        check(rank);
        return family(gunId) == Family.PRECISION ? 0.0 : blockBonus(rank);
    }

    private static void check(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("firearm skill rank outside 0..5");
        }
    }

    public record DamageRanks(int weapon, int foresight) {
        public static final DamageRanks NONE = new DamageRanks(0, 0);

        public DamageRanks {
            check(weapon);
            check(foresight);
        }
    }

    public enum Family {
        COMPACT, SUSTAINED, SHOTGUN, PRECISION, UNSUPPORTED
    }
}
