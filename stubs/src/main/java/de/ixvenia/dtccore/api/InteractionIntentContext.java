// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.neoforged.bus.api.Event;

/** Tells whether an interaction came from b7_core's keyboard block-only intent; never without it. */
public final class InteractionIntentContext {
    private InteractionIntentContext() {
    }

    public static boolean isKeyboardBlockOnly(Event event) {
        return false;
    }
}
