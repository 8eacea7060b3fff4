/*
 * Static registry of client payload handlers keyed by payload type. dispatch returns a forwarding
 * handler that looks up the real handler only when a payload arrives, so it can be handed out
 * before registration through REGISTRAR happens. Payloads of a type with no handler are dropped.
 */
package com.ixnovik.survival.port;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

/**
 * Sammelt Client-Payload-Handler je Typ. {@link #dispatch} liefert einen Handler, der zur
 * Empfangszeit an den registrierten Handler weiterleitet.
 */
public final class ClientPayloads {

    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Its constructor is private, so this is the only Registrar and the only writer to HANDLERS.
     */
    public static final Registrar REGISTRAR = new Registrar();

    private ClientPayloads() {}

    public static <T extends CustomPacketPayload> IPayloadHandler<T> dispatch(CustomPacketPayload.Type<T> type) {
        return (payload, context) -> {
            // The cast matches because register only stores a handler under a Type with the same
            // T.
            @SuppressWarnings("unchecked")
            IPayloadHandler<T> handler = (IPayloadHandler<T>) HANDLERS.get(type);
            if (handler != null) {
                handler.handle(payload, context);
            }
        };
    }

    public static final class Registrar {

        private Registrar() {}

        public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
            HANDLERS.put(type, handler);
        }
    }
}
