package de.calsator.neofab.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** Der Zusammenhang, in dem ein empfangenes Paket bearbeitet wird: wer es schickte oder empfing,
 *  über welche Verbindung, und wie Arbeit auf den Spielfaden kommt. */
public interface IPayloadContext {
    /** Der Spieler: auf dem Server der Absender, auf dem Klienten der eigene. */
    Player player();

    /** Führt die Arbeit auf dem Spielfaden aus. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Schickt ein Paket an die Gegenseite zurück. */
    void reply(CustomPacketPayload payload);

    /** Der Paket-Lauscher der Verbindung. */
    Object listener();

    Connection connection();
}
