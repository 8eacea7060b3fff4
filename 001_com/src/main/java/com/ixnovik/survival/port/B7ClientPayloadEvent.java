/*
 * Mod-bus event that listeners use to register client payload handlers; register only forwards
 * into the shared ClientPayloads map, so the event itself holds no state.
 */
package com.ixnovik.survival.port;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

/**
 * Modbus-Ereignis, ueber das Client-Payload-Handler je Typ bei {@link ClientPayloads} registriert werden.
 */
public final class B7ClientPayloadEvent extends Event implements IModBusEvent {

    /**
     * A second registration for the same type replaces the first.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        ClientPayloads.REGISTRAR.register(type, handler);
    }
}
