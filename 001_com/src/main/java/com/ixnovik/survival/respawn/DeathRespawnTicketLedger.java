/*
 * Reference-counts chunk tickets by chunk and radius. Every acquire is passed straight to the
 * Sink, while the Sink's remove is called only when the last holder of a key releases it. A Hold
 * pairs one bag acquisition with one destination acquisition and reports back when the ledger
 * becomes empty.
 */
package com.ixnovik.survival.respawn;

import java.util.HashMap;
import java.util.Map;

final class DeathRespawnTicketLedger {
    private final Sink sink;
    private final Map<Key, Integer> held = new HashMap<>();

    DeathRespawnTicketLedger(Sink sink) {
        this.sink = sink;
    }

    void acquire(long chunk, int radius) {
        sink.add(chunk, radius);
        held.merge(new Key(chunk, radius), 1, Integer::sum);
    }

    /**
     * A key that is not held is ignored. Example: two acquires of the same key give a count of 2;
     * the first release lowers it to 1 with no Sink call, and the second removes the key and calls
     * sink.remove.
     */
    void release(long chunk, int radius) {
        Key key = new Key(chunk, radius);
        Integer count = held.get(key);
        if (count != null) {
            if (count > 1) held.put(key, count - 1);
            else {
                held.remove(key);
                sink.remove(chunk, radius);
            }
        }
    }

    boolean isEmpty() {
        return held.isEmpty();
    }

    int count(long chunk, int radius) {
        return held.getOrDefault(new Key(chunk, radius), 0);
    }

    interface Sink {
        void add(long chunk, int radius);

        void remove(long chunk, int radius);
    }

    /**
     * Acquires the bag chunk at BAG_RADIUS and the destination chunk at DESTINATION_RADIUS on
     * construction.
     */
    static final class Hold {
        private final DeathRespawnTicketLedger ledger;
        private final long bagChunk;
        private final long destinationChunk;
        private final Runnable emptied;
        private boolean released;

        Hold(DeathRespawnTicketLedger ledger, long bagChunk, long destinationChunk, Runnable emptied) {
            this.ledger = ledger;
            this.bagChunk = bagChunk;
            this.destinationChunk = destinationChunk;
            this.emptied = emptied;
            ledger.acquire(bagChunk, DeathRespawnTickets.BAG_RADIUS);
            ledger.acquire(destinationChunk, DeathRespawnTickets.DESTINATION_RADIUS);
        }

        /**
         * Releases each key at most once. emptied runs when no keys are left in the whole ledger,
         * not just when this hold is done.
         */
        void release() {
            if (released) return;
            released = true;
            ledger.release(bagChunk, DeathRespawnTickets.BAG_RADIUS);
            ledger.release(destinationChunk, DeathRespawnTickets.DESTINATION_RADIUS);
            if (ledger.isEmpty()) emptied.run();
        }

        boolean released() {
            return released;
        }
    }

    private record Key(long chunk, int radius) {
    }
}
