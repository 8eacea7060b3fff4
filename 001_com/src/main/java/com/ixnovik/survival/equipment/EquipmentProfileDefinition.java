/*
 * Raw, data-driven form of an equipment profile as decoded by CODEC, with slots, classes, modes
 * and policy kept as strings. toProfile converts the names to enum constants ignoring case and
 * hands everything to the EquipmentProfile constructor, which applies the cross-field rules. The
 * nested SelectorDefinition and EffectsDefinition records convert the same way. Decoding checks
 * only the field ranges the codecs declare, so a definition can decode yet still fail in toProfile
 * with IllegalArgumentException.
 */
package com.ixnovik.survival.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Field order matches the CODEC group and the canonical constructor used by apply.
 */
public record EquipmentProfileDefinition(
        int schemaVersion,
        String profileId,
        SelectorDefinition selector,
        List<String> outerSlots,
        List<String> climateSlots,
        String setId,
        String weightClass,
        String qualityMode,
        String nativeProtectionPolicy,
        EffectsDefinition effects,
        int itemModSlotCap,
        List<String> allowedModCategories,
        List<String> acquisitionPaths,
        String expectedSemanticSignature
) {
    /**
     * Every field uses fieldOf, so each key is required in the data. The mod slot cap is limited
     * to 0..4 here as well as in EquipmentProfile.
     */
    public static final Codec<EquipmentProfileDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(EquipmentProfileDefinition::schemaVersion),
            Codec.STRING.fieldOf("profile_id").forGetter(EquipmentProfileDefinition::profileId),
            SelectorDefinition.CODEC.fieldOf("selector").forGetter(EquipmentProfileDefinition::selector),
            Codec.STRING.listOf().fieldOf("outer_slots").forGetter(EquipmentProfileDefinition::outerSlots),
            Codec.STRING.listOf().fieldOf("climate_slots").forGetter(EquipmentProfileDefinition::climateSlots),
            Codec.STRING.fieldOf("set_id").forGetter(EquipmentProfileDefinition::setId),
            Codec.STRING.fieldOf("weight_class").forGetter(EquipmentProfileDefinition::weightClass),
            Codec.STRING.fieldOf("quality_mode").forGetter(EquipmentProfileDefinition::qualityMode),
            Codec.STRING.fieldOf("native_protection_policy").forGetter(EquipmentProfileDefinition::nativeProtectionPolicy),
            EffectsDefinition.CODEC.fieldOf("effects").forGetter(EquipmentProfileDefinition::effects),
            Codec.intRange(0, 4).fieldOf("item_mod_slot_cap").forGetter(EquipmentProfileDefinition::itemModSlotCap),
            Codec.STRING.listOf().fieldOf("allowed_mod_categories").forGetter(EquipmentProfileDefinition::allowedModCategories),
            Codec.STRING.listOf().fieldOf("acquisition_paths").forGetter(EquipmentProfileDefinition::acquisitionPaths),
            Codec.STRING.fieldOf("expected_semantic_signature").forGetter(EquipmentProfileDefinition::expectedSemanticSignature)
    ).apply(instance, EquipmentProfileDefinition::new));

    /**
     * Unknown enum names, a bad schema version and every EquipmentProfile rule surface here as
     * IllegalArgumentException, not at decode time.
     */
    public EquipmentProfile toProfile() {
        return new EquipmentProfile(
                schemaVersion,
                profileId,
                selector.toSelector(),
                enumSet(OuterEquipmentSlot.class, outerSlots),
                enumSet(ClimateSlot.class, climateSlots),
                setId,
                enumValue(WeightClass.class, weightClass),
                enumValue(QualityMode.class, qualityMode),
                enumValue(NativeProtectionPolicy.class, nativeProtectionPolicy),
                effects.toEffects(),
                itemModSlotCap,
                enumSet(ModCategory.class, allowedModCategories),
                acquisitionPaths,
                expectedSemanticSignature);
    }

    /** Parses an enum constant by its name, ignoring case. */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so a name like
            // "improvised" always maps to IMPROVISED.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("unknown " + type.getSimpleName() + ": " + value, exception);
        }
    }

    private static <E extends Enum<E>> Set<E> enumSet(Class<E> type, List<String> values) {
        // The EnumSet drops duplicate names, so listing a slot twice is harmless; the result is
        // then copied into an immutable set.
        EnumSet<E> result = EnumSet.noneOf(type);
        for (String value : values) result.add(enumValue(type, value));
        return Set.copyOf(result);
    }

    public record SelectorDefinition(String type, String value, int priority) {
        /**
         * Priority must be non-negative at decode time, while the selector kind is resolved later
         * by enumValue.
         */
        private static final Codec<SelectorDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("type").forGetter(SelectorDefinition::type),
                Codec.STRING.fieldOf("value").forGetter(SelectorDefinition::value),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("priority").forGetter(SelectorDefinition::priority)
        ).apply(instance, SelectorDefinition::new));

        /**
         * Kind names are parsed ignoring case, like the other enums.
         */
        private EquipmentSelector toSelector() {
            return new EquipmentSelector(
                    enumValue(EquipmentSelector.Kind.class, type), value, priority);
        }
    }

    public record EffectsDefinition(
            double coldComfort,
            double heatComfort,
            double wetnessResistance,
            double dryingRate,
            double noiseDelta,
            double staminaBurden,
            double movementMultiplier,
            int pocketSlots
    ) {
        /**
         * The doubles are not range-checked here; EquipmentEffects validates them when toEffects
         * runs. pocket_slots already matches its 0..12 limit.
         */
        private static final Codec<EffectsDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.fieldOf("cold_comfort").forGetter(EffectsDefinition::coldComfort),
                Codec.DOUBLE.fieldOf("heat_comfort").forGetter(EffectsDefinition::heatComfort),
                Codec.DOUBLE.fieldOf("wetness_resistance").forGetter(EffectsDefinition::wetnessResistance),
                Codec.DOUBLE.fieldOf("drying_rate").forGetter(EffectsDefinition::dryingRate),
                Codec.DOUBLE.fieldOf("noise_delta").forGetter(EffectsDefinition::noiseDelta),
                Codec.DOUBLE.fieldOf("stamina_burden").forGetter(EffectsDefinition::staminaBurden),
                Codec.DOUBLE.fieldOf("movement_multiplier").forGetter(EffectsDefinition::movementMultiplier),
                Codec.intRange(0, 12).fieldOf("pocket_slots").forGetter(EffectsDefinition::pocketSlots)
        ).apply(instance, EffectsDefinition::new));

        private EquipmentEffects toEffects() {
            return new EquipmentEffects(coldComfort, heatComfort, wetnessResistance, dryingRate,
                    noiseDelta, staminaBurden, movementMultiplier, pocketSlots);
        }
    }
}
