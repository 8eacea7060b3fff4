/*
 * Holds a water container's contents as an immutable value and converts it to and from saved data
 * and network buffers. Saved data is read through RAW and then validate, which rejects
 * out-of-range capacity, portions or contamination and lifts older schema numbers to the current
 * one. Each change returns a new instance stamped with CURRENT_SCHEMA. Boil and filter also prefix
 * the source type with the latest treatment.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record WaterContainerData(
        int schemaVersion,
        WaterQuality quality,
        int portions,
        int capacity,
        String sourceType,
        float contamination) {
    public static final int CURRENT_SCHEMA = 1;
    static final int MAX_SOURCE_TYPE_LENGTH = 128;
    private static final String BOILED_PREFIX = "boiled:";
    private static final String FILTERED_PREFIX = "filtered:";

    public static final WaterContainerData EMPTY = new WaterContainerData(
            CURRENT_SCHEMA, WaterQuality.CLEAN, 0, 4, "empty", 0f);

    /**
     * Every field is optional and falls back to the default given here, so an empty map decodes to
     * CLEAN water, 0 of 4 portions, source "unknown" and no contamination.
     */
    private static final Codec<WaterContainerData> RAW = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(WaterContainerData::schemaVersion),
            DtcCodecs.enumCodec(WaterQuality.class).optionalFieldOf("quality", WaterQuality.CLEAN).forGetter(WaterContainerData::quality),
            Codec.INT.optionalFieldOf("portions", 0).forGetter(WaterContainerData::portions),
            Codec.INT.optionalFieldOf("capacity", 4).forGetter(WaterContainerData::capacity),
            Codec.STRING.optionalFieldOf("source_type", "unknown").forGetter(WaterContainerData::sourceType),
            Codec.FLOAT.optionalFieldOf("contamination", 0f).forGetter(WaterContainerData::contamination)
    ).apply(instance, WaterContainerData::new));

    /**
     * Decoding runs validate on the RAW result, while encoding passes the value through unchanged,
     * so only reads are range-checked.
     */
    public static final Codec<WaterContainerData> CODEC = RAW.comapFlatMap(
            WaterContainerData::validate, Function.identity());

    /**
     * Field order here fixes the wire layout. Unlike CODEC, this path reads the numbers as sent
     * and clamps only the quality index: 9 becomes CLEAN (index 5) and -3 becomes NATURAL (index
     * 0).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterContainerData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WaterContainerData::schemaVersion,
            ByteBufCodecs.VAR_INT.map(value -> WaterQuality.values()[Math.max(0,
                    Math.min(value, WaterQuality.values().length - 1))], WaterQuality::ordinal),
            WaterContainerData::quality,
            ByteBufCodecs.VAR_INT, WaterContainerData::portions,
            ByteBufCodecs.VAR_INT, WaterContainerData::capacity,
            ByteBufCodecs.STRING_UTF8, WaterContainerData::sourceType,
            ByteBufCodecs.FLOAT, WaterContainerData::contamination,
            WaterContainerData::new);

    /**
     * Runs for every instance, including codec reads, so a null or blank source becomes "unknown"
     * and longer strings are cut to 128 characters.
     */
    public WaterContainerData {
        sourceType = normalizeSourceType(sourceType);
    }

    private static DataResult<WaterContainerData> validate(WaterContainerData value) {
        if (value.capacity < 1 || value.capacity > 64) return DataResult.error(() -> "capacity must be 1..64");
        if (value.portions < 0 || value.portions > value.capacity) return DataResult.error(() -> "portions outside capacity");
        if (!Float.isFinite(value.contamination) || value.contamination < 0f || value.contamination > 1f) {
            return DataResult.error(() -> "contamination must be between 0 and 1");
        }
        // An older schema number is rewritten to CURRENT_SCHEMA with the other fields kept, and a
        // newer number passes as is.
        return DataResult.success(value.schemaVersion < CURRENT_SCHEMA
                ? new WaterContainerData(CURRENT_SCHEMA, value.quality, value.portions, value.capacity,
                        value.sourceType, value.contamination)
                : value);
    }

    public boolean isEmpty() { return portions == 0; }
    public boolean isFull() { return portions >= capacity; }

    /**
     * Takes the count as given, since range checks happen only in validate when reading through
     * CODEC.
     */
    public WaterContainerData withPortions(int newPortions) {
        return new WaterContainerData(CURRENT_SCHEMA, quality, newPortions, capacity, sourceType, contamination);
    }

    public WaterContainerData fill(WaterQuality fillQuality, String fillSourceType, float fillContamination) {
        return new WaterContainerData(CURRENT_SCHEMA, fillQuality, capacity, capacity, fillSourceType, fillContamination);
    }

    /**
     * An empty container returns this same instance rather than going negative.
     */
    public WaterContainerData consumeOne() { return isEmpty() ? this : withPortions(portions - 1); }

    /**
     * Quality moves one step by boiledStep and contamination is capped at 0.08, so STAGNANT at 0.3
     * becomes BOILED at 0.08. If neither changes, as for BOILED at 0.05, the same instance comes
     * back and the source type keeps its old prefix.
     */
    public WaterContainerData boil() {
        WaterQuality nextQuality = quality.boiledStep();
        float nextContamination = Math.min(contamination, 0.08f);
        if (nextQuality == quality && Float.compare(nextContamination, contamination) == 0) return this;
        return new WaterContainerData(CURRENT_SCHEMA, nextQuality, portions, capacity,
                treatedSourceType(BOILED_PREFIX, sourceType), nextContamination);
    }

    /**
     * Works like boil with a lower cap of 0.015, so BOILED at 0.08 becomes FILTERED at 0.015 and
     * the source becomes "filtered:" plus the bare source.
     */
    public WaterContainerData filter() {
        WaterQuality nextQuality = quality.filteredStep();
        float nextContamination = Math.min(contamination, 0.015f);
        if (nextQuality == quality && Float.compare(nextContamination, contamination) == 0) return this;
        return new WaterContainerData(CURRENT_SCHEMA, nextQuality, portions, capacity,
                treatedSourceType(FILTERED_PREFIX, sourceType), nextContamination);
    }

    /**
     * Strips any chain of treatment prefixes so only the latest treatment is recorded: with prefix
     * "boiled:", "filtered:boiled:river" becomes "boiled:river". The bare source is then cut to
     * fit after the prefix, 121 characters for "boiled:", keeping the result within 128.
     */
    private static String treatedSourceType(String prefix, String stored) {
        String normalized = normalizeSourceType(stored);
        String provenance = normalized;
        boolean changed;
        do {
            changed = false;
            if (provenance.startsWith(BOILED_PREFIX)) {
                provenance = provenance.substring(BOILED_PREFIX.length());
                changed = true;
            } else if (provenance.startsWith(FILTERED_PREFIX)) {
                provenance = provenance.substring(FILTERED_PREFIX.length());
                changed = true;
            }
        } while (changed);
        // Normalizes again because stripping can leave blank text, which becomes "unknown", or
        // leading spaces.
        provenance = normalizeSourceType(provenance);
        int budget = MAX_SOURCE_TYPE_LENGTH - prefix.length();
        return prefix + provenance.substring(0, Math.min(provenance.length(), budget));
    }

    private static String normalizeSourceType(String value) {
        String source = value == null || value.isBlank() ? "unknown" : value.strip();
        return source.substring(0, Math.min(source.length(), MAX_SOURCE_TYPE_LENGTH));
    }
}
