/*
 * Works out how many extra backpack slots a player has. It adds the load balance rank from
 * CharacterProgressionApi to the PocketStorage slot count, then applies the night carry rule from
 * ThemedBookRules. rank fixes the tick and the SurvivalState object, and rejects the read if
 * these, the armor or the rank snapshot change. unlockedExtraSlots also needs a stable pocket
 * count, and returns -1 whenever any of this cannot be confirmed.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.ThemedBookContext;
import com.ixnovik.survival.specialbook.ThemedBookRules;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Server-tick snapshot bridge for DTC-core's load balance rank. */
public final class LoadBalanceSkillService {
    /**
     * Set while rank reads snapshots, so a nested rank call on the same thread returns null.
     */
    private static final ThreadLocal<Boolean> READING =
            new ThreadLocal<>();

    private LoadBalanceSkillService() {
    }

    /** Empty means creative or no rank; null means the read was not consistent. */
    static @Nullable OptionalInt rank(
            ServerPlayer player, SurvivalState expected,
            ArmorProtection expectedArmor) {
        ServerLevel level = player.level();
        int tickCount = player.tickCount;
        if (Boolean.TRUE.equals(READING.get())
                || !current(player, level, expected, tickCount)) {
            return null;
        }
        // Instabuild players get no rank, so only their base pocket capacity counts.
        if (player.getAbilities().instabuild) {
            return OptionalInt.empty();
        }
        READING.set(Boolean.TRUE);
        try {
            Optional<CharacterSkillRanks.Snapshot> first =
                    CharacterProgressionApi.skillRanksSnapshot(
                            level.getServer(), player.getUUID());
            // Two equal reads and an unchanged state are required.
            if (!first.equals(CharacterProgressionApi.skillRanksSnapshot(
                    level.getServer(), player.getUUID()))
                    || !expectedArmor.equals(ArmorCache.get(player))
                    || !current(player, level, expected, tickCount)
                    || player.getAbilities().instabuild) {
                return null;
            }
            // A missing snapshot means no rank, not an inconsistent read.
            return first.isPresent()
                    ? OptionalInt.of(first.orElseThrow().rank(
                    CharacterSkillRanks.Role.LOAD_BALANCE))
                    : OptionalInt.empty();
        } finally {
            READING.remove();
        }
    }

    /** Current unlocked backpack extras, or -1 for an ambiguous read. */
    public static int unlockedExtraSlots(ServerPlayer player) {
        // Without the attachment there is no state to compare against, so the count is unknown.
        if (!player.hasData(ModAttachments.SURVIVAL_STATE.get())) {
            return -1;
        }
        // Book frame, state, armor and pocket count are captured before the rank read so each can
        // be checked against it.
        ThemedBookContext.Frame book = ThemedBookContext.capture(player);
        SurvivalState expected =
                player.getData(ModAttachments.SURVIVAL_STATE.get());
        ArmorProtection expectedArmor = ArmorCache.get(player);
        int basePocketCapacity = PocketStorage.unlockedSlotCount(player);
        OptionalInt rank = rank(player, expected, expectedArmor);
        // The pocket count must not change while the rank is read.
        if (rank == null || basePocketCapacity
                != PocketStorage.unlockedSlotCount(player)) {
            return -1;
        }
        int slots = LoadBalanceRules.unlockedSlots(
                basePocketCapacity, rank);
        // The last argument is always false here, where the noise rule passes the crouch state.
        if (book != null && book.current()) {
            slots = ThemedBookRules.nightCapacity(slots,
                    book.learned(SpecialBookEffectKind
                            .NIGHT_CARRY_SLOTS),
                    book.night(), false);
        }
        return slots;
    }

    private static boolean current(
            ServerPlayer player, ServerLevel level,
            SurvivalState expected, int tickCount) {
        MinecraftServer server = level.getServer();
        // The attachment is compared by identity, so any replaced state object makes the read
        // stale.
        return server.isSameThread() && player.level() == level
                && player.tickCount == tickCount
                && !player.isRemoved() && player.isAlive()
                && !player.isSpectator()
                && server.getPlayerList().getPlayer(player.getUUID())
                == player
                && player.hasData(ModAttachments.SURVIVAL_STATE.get())
                && player.getData(ModAttachments.SURVIVAL_STATE.get())
                == expected;
    }

}
