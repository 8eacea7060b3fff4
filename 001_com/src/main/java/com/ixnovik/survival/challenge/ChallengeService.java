/*
 * Applies challenge progress and player actions to each player's challenge attachment, which is
 * the only state these methods share. Each path reads the current ChallengeData through data(),
 * derives a new value, and writes it back with setData only when the new value is a different
 * instance. record advances every matching challenge from one game event, and applyAction routes a
 * named track, untrack or claim request. claim hands the reward and storage sequence to
 * ChallengeClaimAward, then turns its outcome into log lines and player messages.
 */
package com.ixnovik.survival.challenge;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Records challenge progress and applies track, untrack and claim actions for players. */
public final class ChallengeService {
    private ChallengeService() {}

    /**
     * Every read and write in this class goes through ModAttachments.CHALLENGES, so this
     * attachment is the single source of a player's challenge state.
     */
    public static ChallengeData data(Player player) {
        return player.getData(ModAttachments.CHALLENGES.get());
    }

    public static void record(ServerPlayer player, ChallengeTrigger trigger, Identifier itemId) {
        record(player, trigger, itemId, 1);
    }

    public static void record(ServerPlayer player, ChallengeTrigger trigger, Identifier itemId, int amount) {
        Objects.requireNonNull(player, "player"); Objects.requireNonNull(trigger, "trigger"); Objects.requireNonNull(itemId, "itemId");
        // Zero or negative amounts return before any catalog lookup, so the attachment is neither
        // read nor written.
        if (amount <= 0) return;
        // original is kept only for the final reference comparison; updated collects the advances
        // from all matching challenges, so one setData covers them.
        ChallengeData original = data(player); ChallengeData updated = original;
        for (TutorialChallenge challenge : TutorialChallengeCatalog.forTrigger(trigger, itemId)) {
            // Locked, complete and claimed challenges are skipped. The checks read the running
            // updated value, so an advance earlier in this loop is visible to later challenges.
            if (!updated.isUnlocked(challenge) || updated.isComplete(challenge) || updated.isClaimed(challenge.id())) continue;
            // If advance returns the same instance, it is treated as no progress and the
            // completion check is skipped.
            ChallengeData next = updated.advance(challenge, amount); if (next == updated) continue;
            updated = next;
            // Complete challenges were skipped above, so this message is sent only on the step
            // that completes a challenge.
            if (updated.isComplete(challenge)) {
                player.sendSystemMessage(Component.translatable("message.b7_survival.challenge.completed",
                    Component.translatable(challenge.titleTranslationKey()), challenge.xpReward()));
            }
        }
        if (updated != original) player.setData(ModAttachments.CHALLENGES.get(), updated);
    }

    public static ChallengeActionOutcome applyAction(ServerPlayer player, String id, ChallengeAction action) {
        Objects.requireNonNull(player, "player"); Objects.requireNonNull(action, "action");
        // An unknown id returns UNKNOWN without any message to the player.
        TutorialChallenge challenge = TutorialChallengeCatalog.byId(id).orElse(null);
        if (challenge == null) return ChallengeActionOutcome.UNKNOWN;
        // The switch expression has no default, so it must name every ChallengeAction constant.
        return switch (action) {
            case TRACK -> track(player, challenge);
            case CLAIM -> claim(player, challenge);
            case UNTRACK -> untrack(player, challenge);
        };
    }

    public static ChallengeActionOutcome track(ServerPlayer player, TutorialChallenge challenge) {
        ChallengeData data = data(player);
        // Locked is checked before claimed. A completed but unclaimed challenge passes both checks
        // and can still be tracked.
        if (!data.isUnlocked(challenge)) { player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.locked")); return ChallengeActionOutcome.LOCKED; }
        if (data.isClaimed(challenge.id())) { player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.already_claimed")); return ChallengeActionOutcome.ALREADY_CLAIMED; }
        // If withTracked returns the same instance, the challenge is already tracked; the method
        // returns without writing or sending a message.
        ChallengeData tracked = data.withTracked(challenge.id()); if (tracked == data) return ChallengeActionOutcome.ALREADY_TRACKED;
        player.setData(ModAttachments.CHALLENGES.get(), tracked);
        player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.tracked", Component.translatable(challenge.titleTranslationKey())));
        return ChallengeActionOutcome.TRACKED;
    }

    /**
     * Unlike track, no branch here sends an overlay message.
     */
    private static ChallengeActionOutcome untrack(ServerPlayer player, TutorialChallenge challenge) {
        ChallengeData data = data(player); ChallengeData tracked = data.withoutTracked(challenge);
        if (tracked == data) return ChallengeActionOutcome.NOT_TRACKED;
        player.setData(ModAttachments.CHALLENGES.get(), tracked);
        return ChallengeActionOutcome.UNTRACKED;
    }

    public static ChallengeActionOutcome claim(ServerPlayer player, TutorialChallenge challenge) {
        // The Owner adapter calls CharacterProgressionApi with this UUID for both the snapshot and
        // the award.
        UUID player_id = player.getUUID();
        ChallengeClaimAward.Owner owner = new ChallengeClaimAward.Owner() {
            @Override public Optional<CharacterProgressionApi.Snapshot> snapshot() {
                return CharacterProgressionApi.snapshot(player_id);
            }
            @Override public CharacterProgressionApi.AwardResult award(
                    CharacterProgressionApi.AwardRequest request) {
                return CharacterProgressionApi.award(player_id, request);
            }
        };
        // The Store lets ChallengeClaimAward install the next state and re-read the live
        // attachment, not only the data(player) value passed to claim.
        ChallengeClaimAward.Store store = new ChallengeClaimAward.Store() {
            @Override public void install(ChallengeData next) {
                player.setData(ModAttachments.CHALLENGES.get(), next);
            }
            @Override public ChallengeData current() {
                return player.getData(ModAttachments.CHALLENGES.get());
            }
        };
        // The infinite-materials and spectator flags are passed in, and ChallengeClaimAward
        // decides how they affect the outcome.
        ChallengeClaimAward.Claim claim = ChallengeClaimAward.claim(data(player),
            challenge, player_id, owner, player.hasInfiniteMaterials(),
            player.isSpectator(), store);
        // For this persist result the claimed state is installed, so the method only logs a
        // warning and reports the outcome as usual.
        if (claim.persist() == ChallengeClaimAward.Persist.SAVED_SYNC_FAILED)
            DtcSurvivalMod.LOGGER.warn("DTC challenge {} claimed by {}: "
                + "claimed state installed, client sync failed", challenge.id(), player_id);
        // The first matching branch wins. The refusal and failure outcomes each send one message,
        // and any other outcome is reported from claim.result().
        ChallengeActionOutcome outcome = claim.outcome();
        MutableComponent title = Component.translatable(challenge.titleTranslationKey());
        if (outcome == ChallengeActionOutcome.LOCKED)
            player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.locked"));
        else if (outcome == ChallengeActionOutcome.ALREADY_CLAIMED)
            player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.already_claimed"));
        else if (outcome == ChallengeActionOutcome.NOT_COMPLETE)
            player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.not_complete"));
        else if (outcome == ChallengeActionOutcome.CREATIVE)
            player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.creative"));
        else if (outcome == ChallengeActionOutcome.UNAVAILABLE)
            player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.owner_unavailable"));
        else if (outcome == ChallengeActionOutcome.NOT_SAVED) {
            DtcSurvivalMod.LOGGER.warn("DTC challenge {} claim by {} not installed; "
                + "nothing spent", challenge.id(), player_id);
            player.sendOverlayMessage(Component.translatable("message.b7_survival.challenge.not_saved"));
        } else if (outcome == ChallengeActionOutcome.CLAIM_UNCERTAIN) {
            DtcSurvivalMod.LOGGER.error("DTC challenge {} claim by {}: "
                + "install outcome uncertain; no XP submitted, no retry", challenge.id(), player_id);
            player.sendSystemMessage(Component.translatable(
                "message.b7_survival.challenge.claim_uncertain", title));
        } else if (ChallengeClaimAward.credited(claim.result())) {
            player.sendSystemMessage(Component.translatable("message.b7_survival.challenge.claimed",
                title, claim.result().acceptedXp()));
        } else if (ChallengeClaimAward.atCap(claim.result()))
            player.sendSystemMessage(Component.translatable("message.b7_survival.challenge.at_cap", title));
        else {
            // Any other result is logged with its code and reported to the player. No retry is
            // made.
            DtcSurvivalMod.LOGGER.warn("DTC challenge {} claimed by {}: "
                + "character XP not credited ({}); no retry", challenge.id(), player_id, claim.result().code());
            player.sendSystemMessage(Component.translatable(
                "message.b7_survival.challenge.award_unavailable", title));
        }
        return outcome;
    }
}
