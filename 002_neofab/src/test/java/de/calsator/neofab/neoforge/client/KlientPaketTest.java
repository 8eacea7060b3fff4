package de.calsator.neofab.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Bus;
import de.calsator.neofab.Netz;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** A mod's client payload handler, registered on the event NeoFabKlient posts, receives the payload. */
class KlientPaketTest {
    record Gruss(String text) implements CustomPacketPayload {
        static final Type<Gruss> TYP = new Type<>(Identifier.fromNamespaceAndPath("test", "gruss"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYP;
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void handlerDesModsBekommtDasPaket() {
        List<String> empfangen = new ArrayList<>();
        Bus.GLOBAL.addListener(RegisterClientPayloadHandlersEvent.class,
                e -> e.register(Gruss.TYP, (paket, kontext) -> empfangen.add(paket.text())));
        Bus.GLOBAL.post(new RegisterClientPayloadHandlersEvent());

        // NeoFabKlient hands each entry of Netz.KLIENT the received payload with Netz's context.
        IPayloadHandler handler = Netz.KLIENT.get(Gruss.TYP);
        handler.handle(new Gruss("hallo"), Netz.kontext(null));
        assertEquals(List.of("hallo"), empfangen);
    }
}
