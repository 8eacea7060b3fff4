/*
 * Quotes a jump stamina cost discounted by the player's ROUTE_FINDING rank and grants the discount
 * on commit only if nothing relevant changed. capture builds a Quote that snapshots the player's
 * identity, connection, ticks, position, movement flags and survival-state attachment. It makes
 * the Quote the thread's active quote and reads the rank. commitAmount later re-verifies that
 * snapshot, claims the quote once, and returns the discounted amount, the base amount, or NaN.
 * Quotes nest through ACTIVE, and close restores the outer one, so quotes must be used on the
 * creating thread and closed innermost first.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

/** Quotes a route-finding discounted jump cost and checks on commit that it still applies. */
final class RouteFindingJumpCost {
    private static final ThreadLocal<Quote> ACTIVE = new ThreadLocal<>();

    private RouteFindingJumpCost() {
    }

    /** Starts a quote; an outer quote on this thread is invalidated and restored when this one closes. */
    static Quote capture(ServerPlayer player, float base) {
        // Validates base up front; cost throws for a negative or non-finite base before any quote
        // is registered.
        cost(base, 0);
        var previous = ACTIVE.get();
        // Starting a nested quote permanently invalidates the outer one, so after it is restored
        // the outer quote can charge at most the base amount.
        if (previous != null) {
            previous.invalidated = true;
        }
        var quote = new Quote(player, base, previous);
        ACTIVE.set(quote);
        try {
            // If observing throws, the quote is closed to restore ACTIVE before rethrowing, so the
            // thread is not left pointing at a dead quote.
            quote.observe();
        } catch (Error | RuntimeException quoteFailure) {
            quote.close();
            throw quoteFailure;
        }
        return quote;
    }

    /** Base cost reduced by 10% per rank; rejects invalid input. */
    static float cost(float base, int rank) {
        if (!Float.isFinite(base) || base < 0.0F || rank < 0 || rank > 5) {
            throw new IllegalArgumentException("jump cost/rank");
        }
        return base * (1.0F - 0.1F * rank);
    }

    static final class Quote implements AutoCloseable {
        /**
         * Binding to the creating thread makes commitAmount and close ignore calls from any other
         * thread.
         */
        private final Thread creatingThread = Thread.currentThread();
        private final ServerPlayer player;
        private final UUID owner;
        private final ServerLevel level;
        private final ServerGamePacketListenerImpl connection;
        private final int playerTick;
        private final long levelTick;
        private final Vec3 position;
        /**
         * Bit mask from movement(player), compared whole, so a change in any flag (instabuild,
         * flying, riding, gliding, sleeping, water or lava) breaks the quote.
         */
        private final int movement;
        private final AttachmentType<SurvivalState> type;
        private final SurvivalState initialState;
        private final float base;
        private final Quote previous;
        /**
         * Stays null unless observe reads two matching rank snapshots; null makes commitAmount
         * fall back to the base amount.
         */
        private CharacterSkillRanks.Snapshot expected;
        private float quoted;
        private boolean invalidated;
        private boolean claimed;
        private boolean closed;

        private Quote(ServerPlayer player, float base, Quote previous) {
            this.player = player;
            owner = player.getUUID();
            level = player.level();
            connection = player.connection;
            playerTick = player.tickCount;
            levelTick = level.getGameTime();
            position = player.position();
            movement = movement(player);
            type = ModAttachments.SURVIVAL_STATE.get();
            initialState = player.getExistingDataOrNull(type);
            this.base = base;
            // Starts at base so amount reports the undiscounted cost whenever observe bails out.
            this.quoted = base;
            this.previous = previous;
            // A quote captured while another is active starts invalidated too, so observe returns
            // at once and it never carries a discount.
            this.invalidated = previous != null;
        }

        private void observe() {
            // Eligibility and player state are checked before reading the ranks; the ranks are read
            // twice and used only when both reads agree.
            if (invalidated || initialState == null || !eligible()
                    || !writerCurrent(initialState) || player.onClimbable()
                    || invalidated || !writerCurrent(initialState)) {
                return;
            }
            var before = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), owner);
            var after = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), owner);
            if (before.isEmpty() || !before.equals(after)
                    || invalidated || !writerCurrent(initialState)) {
                return;
            }
            expected = before.orElseThrow();
            // For example base 2.0 at rank 3 quotes 2.0 times 0.7, that is 1.4.
            quoted = cost(base, expected.rank(CharacterSkillRanks.Role.ROUTE_FINDING));
        }

        float amount() {
            return quoted;
        }

        float baseAmount() {
            return base;
        }

        /**
         * Claims the quote once. Returns the discounted amount while the ranks and player are
         * unchanged, otherwise the base amount, or NaN when the quote or player state is no longer
         * current or the amounts are invalid.
         */
        float commitAmount(
                SurvivalState before, float discounted, float base, boolean consumed) {
            if (creatingThread != Thread.currentThread() || ACTIVE.get() != this || closed || claimed) {
                return Float.NaN;
            }
            // Claiming happens before the remaining checks, so even a call that returns NaN or the
            // base amount uses up the quote.
            claimed = true;
            if (!Float.isFinite(discounted) || discounted < 0.0F
                    || !Float.isFinite(base) || base < 0.0F || !writerCurrent(before)) {
                return Float.NaN;
            }
            // before must be the very state object captured at quote time; a call with consumed
            // false also forgoes the discount.
            if (expected == null || invalidated || initialState != before
                    || !eligible() || !consumed) {
                return base;
            }
            // The ranks are read once more and must still equal the quoted snapshot; writerCurrent
            // is checked again after the read in case the lookup changed the player.
            var current = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), owner);
            if (!writerCurrent(before)) {
                return Float.NaN;
            }
            // The discounted and base numbers come from the caller; this method only picks which
            // one applies.
            return !invalidated && current.isPresent() && expected.equals(current.orElseThrow())
                    ? discounted : base;
        }

        private boolean eligible() {
            return !player.getAbilities().instabuild && !player.getAbilities().flying
                    && !player.isPassenger() && !player.isFallFlying()
                    && !player.isSleeping() && !player.isInWater() && !player.isInLava();
        }

        private boolean writerCurrent(SurvivalState material) {
            // playerTick and levelTick must match exactly, so commit has to happen within the same
            // tick as capture. The position must be equal and the attachment must be the identical
            // object passed in.
            return creatingThread == Thread.currentThread() && ACTIVE.get() == this && !closed
                    && level.getServer().isSameThread() && player.level() == level
                    && owner.equals(player.getUUID()) && player.connection == connection
                    && connection != null && connection.player == player && !player.hasDisconnected()
                    && playerTick == player.tickCount && levelTick == level.getGameTime()
                    && level.getServer().getPlayerList().getPlayer(owner) == player
                    && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                    && player.position().equals(position) && movement(player) == movement
                    && player.getExistingDataOrNull(type) == material;
        }

        private static int movement(ServerPlayer player) {
            return (player.getAbilities().instabuild ? 1 : 0)
                    | (player.getAbilities().flying ? 2 : 0)
                    | (player.isPassenger() ? 4 : 0)
                    | (player.isFallFlying() ? 8 : 0)
                    | (player.isSleeping() ? 16 : 0)
                    | (player.isInWater() ? 32 : 0)
                    | (player.isInLava() ? 64 : 0);
        }

        @Override
        public void close() {
            // Closing from another thread, while a nested quote is active, or a second time does
            // nothing.
            if (creatingThread != Thread.currentThread() || ACTIVE.get() != this || closed) {
                return;
            }
            closed = true;
            invalidated = true;
            // Restore the outer quote, if any.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }
}
