/*
 * Describes one weapon's audited rules: its class, default quality tier, mod slot cap, allowed mod
 * categories, native value and mod policies, optional stat snapshot and evidence text. CODEC reads
 * and writes these from data, and the compact constructor then enforces the cross-field rules, so
 * every instance, whether decoded or built in code, is valid. The resolver picks one of these per
 * item stack and calls modSlots with the stack's tier.
 */
package com.ixnovik.survival.weapon;

import com.ixnovik.survival.data.DtcCodecs;
import com.ixnovik.survival.equipment.EquipmentQuality;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.ExtraCodecs;

/**
 * Interpretation of one audited weapon implementation.
 */
public record WeaponDefinition(WeaponClass weaponClass, int defaultTier, int itemModSlotCap,
                               Set<WeaponModCategory> allowedModCategories, NativeValuePolicy nativeValuePolicy,
                               NativeModPolicy nativeModPolicy, NativeStatSnapshot nativeStats,
                               String auditEvidence) {
    /**
     * Decoding turns the list into a set, so duplicates collapse; the empty case is handled apart
     * because EnumSet.copyOf needs at least one element when given a plain collection. Encoding
     * writes the set back as a list.
     */
    private static final Codec<Set<WeaponModCategory>> MOD_CATEGORIES = DtcCodecs.enumCodec(WeaponModCategory.class)
            .listOf().xmap(values -> values.isEmpty() ? Set.<WeaponModCategory>of() : Set.copyOf(java.util.EnumSet.copyOf(values)), List::copyOf);

    /**
     * Tier and slot-cap ranges are checked here when decoding and again in the constructor for
     * instances built in code; native_stats may be left out and then defaults to
     * NativeStatSnapshot.EMPTY.
     */
    public static final Codec<WeaponDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            DtcCodecs.enumCodec(WeaponClass.class).fieldOf("weapon_class").forGetter(WeaponDefinition::weaponClass),
            ExtraCodecs.intRange(1, 6).fieldOf("default_tier").forGetter(WeaponDefinition::defaultTier),
            ExtraCodecs.intRange(0, 4).fieldOf("item_mod_slot_cap").forGetter(WeaponDefinition::itemModSlotCap),
            MOD_CATEGORIES.fieldOf("allowed_mod_categories").forGetter(WeaponDefinition::allowedModCategories),
            DtcCodecs.enumCodec(NativeValuePolicy.class).fieldOf("native_value_policy").forGetter(WeaponDefinition::nativeValuePolicy),
            DtcCodecs.enumCodec(NativeModPolicy.class).fieldOf("native_mod_policy").forGetter(WeaponDefinition::nativeModPolicy),
            NativeStatSnapshot.CODEC.optionalFieldOf("native_stats", NativeStatSnapshot.EMPTY)
                    .forGetter(WeaponDefinition::nativeStats),
            ExtraCodecs.NON_EMPTY_STRING.fieldOf("audit_evidence").forGetter(WeaponDefinition::auditEvidence))
            .apply(instance, WeaponDefinition::new));

    public WeaponDefinition {
        Objects.requireNonNull(weaponClass, "weaponClass");
        if (defaultTier < 1 || defaultTier > 6) {
            throw new IllegalArgumentException("defaultTier must be between 1 and 6");
        }
        if (itemModSlotCap < 0 || itemModSlotCap > 4) {
            throw new IllegalArgumentException("itemModSlotCap must be between 0 and 4");
        }
        // Rebuilding as an EnumSet makes iteration follow enum declaration order whatever set was
        // passed in, and the unmodifiable wrapper keeps the record's set from being changed
        // through its accessor.
        allowedModCategories = Collections.unmodifiableSet(allowedModCategories.isEmpty()
                ? EnumSet.noneOf(WeaponModCategory.class) : EnumSet.copyOf(allowedModCategories));
        Objects.requireNonNull(nativeValuePolicy, "nativeValuePolicy");
        Objects.requireNonNull(nativeModPolicy, "nativeModPolicy");
        Objects.requireNonNull(nativeStats, "nativeStats");
        // Evidence is trimmed before the blank check, so whitespace-only text such as "  " is
        // rejected even though it is non-empty.
        auditEvidence = auditEvidence == null ? "" : auditEvidence.trim();
        if (auditEvidence.isEmpty()) throw new IllegalArgumentException("auditEvidence must not be blank");
        // Each slot needs a distinct allowed category: a cap of 3 with only BLADE and GRIP allowed
        // is rejected, while a cap of 0 passes with an empty set.
        if (itemModSlotCap > allowedModCategories.size()) {
            throw new IllegalArgumentException("itemModSlotCap cannot exceed the number of allowed mod categories");
        }
        // The two snapshot rules make the policy and the snapshot agree: STANDARD_COMPONENTS must
        // carry no stats and RESOURCE_SNAPSHOT_READ_ONLY must carry some; other policies may carry
        // either.
        if (nativeValuePolicy == NativeValuePolicy.STANDARD_COMPONENTS && !nativeStats.isEmpty()) {
            throw new IllegalArgumentException("standard-component weapons must read live native values, not carry snapshots");
        }
        if (nativeValuePolicy == NativeValuePolicy.RESOURCE_SNAPSHOT_READ_ONLY && nativeStats.isEmpty()) {
            throw new IllegalArgumentException("resource-snapshot weapons require audited native stats");
        }
    }

    /**
     * Looks up the quality level for the given tier and passes it this definition's
     * itemModSlotCap. The resolver only calls this with a tier between 1 and 6.
     */
    public int modSlots(int tier) {
        return EquipmentQuality.fromLevel(tier).modSlotsCappedAt(itemModSlotCap);
    }
}
