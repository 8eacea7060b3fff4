/*
 * Turns a server recipe gate and a points total into a translated quality badge and tooltip lines.
 * A quality is shown only when the client catalog is synchronized and holds an equal gate for the
 * same recipe id. Otherwise the badge reads unknown and the tooltip reads unavailable.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeCraftingQualityView;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** Localizes server-gated quality without local recipe-semantics authority. */
final class KnowledgeCraftingQualityPresentation {
	private KnowledgeCraftingQualityPresentation() {
	}

	private static Optional<KnowledgeCraftingQualityView.Progress> progress(
			KnowledgeRecipeGate gate, int points) {
		// The gate counts as compatible only when it is non-null, the catalog is synchronized, and
		// the catalog's gate for that recipe equals this one. The projection receives this flag,
		// and both callers treat its empty result as an unknown quality.
		boolean catalogCompatible = gate != null
				&& ClientKnowledgeCatalogState.synchronizedWithServer()
				&& ClientKnowledgeCatalogState.gate(gate.recipeId())
						.filter(gate::equals)
						.isPresent();
		return KnowledgeCraftingQualityView.project(gate, points, catalogCompatible);
	}

	static Component badge(KnowledgeRecipeGate gate, int points) {
		var progress = progress(gate, points).orElse(null);
		if (progress == null) {
			return Component.translatable("screen.b7_survival.knowledge.quality_unknown");
		}
		// Quality 0 shows the locked badge instead of a number.
		return progress.quality() == 0
				? Component.translatable("screen.b7_survival.knowledge.quality_locked_badge")
				: Component.translatable(
						"screen.b7_survival.knowledge.quality_badge", progress.quality());
	}

	static List<Component> lines(KnowledgeRecipeGate gate, int points) {
		// Unsupported gates produce no tooltip lines at all, while `badge` still shows the unknown
		// text for them.
		if (!KnowledgeCraftingQualityView.supports(gate)) {
			return List.of();
		}
		var progress = progress(gate, points).orElse(null);
		if (progress == null) {
			return List.of(Component.translatable(
					"screen.b7_survival.knowledge.quality_unavailable"));
		}
		var lines = new ArrayList<Component>();
		lines.add(progress.quality() == 0
				? Component.translatable("screen.b7_survival.knowledge.quality_locked")
				: Component.translatable(
						"screen.b7_survival.knowledge.quality_current", progress.quality()));
		// The second line either marks completion or names the next quality with its threshold and
		// the points still missing.
		lines.add(progress.complete()
				? Component.translatable("screen.b7_survival.knowledge.quality_complete")
				: Component.translatable(
						"screen.b7_survival.knowledge.quality_next",
						progress.nextQuality(),
						progress.nextPoints(),
						progress.missingPoints()));
		return List.copyOf(lines);
	}
}
