/*
 * Fixed trail-reading rules: the entity ids each rank 1 to 5 may see, which animals are excluded,
 * the 100-block horizontal radius and the search lengths. Search is a per-player state machine.
 * Callers call advance on each update, then observed only while shouldQuery holds. Crouching
 * drives it from HIDDEN to SEARCHING to READY, and a query yields TRACKING or NONE.
 */
package com.ixnovik.survival.tracking;

public final class TrailReadingRules {
    public static final double RANGE = 100.0d;
    public static final int QUERY_PERIOD = 20;
    public static final int MAX_CANDIDATES = 64;

    private TrailReadingRules() {}

    public static int requiredRank(String entityId) {
        return switch (entityId) {
            case "minecraft:chicken", "minecraft:rabbit" -> 1;
            case "minecraft:pig", "minecraft:cow", "minecraft:sheep" -> 2;
            case "minecraft:wolf" -> 3;
            case "minecraft:polar_bear" -> 4;
            case "minecraft:zombie_horse", "minecraft:camel_husk", "minecraft:zoglin",
                    "minecraft:zombie_nautilus" -> 5;
            default -> -1;
        };
    }

    public static boolean eligible(String entityId, int rank, boolean alive, boolean type,
            boolean tamed) {
        return eligible(entityId, rank, alive, type, tamed, false);
    }

    public static boolean eligible(String entityId, int rank, boolean alive, boolean type,
            boolean tamed, boolean transportRelated) {
        int required = requiredRank(entityId);
        // Unknown ids give required -1 and are never eligible. For example, a wolf needs rank 3,
        // so rank 2 fails, and a rank-5 type is refused while it is riding or being ridden.
        return rank >= 1 && rank <= 5 && required > 0 && rank >= required && alive && type
                && !tamed && (required != 5 || !transportRelated);
    }

    public static boolean excludedAdditionalAnimal(String entityId, boolean tamed,
            boolean ownerReference, boolean saddled, boolean leashed, boolean persistence) {
        // For a camel husk the tamed argument is not consulted; its owner, saddle, leash or
        // persistence state excludes it instead.
        return "minecraft:camel_husk".equals(entityId)
                ? ownerReference || saddled || leashed || persistence
                : tamed;
    }

    public static boolean onCompass(double dx, double dz) {
        // Compares the squared horizontal distance against 100 squared, so dx 60 and dz 80 give
        // exactly 10000 and still count. NaN or infinite offsets never count.
        return Double.isFinite(dx) && Double.isFinite(dz) && dx * dx + dz * dz <= 10_000.0d;
    }

    public static int searchTicks(int rank) {
        if (rank < 1 || rank > 5) throw new IllegalArgumentException("invalid trail rank");
        return rank == 1 ? 80 : rank == 2 ? 60 : 40;
    }

    public static final class Search {
        public enum Phase { HIDDEN, SEARCHING, READY, TRACKING, NONE }
        private Phase phase = Phase.HIDDEN;
        private int rank;
        private long lastTick = Long.MIN_VALUE;
        private long started;
        private long lastCrouch;
        private long lastQuery = Long.MIN_VALUE;

        public Phase phase() { return phase; }

        public int remaining(long now) {
            return switch (phase) {
                // For example, rank 2 started at tick 100 shows 30 ticks left at tick 130, and the
                // value never drops below zero.
                case SEARCHING -> (int) Math.max(0, searchTicks(rank) - (now - started));
                case TRACKING -> (int) Math.max(0, 400 - (now - lastCrouch));
                case READY, HIDDEN, NONE -> 0;
            };
        }

        public void advance(long tick, int rank, boolean crouching) {
            // An out-of-range rank, a negative tick or a tick earlier than the last one drops all
            // state.
            if (rank < 1 || rank > 5 || tick < 0L
                    || (lastTick != Long.MIN_VALUE && tick < lastTick)) {
                clear();
                return;
            }
            // A changed rank restarts the search from HIDDEN.
            if (this.rank != rank) { clear(); this.rank = rank; }
            lastTick = tick;
            // Tracking ignores a released crouch and ends only 400 ticks after the last crouched
            // update.
            if (phase == Phase.TRACKING) {
                if (crouching) lastCrouch = tick;
                if (tick - lastCrouch >= 400) { phase = Phase.HIDDEN; lastQuery = Long.MIN_VALUE; }
                return;
            }
            if (!crouching) { phase = Phase.HIDDEN; lastQuery = Long.MIN_VALUE; return; }
            // NONE counts like HIDDEN here, so crouching after an empty query starts a full new
            // wait.
            if (phase == Phase.HIDDEN || phase == Phase.NONE) {
                phase = Phase.SEARCHING;
                started = tick;
            }
            if (phase == Phase.SEARCHING && tick - started >= searchTicks(this.rank)) {
                phase = Phase.READY;
            }
        }

        public boolean shouldQuery(long tick) {
            return (phase == Phase.READY || phase == Phase.TRACKING)
                    && (lastQuery == Long.MIN_VALUE || tick - lastQuery >= QUERY_PERIOD);
        }

        public void observed(long tick, boolean found, boolean crouching) {
            if (!shouldQuery(tick)) throw new IllegalStateException("unscheduled animal query");
            lastQuery = tick;
            if (found) {
                // Entering TRACKING starts the 400-tick window; while tracking, only a crouched
                // query extends it.
                if (phase != Phase.TRACKING || crouching) lastCrouch = tick;
                phase = Phase.TRACKING;
            } else {
                phase = Phase.NONE;
            }
        }

        public void clear() {
            phase = Phase.HIDDEN;
            rank = 0;
            lastTick = Long.MIN_VALUE;
            lastQuery = Long.MIN_VALUE;
        }
    }
}
