/*
 * Gives player-facing access to knowledge data stored in a player attachment. Reads pass the
 * current data to KnowledgeReadTransaction and then to publish, which stores the new data only
 * when the read advanced. publish also shows the overlay and tier messages and notifies the
 * challenge runtime. readMagazine adds a claim step and a possible bonus point, and re-checks
 * after each step that the scope is still current and that the attachment object was not replaced.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.challenge.ChallengeRuntime;
import com.ixnovik.survival.publication.PublicationReadingRewards;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Small domain-facing facade for player knowledge. */
public final class KnowledgeService {
    private KnowledgeService() {
    }

    public static KnowledgeData data(Player player) {
        return player.getData(ModAttachments.KNOWLEDGE.get());
    }

    public static int points(Player player, KnowledgeSeries series) {
        return data(player).points(series);
    }

    public static KnowledgeTier tier(Player player, KnowledgeSeries series) {
        return data(player).tier(series);
    }

    public static KnowledgeReadTransaction.Result read(ServerPlayer player, KnowledgeSeries series) {
        // The transaction works on the current data object; publish decides whether its result is
        // stored.
        KnowledgeReadTransaction.Result result = KnowledgeReadTransaction.apply(data(player), series);
        publish(player, result);
        return result;
    }

    /** Applies a claimed magazine read, possibly with a bonus point. */
    public static void readMagazine(
        ServerPlayer player,
        KnowledgeSeries series,
        MagazineReadScope scope,
        PublicationReadingRewards.ReadPermit permit,
        ItemStack stack
    ) {
        // Nothing happens when there is no scope or the claim for this series, permit and stack is
        // refused.
        if (scope != null && scope.claimKnowledge(player, series, permit, stack)) {
            KnowledgeData data = data(player);
            // A bonus is only considered below 100 points with revision room left; the suppliers
            // give the skill ranks snapshot, a still-valid check (scope bonus current and the same
            // attachment object) and a roll from 0 to 99.
            boolean bonus = data.points(series) < 100
                && data.revision() < Long.MAX_VALUE
                && PracticalInsightRead.additionalPoint(
                    () -> CharacterProgressionApi.skillRanksSnapshot(
                        player.level().getServer(), player.getUUID()).orElse(null),
                    () -> scope.bonusCurrent()
                        && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == data,
                    () -> player.getRandom().nextInt(100));
            if (scope.currentOwner()) {
                KnowledgeData dataBeforeRead = data(player);
                // Ownership and attachment identity are checked again right before applying, so
                // the read is skipped if the attachment was swapped in between.
                if (scope.currentOwner()
                    && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == dataBeforeRead) {
                    publish(player, KnowledgeReadTransaction.applyCompletedRead(
                        dataBeforeRead,
                        series,
                    bonus && dataBeforeRead == data && scope.bonusCurrent()));
                }
            }
        }
    }

    private static void publish(ServerPlayer player, KnowledgeReadTransaction.Result result) {
        KnowledgeSeries series = result.series();
        // A read that did not advance stores nothing and only reports whether the series is at
        // maximum or out of revisions.
        if (!result.advanced()) {
            player.sendOverlayMessage(Component.translatable(
                result.atMaximum() ? "message.b7_survival.knowledge.maximum"
                    : "message.b7_survival.knowledge.revision_exhausted",
                Component.translatable(series.translationKey()), 100));
            return;
        }
        // The new data object replaces the attachment before the challenge hook and the messages
        // run.
        player.setData(ModAttachments.KNOWLEDGE.get(), result.after());
        ChallengeRuntime.knowledgeRead(player);
        player.sendOverlayMessage(Component.translatable("message.b7_survival.knowledge.read",
            Component.translatable(series.translationKey()), result.newPoints(),
            100, result.newTier().number()));
        // The extra chat message is sent only when this read crossed into a higher tier.
        if (result.tierUnlocked()) {
            player.sendSystemMessage(Component.translatable("message.b7_survival.knowledge.tier_unlocked",
                Component.translatable(series.translationKey()), result.newTier().number()));
        }
    }
}
