// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.port201.event;

import java.util.concurrent.atomic.AtomicReference;

/** The older port's shared damage pipeline: the first mod to claim it owns it. */
public final class SharedDamageEvents {
    private static final AtomicReference<String> OWNER = new AtomicReference<>();

    private SharedDamageEvents() {
    }

    public static boolean claimPipeline(String modId) {
        return OWNER.compareAndSet(null, modId) || modId.equals(OWNER.get());
    }
}
