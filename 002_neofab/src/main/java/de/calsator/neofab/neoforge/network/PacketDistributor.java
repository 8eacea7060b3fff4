package de.calsator.neofab.neoforge.network;

import de.calsator.neofab.Netz;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Schickt Pakete an Spieler oder an den Server, über NeoFabs {@link Netz}. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Netz.anServer(payload);
        for (var weiteres : payloads) {
            Netz.anServer(weiteres);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Netz.anSpieler(player, payload);
        for (var weiteres : payloads) {
            Netz.anSpieler(player, weiteres);
        }
    }

    /** An die Spieler, die die Entität sehen (die ihrer Welt), ohne sie selbst. */
    private static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
                                                   CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        for (var spieler : level.players()) {
            if (spieler != entity && spieler instanceof ServerPlayer empfaenger) {
                sendToPlayer(empfaenger, payload, payloads);
            }
        }
    }

    /** An die Spieler, die die Entität sehen, und an sie selbst, wenn sie ein Spieler ist. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
                                                          CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer selbst) {
            sendToPlayer(selbst, payload, payloads);
        }
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }
}
