/*
 * Captures an eligible player's special-book data, position, input, and time of day in one
 * snapshot (Frame). Callers use the Frame to compute a themed bonus and then call current() to
 * confirm that nothing has changed since the capture. learned() combines the runtime activation
 * status with either a single band or whole-series completion. night() is shared by the snapshot
 * and by callers.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Captures a player's state at one moment for themed special-book checks.
 */
public final class ThemedBookContext {
    private ThemedBookContext() {}

    /** Returns null when the player is not eligible or has no special-book data; never creates it. */
    public static Frame capture(ServerPlayer player) {
        if (!eligible(player)) return null;
        final SpecialBookData data = player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get());
        return data == null ? null : new Frame(player, data);
    }

    private static boolean eligible(ServerPlayer player) {
        // Eligibility requires the server thread, a live, connected, non-spectator player without
        // infinite materials. The two identity checks reject a player object that is no longer the
        // one bound to its connection, or the one the player list holds for its UUID.
        return player.level().getServer().isSameThread() && player.isAlive() && !player.isRemoved()
                && !player.hasDisconnected() && !player.isSpectator() && !player.hasInfiniteMaterials()
                && player.connection != null && player.connection.player == player
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /** Night spans ticks 13000 to 23000 of the day cycle, outside fixed-time dimensions. */
    public static boolean night(ServerLevel level) {
        // floorMod folds any clock value into 0..23999. For example, 37000 becomes 13000, which is
        // night, and -1000 becomes 23000, which is not, because the upper bound is exclusive.
        final long clock = Math.floorMod(level.getOverworldClockTime(), 24_000L);
        // Dimensions with fixed time are never night, whatever their clock value.
        return !level.dimensionType().hasFixedTime() && clock >= 13_000L && clock < 23_000L;
    }

    /** Immutable snapshot used to detect when the captured state has gone stale. */
    public static final class Frame {
        private final ServerPlayer player;
        private final ServerLevel level;
        private final ServerGamePacketListenerImpl connection;
        private final SpecialBookData data;
        /**
         * The game time and the overworld clock are compared exactly in current(), so the frame
         * goes stale after a single tick.
         */
        private final long tick;
        private final long clock;
        private final int actorTick;
        private final boolean crouched;
        private final boolean night;
        private final double x;
        private final double y;
        private final double z;


        private Frame(ServerPlayer player, SpecialBookData data) {
            this.player = player;
            this.data = data;
            level = player.level();
            connection = player.connection;
            tick = level.getGameTime();
            clock = level.getOverworldClockTime();
            actorTick = player.tickCount;
            // Counts as crouched only when the crouching pose and the held shift key agree.
            crouched = player.isCrouching() && player.isShiftKeyDown();
            night = ThemedBookContext.night(level);
            x = player.getX();
            y = player.getY();
            z = player.getZ();
        }

        /** Revalidates the exact player, level, connection, tick/clock and input state. */
        public boolean current() {
            // Any difference at all makes the frame stale: one tick, any change in position, a new
            // connection or level, or a different data object. Data is compared by identity, so
            // storing a new attachment object invalidates frames taken earlier.
            return eligible(player) && player.level() == level && player.connection == connection
                    && level.getGameTime() == tick && level.getOverworldClockTime() == clock
                    && player.tickCount == actorTick && ThemedBookContext.night(level) == night
                    && (player.isCrouching() && player.isShiftKeyDown()) == crouched
                    && player.getX() == x && player.getY() == y && player.getZ() == z
                    && player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get()) == data;
        }

        public boolean learned(SpecialBookEffectKind kind) {
            // Kinds that were never activated report false even if the book was read. Completion
            // sources need the whole series, while the others need their specific band.
            if (!SpecialBookRuntimeStatus.isActive(kind)) return false;
            final SpecialBookEffectSource source = SpecialBookDefinitions.source(kind);
            return source.completion() ? data.complete(source.series())
                    : data.has(new SpecialBookId(source.series(), source.band()));
        }

        public boolean night() { return night; }
        public boolean crouched() { return crouched; }
    }
}
