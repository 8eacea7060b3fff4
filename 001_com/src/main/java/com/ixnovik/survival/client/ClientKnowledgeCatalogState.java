/*
 * Keeps the server's recipe gates indexed by recipe and by series, and forwards the active
 * special-book effects to SpecialBookRuntimeStatus. accept rebuilds both maps from each payload
 * whose generation is not older than the current one. clear resets the generation to -1 and the
 * effects to empty.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.network.KnowledgeCatalogPayload;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Immutable, generation-checked recipe gate copy synced from the server. */
public final class ClientKnowledgeCatalogState {
	private static long generation = -1L;
	private static Map<Identifier, KnowledgeRecipeGate> byRecipe = Map.of();
	private static Map<KnowledgeSeries, List<KnowledgeRecipeGate>> bySeries = Map.of();

	private ClientKnowledgeCatalogState() {
	}

	public static synchronized void accept(KnowledgeCatalogPayload payload) {
		if (payload.generation() < generation) {
			return;
		}
		// Built locally first, so a failure while converting entries leaves the old maps in place.
		LinkedHashMap<Identifier, KnowledgeRecipeGate> recipes = new LinkedHashMap<>();
		EnumMap<KnowledgeSeries, ArrayList<KnowledgeRecipeGate>> series = new EnumMap<>(KnowledgeSeries.class);
		// Every series gets a list, even an empty one.
		for (KnowledgeSeries kind : KnowledgeSeries.values()) {
			series.put(kind, new ArrayList<>());
		}
		for (KnowledgeCatalogPayload.Entry entry : payload.gates()) {
			KnowledgeRecipeGate gate = entry.toGate();
			// A repeated recipe id keeps the last gate in byRecipe but appears twice in its series
			// list.
			recipes.put(gate.recipeId(), gate);
			series.get(gate.series()).add(gate);
		}
		EnumMap<KnowledgeSeries, List<KnowledgeRecipeGate>> immutableSeries = new EnumMap<>(KnowledgeSeries.class);
		series.forEach((kind, gates) -> immutableSeries.put(kind, List.copyOf(gates)));
		generation = payload.generation();
		byRecipe = Map.copyOf(recipes);
		bySeries = Map.copyOf(immutableSeries);
		SpecialBookRuntimeStatus.acceptServerSnapshot(payload.activeSpecialBookEffects());
	}

	public static synchronized Optional<KnowledgeRecipeGate> gate(Identifier recipe) {
		return Optional.ofNullable(byRecipe.get(recipe));
	}

	public static synchronized List<KnowledgeRecipeGate> gates(KnowledgeSeries series) {
		// Empty until the first sync, after which every series is present.
		return bySeries.getOrDefault(series, List.of());
	}

	public static synchronized boolean synchronizedWithServer() {
		return generation >= 0L;
	}

	public static synchronized long generation() {
		return generation;
	}

	public static synchronized void clear() {
		generation = -1L;
		byRecipe = Map.of();
		bySeries = Map.of();
		// Also clears the forwarded special-book effects.
		SpecialBookRuntimeStatus.acceptServerSnapshot(List.of());
	}
}
