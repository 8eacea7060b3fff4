/*
 * Lets b7_core's client read this mod's character data: the local player's skill ranks and level,
 * both taken from the synced character tree. A player without a tree has neither.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterSkillRankProjection;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public final class CharacterClientRankProvider {
    private CharacterClientRankProvider() {}

    /**
     * Both providers look the tree up again on every call, so nothing is cached here and each
     * answer follows the latest synced attachment.
     */
    public static void install() {
        // A projection is built fresh from the tree on each request; with no tree, the provider
        // returns an empty Optional.
        ClientSkillRanks.registerProvider(player -> tree(player)
                .map(tree -> new ClientSkillRanks.Projection(CharacterSkillRankProjection.project(tree))));
        // The level view is built from the tree's ledger, so a player without a tree yields empty
        // here as well.
        ClientCharacterLevel.registerProvider(player -> tree(player).map(CharacterTreeOwnerData::ledger)
                .map(CharacterClientRankProvider::level));
    }

    private static Optional<CharacterTreeOwnerData> tree(Player player) {
        if (player == null) return Optional.empty();
        // getExistingDataOrNull returns null instead of creating the attachment, so a read never
        // adds progression data to a player who has none.
        CharacterProgressionStorage storage = player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
        return storage == null ? Optional.empty() : storage.treeOwnerData();
    }

    private static ClientCharacterLevel.View level(CharacterProgressionData ledger) {
        // fraction is narrowed to float for the view; the XP counts and the maximum-level flag are
        // passed through unchanged.
        return new ClientCharacterLevel.View(ledger.level(), ledger.progress().xpInLevel(),
                ledger.progress().xpForNextLevel(), (float) ledger.progress().fraction(),
                ledger.progress().atMaximumLevel());
    }
}
