/*
 * Checks VehicleBuildRules.eligible at its edges for truck_body: rank 4 with 70 and rank 5 with
 * 100 pass. Rank 3 or 6, or knowledge 69 or 101, fail. A wheel fails even at rank 5 with 100.
 */
package com.ixnovik.survival.vehiclebuild;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VehicleBuildRulesTest {
    @Test
    void aPickupPartNeedsBothItsRankAndItsKnowledgeWithinTheirCaps() {
        assertTrue(VehicleBuildRules.eligible("b7_vehicles:truck_body", 4, 70));
        assertTrue(VehicleBuildRules.eligible("b7_vehicles:truck_body", 5, 100));
        assertFalse(VehicleBuildRules.eligible("b7_vehicles:truck_body", 3, 100));
        assertFalse(VehicleBuildRules.eligible("b7_vehicles:truck_body", 5, 69));
        assertFalse(VehicleBuildRules.eligible("b7_vehicles:truck_body", 6, 70));
        assertFalse(VehicleBuildRules.eligible("b7_vehicles:truck_body", 4, 101));
        assertFalse(VehicleBuildRules.eligible("b7_vehicles:wheel", 5, 100));
    }
}
