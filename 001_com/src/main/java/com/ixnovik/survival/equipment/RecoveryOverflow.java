/*
 * Keeps stacks that no longer fit a pocket after a resize, as an unbounded list that
 * PocketRules.resize extends. Stack identities in it must be unique, and the list is copied so the
 * record cannot change afterward.
 */
package com.ixnovik.survival.equipment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds stacks displaced from a pocket when its capacity shrinks.
 */
public record RecoveryOverflow(int schemaVersion, List<StoredStack> entries) {
    public static final int CURRENT_SCHEMA = 1;

    public RecoveryOverflow {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported recovery schema");
        }
        entries = List.copyOf(entries);
        Set<String> identities = new HashSet<>();
        for (StoredStack entry : entries) {
            if (!identities.add(entry.stackIdentity())) {
                throw new IllegalArgumentException("duplicate stack identity in recovery overflow");
            }
        }
    }

    public static RecoveryOverflow empty() {
        return new RecoveryOverflow(CURRENT_SCHEMA, List.of());
    }

    /**
     * True once any entry is present, for example after a shrink moved stacks here.
     */
    public boolean visible() {
        return !entries.isEmpty();
    }
}
