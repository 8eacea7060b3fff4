/*
 * Ids of vanilla client reload listeners, for ordering mod listeners against them in
 * AddClientReloadListenersEvent.
 */
package de.calsator.neofab.neoforge.client.resources;

import net.minecraft.resources.Identifier;

public final class VanillaClientListeners {
    public static final Identifier FONTS = Identifier.fromNamespaceAndPath("minecraft", "fonts");

    private VanillaClientListeners() {
    }
}
