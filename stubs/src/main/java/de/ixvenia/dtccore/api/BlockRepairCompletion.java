// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** A finished block repair that the progression owner may pay XP for once. */
public final class BlockRepairCompletion {
    private BlockRepairCompletion() {
    }

    /** What the repair was observed against: the owner view taken when it began. */
    public record Observation(CharacterProgressionApi.RepairOwnerView view) {
    }

    /** The receipt of one repair; claim succeeds once, and only while current (a claimed receipt stays current). */
    public static final class Receipt {
        private final UUID id;
        private final Observation observation;
        private final long baseXp;
        private final BooleanSupplier current;
        private boolean claimed;

        public Receipt(UUID id, Observation observation, long baseXp, BooleanSupplier current) {
            this.id = id;
            this.observation = observation;
            this.baseXp = baseXp;
            this.current = current;
        }

        public UUID id() {
            return id;
        }

        public Observation observation() {
            return observation;
        }

        public long baseXp() {
            return baseXp;
        }

        public boolean current() {
            return current.getAsBoolean();
        }

        public boolean claim() {
            if (claimed || !current()) return false;
            claimed = true;
            return true;
        }
    }
}
