/*
 * Runs one recovery death-screen session for the local player, taking over from the vanilla death
 * screen when the server has both the respawn offer and choice channels. open is called with a
 * combat kill packet and returns true when it has taken over. accept stores the server's offer,
 * and choose turns a button press into a choice packet or a native respawn. cloned and clear end
 * the session. Every entry point re-checks on the client thread that the session still matches the
 * live player, connection and level, so messages from an old connection or death are ignored.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.DeathRespawnChoicePayload;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;
import com.ixnovik.survival.respawn.RespawnChoice;
import com.ixnovik.survival.respawn.RespawnOfferGate;
import com.ixnovik.survival.respawn.RespawnScreenState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

/** Client side of the recovery death screen for the local player. */
public final class DeathRespawnClient {
    /**
     * Null when no recovery screen is active. open replaces it, and clear or cloned nulls it. Each
     * method reads it into a local before checking it.
     */
    private static Session active;

    private DeathRespawnClient() {}

    public static boolean open(
            ClientPacketListener listener, ClientboundPlayerCombatKillPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returning false leaves the vanilla handling in place. That happens off the client
        // thread, for another entity's death, on a stale listener, in hardcore worlds, or when the
        // server lacks either payload channel.
        if (!minecraft.isSameThread()
                || minecraft.player == null
                || minecraft.level == null
                || minecraft.getConnection() != listener
                || minecraft.player.connection != listener
                || minecraft.player.getId() != packet.playerId()
                || minecraft.level.getLevelData().isHardcore()
                || !NetworkRegistry.hasChannel(listener, DeathRespawnOfferPayload.TYPE.id())
                || !NetworkRegistry.hasChannel(listener, DeathRespawnChoicePayload.TYPE.id())) {
            return false;
        }
        // A repeated kill packet during a live session keeps the existing screen and its state
        // rather than rebuilding them.
        if (active != null && active.current()) {
            return true;
        }
        RecoveryDeathScreen screen = new RecoveryDeathScreen(packet.message(), minecraft.player);
        active = new Session(minecraft.player, listener, screen);
        minecraft.gui.setScreen(screen);
        return true;
    }

    public static void accept(DeathRespawnOfferPayload payload, IPayloadContext context) {
        Session session = active;
        // An offer is stored only if it arrives for the live session over that session's own
        // listener and connection, and RespawnOfferGate matches it to this player's UUID, entity
        // id and dimension. The screen state must also accept its status. Otherwise it is dropped.
        if (session == null
                || !session.current()
                || context.listener() != session.listener
                || context.connection() != session.listener.getConnection()
                || !RespawnOfferGate.sameDeath(
                        session.player.getUUID(),
                        session.player.getId(),
                        session.player.level().dimension().identifier(),
                        payload)
                || !session.screen.state().acceptOffer(RespawnOfferGate.offerOf(payload.status()))) {
            return;
        }
        session.offer = payload;
    }

    public static boolean current(RecoveryDeathScreen screen) {
        Session session = active;
        return session != null && session.current() && session.screen == screen;
    }

    public static void choose(RecoveryDeathScreen screen, RespawnChoice choice) {
        Session session = active;
        if (session == null || !session.current() || session.screen != screen) {
            return;
        }

        // The screen state turns the press into an action, and NONE means the press changes
        // nothing.
        RespawnScreenState.Action action = screen.state().press(choice);
        if (action == RespawnScreenState.Action.NONE) {
            return;
        }
        // Toggle key states are reset before any respawn path is taken.
        KeyMapping.resetToggleKeys();
        // SEND_CHOICE with no stored offer sends nothing. The packet carries the offer's token
        // back together with the chosen option.
        if (action == RespawnScreenState.Action.SEND_CHOICE && session.offer != null) {
            ClientPacketDistributor.sendToServer(
                    new DeathRespawnChoicePayload(session.offer.token(), choice));
        } else if (action == RespawnScreenState.Action.NATIVE_RESPAWN) {
            // NATIVE_RESPAWN uses the player's own respawn request instead of the choice payload.
            session.player.respawn();
        }
    }

    public static void cloned(ClientPlayerNetworkEvent.Clone event) {
        Session session = active;
        Minecraft minecraft = Minecraft.getInstance();
        // Only the clone that replaces this session's player with the current player, on the same
        // connection and the client thread, ends the session. The screen state is marked completed
        // before the session is dropped.
        if (session == null
                || !minecraft.isSameThread()
                || event.getOldPlayer() != session.player
                || event.getNewPlayer() != minecraft.player
                || event.getConnection() != session.listener.getConnection()) {
            return;
        }
        session.screen.state().completed();
        clear();
    }

    public static void clear() {
        active = null;
    }

    private static final class Session {
        final LocalPlayer player;
        final ClientPacketListener listener;
        final RecoveryDeathScreen screen;
        DeathRespawnOfferPayload offer;

        Session(
                LocalPlayer player,
                ClientPacketListener listener,
                RecoveryDeathScreen screen) {
            this.player = player;
            this.listener = listener;
            this.screen = screen;
        }

        /**
         * A session stays live only while the client still holds the same player object and
         * listener and the level is that player's level. A reconnect, player swap or level change
         * makes it stale.
         */
        boolean current() {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft.isSameThread()
                    && minecraft.player == player
                    && minecraft.getConnection() == listener
                    && player.connection == listener
                    && minecraft.level == player.level();
        }
    }
}
