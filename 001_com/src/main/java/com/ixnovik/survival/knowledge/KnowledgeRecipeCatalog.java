/*
 * Holds one immutable index of recipe gates, built from exactly one definition per knowledge
 * series. The public constructor validates the whole set before any field is assigned, so a
 * catalog either exists complete or is never created. Lookups go either by recipe id through
 * byRecipe or by series through bySeries, and both maps share the same gate instances. The private
 * constructor builds the empty catalog used before any data has loaded.
 */
package com.ixnovik.survival.knowledge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** The one complete, immutable index used for every recipe unlock check in a generation. */
public final class KnowledgeRecipeCatalog {
    /**
     * Kept in insertion order: definitions in the order given, then each series' gates in their
     * sorted order, so allGates follows that order too.
     */
    private final Map<Identifier, KnowledgeRecipeGate> byRecipe;
    private final Map<KnowledgeSeries, List<KnowledgeRecipeGate>> bySeries;

    public KnowledgeRecipeCatalog(Collection<KnowledgeSeriesDefinition> definitions) {
        // The count is checked before the loop, so a short or oversized collection is rejected
        // without building anything.
        if (definitions.size() != KnowledgeSeries.SERIES_COUNT) {
            throw new IllegalArgumentException("knowledge recipe catalog needs exactly fourteen series definitions");
        }
        Set<KnowledgeSeries> seenSeries = new HashSet<>();
        Map<Identifier, KnowledgeRecipeGate> recipes = new LinkedHashMap<>();
        Map<KnowledgeSeries, List<KnowledgeRecipeGate>> series = new EnumMap<>(KnowledgeSeries.class);
        for (KnowledgeSeriesDefinition definition : definitions) {
            if (!seenSeries.add(definition.series())) {
                throw new IllegalArgumentException("duplicate knowledge series definition: " + definition.series().id());
            }
            List<KnowledgeRecipeGate> seriesGates = new ArrayList<>(definition.gates());
            // Gates sort by ascending point threshold, and ties sort by recipe id text: gates
            // needing 20, 10 and 10 points come out 10 (a:x), 10 (b:y), 20, whatever the file
            // order.
            seriesGates.sort(Comparator.comparingInt(KnowledgeRecipeGate::requiredPoints)
                .thenComparing(gate -> gate.recipeId().toString()));
            series.put(definition.series(), List.copyOf(seriesGates));
            for (KnowledgeRecipeGate gate : seriesGates) {
                // putIfAbsent returns the earlier gate when the id is already taken, so one recipe
                // in two series, or twice in one series, fails the whole catalog.
                if (recipes.putIfAbsent(gate.recipeId(), gate) != null) {
                    throw new IllegalArgumentException("recipe is assigned to multiple knowledge series: " + gate.recipeId());
                }
            }
        }
        if (seenSeries.size() != KnowledgeSeries.SERIES_COUNT) {
            throw new IllegalArgumentException("knowledge recipe catalog does not cover every series");
        }
        byRecipe = Collections.unmodifiableMap(recipes);
        bySeries = Collections.unmodifiableMap(series);
    }

    /**
     * Every series is mapped to an empty list, so gates(series) on the empty catalog returns an
     * empty list instead of relying on the fallback.
     */
    private KnowledgeRecipeCatalog() {
        byRecipe = Map.of();
        Map<KnowledgeSeries, List<KnowledgeRecipeGate>> emptySeries = new EnumMap<>(KnowledgeSeries.class);
        for (KnowledgeSeries series : KnowledgeSeries.values()) {
            emptySeries.put(series, List.of());
        }
        bySeries = Collections.unmodifiableMap(emptySeries);
    }

    public static KnowledgeRecipeCatalog empty() {
        return new KnowledgeRecipeCatalog();
    }

    public Optional<KnowledgeRecipeGate> gate(Identifier recipeId) {
        return Optional.ofNullable(byRecipe.get(recipeId));
    }

    public List<KnowledgeRecipeGate> gates(KnowledgeSeries series) {
        return bySeries.getOrDefault(series, List.of());
    }

    public List<KnowledgeRecipeGate> allGates() {
        // Returns a fresh copy of the values each call; changes to the returned list never reach
        // the index.
        return List.copyOf(byRecipe.values());
    }

    public int size() {
        return byRecipe.size();
    }
}
