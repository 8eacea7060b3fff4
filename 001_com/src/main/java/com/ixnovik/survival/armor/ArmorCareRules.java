/*
 * Turns a resolved equipment piece and the player's progression snapshot into an armor-care rank,
 * then turns that rank into reduced wear. A rank of 0 means no reduction, and adjustedWear passes
 * wear through unchanged for any rank outside 1 to 4.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.equipment.EquipmentProfile;
import com.ixnovik.survival.equipment.EquipmentResolution;
import com.ixnovik.survival.equipment.EquipmentSelector;
import com.ixnovik.survival.equipment.NativeProtectionPolicy;
import com.ixnovik.survival.equipment.OuterEquipmentSlot;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.function.IntSupplier;

final class ArmorCareRules {

    /**
     * 2^24 is the largest range in which every integer is exact as a float, so the int cast and
     * the returned whole number stay exact.
     */
    static final int MAX_EXACT_FLOAT_INTEGER = 1 << 24;

    private ArmorCareRules() {}

    static int rank(EquipmentResolution resolution, OuterEquipmentSlot slot,
            CharacterProgressionApi.ArmorCareSnapshot snapshot) {
        // Gloves, null inputs and any non-ACTIVE resolution never get a rank.
        if (resolution == null || slot == null
                || slot == OuterEquipmentSlot.GLOVES || snapshot == null
                || resolution.status() != EquipmentResolution.Status.ACTIVE) {
            return 0;
        }
        EquipmentProfile profile = resolution.profile();
        // Because && binds tighter than ||, the last test rejects any selector that is neither
        // EXACT_ID nor TAG.
        if (profile == null || !profile.outerSlots().contains(slot)
                || !profile.climateSlots().isEmpty()
                || profile.protectionPolicy() == NativeProtectionPolicy.NO_PHYSICAL_ARMOR
                || profile.selector().kind() != EquipmentSelector.Kind.EXACT_ID
                        && profile.selector().kind() != EquipmentSelector.Kind.TAG) {
            return 0;
        }
        return switch (profile.weightClass()) {
            case LIGHT -> snapshot.lightRank();
            case MEDIUM -> snapshot.mediumRank();
            case HEAVY -> snapshot.heavyRank();
            case IMPROVISED -> 0;
        };
    }

    // Reduces wear by 15% per rank; the fractional part is rounded up with matching probability.
    static float adjustedWear(float rawWear, int rank, IntSupplier wholeUnitRoll) {
        // Rank 4 removes 40%. Wear below one or too large to cast exactly is returned as given.
        if (rank < 1 || rank > 4 || !Float.isFinite(rawWear)
                || rawWear < 1.0f || rawWear > MAX_EXACT_FLOAT_INTEGER) {
            return rawWear;
        }
        // Any fractional part of the raw wear is dropped before scaling, so 3.7 is scaled as 3.
        long base = (long) (int) rawWear;
        // Example: base 7 at rank 2 gives 7 × 70 = 490, so whole is 4 and remainder 90; rolls 0 to
        // 89 return 5 and rolls 90 to 99 return 4, which averages 4.9.
        long scaled = base * (100 - 15 * rank);
        int whole = (int) (scaled / 100);
        int remainder = (int) (scaled % 100);
        if (remainder == 0) {
            return whole;
        }
        // Without a usable roll in 0 to 99, the raw wear is kept rather than rounded either way.
        if (wholeUnitRoll == null) {
            return rawWear;
        }
        int roll = wholeUnitRoll.getAsInt();
        return roll < 0 || roll >= 100 ? rawWear : whole + (roll < remainder ? 1 : 0);
    }
}
