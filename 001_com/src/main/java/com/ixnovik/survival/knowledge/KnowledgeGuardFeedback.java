/*
 * Builds the overlay messages a server player sees when crafting is refused for knowledge,
 * special-book or catalog reasons. sendDenied interprets a KnowledgeCraftingGuard.Decision, while
 * the other senders take their values directly. The three locked-recipe senders share one
 * translation key and one argument order: series name, tier number, current points, required
 * points, missing points.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookRecipeAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Hinweise zu gesperrten Rezepten erscheinen als Overlay-Nachricht. */
public final class KnowledgeGuardFeedback {
	private KnowledgeGuardFeedback() {
	}

	public static void sendDenied(ServerPlayer player, KnowledgeCraftingGuard.Decision decision) {
		// Checked first, so no gate or book lookup is attempted while the catalog is not ready.
		if (!decision.catalogReady()) {
			player.sendOverlayMessage(Component.translatable("message.b7_survival.knowledge.catalog_unavailable"));
			return;
		}
		// A special-book requirement takes precedence over the knowledge gate message.
		SpecialBookId specialBook = SpecialBookRecipeAccess.required(decision.recipeId());
		if (specialBook != null) {
			player.sendOverlayMessage(Component.translatable(
					"message.b7_survival.special_book.recipe_locked",
					Component.translatable(specialBook.titleTranslationKey())
			));
			return;
		}
		// Reaching this point assumes a denied decision carries a gate; an empty gate throws
		// NoSuchElementException.
		KnowledgeRecipeGate gate = decision.gate().orElseThrow();
		player.sendOverlayMessage(Component.translatable(
				"message.b7_survival.knowledge.recipe_locked",
				Component.translatable(gate.series().translationKey()),
				gate.requiredTier().number(),
				decision.points(),
				gate.requiredPoints(),
				decision.missingPoints()));
	}

	public static void sendRecipeUnavailable(ServerPlayer player) {
		player.sendOverlayMessage(Component.translatable("message.b7_survival.knowledge.active_recipe_unavailable"));
	}

	/** Meldet eine fehlende Wissensstufe mit der Mindestpunktzahl dieser Stufe. */
	public static void sendTierDenied(ServerPlayer player, KnowledgeSeries series,
			KnowledgeTier requiredTier, int currentPoints) {
		// Example: a tier minimum of 40 with 25 current points reports 15 missing. With 50 current
		// points the result is 0, not a negative count.
		int missing = Math.max(0, requiredTier.minimumPoints() - currentPoints);
		player.sendOverlayMessage(Component.translatable(
				"message.b7_survival.knowledge.recipe_locked",
				Component.translatable(series.translationKey()),
				requiredTier.number(),
				currentPoints,
				requiredTier.minimumPoints(),
				missing));
	}

	/** Meldet eine fehlende feste Punktegrenze; die aktuellen Punkte werden auf 0..MAX_POINTS begrenzt. */
	public static void sendPointsDenied(ServerPlayer player, KnowledgeSeries series,
			KnowledgeTier requiredTier, int requiredPoints, int currentPoints) {
		// Only requiredPoints is rejected when out of range; currentPoints is clamped instead, so
		// 130 becomes 100 and -3 becomes 0.
		if (requiredPoints < 0 || requiredPoints > KnowledgeData.MAX_POINTS) {
			throw new IllegalArgumentException("required knowledge points must be within 0..100");
		}
		int current = Math.clamp(currentPoints, 0, KnowledgeData.MAX_POINTS);
		int missing = Math.max(0, requiredPoints - current);
		player.sendOverlayMessage(Component.translatable(
				"message.b7_survival.knowledge.recipe_locked",
				Component.translatable(series.translationKey()),
				requiredTier.number(),
				current,
				requiredPoints,
				missing));
	}

	/** Meldet ein Fahrzeugmodell ohne Wissenszuordnung. */
	public static void sendUnmappedVehicleModel(ServerPlayer player, String vehicleModel) {
		player.sendOverlayMessage(Component.translatable(
				"message.b7_survival.knowledge.unmapped_vehicle_model",
				vehicleModel));
	}
}
