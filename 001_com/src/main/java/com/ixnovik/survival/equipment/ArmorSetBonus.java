/*
 * Holds a full-set bonus read from data: an id, the outer slots a set must fill, and nine amounts,
 * each capped in the constructor. A bonus is either present, with an id and at least two required
 * slots, or empty, with no id, no slots and all amounts zero. atTier scales every amount by one
 * factor derived from the quality level. An empty bonus always yields Values.NONE.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.data.DtcCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;

/** Data-authored full-set rewards, scaled by the set's quality tier. */
public record ArmorSetBonus(
        String bonusId,
        Set<OuterEquipmentSlot> requiredSlots,
        float physicalProtection,
        float heatProtection,
        float coldProtection,
        float wetnessProtection,
        float dryingRate,
        float staminaEfficiency,
        float movementMultiplier,
        float noiseReduction,
        float fallProtection) {
    /**
     * The canonical empty bonus. It passes the constructor because its id, its slots and its total
     * are all empty or zero.
     */
    public static final ArmorSetBonus NONE = new ArmorSetBonus("", Set.of(),
            0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F);
    /**
     * Every field is optional, so an empty object decodes to a value equal to NONE. Required slots
     * are read as a list, so duplicates collapse into the set, and they are written back in the
     * set's iteration order.
     */
    public static final Codec<ArmorSetBonus> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.STRING.optionalFieldOf("bonus_id", "").forGetter(ArmorSetBonus::bonusId),
                    DtcCodecs.enumCodec(OuterEquipmentSlot.class).listOf()
                            .optionalFieldOf("required_slots", List.of())
                            .forGetter(bonus -> List.copyOf(bonus.requiredSlots())),
                    Codec.FLOAT.optionalFieldOf("physical_protection", 0F)
                            .forGetter(ArmorSetBonus::physicalProtection),
                    Codec.FLOAT.optionalFieldOf("heat_protection", 0F)
                            .forGetter(ArmorSetBonus::heatProtection),
                    Codec.FLOAT.optionalFieldOf("cold_protection", 0F)
                            .forGetter(ArmorSetBonus::coldProtection),
                    Codec.FLOAT.optionalFieldOf("wetness_protection", 0F)
                            .forGetter(ArmorSetBonus::wetnessProtection),
                    Codec.FLOAT.optionalFieldOf("drying_rate", 0F)
                            .forGetter(ArmorSetBonus::dryingRate),
                    Codec.FLOAT.optionalFieldOf("stamina_efficiency", 0F)
                            .forGetter(ArmorSetBonus::staminaEfficiency),
                    Codec.FLOAT.optionalFieldOf("movement_multiplier", 0F)
                            .forGetter(ArmorSetBonus::movementMultiplier),
                    Codec.FLOAT.optionalFieldOf("noise_reduction", 0F)
                            .forGetter(ArmorSetBonus::noiseReduction),
                    Codec.FLOAT.optionalFieldOf("fall_protection", 0F)
                            .forGetter(ArmorSetBonus::fallProtection))
                    .apply(instance, (id, requiredSlots, physical, heat, cold, wetness,
                            drying, stamina, movement, noise, fall) -> new ArmorSetBonus(id,
                            Set.copyOf(requiredSlots), physical, heat, cold, wetness,
                            drying, stamina, movement, noise, fall)));

    public ArmorSetBonus {
        // An id made only of whitespace trims to empty and so counts as no bonus.
        bonusId = bonusId == null ? "" : bonusId.trim();
        requiredSlots = Set.copyOf(requiredSlots);
        // NaN fails every comparison in the cap check below and would slip past it. A single
        // non-finite term makes this total non-finite, so this check must come first. The total is
        // reused below for the empty-bonus test.
        float total = physicalProtection + heatProtection + coldProtection
                + wetnessProtection + dryingRate + staminaEfficiency + movementMultiplier
                + noiseReduction + fallProtection;
        if (!Float.isFinite(total)) {
            throw new IllegalArgumentException("non-finite armor set bonus");
        }
        // The caps are 0.12 for physical protection and stamina efficiency, 0.08 for movement and
        // 0.20 for the rest. Negative amounts are rejected as well.
        if (physicalProtection < 0F || physicalProtection > 0.12F
                || heatProtection < 0F || heatProtection > 0.20F
                || coldProtection < 0F || coldProtection > 0.20F
                || wetnessProtection < 0F || wetnessProtection > 0.20F
                || dryingRate < 0F || dryingRate > 0.20F
                || staminaEfficiency < 0F || staminaEfficiency > 0.12F
                || movementMultiplier < 0F || movementMultiplier > 0.08F
                || noiseReduction < 0F || noiseReduction > 0.20F
                || fallProtection < 0F || fallProtection > 0.20F) {
            throw new IllegalArgumentException("armor set bonus exceeds permanent safety caps");
        }
        boolean present = !bonusId.isEmpty();
        if (present != !requiredSlots.isEmpty()) {
            throw new IllegalArgumentException(
                    "set bonus id and required slots must either both exist or both be empty");
        }
        // Together with the previous check, a present bonus needs two or more required slots. A
        // single slot throws.
        if (present && requiredSlots.size() < 2) {
            throw new IllegalArgumentException("a full-set bonus must require at least two real slots");
        }
        // All amounts are non-negative by this point, so a zero total means every amount is zero.
        if (!present && total != 0F) {
            throw new IllegalArgumentException("empty set bonus cannot carry effects");
        }
    }

    public boolean present() {
        return !bonusId.isEmpty();
    }

    /** Q1 receives 50%; each later tier adds 10%, reaching 100% at Q6. */
    public Values atTier(EquipmentQuality quality) {
        if (!present()) {
            return Values.NONE;
        }
        // Example: Q1 gives 0.5, Q3 gives 0.7 and Q6 gives 1.0, so a 0.20 heat bonus becomes 0.10
        // at Q1. Float rounding can leave the factor slightly off the round value.
        float scale = 0.5F + ((quality.level() - 1) * 0.10F);
        return new Values(physicalProtection * scale, heatProtection * scale,
                coldProtection * scale, wetnessProtection * scale, dryingRate * scale,
                staminaEfficiency * scale, movementMultiplier * scale,
                noiseReduction * scale, fallProtection * scale);
    }

    public record Values(float physicalProtection, float heatProtection,
            float coldProtection, float wetnessProtection, float dryingRate,
            float staminaEfficiency, float movementMultiplier,
            float noiseReduction, float fallProtection) {
        public static final Values NONE = new Values(0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F);
    }
}
