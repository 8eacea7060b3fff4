/*
 * Defines the progression settings on one shared builder and freezes them into SPEC. Static fields
 * initialize in textual order, so every define call must stay above SPEC to be part of the built
 * spec.
 */
package de.ixvenia.pathweaver.config;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

public final class ProgressionConfig {
    /** Lowest jump multiplier that still clears a three-block ledge at max level. */
    public static final double THREE_BLOCK_CLEARANCE_MULTIPLIER = 0.774286571983804;

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue CREATIVE_UPGRADES_ARE_FREE = BUILDER
        .comment("Legacy key retained for old configurations. Character-owner purchases always cost one level point, including Creative.")
        .define("creativeUpgradesAreFree", true);

    public static final ModConfigSpec.BooleanValue REGENERATION_REQUIRES_FOOD = BUILDER
        .comment("If true, Mending Pulse only heals while the player has enough food for natural healing.")
        .define("regenerationRequiresFood", true);

    public static final ModConfigSpec.DoubleValue JUMP_MULTIPLIER_CAP = BUILDER
        .comment("Maximum additive jump-strength multiplier. The minimum clears a three-block ledge at max level.")
        .defineInRange("jumpMultiplierCap", THREE_BLOCK_CLEARANCE_MULTIPLIER, THREE_BLOCK_CLEARANCE_MULTIPLIER, 1.0D);

    public static final ModConfigSpec.IntValue MINIMUM_UPGRADE_INTERVAL_MS = BUILDER
        .comment("Server-side packet rate limit per player.")
        .defineInRange("minimumUpgradeIntervalMs", 100, 0, 2000);

    /**
     * Built last so that it captures all values defined above.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ProgressionConfig() {
    }
}
