/*
 * Mod bus event through which mods give the client's handler of each payload type the server
 * sends. The handlers go into Netz.KLIENT, which NeoFabKlient registers with Fabric right after
 * posting.
 */
package de.calsator.neofab.neoforge.client.network.event;

import de.calsator.neofab.Netz;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;

public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A payload type has one client handler; the last one registered wins. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        Netz.KLIENT.put(type, handler);
    }
}
