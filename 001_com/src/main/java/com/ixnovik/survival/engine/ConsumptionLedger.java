/*
 * Remembers each player's most recent consumption claim, identified by game tick and source item
 * id, so the same consumption is applied only once.
 */
package com.ixnovik.survival.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ConsumptionLedger {
    private final Map<UUID, Token> latest = new HashMap<>();

    public boolean claim(UUID playerId, long gameTime, String sourceItemId) {
        Token token = new Token(gameTime, sourceItemId);
        // Only an exact repeat is refused. A different item or a later tick replaces the stored
        // token and succeeds.
        if (token.equals(latest.get(playerId))) {
            return false;
        }
        latest.put(playerId, token);
        return true;
    }

    public void clear() {
        latest.clear();
    }

    public void forget(UUID playerId) {
        latest.remove(playerId);
    }

    private record Token(long gameTime, String sourceItemId) {
    }
}
