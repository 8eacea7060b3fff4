/*
 * Reads a player's skill rank snapshot from the progression API to quote a craft time, and later
 * checks that the quote still holds. A quote records the ranks and the player's tick count. It
 * stays valid only while the owner check passes, the tick count is unchanged and the ranks at the
 * given owner revision are equal.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModItems;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Quotes skill-adjusted craft durations from DTC Core rank snapshots, guarded against re-entry. */
final class StationWorkshopAccess {
    /**
     * Per-thread flag that refuses nested calls while a snapshot read is in progress, so code run
     * during the read cannot start another read.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();
    private StationWorkshopAccess() {}
    record Quote(CharacterSkillRanks.Snapshot ranks, int tick, int ticks) {}

    static @Nullable Quote quote(ServerLevel level, ServerPlayer player, StationKind kind,
            StationRecipes.View view, long owner) {
        int tick = player.tickCount;
        if (Boolean.TRUE.equals(READING.get()) || !StationCraftOwnerAccess.current(level, player)) return null;
        READING.set(true);
        try {
            // The snapshot is read twice, and the quote is refused if the two reads differ, so
            // ranks that change during the read are not quoted.
            var ranks = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
            var again = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
            // The owner revision must match exactly, and the tick count must not have changed
            // since the call began.
            if (ranks.isEmpty() || !ranks.equals(again) || ranks.orElseThrow().ownerRevision() != owner
                    || player.tickCount != tick || !StationCraftOwnerAccess.current(level, player))
                return null;
            return new Quote(ranks.orElseThrow(), tick,
                    StationWorkshopTiming.ticks(kind, view.id().toString(), view.time(), ranks));
        } catch (RuntimeException ignored) { return null; }
        finally { READING.remove(); }
    }

    /**
     * Quotes only the lockpick recipe with its 120-tick time and a single plain lockpick result;
     * other views give null.
     */
    static @Nullable Quote lockpickQuote(ServerLevel level, ServerPlayer player,
            StationRecipes.View view, long owner) {
        int tick = player.tickCount;
        if (Boolean.TRUE.equals(READING.get()) || !StationCraftOwnerAccess.current(level, player)
                || !view.id().equals(WorkbenchLockpickRules.ID) || view.time() != 120
                || !ItemStack.matches(view.result(), new ItemStack(ModItems.LOCKPICK.get()))) return null;
        READING.set(true);
        try {
            var ranks = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
            var again = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
            if (ranks.isEmpty() || !ranks.equals(again) || ranks.orElseThrow().ownerRevision() != owner
                    || player.tickCount != tick || !StationCraftOwnerAccess.current(level, player)) return null;
            return new Quote(ranks.orElseThrow(), tick,
                    StationWorkshopTiming.lockpickTicks(view.id().toString(), view.time(), ranks));
        } catch (RuntimeException ignored) { return null; }
        finally { READING.remove(); }
    }

    /**
     * Revalidates a quote; it fails once the tick count has moved, so a quote holds only within
     * the tick it was made.
     */
    static boolean current(ServerLevel level, ServerPlayer player, @Nullable Quote quote, long owner) {
        if (quote == null || Boolean.TRUE.equals(READING.get()) || player.tickCount != quote.tick()
                || !StationCraftOwnerAccess.current(level, player)) return false;
        READING.set(true);
        try {
            var now = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
            return now.isPresent() && StationWorkshopTiming.sameRanksAtRevision(
                    quote.ranks(), now.orElseThrow(), owner)
                    && player.tickCount == quote.tick()
                    && StationCraftOwnerAccess.current(level, player);
        } catch (RuntimeException ignored) { return false; }
        finally { READING.remove(); }
    }
}
