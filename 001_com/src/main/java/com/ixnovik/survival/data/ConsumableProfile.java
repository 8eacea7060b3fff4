/*
 * Describes what consuming an item does and is decoded from data in two stages. RAW_CODEC reads
 * the fields and fills in defaults for the optional ones. CODEC then runs validate() on each
 * decoded value to enforce the numeric ranges that the field codecs leave open.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record ConsumableProfile(
    ConsumableType type,
    VitalEffects vitals,
    TimedBonuses timedBonuses,
    float diseaseRisk,
    List<Identifier> treatments,
    List<ProfileEffect> effects,
    float consumeSeconds,
    Optional<Identifier> remainder,
    int qualityTier,
    String auditReason
) {

	/**
	 * Optional fields fall back to empty vitals and bonuses, zero disease risk, empty lists, 1.6
	 * consume seconds and tier 1. quality_tier must lie in 0..6, and audit_reason must be present
	 * and non-empty.
	 */
	private static final Codec<ConsumableProfile> RAW_CODEC = RecordCodecBuilder.create(instance ->
		instance.group(
			DtcCodecs.enumCodec(ConsumableType.class).fieldOf("type").forGetter(ConsumableProfile::type),
			VitalEffects.CODEC.optionalFieldOf("vitals", VitalEffects.EMPTY).forGetter(ConsumableProfile::vitals),
			TimedBonuses.CODEC.optionalFieldOf("timed_bonuses", TimedBonuses.EMPTY).forGetter(ConsumableProfile::timedBonuses),
			Codec.FLOAT.optionalFieldOf("disease_risk", 0F).forGetter(ConsumableProfile::diseaseRisk),
			Identifier.CODEC.listOf().optionalFieldOf("treatments", List.of()).forGetter(ConsumableProfile::treatments),
			ProfileEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(ConsumableProfile::effects),
			Codec.FLOAT.optionalFieldOf("consume_seconds", 1.6F).forGetter(ConsumableProfile::consumeSeconds),
            Identifier.CODEC.optionalFieldOf("remainder").forGetter(ConsumableProfile::remainder),
			ExtraCodecs.intRange(0, 6).optionalFieldOf("quality_tier", 1).forGetter(ConsumableProfile::qualityTier),
			ExtraCodecs.NON_EMPTY_STRING.fieldOf("audit_reason").forGetter(ConsumableProfile::auditReason)
		).apply(instance, ConsumableProfile::new)
	);

	/**
	 * comapFlatMap validates only while decoding; encoding passes the value through unchanged, so
	 * a profile built in code with out-of-range values still serializes.
	 */
	public static final Codec<ConsumableProfile> CODEC = RAW_CODEC.comapFlatMap(ConsumableProfile::validate, value -> value);

    public ConsumableProfile(
        ConsumableType type,
        VitalEffects vitals,
        TimedBonuses timedBonuses,
        float diseaseRisk,
        List<Identifier> treatments,
        List<ProfileEffect> effects,
        float consumeSeconds,
        Optional<Identifier> remainder,
        int qualityTier,
        String auditReason
    ) {
        // The lists are copied before being stored, so later changes to the caller's lists do not
        // reach the record; List.copyOf also throws on a null list or null elements.
        treatments = List.copyOf(treatments);
        effects = List.copyOf(effects);
        this.type = type;
        this.vitals = vitals;
        this.timedBonuses = timedBonuses;
        this.diseaseRisk = diseaseRisk;
        this.treatments = treatments;
        this.effects = effects;
        this.consumeSeconds = consumeSeconds;
        this.remainder = remainder;
        this.qualityTier = qualityTier;
        this.auditReason = auditReason;
    }

	private static DataResult<ConsumableProfile> validate(ConsumableProfile profile) {
		// NaN is caught by Float.isFinite first, because every NaN comparison is false and would
		// otherwise slip past both range checks; 1.5 is rejected, while 0 and 1.0 are accepted.
		if (!Float.isFinite(profile.diseaseRisk) || profile.diseaseRisk < 0F || profile.diseaseRisk > 1F) {
			return DataResult.error(() -> "disease_risk must be between 0 and 1");
		}
		if (!Float.isFinite(profile.consumeSeconds) || profile.consumeSeconds < 0F || profile.consumeSeconds > 60F) {
			return DataResult.error(() -> "consume_seconds must be between 0 and 60");
		}
		// NON_EMPTY_STRING already refuses an empty string, but a whitespace-only reason such as a
		// single space passes it and is rejected here.
		if (profile.auditReason.isBlank()) {
			return DataResult.error(() -> "audit_reason must not be blank");
		}
		return DataResult.success(profile);
	}
}
