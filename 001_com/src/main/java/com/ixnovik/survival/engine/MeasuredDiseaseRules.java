/*
 * Holds the identifiers of the two illness statuses, the risk formula that lowers a base chance by
 * skill rank, and the hydration and fullness drain applied while either illness is active.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.data.SurvivalStateEditor;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Risk and per-tick drain rules for foodborne and waterborne illness.
 */
final class MeasuredDiseaseRules {
    static final Identifier FOOD = Identifier.fromNamespaceAndPath(
            "b7_survival", "foodborne_illness");
    static final Identifier WATER = Identifier.fromNamespaceAndPath(
            "b7_survival", "waterborne_illness");
    /**
     * The amounts subtracted in drain equal these per-second values divided by 20.
     */
    static final float WATER_PER_SECOND = 0.008F;
    static final float FOOD_PER_SECOND = 0.0026666669F;

    private MeasuredDiseaseRules() {}

    /**
     * Each rank from 0 to 5 takes 0.01 off the base, and the result never falls below zero. For
     * example, base 0.03 at rank 2 gives 0.01, and at rank 5 gives 0. A rank outside 0..5 leaves
     * the base unchanged, and an invalid base gives 0.
     */
    static double risk(double base, int competence) {
        if (!Double.isFinite(base) || base < 0.0 || base > 1.0) return 0.0;
        if (competence < 0 || competence > 5) return base;
        return Math.max(0.0, base - 0.01 * competence);
    }

    static boolean ill(List<ActiveStatus> statuses) {
        // Only statuses with ticks remaining count, so an expired entry still in the list does not
        // cause drain.
        return statuses.stream().anyMatch(status -> status.remainingTicks() > 0
                && (FOOD.equals(status.id()) || WATER.equals(status.id())));
    }

    /**
     * Each call subtracts once from both values and clamps at zero.
     */
    static void drain(SurvivalStateEditor editor) {
        if (ill(editor.statuses)) {
            editor.hydration = Math.max(0.0F, editor.hydration - 0.00040000002F);
            editor.fullness = Math.max(0.0F, editor.fullness - 0.00013333335F);
        }
    }
}
