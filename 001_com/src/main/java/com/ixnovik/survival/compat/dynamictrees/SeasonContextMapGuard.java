/*
 * Runs a caller's action while holding the given map's own monitor, so every mutation routed
 * through here for one map instance runs one at a time; compute also returns the supplier's value.
 */
package com.ixnovik.survival.compat.dynamictrees;

import java.util.Map;
import java.util.function.Supplier;

/** Shared-monitor guard for concurrently readable Dynamic Trees season maps. */
public final class SeasonContextMapGuard {
    private SeasonContextMapGuard() {
    }

    public static <T> T compute(Map<?, ?> contexts,
            Supplier<T> mutation) {
        synchronized (contexts) {
            return mutation.get();
        }
    }

    public static void clear(Map<?, ?> contexts, Runnable mutation) {
        synchronized (contexts) {
            mutation.run();
        }
    }
}
