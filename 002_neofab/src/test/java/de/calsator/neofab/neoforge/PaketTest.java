/*
 * Tests payload registration through RegisterPayloadHandlersEvent's registrar on top of Fabric
 * networking. A clientbound payload sent with PacketDistributor.sendToPlayer reaches the mod's
 * handler by way of Netz.KLIENT. A serverbound handler's kontext.reply goes back to the sending
 * player. A payload type can be registered only once. Probe and Frage each carry a single int,
 * encoded as a VarInt.
 */
package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.Netz;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Test;

class PaketTest {
    record Probe(int wert) implements CustomPacketPayload {
        static final Type<Probe> TYPE = new Type<>(Identifier.fromNamespaceAndPath("probe", "wert"));
        static final StreamCodec<RegistryFriendlyByteBuf, Probe> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Probe::wert, Probe::new);

        @Override
        public Type<Probe> type() {
            return TYPE;
        }
    }

    record Frage(int wert) implements CustomPacketPayload {
        static final Type<Frage> TYPE = new Type<>(Identifier.fromNamespaceAndPath("probe", "frage"));
        static final StreamCodec<RegistryFriendlyByteBuf, Frage> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, Frage::wert, Frage::new);

        @Override
        public Type<Frage> type() {
            return TYPE;
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void paketAnEinenSpielerErreichtDenHandlerDerMod() {
        List<Integer> empfangen = new ArrayList<>();
        // The Fabric receiver registered below finds this handler by looking up Probe.TYPE in
        // Netz.KLIENT.
        new RegisterPayloadHandlersEvent().registrar("1")
                .playToClient(Probe.TYPE, Probe.CODEC, (paket, kontext) -> empfangen.add(paket.wert()));
        // Wie NeoFabKlient beim Start: der Handler aus Netz.KLIENT empfängt über Fabric.
        ClientPlayNetworking.registerGlobalReceiver(Probe.TYPE,
                (paket, kontext) -> Netz.KLIENT.get(Probe.TYPE).handle(paket, Netz.kontext(kontext.player())));
        var spieler = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "probe"),
                ClientInformation.createDefault());
        // Die Verbindung des Spielers ist die dieses Klienten: was an ihn geht, kommt über sie hier an.
        spieler.connection = new ServerGamePacketListenerImpl(null, new ClientPacketListener(new Connection(), null).getConnection(),
                spieler, null);

        // The send travels over the connection assigned above, and the handler records the value 7
        // exactly once.
        PacketDistributor.sendToPlayer(spieler, new Probe(7));

        assertEquals(List.of(7), empfangen);
    }

    @Test
    void antwortGehtAnDenAbsenderUndEinPaketIstNurEinmalAnmeldbar() {
        // The handler answers with wert + 1, so Frage(1) leads to a reply of Frage(2).
        var registrar = new RegisterPayloadHandlersEvent().registrar("1")
                .playToServer(Frage.TYPE, Frage.CODEC, (frage, kontext) -> kontext.reply(new Frage(frage.wert() + 1)));
        // A second playToServer for Frage.TYPE throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> registrar.playToServer(Frage.TYPE, Frage.CODEC, (f, k) -> { }));
        // anmelden runs after the registrar call, so the Frage handler is already recorded when it
        // runs.
        Netz.anmelden();
        var spieler = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "frager"),
                ClientInformation.createDefault());

        ServerPlayNetworking.receive(spieler, new Frage(1));

        // sent() records outgoing payloads paired with their player. Record equality lets a fresh
        // Frage(2) match the reply, and the player must be the sender.
        assertTrue(ServerPlayNetworking.sent().contains(new ServerPlayNetworking.Sent(spieler, new Frage(2))));
    }
}
