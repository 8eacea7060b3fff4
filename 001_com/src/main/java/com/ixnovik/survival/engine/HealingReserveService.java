/*
 * Pays out each player's healing reserve once per 20 player ticks. tick reads the SurvivalState
 * attachment, computes the pulse and the heal the player can take, and reads the measured-needs
 * rank. It then stores the reduced reserve and the new hydration, and heals. Between steps it
 * checks that the player, the tick and the attachment object are unchanged. CURSORS records per
 * UUID which tick was handled and whether a pulse is running; forget and clear drop these entries.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

final class HealingReserveService {
    /**
     * Keyed by UUID, but each entry names its player object, so a new ServerPlayer for the same
     * UUID is not blocked by an old entry.
     */
    private static final Map<UUID, Cursor> CURSORS = new HashMap<>();

    private HealingReserveService() {
    }

    static void tick(ServerPlayer player) {
        ServerLevel level = player.level();
        int tick = player.tickCount;
        if (!eligible(player, level) || tick % 20 != 0) {
            return;
        }
        Cursor previous = CURSORS.get(player.getUUID());
        // Returns on a reentrant call while a pulse runs, and on a second call in the same tick.
        if (previous != null && previous.owner() == player
                && (previous.running() || previous.tick() == tick)) {
            return;
        }
        SurvivalState observed = player.getExistingDataOrNull(
                ModAttachments.SURVIVAL_STATE.get());
        if (observed == null || (observed.healReserve() == 0.0F
                && observed.healPerSecond() == 0.0F)) {
            return;
        }
        // Stored before any outside call, so a nested tick sees running and returns.
        Cursor active = new Cursor(player, tick, true);
        CURSORS.put(player.getUUID(), active);
        try {
            HealingReserveRules.Pulse pulse = HealingReserveRules.second(
                    observed.healReserve(), observed.healPerSecond());
            float healthBeforeRead = player.getHealth();
            float maximumHealthBeforeRead = player.getMaxHealth();
            ServerGamePacketListenerImpl connection = player.connection;
            float requestedHeal = HealingReserveRules.requestedHealth(
                    pulse.maximumHeal(), healthBeforeRead,
                    maximumHealthBeforeRead);
            int measuredRank = 0;
            // The rank only counts when two consecutive reads agree.
            if (requestedHeal > 0.0F) {
                try {
                    Optional<CharacterSkillRanks.Snapshot> first =
                            CharacterProgressionApi.skillRanksSnapshot(
                                    level.getServer(), player.getUUID());
                    Optional<CharacterSkillRanks.Snapshot> second =
                            CharacterProgressionApi.skillRanksSnapshot(
                                    level.getServer(), player.getUUID());
                    if (first.isPresent() && first.equals(second)) {
                        measuredRank = first.orElseThrow().rank(
                                CharacterSkillRanks.Role.MEASURED_NEEDS);
                    }
                } catch (RuntimeException ignored) {
                    // A failed rank read counts as rank 0.
                    measuredRank = 0;
                }
            }
            // The external reads may have changed the state; stop before any side effects.
            if (!current(player, level, observed, tick)) {
                return;
            }
            if (connection == null || player.connection != connection
                    || player.hasDisconnected()
                    || !sameHealth(player, healthBeforeRead,
                    maximumHealthBeforeRead)) {
                // A changed health or connection drops the heal, but the pulse is still taken from
                // the reserve below.
                requestedHeal = 0.0F;
            }
            float waterPayment = HealingReserveRules
                    .representableWaterRequest(observed.hydration(),
                            requestedHeal, measuredRank);
            SurvivalStateEditor editor = new SurvivalStateEditor(observed);
            // The reserve always shrinks by the full pulse, even when nothing is healed.
            editor.healReserve = pulse.remaining().reserve();
            editor.healPerSecond = pulse.remaining().perSecond();
            editor.hydration = SteadyHealingRules.prepaidWater(
                    observed.hydration(), waterPayment, measuredRank);
            SurvivalState updated = editor.build();
            // Revalidate the old and new states before healing.
            if (!current(player, level, observed, tick)) {
                return;
            }
            player.setData(ModAttachments.SURVIVAL_STATE.get(), updated);
            // Confirms the stored attachment is the new object before healing.
            if (!current(player, level, updated, tick)) {
                return;
            }
            if (waterPayment > 0.0F
                    && current(player, level, updated, tick)
                    && player.connection == connection
                    && !player.hasDisconnected()
                    && sameHealth(player, healthBeforeRead,
                    maximumHealthBeforeRead)) {
                // The heal equals the water payment, which is either the requested heal or 0.
                player.heal(waterPayment);
            }
        } catch (RuntimeException error) {
            // The new state may already be stored when this fires; it is not undone.
            DtcSurvivalMod.LOGGER.error("Healing reserve pulse was not "
                    + "confirmed for {}; no retry or refund",
                    player.getUUID(), error);
        } finally {
            // Mark this tick as handled so the pulse runs once per second.
            if (CURSORS.get(player.getUUID()) == active) {
                // Replaced only if the entry is still this pulse's, so a forget or clear during
                // the pulse stays in effect.
                CURSORS.put(player.getUUID(), new Cursor(player, tick, false));
            }
        }
    }
    private static boolean sameHealth(
            ServerPlayer player, float health, float maximumHealth) {
        // Raw bits are compared, so any change, even between 0.0 and -0.0, is noticed.
        return Float.floatToIntBits(player.getHealth())
                == Float.floatToIntBits(health)
                && Float.floatToIntBits(player.getMaxHealth())
                == Float.floatToIntBits(maximumHealth);
    }

    private static boolean eligible(
            ServerPlayer player, ServerLevel level) {
        MinecraftServer server = level.getServer();
        return server.isSameThread() && player.level() == level
                && player.isAlive() && !player.isRemoved()
                && !player.isSpectator()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static boolean current(ServerPlayer player, ServerLevel level,
            SurvivalState expected, int tick) {
        // The attachment is compared by identity, so a replaced state counts as stale even if it
        // is equal.
        return eligible(player, level) && player.tickCount == tick
                && player.getExistingDataOrNull(
                        ModAttachments.SURVIVAL_STATE.get()) == expected;
    }

    static void forget(ServerPlayer player) {
        // Only the player object that owns the entry may remove it.
        Cursor current = CURSORS.get(player.getUUID());
        if (current != null && current.owner() == player) {
            CURSORS.remove(player.getUUID());
        }
    }

    static void clear() {
        CURSORS.clear();
    }

    private record Cursor(ServerPlayer owner, int tick, boolean running) {
    }
}
