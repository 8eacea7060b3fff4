/*
 * Defines the server config spec in one static initializer: the registry audit switch, per-second
 * hydration and fullness drains, stamina-recovery costs, drinking and bow timings, and armor
 * quality slot counts, building SPEC only after every entry exists. The legacy drain and reading
 * keys are still defined, so saved files keep validating, but this class never reads their values,
 * and bookReadExperience returns the fixed constant instead. slotsForQuality maps a 1-based
 * quality onto the slot list with clamping.
 */
package com.ixnovik.survival.config;

import java.util.List;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

/**
 * Server-side tunables. Drains are expressed per second.
 */
public final class SurvivalConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue STRICT_REGISTRY_AUDIT;
    public static final ModConfigSpec.BooleanValue REPLACE_VANILLA_INVENTORY;
    public static final ModConfigSpec.DoubleValue BASE_HYDRATION_DRAIN;
    public static final ModConfigSpec.DoubleValue BASE_FULLNESS_DRAIN;
    public static final ModConfigSpec.DoubleValue STAMINA_RECOVERY_HYDRATION_COST;
    public static final ModConfigSpec.DoubleValue STAMINA_RECOVERY_FULLNESS_COST;
    // Legacy configuration keys kept as inert compatibility readers only.
    public static final ModConfigSpec.DoubleValue LEGACY_BASE_HYDRATION_DRAIN;
    public static final ModConfigSpec.DoubleValue LEGACY_BASE_FULLNESS_DRAIN;
    public static final ModConfigSpec.IntValue ENVIRONMENT_INTERVAL;
    public static final ModConfigSpec.IntValue DIRECT_DRINK_TICKS;
    public static final ModConfigSpec.IntValue DIRECT_DRINK_COOLDOWN;
    public static final ModConfigSpec.DoubleValue BOW_SHOT_STAMINA_COST;
    public static final ModConfigSpec.IntValue BOW_SHOT_STAMINA_REGEN_DELAY;

    /**
     * Also the default of the legacy bookReadExperience key and the value bookReadExperience
     * returns.
     */
    public static final int DEFAULT_BOOK_READ_EXPERIENCE = 50; // fixed character XP base per publication
    public static final ModConfigSpec.IntValue BOOK_READ_EXPERIENCE;
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> QUALITY_SLOTS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Keys pushed here are nested under the audit, engine and armor sections in turn; each pop
        // must match a push, or later keys land in the wrong section.
        builder.push("audit");
        STRICT_REGISTRY_AUDIT = builder.comment("Fail server startup when a consumable or relevant armor has no effective profile.")
                .define("strictRegistryAudit", true);
        builder.pop();

        builder.push("engine");
        // The upper bound of 1.0 per second would empty a full 100 in 100 seconds.
        BASE_HYDRATION_DRAIN = builder
                .comment(
                        "Hydration lost per second (100 = full): 40 per hour like the reference, 2.5 hours at rest.",
                        "Heat raises it; effort costs extra through recovered stamina (below).")
                .defineInRange("hydrationDrainPerSecond", 0.0111D, 0.0D, 1.0D);
        // The default 0.00833 is about three quarters of the hydration default, so fullness falls
        // about 25% slower at rest.
        BASE_FULLNESS_DRAIN = builder
                .comment(
                        "Fullness lost per second (100 = full): 30 per hour like the reference, 3.3 hours at rest.",
                        "Cold raises it; effort costs extra through recovered stamina (below).")
                .defineInRange("fullnessDrainPerSecond", 0.00833D, 0.0D, 1.0D);
        // The cost grows linearly: recovering 20 stamina at the default costs 20 × 0.00453 ≈ 0.09
        // hydration.
        STAMINA_RECOVERY_HYDRATION_COST = builder
                .comment(
                        "Hydration paid per stamina point really recovered, like the reference (a full 100-point refill: 0.45).",
                        "Reduced by the Efficient Sustenance skill; never charged for stamina that was not recovered.")
                .defineInRange("staminaRecoveryHydrationCost", 0.00453D, 0.0D, 1.0D);
        STAMINA_RECOVERY_FULLNESS_COST = builder
                .comment(
                        "Fullness paid per stamina point really recovered, like the reference (a full 100-point refill: 0.41).")
                .defineInRange("staminaRecoveryFullnessCost", 0.00408D, 0.0D, 1.0D);
        // Historical keys. Saved values remain accepted but no longer control the drain.
        LEGACY_BASE_HYDRATION_DRAIN = builder
                .comment(
                        "Legacy compatibility key; its saved value no longer controls the drain.",
                        "The hydration drain is set by hydrationDrainPerSecond.")
                .defineInRange("baseHydrationDrainPerSecond", 0.0025D, 0.0D, 1.0D);
        LEGACY_BASE_FULLNESS_DRAIN = builder
                .comment(
                        "Legacy compatibility key; its saved value no longer controls the drain.",
                        "The fullness drain is set by fullnessDrainPerSecond.")
                .defineInRange("baseFullnessDrainPerSecond", 0.0018D, 0.0D, 1.0D);
        ENVIRONMENT_INTERVAL = builder.defineInRange("environmentSampleIntervalTicks", 20, 5, 200);
        DIRECT_DRINK_TICKS = builder.defineInRange("directDrinkUseTicks", 24, 8, 100);
        // A cooldown of 0 ticks is allowed, while the drinking use time has a floor of 8 ticks.
        DIRECT_DRINK_COOLDOWN = builder.defineInRange("directDrinkCooldownTicks", 40, 0, 400);
        BOW_SHOT_STAMINA_COST = builder
                .comment(
                        "Server-authoritative stamina paid once when a bow/crossbow projectile is actually spawned.",
                        "Kept strictly positive so book reductions/refunds can never manufacture stamina from a free shot.")
                .defineInRange("bowShotStaminaCost", 5.0D, 0.1D, 100.0D);
        BOW_SHOT_STAMINA_REGEN_DELAY = builder
                .comment("Stamina regeneration delay, in ticks, after an actual bow/crossbow shot.")
                .defineInRange("bowShotStaminaRegenDelayTicks", 24, 0, 400);
        // Historical key retained for compatibility; its value no longer controls gameplay.
        BOOK_READ_EXPERIENCE = builder
                .comment(
                        "Legacy compatibility key; its saved value no longer controls reading rewards.",
                        "Each consumed publication submits a fixed 50 character XP base. No vanilla XP; creative reads award none.")
                .defineInRange("bookReadExperience", DEFAULT_BOOK_READ_EXPERIENCE, 1, 10_000);
        builder.pop();

        builder.push("armor");
        // Each element must be an Integer from 0 to 4; the first element belongs to Q1.
        QUALITY_SLOTS = builder.comment("Q1..Q6 modification slot counts").defineList(
                "qualitySlots",
                List.of(1, 1, 2, 2, 3, 4),
                () -> 1,
                value -> value instanceof Integer number && number >= 0 && number <= 4);
        builder.pop();

        // Defined after the armor section is popped, so this key sits at the top level of the
        // file.
        REPLACE_VANILLA_INVENTORY = builder.comment("Use the unified survival inventory for the vanilla inventory key as well as the dedicated Tab key.")
                .define("replaceVanillaInventory", true);

        SPEC = builder.build();
    }

    private SurvivalConfig() {
    }

    /**
     * Returns the constant rather than BOOK_READ_EXPERIENCE.get(), so editing that key never
     * changes the reward.
     */
    public static int bookReadExperience() {
        return DEFAULT_BOOK_READ_EXPERIENCE;
    }

    public static int slotsForQuality(int quality) {
        // Reads the list on every call rather than keeping a copy.
        List<? extends Integer> values = QUALITY_SLOTS.get();
        // Quality is 1-based and clamped to the list: with the default [1, 1, 2, 2, 3, 4], quality
        // 3 reads index 2 and gives 2, quality 0 or below reads index 0 and gives 1, and quality 9
        // reads index 5 and gives 4.
        return values.get(Math.max(0, Math.min(values.size() - 1, quality - 1)));
    }
}
