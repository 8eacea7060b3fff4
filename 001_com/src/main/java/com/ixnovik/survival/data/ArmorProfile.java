/*
 * Describes one armor item's stat profile and reads it from data through a codec in which every
 * field has a default except the required non-empty audit_reason. The codec nests a map codec for
 * the first sixteen fields, which builds a profile through the sixteen-argument constructor,
 * inside an outer codec that adds native_protection_policy and rebuilds the full record. Every
 * value, whether decoded or constructed directly, passes through the compact constructor's checks.
 */
package com.ixnovik.survival.data;

import com.ixnovik.survival.equipment.ArmorSetBonus;
import com.ixnovik.survival.equipment.NativeProtectionPolicy;
import com.ixnovik.survival.equipment.WeightClass;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

public record ArmorProfile(float physicalProtection,
                           float weight, float insulation, float cooling,
                           float wetnessProtection, float dryingRate, float noiseDelta,
                           float staminaBurden, float movementMultiplier,
                           int pocketSlots,
                           int defaultQuality,
                           int itemModSlotCap,
                           WeightClass weightClass, String setId,
                           ArmorSetBonus setBonus, String auditReason,
                           NativeProtectionPolicy nativeProtectionPolicy) {
    /**
     * Decodes the sixteen original fields; the profile it builds carries INHERIT_SAFE until the
     * outer codec replaces the policy. Integer fields are range-checked here: pocket_slots 0 to
     * 12, default_quality 1 to 6, item_mod_slot_cap 0 to 4.
     */
    private static final MapCodec<ArmorProfile> LEGACY_FIELDS = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("physical_protection", 0F).forGetter(ArmorProfile::physicalProtection),
            Codec.FLOAT.optionalFieldOf("weight", 0F).forGetter(ArmorProfile::weight),
            Codec.FLOAT.optionalFieldOf("insulation", 0F).forGetter(ArmorProfile::insulation),
            Codec.FLOAT.optionalFieldOf("cooling", 0F).forGetter(ArmorProfile::cooling),
            Codec.FLOAT.optionalFieldOf("wetness_protection", 0F).forGetter(ArmorProfile::wetnessProtection),
            Codec.FLOAT.optionalFieldOf("drying_rate", 0F).forGetter(ArmorProfile::dryingRate),
            Codec.FLOAT.optionalFieldOf("noise_delta", 0F).forGetter(ArmorProfile::noiseDelta),
            Codec.FLOAT.optionalFieldOf("stamina_burden", 0F).forGetter(ArmorProfile::staminaBurden),
            Codec.FLOAT.optionalFieldOf("movement_multiplier", 0F).forGetter(ArmorProfile::movementMultiplier),
            ExtraCodecs.intRange(0, 12).optionalFieldOf("pocket_slots", 0).forGetter(ArmorProfile::pocketSlots),
            ExtraCodecs.intRange(1, 6).optionalFieldOf("default_quality", 1).forGetter(ArmorProfile::defaultQuality),
            ExtraCodecs.intRange(0, 4).optionalFieldOf("item_mod_slot_cap", 0).forGetter(ArmorProfile::itemModSlotCap),
            DtcCodecs.enumCodec(WeightClass.class).optionalFieldOf("weight_class", WeightClass.IMPROVISED)
                    .forGetter(ArmorProfile::weightClass),
            Codec.STRING.optionalFieldOf("set_id", "").forGetter(ArmorProfile::setId),
            ArmorSetBonus.CODEC.optionalFieldOf("set_bonus", ArmorSetBonus.NONE)
                    .forGetter(ArmorProfile::setBonus),
            ExtraCodecs.NON_EMPTY_STRING.fieldOf("audit_reason").forGetter(ArmorProfile::auditReason))
            .apply(instance, ArmorProfile::new));
    /**
     * Encoding writes the legacy fields from the whole profile, with the policy beside them in the
     * same map. Decoding copies every legacy field into a new record with the decoded policy,
     * which defaults to INHERIT_SAFE.
     */
    public static final Codec<ArmorProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            LEGACY_FIELDS.forGetter(profile -> profile),
            DtcCodecs.enumCodec(NativeProtectionPolicy.class)
                    .optionalFieldOf("native_protection_policy", NativeProtectionPolicy.INHERIT_SAFE)
                    .forGetter(ArmorProfile::nativeProtectionPolicy))
            .apply(instance, (legacy, policy) -> new ArmorProfile(
                    legacy.physicalProtection, legacy.weight, legacy.insulation, legacy.cooling,
                    legacy.wetnessProtection, legacy.dryingRate, legacy.noiseDelta, legacy.staminaBurden,
                    legacy.movementMultiplier, legacy.pocketSlots, legacy.defaultQuality, legacy.itemModSlotCap,
                    legacy.weightClass, legacy.setId, legacy.setBonus, legacy.auditReason, policy)));
    /**
     * Lets sixteen-argument callers keep working by defaulting the policy to INHERIT_SAFE.
     */
    public ArmorProfile(float physicalProtection, float weight, float insulation,
                        float cooling, float wetnessProtection, float dryingRate,
                        float noiseDelta, float staminaBurden, float movementMultiplier,
                        int pocketSlots, int defaultQuality, int itemModSlotCap,
                        WeightClass weightClass, String setId, ArmorSetBonus setBonus,
                        String auditReason) {
        this(physicalProtection, weight, insulation, cooling, wetnessProtection, dryingRate,
                noiseDelta, staminaBurden, movementMultiplier, pocketSlots, defaultQuality,
                itemModSlotCap, weightClass, setId, setBonus, auditReason,
                NativeProtectionPolicy.INHERIT_SAFE);
    }

    public ArmorProfile {
        // One sum covers all nine floats. Any NaN or infinity makes it non-finite, and so do
        // finite values large enough to overflow, such as two weights near Float.MAX_VALUE.
        if (!Float.isFinite(physicalProtection + weight + insulation + cooling + wetnessProtection
                + dryingRate + noiseDelta + staminaBurden + movementMultiplier)) {
            throw new IllegalArgumentException("Non-finite armor profile");
        }
        // noiseDelta, staminaBurden and movementMultiplier are not floored at zero here;
        // movementMultiplier gets its own range in the next check.
        if (physicalProtection < 0F || weight < 0F || insulation < 0F || cooling < 0F
                || wetnessProtection < 0F || dryingRate < 0F) {
            throw new IllegalArgumentException("Armor profile values must be non-negative");
        }
        // Wetness protection and drying rate may be at most 1, and the movement multiplier must
        // lie between -1 and 0.08 inclusive.
        if (wetnessProtection > 1F || dryingRate > 1F || movementMultiplier < -1F
                || movementMultiplier > 0.08F) {
            throw new IllegalArgumentException("Armor profile protection/movement value outside safe bounds");
        }
        if (weightClass == null) {
            throw new IllegalArgumentException("weightClass must not be null");
        }
        if (nativeProtectionPolicy == null) {
            throw new IllegalArgumentException("nativeProtectionPolicy must not be null");
        }
        // A null set id becomes empty and surrounding whitespace is trimmed, so a blank id counts
        // as no set in the pairing check.
        setId = setId == null ? "" : setId.trim();
        if (setBonus == null) {
            throw new IllegalArgumentException("setBonus must not be null");
        }
        // The id and the bonus must agree: a non-empty id needs a bonus whose present() is true,
        // and an empty id needs one whose present() is false, so a blank id with a present bonus
        // throws.
        if (setId.isEmpty() == setBonus.present()) {
            throw new IllegalArgumentException("set_id and set_bonus must either both exist or both be empty");
        }
    }
}
