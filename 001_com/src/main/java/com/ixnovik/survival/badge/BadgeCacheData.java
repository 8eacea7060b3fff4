/*
 * Stored form of a player's badge bits and their revision, encoded through a map codec and checked
 * in the compact constructor.
 */
package com.ixnovik.survival.badge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/** Persisted badge status bits with their revision. */
public record BadgeCacheData(int schemaVersion, int bits, long revision) {
    public static final int CURRENT_SCHEMA = 1;
    public static final BadgeCacheData EMPTY = new BadgeCacheData(CURRENT_SCHEMA, 0, 0L);
    /**
     * If schema_version or revision is missing, they fall back to 1 and 0. The bits field is
     * required and must lie in 0..15.
     */
    public static final MapCodec<BadgeCacheData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(BadgeCacheData::schemaVersion),
        ExtraCodecs.intRange(0, BadgeStatus.VALID_MASK).fieldOf("bits").forGetter(BadgeCacheData::bits),
        Codec.LONG.optionalFieldOf("revision", 0L).forGetter(BadgeCacheData::revision)
    ).apply(instance, BadgeCacheData::new));

    public BadgeCacheData {
        if (schemaVersion != CURRENT_SCHEMA) throw new IllegalArgumentException("unsupported badge cache schema");
        // A BadgeStatus is built here only for its range check; the object itself is discarded.
        new BadgeStatus(bits);
        if (revision < 0L) throw new IllegalArgumentException("revision must be non-negative");
    }

    public BadgeStatus status() { return new BadgeStatus(bits); }
}
