/*
 * Tells listeners that tags were reloaded, with the registry access that holds them and whether
 * the server loaded its data or the client received a packet.
 */
package de.calsator.neofab.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

/** Tags wurden neu geladen, auf dem Server oder vom Server empfangen. */
public class TagsUpdatedEvent extends Event {
    /** Woher die neuen Tags kommen. */
    public enum UpdateCause {
        SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED
    }

    private final RegistryAccess registryAccess;
    private final UpdateCause updateCause;
    private final boolean integratedServer;

    public TagsUpdatedEvent(RegistryAccess registryAccess, boolean fromClientPacket, boolean isIntegratedServerConnection) {
        this.registryAccess = registryAccess;
        // The boolean picks the cause: true gives CLIENT_PACKET_RECEIVED, false gives
        // SERVER_DATA_LOAD.
        this.updateCause = fromClientPacket ? UpdateCause.CLIENT_PACKET_RECEIVED : UpdateCause.SERVER_DATA_LOAD;
        this.integratedServer = isIntegratedServerConnection;
    }

    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    /** Der Klient hat die Tags vom Server empfangen. */
    public static class ClientTagsLoaded extends TagsUpdatedEvent {
        public ClientTagsLoaded(RegistryAccess registryAccess, boolean isIntegratedServerConnection) {
            // Always passes true, so this subtype always reports CLIENT_PACKET_RECEIVED.
            super(registryAccess, true, isIntegratedServerConnection);
        }
    }
}
