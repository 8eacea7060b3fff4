package de.calsator.neofab.neoforge.network.registration;

import de.calsator.neofab.Netz;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Meldet die Pakete einer Mod an, alle unter einer Version; über NeoFabs {@link Netz} gehen sie
 *  an Fabrics Netzwerk. Jede Einstellung liefert einen neuen Registrar. */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) {
        this(version, false, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, boolean optional, HandlerThread thread) {
        this.version = version;
        this.optional = optional;
        this.thread = thread;
    }

    public String version() {
        return version;
    }

    /** Ein Klient ohne diese Pakete darf trotzdem verbinden. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, thread);
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional, thread);
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, optional, thread);
    }

    /** Ein Paket an die Klienten; den Handler meldet der Klient selbst an. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.zumKlient(type, codec, null, this);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.zumKlient(type, codec, aufFaden(handler), this);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.zumServer(type, codec, aufFaden(handler), this);
        return this;
    }

    /** Auf dem Spielfaden laufen Handler über {@code enqueueWork}, sonst sofort. */
    private <T extends CustomPacketPayload> IPayloadHandler<T> aufFaden(IPayloadHandler<T> handler) {
        if (thread != HandlerThread.MAIN) {
            return handler;
        }
        return (payload, context) -> context.enqueueWork(() -> handler.handle(payload, context));
    }
}
