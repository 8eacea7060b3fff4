/*
 * Opens the character menu for a living, non-spectator player after initializing equipment tiers
 * and syncing recipe knowledge gates.
 */
package com.ixnovik.survival.menu;

import com.ixnovik.survival.equipment.EquipmentTierService;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class CharacterMenuService {
	private CharacterMenuService() {
	}

	public static void open(ServerPlayer player) {
		open(player, false);
	}

	public static void open(ServerPlayer player, boolean crafting) {
		if (!player.isAlive() || player.isSpectator()) return;
		EquipmentTierService.initializeInventory(player);
		KnowledgeRecipeGateManager.sync(player);
		// The crafting flag only selects the title key; both variants build the same
		// DTCCharacterMenu.
		String title = crafting ? "screen.b7_survival.crafting.title"
				: "screen.b7_survival.character";
		player.openMenu(new SimpleMenuProvider(
				(syncId, inventory, ignored) -> new DTCCharacterMenu(syncId, inventory),
				Component.translatable(title)));
	}
}
