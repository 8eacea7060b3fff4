/*
 * Checks that data maps reach a remote client. The test registers a server-only map with
 * DatenKarten.setzen, reads the honey bottle's CONSUMABLE value, and after beitreten takes the
 * DatenKarten.Paket sent to that player. The packet is encoded into a buffer, DatenKarten.abmelden
 * is called, and the decoded packet is given to ClientPlayNetworking.receive with a context
 * holding the client and its player. The honey value must come back equal, and the server-only map
 * must be empty.
 */
package com.ixnovik.survival.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;
import com.mojang.serialization.Codec;

import de.calsator.neofab.DatenKarten;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The data maps the server loaded reach a client of a remote server when its player joins; only synced ones. */
class DataMapSyncTest {
    @Test
    void theShippedConsumableProfileReachesARemoteClientAndAnUnsyncedMapStaysOnTheServer() {
        var programm = new Programm();
        var client = ClientStart.client();
        // Built without asking for sync, this map should stay on the server.
        var unsynced = DataMapType.builder(Identifier.fromNamespaceAndPath("b7_survival", "server_only"), Registries.ITEM, Codec.INT).build();
        // Stone maps to 3 on the server side only.
        DatenKarten.setzen(unsynced, Map.of(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("stone")), 3));
        var honey = new ItemStack(Items.HONEY_BOTTLE).typeHolder();
        // loaded is read before beitreten and before abmelden, so it holds the server's value to
        // compare against.
        var loaded = honey.getData(DtcDataMaps.CONSUMABLE);
        var player = programm.beitreten("remote");

        // What the server sent the player when it joined; the packet crosses the wire as bytes.
        var sent = ServerPlayNetworking.sent().stream().filter(s -> s.player() == player).map(ServerPlayNetworking.Sent::payload)
                .filter(DatenKarten.Paket.class::isInstance).map(DatenKarten.Paket.class::cast).findFirst().orElseThrow();
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        // Decoding from this buffer yields a new packet object, so the client gets only what the
        // codec wrote.
        DatenKarten.Paket.CODEC.encode(buffer, sent);
        // A client in another JVM has no maps of its own.
        DatenKarten.abmelden();
        // The decoded packet is delivered to the same client whose marker list is read below,
        // through ClientPlayNetworking.receive.
        assertTrue(ClientPlayNetworking.receive(DatenKarten.Paket.CODEC.decode(buffer), new ClientPlayNetworking.Context() {
            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                return client.player;
            }
        }));

        assertNotNull(loaded);
        // The same value after abmelden means the client side got it back from the packet.
        assertEquals(loaded, honey.getData(DtcDataMaps.CONSUMABLE));
        // The unsynced map is empty afterwards, because it never went into the packet.
        assertTrue(DatenKarten.karte(null, unsynced).isEmpty());
    }
}
