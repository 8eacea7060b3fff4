/*
 * Holds at most one combat window per player, keyed by object identity. Each window is stamped
 * with level, connection, book attachment, equipment generation and start tick. enter replaces a
 * player's existing entry and refuses new players once capacity is reached. current evicts the
 * entry and returns null whenever any stamp differs or the window has expired.
 */
package com.ixnovik.survival.specialbook;

import java.util.IdentityHashMap;

/** Bounded fixed-window identity store for a current-book city combat sprint. */
final class CityCombatState {
    /**
     * Window length in game ticks.
     */
    static final long WINDOW = 400L;

    private final int capacity;
    /**
     * Identity map, so distinct player objects never collide through equals.
     */
    private final IdentityHashMap<Object, Entry> entries = new IdentityHashMap<>();

    CityCombatState(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("positive capacity");
        this.capacity = capacity;
    }

    Entry enter(
            Object player,
            Object level,
            Object connection,
            Object books,
            long generation,
            long gameTime) {
        if (gameTime < 0L || player == null || level == null || connection == null || books == null) {
            return null;
        }
        // A player already stored can always refresh their window, even when the store is full.
        if (!entries.containsKey(player) && entries.size() >= capacity) return null;
        Entry entry = new Entry(player, level, connection, books, generation, gameTime);
        entries.put(player, entry);
        return entry;
    }

    Entry current(Object player, Object level, Object connection, Object books, long generation, long gameTime) {
        Entry entry = entries.get(player);
        if (entry == null) return null;
        if (entry.owner() != player
                || entry.level() != level
                || entry.connection() != connection
                || entry.books() != books
                || entry.generation() != generation
                || !entry.active(gameTime)) {
            entries.remove(player);
            return null;
        }
        return entry;
    }

    /**
     * True only while this exact entry is still the stored one, so a refreshed or evicted window
     * no longer counts.
     */
    boolean same(Entry entry) {
        return entry != null && entries.get(entry.owner()) == entry;
    }

    void remove(Object player) {
        entries.remove(player);
    }

    void clear() {
        entries.clear();
    }

    int size() {
        return entries.size();
    }

    record Entry(Object owner, Object level, Object connection, Object books, long generation, long started) {
        Entry {
            if (owner == null || level == null || connection == null || books == null || started < 0L) {
                throw new IllegalArgumentException("complete combat identity");
            }
        }

        /**
         * Half-open range: a window started at 1000 is active from 1000 through 1399 and expires
         * at 1400. A clock earlier than the start is also inactive.
         */
        boolean active(long now) {
            return now >= started && now - started < WINDOW;
        }
    }
}
