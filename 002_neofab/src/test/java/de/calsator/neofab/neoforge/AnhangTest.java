/*
 * Tests data attachments. A map-backed holder hands out defaults and stored values. When Fabric's
 * COPY_FROM fires, attachments move from an old ServerPlayer to its replacement after death or on
 * leaving the End, depending on how each type was built. A PlayerEvent.Clone listener must already
 * find copied data on the new player.
 */
package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;

import de.calsator.neofab.NeoFab;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AnhangTest {
    @Test
    void gesetzterAnhangWirdVomHalterGelesen() {
        var art = AttachmentType.builder(() -> 3).build();
        // The holder is backed by a fresh HashMap, so it starts with no attachments.
        var halter = IAttachmentHolder.von(IAttachmentHolder.tabelle(new HashMap<>()));

        assertNull(halter.getExistingDataOrNull(art));
        // getData on an absent attachment yields the builder's default, 3. setData then returns 3,
        // the value held before the set, not the new 7.
        assertEquals(3, halter.getData(art));
        assertEquals(3, halter.setData(art, 7));
        assertEquals(7, halter.getData(art));
    }

    @Test
    void nachDemTodGehenNurMitgenommeneAnhaengeAufDenNeuenSpielerUeberNachDemEndAlleGespeicherten() {
        // Three kinds: mit is serialized and copied on death, gespeichert is only serialized, and
        // fluechtig is copied on death but has no codec.
        var mit = AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().build();
        var gespeichert = AttachmentType.builder(() -> 0).serialize(Codec.INT).build();
        var fluechtig = AttachmentType.builder(() -> 0).copyOnDeath().build();
        var alt = spieler();
        for (var art : List.of(mit, gespeichert, fluechtig)) alt.setAttached(art, 5);
        // Eine Mod, die den neuen Spieler sieht, findet den Anhang schon vor.
        List<Object> gesehen = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, e -> gesehen.add(e.getEntity().getAttached(mit)));
        // start runs after the Clone listener is added and before the COPY_FROM invocations, so
        // whatever it attaches to that event is present when they fire.
        NeoFab.start();

        // Fabric meldet das Ersetzen des Spielers: nach dem Tod (nicht lebend) und aus dem End (lebend).
        var nachTod = spieler();
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(alt, nachTod, false);
        var ausEnd = spieler();
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(alt, ausEnd, true);

        // After death (alive false) only copyOnDeath types move. After the End (alive true)
        // serialized types move, while fluechtig, without a codec, does not.
        assertEquals(5, nachTod.getAttached(mit));
        assertNull(nachTod.getAttached(gespeichert));
        assertEquals(5, ausEnd.getAttached(gespeichert));
        assertNull(ausEnd.getAttached(fluechtig));
        // Two entries of 5: the Clone listener ran once for each replacement and found mit already
        // attached.
        assertEquals(List.of(5, 5), gesehen);
    }

    private static ServerPlayer spieler() {
        return new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "probe"), ClientInformation.createDefault());
    }
}
