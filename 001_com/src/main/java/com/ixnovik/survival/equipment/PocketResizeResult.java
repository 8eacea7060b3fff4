/*
 * Carries the outcome of PocketRules.resize: the resized pocket, the updated overflow, and the
 * identities that were moved, in their former pocket order.
 */
package com.ixnovik.survival.equipment;

import java.util.List;

/**
 * Result of a pocket capacity change. Displaced entries are moved to the
 * recovery overflow; a result whose stack counts were not conserved is refused.
 */
public record PocketResizeResult(
        PocketInventory pocket,
        RecoveryOverflow recoveryOverflow,
        List<String> movedStackIdentities,
        boolean conservationVerified
) {
    public PocketResizeResult {
        // Copied so the result cannot change through the caller's list.
        movedStackIdentities = List.copyOf(movedStackIdentities);
        if (!conservationVerified) {
            throw new IllegalArgumentException("a lossy pocket resize must never be returned");
        }
    }
}
