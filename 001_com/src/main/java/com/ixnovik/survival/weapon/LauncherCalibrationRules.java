/*
 * Holds fixed calibration for two launcher ids and derives durability and damage budgets from an
 * item quality of 1..6 and a blast rank of 0..5. The Definition constructor is private, so
 * definition is the only way to reach one. Callers look a definition up, then call budget or
 * durability on it.
 */
package com.ixnovik.survival.weapon;

import java.util.Optional;

public final class LauncherCalibrationRules {
    private static final Definition M320 = new Definition(
            "tacz:m320", "tacz:40mm", 10.0, 50.0, 6.0, false, 0, 0, 341.0, 10.0);
    private static final Definition RPG7 = new Definition(
            "tacz:rpg7", "tacz:rpg_rocket", 20.0, 120.0, 3.0, true, 20.0, 100.0, 420.0, 2500.0);

    private LauncherCalibrationRules() {}

    public static boolean supports(String gunId) {
        return definition(gunId).isPresent();
    }

    /**
     * Any other id, null included, returns empty, because equals is called on the literal.
     */
    public static Optional<Definition> definition(String gunId) {
        if ("tacz:m320".equals(gunId)) return Optional.of(M320);
        return "tacz:rpg7".equals(gunId) ? Optional.of(RPG7) : Optional.empty();
    }

    private static void checkQuality(int quality) {
        if (quality < 1 || quality > 6) {
            throw new IllegalArgumentException("launcher quality outside 1..6");
        }
    }

    /**
     * Direct values scale with quality alone; explosion values also grow with blast rank, as
     * budget computes.
     */
    public record Budget(double directEntityDtc, double directBlockHp, double explosionEntityDtc,
                         double explosionBlockHp) {}

    public static final class Definition {
        private final String gunId;
        private final String ammoId;
        private final double nativeImpactBase;
        private final double nativeIgnoredExplosionDamageField;
        private final double nativeRadius;
        private final boolean nativeDestructionFlag;
        private final double directEntity;
        private final double directBlock;
        private final double explosionEntity;
        private final double explosionBlock;

        private Definition(String gunId, String ammoId, double nativeImpactBase,
                           double nativeIgnoredExplosionDamageField, double nativeRadius,
                           boolean nativeDestructionFlag, double directEntity, double directBlock,
                           double explosionEntity, double explosionBlock) {
            this.gunId = gunId;
            this.ammoId = ammoId;
            this.nativeImpactBase = nativeImpactBase;
            this.nativeIgnoredExplosionDamageField = nativeIgnoredExplosionDamageField;
            this.nativeRadius = nativeRadius;
            this.nativeDestructionFlag = nativeDestructionFlag;
            this.directEntity = directEntity;
            this.directBlock = directBlock;
            this.explosionEntity = explosionEntity;
            this.explosionBlock = explosionBlock;
        }

        public String gunId() { return gunId; }
        public String ammoId() { return ammoId; }
        public double nativeImpactBase() { return nativeImpactBase; }
        public double nativeIgnoredExplosionDamageField() { return nativeIgnoredExplosionDamageField; }
        public double nativeRadius() { return nativeRadius; }
        public boolean nativeDestructionFlag() { return nativeDestructionFlag; }

        /**
         * Quality 1 gives 100 and each step adds 20, so quality 6 gives 200.
         */
        public int durability(int quality) {
            checkQuality(quality);
            return 100 + 20 * (quality - 1);
        }

        public Budget budget(int quality, int blastRank) {
            checkQuality(quality);
            if (blastRank < 0 || blastRank > 5) {
                throw new IllegalArgumentException("blast rank outside 0..5");
            }
            // Quality 1 gives 1.0 and each step adds 0.15, reaching 1.75 at quality 6.
            double qualityScale = 1.0 + 0.15 * (quality - 1);
            // The blast rank is added to the quality scale rather than multiplied with it: quality
            // 3 and rank 2 give 1.3 + 0.2 = 1.5.
            double blastScale = qualityScale + blastRank / 10.0;
            // For the second definition at quality 3 and rank 2, direct entity is 20 × 1.3 = 26
            // and explosion block is 2500 × 1.5 = 3750. The first definition's direct values are
            // zero, so its budget comes only from the explosion.
            return new Budget(directEntity * qualityScale, directBlock * qualityScale,
                    explosionEntity * blastScale, explosionBlock * blastScale);
        }
    }
}
