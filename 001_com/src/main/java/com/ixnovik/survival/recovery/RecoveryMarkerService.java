/*
 * Tells each owner's client about their recovery backpacks that are still unopened, using
 * RecoveryMarkerPayload PUT, REMOVE and RESET messages. Block entity hooks and the container-open
 * listener turn a live backpack into a RecoveryMarkerLedger.Entry, update the server's ledger and
 * pass any change to send. Each managed player has a Session with a random id and a revision that
 * rises by one per payload. Login, respawn, a new connection or an exhausted revision start a new
 * Session, send RESET and replay every unopened entry.
 */
package com.ixnovik.survival.recovery;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.network.RecoveryMarkerPayload;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Bridges player, container and block lifecycle events to the per-server recovery marker ledger. */
public final class RecoveryMarkerService {
    private static final UUID ZERO = new UUID(0L, 0L);
    /**
     * Outer keys are compared by identity, so each server instance keeps its own sessions; stopped
     * drops a server's whole map and logout drops one player's Session.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();
    private RecoveryMarkerService() {}

    /**
     * The open listener runs at EventPriority.LOWEST, after open listeners of higher priority; the
     * other four use the default priority.
     */
    public static void install(IEventBus bus) {
        Bruecke.addListener(bus, EventPriority.LOWEST, RecoveryMarkerService::opened, PlayerContainerEvent.Open.class);
        Bruecke.addListener(bus, RecoveryMarkerService::login, PlayerEvent.PlayerLoggedInEvent.class);
        Bruecke.addListener(bus, RecoveryMarkerService::respawn, PlayerEvent.PlayerRespawnEvent.class);
        Bruecke.addListener(bus, RecoveryMarkerService::logout, PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(bus, RecoveryMarkerService::stopped, ServerStoppedEvent.class);
    }

    /**
     * Only stores the owner on the block entity; no ledger update or payload happens here, and a
     * failure is logged rather than thrown.
     */
    public static void materialized(RecoveryBackpackBlockEntity entity, UUID owner) {
        try {
            entity.initializeRecoveryOwner(owner);
        } catch (RuntimeException exception) {
            report(exception);
        }
    }

    public static void loaded(RecoveryBackpackBlockEntity entity) {
        try {
            loadedInternal(entity);
        } catch (RuntimeException exception) {
            report(exception);
        }
    }

    private static void loadedInternal(RecoveryBackpackBlockEntity entity) {
        var candidate = liveEntry(entity);
        if (candidate == null || entity.isEmpty()) return;
        // The cast holds because liveEntry returns non-null only for an entity in a ServerLevel.
        MinecraftServer server = ((ServerLevel) entity.getLevel()).getServer();
        // The entry returned by register, not the candidate, decides the path: if its identity
        // says opened, confirmOpened brings the block entity in line and no marker is sent.
        var entry = RecoveryMarkerLedger.get(server).register(candidate);
        if (entry == null) return;
        if (entry.identity().opened()) entity.confirmOpened(entry.identity().id());
        else send(server, entry, RecoveryMarkerPayload.Operation.PUT);
    }

    public static void removed(RecoveryBackpackBlockEntity entity) {
        try {
            removedInternal(entity);
        } catch (RuntimeException exception) {
            report(exception);
        }
    }

    /**
     * Unlike loading, removal skips the isEmpty check, so an emptied backpack still leaves the
     * ledger and can still trigger REMOVE.
     */
    private static void removedInternal(RecoveryBackpackBlockEntity entity) {
        var candidate = liveEntry(entity);
        if (candidate == null) return;
        MinecraftServer server = ((ServerLevel) entity.getLevel()).getServer();
        if (RecoveryMarkerLedger.get(server).remove(candidate)) send(server, candidate, RecoveryMarkerPayload.Operation.REMOVE);
    }

    private static void opened(PlayerContainerEvent.Open event) {
        try {
            openedInternal(event);
        } catch (RuntimeException exception) {
            report(exception);
        }
    }

    private static void report(RuntimeException exception) {
        DtcSurvivalMod.LOGGER.error("Recovery navigation update failed; container contents were not changed by navigation", exception);
    }

    private static void openedInternal(PlayerContainerEvent.Open event) {
        // Returns unless a managed, living, non-spectator ServerPlayer has this very
        // RecoveryBackpackMenu as its current menu, backed by a RecoveryBackpackBlockEntity in the
        // player's own level and still valid for that player.
        if (!(event.getEntity() instanceof ServerPlayer player) || !managed(player) || !player.isAlive() || player.isSpectator()
                || !(event.getContainer() instanceof RecoveryBackpackMenu menu) || player.containerMenu != menu
                || !(menu.backpack() instanceof RecoveryBackpackBlockEntity entity)
                || entity.getLevel() != player.level() || !menu.stillValid(player)) return;
        var candidate = liveEntry(entity);
        if (candidate == null) return;
        MinecraftServer server = player.level().getServer();
        // The opener's UUID goes to the ledger, while send addresses the REMOVE to the entry's
        // owner, not to the opener.
        if (RecoveryMarkerLedger.get(server).open(candidate, player.getUUID())) {
            entity.confirmOpened(candidate.identity().id());
            send(server, candidate, RecoveryMarkerPayload.Operation.REMOVE);
        }
    }

    /**
     * Null unless on the server thread, in a ServerLevel, not removed, still the block entity
     * stored at its own position, and holding a recovery identity; a stale instance replaced at
     * that position therefore yields null.
     */
    private static RecoveryMarkerLedger.Entry liveEntry(RecoveryBackpackBlockEntity entity) {
        if (!(entity.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread() || entity.isRemoved()
                || level.getBlockEntity(entity.getBlockPos()) != entity || entity.recoveryIdentity().isEmpty()) return null;
        return new RecoveryMarkerLedger.Entry(entity.recoveryIdentity().orElseThrow(), GlobalPos.of(level.dimension(), entity.getBlockPos().immutable()));
    }

    /**
     * Also fails for a player object the player list no longer maps to its UUID, and for clients
     * that never registered the RecoveryMarkerPayload channel, so those get no markers.
     */
    private static boolean managed(ServerPlayer player) {
        return player.connection != null && !player.hasDisconnected()
                && player.level().getServer().isSameThread()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && NetworkRegistry.hasChannel(player.connection, RecoveryMarkerPayload.TYPE.id());
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    private static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var sessions = SESSIONS.get(player.level().getServer());
            if (sessions != null) sessions.remove(player.getUUID());
        }
    }

    private static void stopped(ServerStoppedEvent event) {
        SESSIONS.remove(event.getServer());
    }

    /**
     * Example with three unopened entries: RESET goes out at revision 0, then send finds the new
     * Session and numbers the three PUTs 1, 2 and 3.
     */
    private static void refresh(ServerPlayer player) {
        if (!managed(player)) return;
        MinecraftServer server = player.level().getServer();
        Session next = new Session(player);
        SESSIONS.computeIfAbsent(server, ignored -> new HashMap<>()).put(player.getUUID(), next);
        PacketDistributor.sendToPlayer(player, new RecoveryMarkerPayload(player.getUUID(), next.id, 0,
                RecoveryMarkerPayload.Operation.RESET, ZERO, Identifier.withDefaultNamespace("overworld"), BlockPos.ZERO));
        for (var entry : RecoveryMarkerLedger.get(server).unopened(player.getUUID())) {
            send(server, entry, RecoveryMarkerPayload.Operation.PUT);
        }
    }

    private static void send(MinecraftServer server, RecoveryMarkerLedger.Entry entry,
                             RecoveryMarkerPayload.Operation operation) {
        ServerPlayer player = server.getPlayerList().getPlayer(entry.identity().owner());
        if (player == null || !managed(player)) return;
        var session = SESSIONS.getOrDefault(server, Map.of()).get(player.getUUID());
        // A missing Session, or one from an earlier connection, leads to a full refresh instead of
        // one update; the nested send calls then find the new Session, so recursion stops there.
        if (session == null || session.connection != player.connection) {
            refresh(player);
            return;
        }
        // Refreshing here keeps the pre-increment below from overflowing to a negative revision.
        if (session.revision == Long.MAX_VALUE) {
            refresh(player);
            return;
        }
        PacketDistributor.sendToPlayer(player, new RecoveryMarkerPayload(player.getUUID(), session.id,
                ++session.revision, operation, entry.identity().id(),
                entry.position().dimension().identifier(), entry.position().pos()));
    }

    /**
     * The connection is kept as a plain Object only for the reference comparison in send, which
     * detects a reconnect; id changes with every Session.
     */
    private static final class Session {
        final Object connection;
        final UUID id = UUID.randomUUID();
        long revision;
        Session(ServerPlayer player) { connection = player.connection; }
    }
}
