/*
 * Maps objects to small integer tokens by reference identity, keeps a reverse lookup, and caps the
 * count at 4096.
 */
package com.ixnovik.survival.station;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Bounded identity tokens. Distinct but equal-looking values get distinct tokens. */
final class StationCancelTokens<T> {
    private static final int LIMIT = 4096;
    private final Map<T, Integer> tokens = new IdentityHashMap<>();
    private final Map<Integer, T> values = new HashMap<>();

    int token(T value) {
        if (value == null) return -1;
        Integer existing = tokens.get(value);
        if (existing != null) return existing;
        // Once full, new values get -1 just like null. Tokens are handed out as 0, 1, 2 and so on
        // from the map size, and entries are never removed.
        if (tokens.size() >= LIMIT) return -1;
        int token = tokens.size();
        tokens.put(value, token);
        values.put(token, value);
        return token;
    }

    T value(int token) { return values.get(token); }
}
