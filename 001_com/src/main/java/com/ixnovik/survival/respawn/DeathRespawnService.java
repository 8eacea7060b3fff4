/*
 * Tracks a player's death on the server thread and, when a recovery backpack was placed during
 * that death, offers the client a choice of respawning on a ring around the bag instead of at the
 * usual spawn. begin pushes a Death frame onto a per-thread stack. afterDeathHook, recordJournal
 * and materialized fill that frame in while the death runs. completedNormally turns the frame into
 * a per-server Session, holds chunk tickets and sends the offer packet. When the client answers,
 * choose replays the vanilla respawn command with a thread-local Request set, so that select can
 * substitute the ring destination. Any failed check there falls back to the native respawn, and
 * sessions end, releasing their tickets, on the next alive tick, on logout, on replacement or when
 * the server stops.
 */
package com.ixnovik.survival.respawn;

import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.network.DeathRespawnChoicePayload;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;
import com.ixnovik.survival.recovery.DeathRecoveryData;
import com.ixnovik.survival.recovery.PendingBackpack;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

public final class DeathRespawnService {
    /**
     * Innermost Death of the current thread; older frames are reached through Death.previous, so
     * nested deaths form a stack.
     */
    private static final ThreadLocal<Death> DYING = new ThreadLocal<>();
    /**
     * Set only for the duration of choose's replayed respawn command, which is how select tells a
     * chosen respawn from any other.
     */
    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();
    /**
     * Keyed by server identity, then by player UUID, so each player has at most one open session
     * per server.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();

    private DeathRespawnService() {
    }

    public static void install(IEventBus bus) {
        bus.addListener(DeathRespawnService::logout);
        bus.addListener(DeathRespawnService::stopping);
        bus.addListener(DeathRespawnService::stopped);
        bus.addListener(DeathRespawnService::tick);
        DeathNeedsReserve.install(bus);
    }

    /**
     * True only on the server thread for the connected instance the player list currently holds;
     * an older ServerPlayer object with the same UUID fails the last check.
     */
    private static boolean managed(ServerPlayer player) {
        return player.level().getServer().isSameThread()
                && player.connection != null
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static boolean available(ServerPlayer player) {
        return managed(player) && offered(player);
    }

    /**
     * No offer in hardcore or after winning the game. Both payload channels must have been
     * negotiated, so clients without them keep the vanilla respawn flow.
     */
    private static boolean offered(ServerPlayer player) {
        return !player.level().getServer().isHardcore()
                && !player.wonGame
                && NetworkRegistry.hasChannel(player.connection, DeathRespawnOfferPayload.TYPE.id())
                && NetworkRegistry.hasChannel(player.connection, DeathRespawnChoicePayload.TYPE.id());
    }

    /**
     * The decision is delegated entirely to DeathChoiceActor.accepts, which receives the raw flags
     * gathered here.
     */
    private static boolean choosing(ServerPlayer player) {
        var server = player.level().getServer();
        return DeathChoiceActor.accepts(server.isSameThread(), player.connection != null,
                player.hasDisconnected(), server.getPlayerList().getPlayer(player.getUUID()) == player,
                player.isDeadOrDying(), player.isRemoved(), player.getRemovalReason());
    }

    /**
     * enabled is fixed when the frame opens. If the same player is already dying in the enclosing
     * frame, both frames are marked invalid so that neither offers a choice. Callers must close
     * the returned Death to pop it.
     */
    public static Death begin(ServerPlayer player) {
        Death parent = DYING.get();
        Death death = new Death(parent, player, available(player));
        if (parent != null && parent.player == player) {
            parent.invalid = true;
            death.invalid = true;
        }
        DYING.set(death);
        return death;
    }

    public static void afterDeathHook(LivingEntity entity, boolean cancelled) {
        DeathNeedsReserve.observedDeath(entity, cancelled);
        Death death = DYING.get();
        // Only a frame for this exact entity is updated, and a later call overwrites an earlier
        // one, so confirmed reflects the last hook.
        if (death != null && death.player == entity) death.confirmed = !cancelled;
    }

    public static void recordJournal(
            ServerPlayer player,
            DeathRecoveryData original,
            DeathRecoveryData current) {
        // Accepted at most once per frame, and only when the journal snapshot taken at begin is
        // the same object passed in as original and current is still the attached data awaiting
        // respawn.
        Death death = DYING.get();
        if (death == null || death.player != player || !death.enabled || death.invalid || death.finished
                || death.journalRecorded || death.originalJournal != original || !current.awaitingRespawn()
                || player.getData(ModAttachments.DEATH_RECOVERY) != current) return;
        death.journalRecorded = true;
        // The pending backpacks added by this death become the only ones materialized may bind to.
        death.newPending.putAll(
                DeathRespawnAuthority.addedIdentities(original.pendingBackpacks(), current.pendingBackpacks()));
    }

    public static void materialized(
            ServerPlayer player,
            PendingBackpack pending,
            RecoveryBackpackBlockEntity entity) {
        Death death = DYING.get();
        // Removing pending from newPending consumes each entry once, and bag != null keeps only
        // the first bag bound in a frame. The bag's level must belong to the player's own server.
        if (death == null || death.player != player || !death.enabled || death.invalid || death.finished
                || death.bag != null || !death.journalRecorded || death.newPending.remove(pending) == null
                || !(entity.getLevel() instanceof ServerLevel level)
                || level.getServer() != player.level().getServer() || !managed(player)) return;
        var identity = entity.recoveryIdentity().orElse(null);
        if (identity == null || !identity.owner().equals(player.getUUID()) || entity.isRemoved() || entity.isEmpty()) return;
        // >> 4 turns block coordinates into chunk coordinates. getChunkNow gives only an already
        // loaded chunk, and the entity must be the one that chunk actually holds at its position.
        var chunk = level.getChunkSource().getChunkNow(entity.getBlockPos().getX() >> 4, entity.getBlockPos().getZ() >> 4);
        if (chunk == null || chunk.getBlockEntities().get(entity.getBlockPos()) != entity) return;
        death.bag = new Bag(entity, identity.id(), player.getUUID(),
                GlobalPos.of(level.dimension(), entity.getBlockPos().immutable()));
    }

    public static void choose(ServerPlayer player, DeathRespawnChoicePayload payload, Object registeredClient) {
        // Rejects an answer that arrived on a connection other than the player's current one, or
        // one nested inside a request already in progress.
        if (!choosing(player) || registeredClient != player.connection.getConnection() || REQUEST.get() != null) return;
        var map = SESSIONS.get(player.level().getServer());
        Session session = map == null ? null : map.get(player.getUUID());
        // The permit must accept the token from the offer. The session is removed before the
        // replay, so a second packet carrying the same token finds nothing.
        if (session == null || !session.permit.take(player, player.connection, player.level(), payload.token(), session.current())
                || !map.remove(player.getUUID(), session)) return;
        REQUEST.set(new Request(session, payload.choice()));
        try {
            // Replays the vanilla respawn command so the normal respawn path runs, and select is
            // reached from inside it.
            player.connection.handleClientCommand(new ServerboundClientCommandPacket(
                    ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        } finally {
            REQUEST.remove();
            session.end();
        }
    }

    public static TeleportTransition select(
            ServerPlayer player,
            boolean alive,
            TeleportTransition.PostTeleportTransition post,
            Supplier<TeleportTransition> fallback) {
        Request request = REQUEST.get();
        // Without an unused request for this player that is still current, the native respawn is
        // used. Setting selected means only the first select call within one request can pick the
        // ring.
        if (request == null || request.selected || request.session.player != player
                || !alive || !request.session.current()) return fallback.get();
        request.selected = true;
        if (request.choice == RespawnChoice.BED) return fallback.get();
        Session session = request.session;
        // Any failed check falls back to the native respawn with a notice.
        try {
            // Re-checked because the bag may have been broken, moved or emptied since the offer
            // was sent.
            if (session.status != DeathRespawnOfferPayload.Status.READY || session.bag == null
                    || session.destination == null || !session.bag.live(player.level().getServer())) throw new IllegalStateException();
            var level = player.level().getServer().getLevel(session.bag.position.dimension());
            BlockPos destinationPos = BlockPos.containing(session.destination);
            // Example: for a bag at x=100, z=200 the centre is 100.5, 200.5; a destination at
            // 166.5, 200.5 gives dx=66, dz=0, which lies inside the 65 to 67 band.
            if (!RecoveryRespawnRules.ringDistance(
                    session.destination.x - (session.bag.position.pos().getX() + 0.5D),
                    session.destination.z - (session.bag.position.pos().getZ() + 0.5D))
                    || !RecoveryRespawnSearch.safe(level, destinationPos)
                    || !session.current()
                    || !session.bag.live(player.level().getServer())) throw new IllegalStateException();
            // A non-finite yaw falls back to 0. Pitch is reset to 0 and the player arrives with no
            // velocity.
            float yaw = Float.isFinite(player.getYRot()) ? player.getYRot() : 0.0F;
            return new TeleportTransition(level, session.destination, Vec3.ZERO, yaw, 0.0F, post);
        } catch (RuntimeException ignored) {
            player.sendSystemMessage(Component.translatable("message.b7_survival.respawn.native_fallback"));
            return fallback.get();
        }
    }

    private static void tick(PlayerTickEvent.Post event) {
        // Once the player is alive again, any leftover session is dropped, including after a
        // respawn that did not go through choose.
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive() && managed(player)) forget(player);
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var map = SESSIONS.get(player.level().getServer());
        Session session = map == null ? null : map.get(player.getUUID());
        // Removes the session only if it belongs to this exact player object, so a session held by
        // a newer instance under the same UUID is kept.
        if (session != null && session.player == player && map.remove(player.getUUID(), session)) session.end();
    }

    private static void forget(ServerPlayer player) {
        var map = SESSIONS.get(player.level().getServer());
        Session session = map == null ? null : map.remove(player.getUUID());
        if (session != null) session.end();
    }

    private static void stopping(ServerStoppingEvent event) {
        // Releases the tickets of every session while the levels still exist. stopped then drops
        // whatever remains for that server.
        var map = SESSIONS.remove(event.getServer());
        if (map != null) for (Session session : map.values()) session.end();
    }

    private static void stopped(ServerStoppedEvent event) {
        SESSIONS.remove(event.getServer());
        // Ledgers are dropped without releasing their tickets, because by this point the server
        // has already stopped.
        DeathRespawnTickets.forgetServer(event.getServer());
    }

    /**
     * Snapshot of one offer. The level and connection are captured so that current() can detect a
     * change of dimension or a reconnect. The random token is sent with the offer and checked by
     * the permit.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final ServerGamePacketListenerImpl connection;
        final UUID token = UUID.randomUUID();
        final DeathRespawnAuthority.Permit permit;
        final Bag bag;
        final Vec3 destination;
        final DeathRespawnOfferPayload.Status status;
        DeathRespawnTicketLedger.Hold hold;

        Session(ServerPlayer player, Bag bag, Vec3 destination, DeathRespawnOfferPayload.Status status) {
            this.player = player;
            this.level = player.level();
            this.connection = player.connection;
            this.permit = new DeathRespawnAuthority.Permit(player, connection, level, token);
            this.bag = bag;
            this.destination = destination;
            this.status = status;
        }

        /**
         * Valid only while the same instance is still dead (health at or below zero), not a
         * spectator, and on the same level and connection as when the offer was made.
         */
        boolean current() {
            return choosing(player)
                    && offered(player)
                    && player.level() == level
                    && player.connection == connection
                    && player.getHealth() <= 0.0F
                    && !player.isSpectator();
        }

        void end() {
            // hold stays null unless the status was READY and hold() returned a value. Calling end
            // again does nothing, because Hold.release ignores repeat calls.
            if (hold != null) hold.release();
        }
    }

    private static final class Request {
        final Session session;
        final RespawnChoice choice;
        boolean selected;

        Request(Session session, RespawnChoice choice) {
            this.session = session;
            this.choice = choice;
        }
    }

    /**
     * Identity of a placed bag, captured when it is materialized. live re-checks its dimension,
     * position, loaded chunk, contents and recovery identity on every use.
     */
    private record Bag(
            RecoveryBackpackBlockEntity entity,
            UUID id,
            UUID owner,
            GlobalPos position) {
        boolean live(MinecraftServer server) {
            ServerLevel level = server.getLevel(position.dimension());
            if (level == null || entity.getLevel() != level || entity.isRemoved() || entity.isEmpty()
                    || !position.pos().equals(entity.getBlockPos())) return false;
            var chunk = level.getChunkSource().getChunkNow(position.pos().getX() >> 4, position.pos().getZ() >> 4);
            if (chunk == null || chunk.getBlockEntities().get(position.pos()) != entity) return false;
            var identity = entity.recoveryIdentity().orElse(null);
            return identity != null && identity.id().equals(id) && identity.owner().equals(owner);
        }
    }

    /**
     * One frame per death, closed with try-with-resources and linked to the enclosing frame
     * through previous.
     */
    public static final class Death implements AutoCloseable {
        final Death previous;
        final ServerPlayer player;
        final boolean enabled;
        final DeathRecoveryData originalJournal;
        /**
         * Used as an identity set, so that distinct PendingBackpack objects that are equal in
         * value are still told apart.
         */
        final Map<PendingBackpack, Boolean> newPending = new IdentityHashMap<>();
        boolean confirmed;
        boolean invalid;
        boolean finished;
        boolean closed;
        boolean journalRecorded;
        Bag bag;

        private Death(Death previous, ServerPlayer player, boolean enabled) {
            this.previous = previous;
            this.player = player;
            this.enabled = enabled;
            this.originalJournal = enabled ? player.getData(ModAttachments.DEATH_RECOVERY) : null;
        }

        public void completedNormally() {
            // Runs once per frame. Only the innermost frame of a confirmed, enabled and valid
            // death, for a player who is still dead and not a spectator, creates a session.
            if (finished) return;
            finished = true;
            if (!enabled || invalid || !confirmed || DYING.get() != this || !available(player)
                    || player.getHealth() > 0.0F || player.isSpectator()) return;
            var map = SESSIONS.computeIfAbsent(player.level().getServer(), ignored -> new HashMap<>());
            Session current = map.get(player.getUUID());
            // A session already open for this same instance and connection is kept, so a repeated
            // completion does not resend the offer.
            if (current != null && current.player == player && current.connection == player.connection) return;
            Bag live = bag != null && bag.live(player.level().getServer()) ? bag : null;
            Vec3 destination = null;
            if (live != null) {
                try {
                    // A search that throws is treated as finding no point, which gives
                    // NO_SAFE_POINT.
                    destination = RecoveryRespawnSearch.find(
                            player.level().getServer().getLevel(live.position.dimension()), live.position.pos()).orElse(null);
                } catch (RuntimeException e) {
                    destination = null;
                }
            }
            var status = live == null ? DeathRespawnOfferPayload.Status.NO_BAG
                    : destination == null ? DeathRespawnOfferPayload.Status.NO_SAFE_POINT
                    : DeathRespawnOfferPayload.Status.READY;
            Session session = new Session(player, live, destination, status);
            Session replaced = map.put(player.getUUID(), session);
            // A session replaced for a new instance or connection releases its tickets here.
            if (replaced != null) replaced.end();
            if (status == DeathRespawnOfferPayload.Status.READY) {
                // Tickets are taken only for READY, keeping the bag and destination chunks loaded
                // while the player decides.
                session.hold = DeathRespawnTickets.hold(player.level().getServer().getLevel(live.position.dimension()),
                        live.position.pos(), destination);
            }
            PacketDistributor.sendToPlayer(player, new DeathRespawnOfferPayload(
                    player.getUUID(), player.getId(), player.level().dimension().identifier(), session.token, status));
        }

        @Override
        public void close() {
            // If this frame is the top of the stack, close restores the enclosing frame; if frames
            // were closed out of order, it clears the thread's whole stack instead.
            if (closed) return;
            closed = true;
            if (DYING.get() == this) {
                if (previous == null) DYING.remove();
                else DYING.set(previous);
            } else DYING.remove();
        }
    }
}
