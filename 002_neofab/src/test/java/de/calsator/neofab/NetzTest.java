/*
 * Checks that a serverbound payload registered with Netz.zumServer reaches its handler when
 * Fabric's ServerPlayNetworking receives it from a player. The handler must see the player that
 * sent it through kontext.player(). Gruss carries a single string, which its codec writes as UTF-8
 * and rebuilds through the record constructor.
 */
package de.calsator.neofab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

class NetzTest {
    record Gruss(String text) implements CustomPacketPayload {
        static final Type<Gruss> TYP = new Type<>(Identifier.fromNamespaceAndPath("probe", "gruss"));
        static final StreamCodec<RegistryFriendlyByteBuf, Gruss> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Gruss::text, Gruss::new);

        @Override
        public Type<Gruss> type() {
            return TYP;
        }
    }

    @Test
    void paketEinesSpielersErreichtDenHandlerMitDemSpielerImKontext() {
        List<String> texte = new ArrayList<>();
        List<Player> absender = new ArrayList<>();
        Netz.zumServer(Gruss.TYP, Gruss.CODEC, (paket, kontext) -> {
            texte.add(paket.text());
            absender.add(kontext.player());
        });
        // anmelden comes after zumServer here, so the Gruss handler is already recorded when
        // anmelden runs.
        Netz.anmelden();
        var spieler = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "probe"),
                ClientInformation.createDefault());

        ServerPlayNetworking.receive(spieler, new Gruss("hallo"));

        assertEquals(List.of("hallo"), texte);
        // assertSame rather than equals: the context must carry the very player object that sent
        // the payload.
        assertSame(spieler, absender.get(0));
    }
}
