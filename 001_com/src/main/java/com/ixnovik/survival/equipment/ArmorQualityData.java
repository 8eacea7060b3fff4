/*
 * Records the basis used to scale an armor item's durability by quality: the item id, its native
 * maximum damage, the applied quality, the resulting maximum and a weight-class name. The codec
 * persists it, and the stream codec sends it over the network. Both build the record through the
 * constructor, which rejects any applied maximum that disagrees with EquipmentTier's computation.
 * owns tells callers whether a stored basis still matches a stack's current id and maxima.
 */
package com.ixnovik.survival.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * Persisted armor quality basis bound to both the canonical item id and the
 * exact maximum damage and weight descriptors used when scaling was applied.
 */
public record ArmorQualityData(
        int schema,
        String itemId,
        int nativeMaximum,
        int appliedQuality,
        int appliedMaximum,
        String appliedClass) {
    public static final int CURRENT_SCHEMA = 1;
    /**
     * These ranges repeat the constructor's limits, so bad values fail while decoding. applied_max
     * is only range-checked here; its match with the formula is enforced in the constructor.
     */
    public static final Codec<ArmorQualityData> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    ExtraCodecs.intRange(1, CURRENT_SCHEMA).fieldOf("schema")
                            .forGetter(ArmorQualityData::schema),
                    ExtraCodecs.NON_EMPTY_STRING.fieldOf("item")
                            .forGetter(ArmorQualityData::itemId),
                    ExtraCodecs.intRange(2, Integer.MAX_VALUE).fieldOf("native_max")
                            .forGetter(ArmorQualityData::nativeMaximum),
                    ExtraCodecs.intRange(1, 6).fieldOf("quality")
                            .forGetter(ArmorQualityData::appliedQuality),
                    ExtraCodecs.intRange(2, Integer.MAX_VALUE).fieldOf("applied_max")
                            .forGetter(ArmorQualityData::appliedMaximum),
                    Codec.STRING.fieldOf("weight_class")
                            .forGetter(ArmorQualityData::appliedClass))
                    .apply(instance, ArmorQualityData::new));
    /**
     * The stream codec applies no range checks, so bad network values are rejected only when the
     * constructor throws.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorQualityData> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ArmorQualityData::schema,
                    ByteBufCodecs.STRING_UTF8, ArmorQualityData::itemId,
                    ByteBufCodecs.VAR_INT, ArmorQualityData::nativeMaximum,
                    ByteBufCodecs.VAR_INT, ArmorQualityData::appliedQuality,
                    ByteBufCodecs.VAR_INT, ArmorQualityData::appliedMaximum,
                    ByteBufCodecs.STRING_UTF8, ArmorQualityData::appliedClass,
                    ArmorQualityData::new);

    public ArmorQualityData {
        // Example: a record cannot hold appliedMaximum 100 unless
        // EquipmentTier.nativeMaximumDamage returns 100 for this nativeMaximum and quality.
        if (schema != CURRENT_SCHEMA || itemId == null || itemId.isBlank() || nativeMaximum < 2
                || appliedQuality < 1 || appliedQuality > 6
                || appliedMaximum != EquipmentTier.nativeMaximumDamage(nativeMaximum, appliedQuality)) {
            throw new IllegalArgumentException("invalid armor quality basis");
        }
        if (appliedClass == null) {
            throw new IllegalArgumentException("missing armor weight class");
        }
        // The result is discarded; the call only makes the constructor throw for a name
        // WeightClass.valueOf does not accept.
        WeightClass.valueOf(appliedClass);
    }

    boolean owns(String nativeItemId, int expectedNativeMaximum, int expectedAppliedMaximum) {
        return itemId.equals(nativeItemId)
                && nativeMaximum == expectedNativeMaximum
                && appliedMaximum == expectedAppliedMaximum;
    }
}
