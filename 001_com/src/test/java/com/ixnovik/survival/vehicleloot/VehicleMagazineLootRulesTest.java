/*
 * Checks the vehicle magazine loot arithmetic and the guard on rank reads.
 */
package com.ixnovik.survival.vehicleloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Map;

import org.junit.jupiter.api.Test;

class VehicleMagazineLootRulesTest {
    @Test
    void theBoostRisesInOddStepsToElevenAndLeavesOtherWeightsAlone() {
        // multiplier(5, 99) gives 11, while (6, 0) and (2, 100) give 1.
        assertEquals(11, VehicleMagazineLootRules.multiplier(5, 99));
        assertEquals(1, VehicleMagazineLootRules.multiplier(6, 0));
        assertEquals(1, VehicleMagazineLootRules.multiplier(2, 100));
        // Weights 10 and Integer.MAX_VALUE / 2 come back unchanged, so large weights are not
        // scaled into overflow.
        assertEquals(10, VehicleMagazineLootRules.weighted(10, 4));
        assertEquals(Integer.MAX_VALUE / 2, VehicleMagazineLootRules.weighted(Integer.MAX_VALUE / 2, 3));
        assertFalse(VehicleMagazineLootRules.supportedTag("b7_loot:loot/publications/magazines/garden"));
    }

    @Test
    void onlyTwoEqualRankReadsWithoutANestedReadCount() {
        var revisions = new long[] {1L};
        // Each get() raises the revision, so two reads from ranks differ. steady always returns
        // one snapshot, and only that gives 5. A read nested inside the supplier gives 1.
        java.util.function.Supplier<CharacterSkillRanks.Snapshot> ranks = () -> new CharacterSkillRanks.Snapshot(
                "tree", 1, revisions[0]++, Map.of(CharacterSkillRanks.Role.VEHICLE_SERVICE, 2));
        var steady = ranks.get();

        assertEquals(5, VehicleMagazineLootRead.multiplier(() -> steady, () -> true, 0));
        assertEquals(1, VehicleMagazineLootRead.multiplier(ranks, () -> true, 0));
        assertEquals(1, VehicleMagazineLootRead.multiplier(() -> {
            VehicleMagazineLootRead.multiplier(() -> steady, () -> true, 0);
            return steady;
        }, () -> true, 0));
    }
}
