/*
 * Persisted hazard exposure for one player: four non-negative, finite exposure values indexed by
 * BadgeType bit index, plus the active biome and the number of ticks spent in it.
 */
package com.ixnovik.survival.badge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/** Persistent per-channel hazard exposure. */
public record HazardExposureData(
    int schemaVersion,
    List<Float> exposures,
    String activeBiomeId,
    int ticksInActiveBiome
) {
    public static final int CURRENT_SCHEMA = 1;
    /**
     * Every field is optional. A missing exposures list becomes four zeros, a missing biome
     * becomes an empty string, and missing ticks become 0; ticks below 0 fail decoding.
     */
    public static final MapCodec<HazardExposureData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(HazardExposureData::schemaVersion),
        Codec.FLOAT.listOf().optionalFieldOf("exposures", List.of(0f, 0f, 0f, 0f)).forGetter(HazardExposureData::exposures),
        Codec.STRING.optionalFieldOf("active_biome_id", "").forGetter(HazardExposureData::activeBiomeId),
        Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks_in_active_biome", 0).forGetter(HazardExposureData::ticksInActiveBiome)
    ).apply(instance, HazardExposureData::new));

    public HazardExposureData {
        if (schemaVersion != CURRENT_SCHEMA) throw new IllegalArgumentException("unsupported hazard exposure schema");
        // The copy makes the record immutable and throws on null entries before the size check
        // runs.
        List<Float> copy = List.copyOf(exposures);
        if (copy.size() != 4) throw new IllegalArgumentException("hazard exposure data needs exactly four channels");
        // NaN, infinite and negative values are all rejected.
        for (float exposure : copy) if (!Float.isFinite(exposure) || exposure < 0f) throw new IllegalArgumentException("invalid hazard exposure");
        // A null biome is normalised to an empty string instead of being rejected.
        activeBiomeId = activeBiomeId == null ? "" : activeBiomeId;
        if (ticksInActiveBiome < 0) throw new IllegalArgumentException("ticksInActiveBiome must be non-negative");
        exposures = copy;
    }

    public static HazardExposureData empty() { return new HazardExposureData(CURRENT_SCHEMA, List.of(0f, 0f, 0f, 0f), "", 0); }
    /**
     * The channel index is the badge's bit index; for example, HEAT reads element 1.
     */
    public float exposure(BadgeType type) { return exposures.get(type.bitIndex()); }
}
