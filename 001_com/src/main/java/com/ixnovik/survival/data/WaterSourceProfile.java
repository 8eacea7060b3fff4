/*
 * Describes what a water source yields when drawn from, as loaded from data: its quality, portion
 * count, contamination, source type, whether a fluid capability is needed, and an audit reason.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import net.minecraft.util.ExtraCodecs;

public record WaterSourceProfile(
        WaterQuality quality,
        int portions,
        float contamination,
        String sourceType,
        boolean requiresFluidCapability,
        String auditReason) {
    /**
     * Quality, portions, source_type and audit_reason must be present; NON_NEGATIVE_INT rejects
     * negative portions and NON_EMPTY_STRING rejects empty strings, while contamination and the
     * capability flag default to 0 and false.
     */
    private static final Codec<WaterSourceProfile> RAW = RecordCodecBuilder.create(instance -> instance.group(
            DtcCodecs.enumCodec(WaterQuality.class).fieldOf("quality").forGetter(WaterSourceProfile::quality),
            ExtraCodecs.NON_NEGATIVE_INT.fieldOf("portions").forGetter(WaterSourceProfile::portions),
            Codec.FLOAT.optionalFieldOf("contamination", 0f).forGetter(WaterSourceProfile::contamination),
            ExtraCodecs.NON_EMPTY_STRING.fieldOf("source_type").forGetter(WaterSourceProfile::sourceType),
            Codec.BOOL.optionalFieldOf("requires_fluid_capability", false).forGetter(WaterSourceProfile::requiresFluidCapability),
            ExtraCodecs.NON_EMPTY_STRING.fieldOf("audit_reason").forGetter(WaterSourceProfile::auditReason)
    ).apply(instance, WaterSourceProfile::new));

    /**
     * After decoding, rejects NaN, infinite or out-of-range contamination, and encodes profiles
     * unchanged.
     */
    public static final Codec<WaterSourceProfile> CODEC = RAW.comapFlatMap(profile ->
            !Float.isFinite(profile.contamination) || profile.contamination < 0f || profile.contamination > 1f
                    ? DataResult.error(() -> "contamination must be between 0 and 1")
                    : DataResult.success(profile), Function.identity());
}
