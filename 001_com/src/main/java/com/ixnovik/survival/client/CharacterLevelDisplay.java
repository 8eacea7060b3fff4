/*
 * Turns a player's level into displayable numbers. It uses the ClientCharacterLevel ledger when
 * that has a view, and the vanilla experience fields otherwise.
 */
package com.ixnovik.survival.client;

import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;

import net.minecraft.world.entity.player.Player;

final class CharacterLevelDisplay {
	private CharacterLevelDisplay() {
	}

	static Shown of(Player player) {
		return ClientCharacterLevel.read(player)
				.map(CharacterLevelDisplay::fromLedger)
				.orElseGet(() -> nativeOf(player.experienceLevel, player.experienceProgress,
						player.getXpNeededForNextLevel()));
	}

	static Shown fromLedger(ClientCharacterLevel.View view) {
		// At maximum level the bar shows full, because current equals required.
		long required = view.maximum()
				? Math.max(view.xpForNextLevel(), view.xpInLevel())
				: view.xpForNextLevel();
		long current = view.maximum() ? required : view.xpInLevel();
		return new Shown(view.level(), current, required, view.fraction(), true);
	}

	static Shown nativeOf(int level, float progress, int required) {
		float safeProgress = Float.isFinite(progress) ? Math.max(0F, Math.min(1F, progress)) : 0F;
		// Example: progress 0.5 of 7 gives floor(3.5) = 3; NaN or infinite progress counts as 0.
		long current = required <= 0 ? 0L : Math.min(required, (long) Math.floor(safeProgress * required));
		return new Shown(Math.max(0, level), current, Math.max(0, required), safeProgress, false);
	}

	record Shown(long level, long current, long required, float fraction, boolean ledger) {
	}
}
