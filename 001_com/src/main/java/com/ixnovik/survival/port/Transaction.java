/*
 * Collects deferred actions, runs them once on commit, and discards any that have not run on
 * close. With try-with-resources, commit must be called inside the block, because close only
 * clears the list.
 */
package com.ixnovik.survival.port;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements AutoCloseable {

    private final List<Runnable> pending = new ArrayList<>();
    /** Amount each fluid handler has queued in this transaction, which its later inserts count. */
    final java.util.Map<Object, Integer> queued = new java.util.HashMap<>();
    private boolean done;

    private Transaction() {
    }

    public static Transaction openRoot() {
        return new Transaction();
    }

    void onCommit(Runnable action) {
        pending.add(action);
    }

    public void commit() {
        if (!done) {
            done = true;
            // Actions run in the order they were registered.
            pending.forEach(Runnable::run);
            pending.clear();
        }
    }

    @Override
    public void close() {
        done = true;
        pending.clear();
    }
}
