/*
 * Decides whether a player's knowledge allows a station recipe. The station needs its own gate,
 * looked up under b7_survival:<kind id>, which must be consistent, in the WERKBANK series and
 * unlocked by the player's points in that series. After that, the recipe's own gate must be
 * unlocked if one exists; a recipe with no gate is allowed.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class StationKnowledgeAccess {
    private StationKnowledgeAccess() {
    }

    public static Identifier stationRecipe(StationKind kind) {
        return Identifier.fromNamespaceAndPath("b7_survival", kind.id());
    }

    public static boolean allowed(
        StationKind kind,
        Identifier recipeId,
        boolean difficultyKnowledge,
        KnowledgeData knowledge,
        Function<Identifier, Optional<KnowledgeRecipeGate>> gateLookup
    ) {
        // Knowledge being disabled, or any null argument, denies access.
        if (!difficultyKnowledge || kind == null || recipeId == null || knowledge == null || gateLookup == null) return false;
        Identifier station = stationRecipe(kind);
        Optional<KnowledgeRecipeGate> stationGate = gateLookup.apply(station);
        if (stationGate.isEmpty()) return false;
        KnowledgeRecipeGate stationRecord = stationGate.orElseThrow();
        // For FORGE, both the gate's recipe id and its result id must be b7_survival:forge.
        if (!stationRecord.recipeId().equals(station)
            || !stationRecord.resultItemId().equals(station)
            || stationRecord.series() != KnowledgeSeries.WERKBANK
            || !stationRecord.isUnlocked(knowledge.points(stationRecord.series()))) return false;
        // A recipe with no gate of its own is allowed once the station gate passes.
        return gateLookup.apply(recipeId)
            .map(record -> record.isUnlocked(knowledge.points(record.series())))
            .orElse(true);
    }
}
