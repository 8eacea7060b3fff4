/*
 * Remembers the session id under which each player, channel and token event was last claimed, so
 * the same event is accepted only once per session. Entries live in an access-ordered
 * LinkedHashMap capped at the configured size, so the least recently used keys drop out first. A
 * key that has been evicted or forgotten is accepted again.
 */
package com.ixnovik.survival.challenge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * In-memory, size-bounded record of claimed challenge events, keyed by
 * player, channel and token.
 */
final class ChallengeEventLedger {
    static final int DEFAULT_MAX_ENTRIES = 2_048;

    private final Map<EventKey, Long> entries;

    ChallengeEventLedger() {
        this(DEFAULT_MAX_ENTRIES);
    }

    ChallengeEventLedger(int maximumEntries) {
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("maximumEntries must be positive");
        }
        // Access order makes eviction drop the least recently used entry.
        this.entries = new LinkedHashMap<EventKey, Long>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<EventKey, Long> eldest) {
                return size() > maximumEntries;
            }
        };
    }

    /** Returns false if this key was last claimed with the same session id. */
    boolean claim(UUID playerId, long sessionId, String channel, String token) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(token, "token");

        EventKey key = new EventKey(playerId, channel, token);
        // get also counts as an access, which refreshes this key's place in the eviction order. A
        // different session id overwrites the stored one and the claim is accepted.
        Long previousSession = entries.get(key);
        if (previousSession != null && previousSession.longValue() == sessionId) {
            return false;
        }
        entries.put(key, sessionId);
        return true;
    }

    void forget(UUID playerId) {
        // Removes every key of the player, whatever its channel or token.
        entries.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    void clear() {
        entries.clear();
    }

    int size() {
        return entries.size();
    }

    private record EventKey(UUID playerId, String channel, String token) {}
}
