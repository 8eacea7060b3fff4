/*
 * Adjusts the volume of sounds a server player makes at their own position. Three stages always
 * run in the same order: the armor noise reduction from ArmorCache, then QuietPresenceNoise, then
 * the night crouch rule from ThemedBookRules when the player's book frame is current. playerSound
 * applies the chain to a live PlayLevelSoundEvent. playerSoundVolume computes the same chain for a
 * given volume without any event, and checks between stages that the player, connection, tick and
 * position are unchanged.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.ThemedBookContext;
import com.ixnovik.survival.specialbook.ThemedBookRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;

public final class EquipmentNoiseService {
    /**
     * Set only while playerSoundVolume runs its stages, so a stage that calls back in on the same
     * thread gets its input volume back instead of recursing.
     */
    private static final ThreadLocal<Boolean> READING_PLAYER_SOUND =
            new ThreadLocal<>();

    private EquipmentNoiseService() {
    }

    public static void install(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST,
                EquipmentNoiseService::playerSound);
    }

    private static void playerSound(PlayLevelSoundEvent.AtEntity event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !event.isCanceled()) {
            // Captured before any volume change, so the night rule judges the player as they were
            // when the event arrived.
            ThemedBookContext.Frame book =
                    ThemedBookContext.capture(player);
            float reduction = ArmorCache.get(player).noiseReduction();
            if (reduction != 0.0F) {
                event.setNewVolume(
                        adjustedVolume(event.getNewVolume(), reduction));
            }
            QuietPresenceNoise.apply(event, player);
            if (book != null && !event.isCanceled() && book.current()) {
                event.setNewVolume(ThemedBookRules.nightNoise(
                        event.getNewVolume(),
                        book.learned(SpecialBookEffectKind.NIGHT_CROUCH_NOISE),
                        book.night(),
                        book.crouched()));
            }
        }
    }

    /** Reads the resulting player sound volume without changing any event. */
    public static float playerSoundVolume(
            ServerPlayer player, Level level, Entity source, double sourceX,
            double sourceY, double sourceZ, SoundEvent sound,
            SoundSource category, float volume, float pitch) {
        // Only player-category sounds whose source is the player, with a finite positive volume
        // and finite pitch, are resolved; all other input and nested calls return the volume
        // unchanged.
        if (!(level instanceof ServerLevel serverLevel)
                || player == null || source != player || sound == null
                || category != SoundSource.PLAYERS
                || !Float.isFinite(volume) || volume <= 0.0F
                || !Float.isFinite(pitch)
                || Boolean.TRUE.equals(READING_PLAYER_SOUND.get())) {
            return volume;
        }
        // Connection and tick are fixed here so each later check can spot a reconnect or a tick
        // passing while a stage runs.
        ServerGamePacketListenerImpl connection = player.connection;
        int tick = player.tickCount;
        if (!currentPlayerSound(player, serverLevel, connection, tick,
                sourceX, sourceY, sourceZ)) {
            return volume;
        }
        READING_PLAYER_SOUND.set(Boolean.TRUE);
        try {
            ThemedBookContext.Frame book =
                    ThemedBookContext.capture(player);
            float reduction = ArmorCache.get(player).noiseReduction();
            float resolved = reduction == 0.0F
                    ? volume
                    : adjustedVolume(volume, reduction);
            // After each stage a failed check returns the original volume, never a partly adjusted
            // one.
            if (!currentPlayerSound(player, serverLevel, connection, tick,
                    sourceX, sourceY, sourceZ)) {
                return volume;
            }
            resolved = QuietPresenceNoise.playerSoundVolume(
                    player, serverLevel, connection, tick, resolved);
            if (!currentPlayerSound(player, serverLevel, connection, tick,
                    sourceX, sourceY, sourceZ)) {
                return volume;
            }
            if (book != null && book.current()) {
                resolved = ThemedBookRules.nightNoise(resolved,
                        book.learned(
                                SpecialBookEffectKind.NIGHT_CROUCH_NOISE),
                        book.night(), book.crouched());
            }
            return currentPlayerSound(player, serverLevel, connection, tick,
                    sourceX, sourceY, sourceZ)
                    ? resolved : volume;
        } finally {
            // Cleared in finally so an exception in a stage cannot leave the guard set and freeze
            // later reads on this thread.
            READING_PLAYER_SOUND.remove();
        }
    }

    /**
     * Position is compared with ==, so a sound from any point other than the player's exact
     * coordinates counts as not the player's own.
     */
    private static boolean currentPlayerSound(
            ServerPlayer player, ServerLevel level,
            ServerGamePacketListenerImpl connection, int tick,
            double sourceX, double sourceY, double sourceZ) {
        return level.getServer().isSameThread()
                && player.level() == level
                && player.connection == connection
                && connection != null && connection.player == player
                && !player.hasDisconnected() && player.tickCount == tick
                && player.getX() == sourceX
                && player.getY() == sourceY
                && player.getZ() == sourceZ
                && level.getServer().getPlayerList()
                .getPlayer(player.getUUID()) == player
                && player.isAlive() && !player.isRemoved();
    }

    /**
     * Example: volume 1.0 with reduction 0.25 gives 0.75; reduction 1.5 gives 0; reduction -4
     * gives 5, capped at 4. Non-finite input returns the volume as given.
     */
    static float adjustedVolume(float volume, float reduction) {
        if (!Float.isFinite(volume) || !Float.isFinite(reduction)) {
            return volume;
        }
        return Math.max(0.0F, Math.min(
                4.0F, volume * (1.0F - reduction)));
    }
}
