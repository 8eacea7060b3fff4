/*
 * Decides when consuming a publication counts as a completed read and turns that read into a
 * progression award. prepareRead runs before consumption and creates a read attempt, returned as a
 * ReadPermit tied to the player and the exact stack object. After consumption, awardConsumedCopy
 * completes the attempt once, then sends a pickup sound to the player and a chat outcome. Each
 * player message goes through notifySafely, so a failed message is only logged and never breaks
 * the flow.
 */
package com.ixnovik.survival.publication;

import com.ixnovik.survival.DtcSurvivalMod;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;

/**
 * Completion checks and experience awards for consumable publications.
 *
 * <p>A completed non-creative read grants {@link #BASE_EXPERIENCE}.</p>
 */
public final class PublicationReadingRewards {
    public static final int BASE_EXPERIENCE = 50;
    static final float READ_SOUND_VOLUME = 0.18F;
    static final float READ_SOUND_PITCH = 1.12F;

    private PublicationReadingRewards() {
    }

    /** True only when exactly one item was consumed (none in creative). */
    public static boolean completedRead(int before, int after, boolean creative) {
        // With before 3, a survival read must leave after 2 and a creative read must leave 3; any
        // other pair, or before 0, is not a completed read.
        return before > 0 && after >= 0 && after == before - (creative ? 0 : 1);
    }

    /** Returns the experience for one completed read, or 0 for creative, spectator or incomplete reads. */
    public static int experienceForRead(int before, int after, boolean creative, boolean spectator) {
        // Completion is always tested as non-creative here, so only one consumed item earns the
        // 50.
        return !creative && !spectator && completedRead(before, after, false) ? BASE_EXPERIENCE : 0;
    }

    public static boolean supportsCompletedRead(ItemStack stack) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        // Only items with a positive consume duration qualify; a missing consumable component or
        // an instant consumable yields false.
        return consumable != null && consumable.consumeTicks() > 0;
    }

    /**
     * Starts a read attempt before the physical read completes. On refusal the player is notified
     * and the publication stays untouched.
     */
    public static Optional<ReadPermit> prepareRead(ServerPlayer player, ItemStack stack) {
        UUID playerId = player.getUUID();
        // The adapter looks the player up by UUID on each call and does not keep a reference to
        // the player object.
        PublicationReadAttempt.Owner owner = new PublicationReadAttempt.Owner() {
            @Override public Optional<CharacterProgressionApi.Snapshot> snapshot() {
                return CharacterProgressionApi.snapshot(playerId);
            }
            @Override public CharacterProgressionApi.AwardResult award(
                    CharacterProgressionApi.AwardRequest request) {
                return CharacterProgressionApi.award(playerId, request);
            }
        };
        try {
            Optional<PublicationReadAttempt> attempt = PublicationReadAttempt.begin(
                    owner, UUID::randomUUID, stack.getCount(), player.hasInfiniteMaterials(), player.isSpectator());
            if (attempt.isEmpty()) {
                notifySafely(player, Component.translatable(
                        "message.b7_survival.publication.owner_unavailable"));
                return Optional.empty();
            }
            return Optional.of(new ReadPermit(playerId, stack, attempt.orElseThrow()));
        } catch (RuntimeException throwable) {
            DtcSurvivalMod.LOGGER.warn(
                    "DTC publication owner preflight failed for {}; book not consumed", playerId, throwable);
            notifySafely(player, Component.translatable(
                    "message.b7_survival.publication.owner_unavailable"));
            return Optional.empty();
        }
    }

    /**
     * Completes the permit's attempt after consumption, plays the pickup sound and reports the
     * outcome. Consumed items are never restored.
     */
    public static void awardConsumedCopy(ServerPlayer player, ReadPermit permit, int after) {
        // A permit issued to another player is ignored without a message.
        if (!permit.playerId.equals(player.getUUID())) {
            return;
        }

        CharacterProgressionApi.AwardResult result;
        try {
            // The same-stack flag is passed as true here; ReadPermit.observedRead is the method
            // that compares the stack object.
            result = permit.attempt.complete(after, true, player.hasInfiniteMaterials(), player.isSpectator());
        } catch (RuntimeException throwable) {
            DtcSurvivalMod.LOGGER.error(
                    "DTC consumed publication award outcome uncertain for {}; no retry or item restore",
                    player.getUUID(), throwable);
            notifySafely(player, Component.translatable(
                    "message.b7_survival.publication.award_unavailable"));
            return;
        }
        // Only awarded, at_cap and creative_read count as success; every other code is logged and
        // the consumed item stays consumed.
        boolean accepted = "awarded".equals(result.code()) || "at_cap".equals(result.code())
                || "creative_read".equals(result.code());
        if (!accepted) {
            DtcSurvivalMod.LOGGER.warn(
                    "DTC consumed publication award rejected for {}: {}; no retry or item restore",
                    player.getUUID(), result.code());
            // attempt_closed means an earlier completion already ran, so the player gets no second
            // notice.
            if (!"attempt_closed".equals(result.code())) {
                notifySafely(player, Component.translatable(
                        "message.b7_survival.publication.award_unavailable"));
            }
            return;
        }

        try {
            // The packet goes to this player's connection only, so no nearby player hears the
            // sound.
            player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(
                    SoundEvents.EXPERIENCE_ORB_PICKUP), SoundSource.PLAYERS,
                    player.getX(), player.getY(), player.getZ(), READ_SOUND_VOLUME, READ_SOUND_PITCH,
                    player.getRandom().nextLong()));
        } catch (RuntimeException throwable) {
            DtcSurvivalMod.LOGGER.warn(
                    "DTC publication sound failed after completed read for {}", player.getUUID(), throwable);
        }
        // A creative read gets the sound but no chat message, and an award of 0 XP gets no
        // experience message.
        if ("awarded".equals(result.code()) && result.acceptedXp() > 0L) {
            notifySafely(player, Component.translatable(
                    "message.b7_survival.publication.experience", result.acceptedXp()));
        } else if ("at_cap".equals(result.code())) {
            notifySafely(player, Component.translatable("message.b7_survival.publication.at_cap"));
        }
    }

    private static void notifySafely(ServerPlayer player, Component message) {
        try {
            player.sendSystemMessage(message);
        } catch (RuntimeException throwable) {
            DtcSurvivalMod.LOGGER.warn(
                    "DTC publication notification failed for {}", player.getUUID(), throwable);
        }
    }

    /** Binds one read attempt to its player and the original stack, compared by reference. */
    public static final class ReadPermit {
        private final UUID playerId;
        private final ItemStack original;
        private final PublicationReadAttempt attempt;

        private ReadPermit(UUID playerId, ItemStack original, PublicationReadAttempt attempt) {
            this.playerId = playerId;
            this.original = original;
            this.attempt = attempt;
        }

        /**
         * Side-effect-free check that the original stack itself completed a read for the
         * permit's player in a matching game mode.
         */
        public boolean observedRead(ServerPlayer player, ItemStack after) {
            // The == check compares references, so a copied stack with the right count still
            // fails; this method never closes the attempt.
            return playerId.equals(player.getUUID()) && attempt.observedRead(
                    after.getCount(), after == original, player.hasInfiniteMaterials(),
                    player.isSpectator());
        }
    }
}
