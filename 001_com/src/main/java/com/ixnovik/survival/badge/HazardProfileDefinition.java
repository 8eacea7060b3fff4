/*
 * Holds the JSON shape of one hazard profile, decoded by CODEC from snake_case keys that are all
 * required. The badge is given as an item id and is resolved to a badge type later, when the
 * catalog is built.
 */
package com.ixnovik.survival.badge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Versioned content rule read from hazard profile JSON. */
public record HazardProfileDefinition(
        int schemaVersion,
        String profileId,
        String biomeId,
        String requiredBadgeItemId,
        int warningTicks,
        double exposurePerTick,
        double protectedDecayPerTick,
        double maximumExposure) {
    /**
     * Only warning_ticks is range-checked here: a value outside 1 to 72000 fails decoding. The
     * codec does not check schema_version or the three doubles, so negative or non-finite rates
     * can reach validation.
     */
    public static final Codec<HazardProfileDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(HazardProfileDefinition::schemaVersion),
            Codec.STRING.fieldOf("profile_id").forGetter(HazardProfileDefinition::profileId),
            Codec.STRING.fieldOf("biome_id").forGetter(HazardProfileDefinition::biomeId),
            Codec.STRING.fieldOf("required_badge_item_id")
                    .forGetter(HazardProfileDefinition::requiredBadgeItemId),
            Codec.intRange(1, 72_000).fieldOf("warning_ticks")
                    .forGetter(HazardProfileDefinition::warningTicks),
            Codec.DOUBLE.fieldOf("exposure_per_tick")
                    .forGetter(HazardProfileDefinition::exposurePerTick),
            Codec.DOUBLE.fieldOf("protected_decay_per_tick")
                    .forGetter(HazardProfileDefinition::protectedDecayPerTick),
            Codec.DOUBLE.fieldOf("maximum_exposure")
                    .forGetter(HazardProfileDefinition::maximumExposure))
            .apply(instance, HazardProfileDefinition::new));
}
