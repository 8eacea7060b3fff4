/*
 * What follows a committed tree award: when the award raised the character's level, the player is
 * told the new level and how many points are free to spend.
 */
package de.ixvenia.pathweaver.progression;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class CharacterKillOwnerContinuation {
    private CharacterKillOwnerContinuation() {}

    static void committed(ServerPlayer player, CharacterOwnerData.AwardKind kind, UUID id, long amount,
                          CharacterProgressionStorage before, CharacterProgressionStorage after) {
        int levelBefore = before.treeOwnerData().map(tree -> tree.ledger().level()).orElse(1);
        after.treeOwnerData().filter(tree -> tree.ledger().level() > levelBefore).ifPresent(tree ->
                player.sendSystemMessage(Component.translatable("message.b7_skills.level_up",
                        tree.ledger().level(), tree.ledger().availableLevelPoints())));
    }
}
