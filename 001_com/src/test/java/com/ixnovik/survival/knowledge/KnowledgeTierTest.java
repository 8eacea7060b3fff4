/*
 * Checks how KnowledgeTier maps points to tiers, and at what point a recipe gate built from a
 * tier-3 RecipeEntry opens.
 */
package com.ixnovik.survival.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class KnowledgeTierTest {
    @Test
    void pointsReachTiersAndARecipeOpensAtItsTiersThreshold() {
        // The entry sets tier 3 for the crossbow, and toGate binds it to SEHNENWERK.
        var gate = new KnowledgeSeriesDefinition.RecipeEntry(Identifier.parse("minecraft:crossbow"), 3,
                Identifier.parse("minecraft:crossbow"), "container.crafting", Optional.empty(), List.of())
                .toGate(KnowledgeSeries.SEHNENWERK);

        // 30 points lie in T3 with 20 to go, so the next tier starts at 50, while the tier-3 gate
        // opens at 25: 24 stays closed and 25 opens it.
        assertEquals(KnowledgeTier.T3, KnowledgeTier.fromPoints(30));
        assertEquals(20, KnowledgeTier.T3.pointsUntilNext(30));
        assertFalse(gate.isUnlocked(24));
        assertTrue(gate.isUnlocked(25));
    }
}
