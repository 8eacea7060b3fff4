/*
 * Runs trail reading per player on the server. A throttled player tick calls update, which reads
 * skill ranks, advances the player's Search, runs an entity query when one is due and sends the
 * resulting radar view. Sessions, held per server and per player, keep search state, markers, the
 * last view sent and a packet revision. A session is rebuilt on a new connection, player object or
 * level, and dropped on logout or server stop. A Frame captures the player's state, and any change
 * it detects hides the radar.
 */
package com.ixnovik.survival.tracking;

import com.ixnovik.survival.network.TrailReadingPayload;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.TrailRadarApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.camel.CamelHusk;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.entity.animal.nautilus.ZombieNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

public final class TrailReadingService {
    /**
     * Keyed by server instance identity, then by player UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();

    private TrailReadingService() {}

    public static void install(IEventBus bus) {
        bus.addListener(TrailReadingService::tick);
        bus.addListener(TrailReadingService::logout);
        bus.addListener(TrailReadingService::stopped);
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        // Only the server thread, a connected player that is the instance listed for its UUID, and
        // a client that has the trail payload channel are handled.
        if (!server.isSameThread() || player.connection == null || player.hasDisconnected()
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                || !NetworkRegistry.hasChannel(player.connection, TrailReadingPayload.TYPE.id())) {
            return;
        }
        Session session = SESSIONS.computeIfAbsent(server, ignored -> new HashMap<>())
                .get(player.getUUID());
        // A missing session or a new connection gets a fresh Session, so the revision restarts and
        // a reset packet with the empty view is sent first.
        if (session == null || session.connection != player.connection) {
            session = new Session(player); SESSIONS.get(server).put(player.getUUID(), session);
            send(player, session, TrailRadarApi.View.EMPTY, true); // reset new player/endpoint pair
        } else if (session.player != player || session.level != player.level()) {
            session.search.clear(); session.markers = List.of(); session.player = player;
            session.level = player.level(); session.id = UUID.randomUUID(); session.nextRead = 0L;
            session.lastPlayerTick = Integer.MIN_VALUE;
            send(player, session, TrailRadarApi.View.EMPTY, true);
        }
        // A tick arriving while update runs for this session marks it invalid. Every Frame.current
        // check in that update then fails and the update hides.
        if (session.reading) { session.invalid = true; return; }
        if (session.lastPlayerTick == player.tickCount) return;
        session.lastPlayerTick = player.tickCount;
        if (!eligiblePlayer(player)) { hide(player, session); return; }
        long gameTime = player.level().getGameTime();
        // Releasing the crouch outside TRACKING hides at once, without waiting for the next read.
        if (!player.isShiftKeyDown() && session.search.phase()
                != TrailReadingRules.Search.Phase.TRACKING
                && session.search.phase() != TrailReadingRules.Search.Phase.HIDDEN) {
            hide(player, session);
        }
        // Throttles to one update per 10 game ticks. With nextRead 110, times 100 to 109 are
        // skipped, 110 runs, and a time below 100 (game time moved back) runs too.
        if (gameTime < session.nextRead && gameTime >= session.nextRead - 10L) return;
        session.nextRead = gameTime + 10L;
        // The reading flag is cleared in finally so a failed update cannot block later ones; a
        // runtime exception hides the radar.
        session.reading = true; session.invalid = false;
        try {
            update(player, session, gameTime);
        } catch (RuntimeException ignored) {
            hide(player, session);
        } finally {
            session.reading = false;
        }
    }

    private static void update(ServerPlayer player, Session session, long gameTime) {
        Frame frame = new Frame(player, session);
        CharacterSkillRanks.Snapshot first = read(frame);
        // A missing snapshot or any change since the frame was captured hides the radar and clears
        // the search.
        if (first == null || !frame.current()) { hide(player, session); return; }
        int rank = first.rank(CharacterSkillRanks.Role.TRAIL_READING);
        session.search.advance(gameTime, rank, frame.crouching);
        if (session.search.shouldQuery(gameTime)) {
            Observation observation = find(frame, rank);
            CharacterSkillRanks.Snapshot second = read(frame);
            // The ranks are read again after the query. If they changed, the markers may have been
            // chosen under an old rank, so nothing from this query is kept.
            if (!first.equals(second) || !frame.current()) { hide(player, session); return; }
            session.search.observed(gameTime, observation.found(), frame.crouching);
            session.markers = observation.markers();
        }
        if (!frame.current()) { hide(player, session); return; }
        TrailRadarApi.Phase phase = switch (session.search.phase()) {
            case SEARCHING, READY -> TrailRadarApi.Phase.SEARCHING;
            case TRACKING -> TrailRadarApi.Phase.TRACKING;
            case NONE -> TrailRadarApi.Phase.NONE;
            case HIDDEN -> TrailRadarApi.Phase.HIDDEN;
        };
        // Markers survive only while tracking, and a tracking view is never sent without markers;
        // it is shown as hidden instead.
        if (phase != TrailRadarApi.Phase.TRACKING) session.markers = List.of();
        if (phase == TrailRadarApi.Phase.TRACKING && session.markers.isEmpty()) phase = TrailRadarApi.Phase.HIDDEN;
        TrailRadarApi.View view = phase == TrailRadarApi.Phase.HIDDEN ? TrailRadarApi.View.EMPTY
                : new TrailRadarApi.View(phase, session.search.remaining(gameTime),
                        session.level.dimension().identifier().toString(), session.markers);
        // Visible views are sent on every update so the remaining count moves; the empty view is
        // sent only when it differs from the last one sent.
        if (!view.equals(session.last) || phase != TrailRadarApi.Phase.HIDDEN) {
            send(player, session, view, false);
        }
    }

    private static CharacterSkillRanks.Snapshot read(Frame frame) {
        // An empty Optional from the progression API becomes null, and frame::current is the
        // validity check TrailReadingRead applies around its reads.
        return TrailReadingRead.snapshot(
                () -> CharacterProgressionApi.skillRanksSnapshot(
                        frame.level.getServer(), frame.player.getUUID()).orElse(null),
                frame::current);
    }

    private static Observation find(Frame frame, int rank) {
        if (!frame.current()) return new Observation(false, List.of());
        Vec3 position = frame.position;
        double range = TrailReadingRules.RANGE;
        // Builds a cube of RANGE on every axis around the frame's captured position; onCompass
        // then trims it to a horizontal circle of radius 100.
        AABB area = new AABB(position.x - range, position.y - range, position.z - range,
                position.x + range, position.y + range, position.z + range);
        ArrayList<LivingEntity> candidates = new ArrayList<>();
        Class<? extends LivingEntity> supertype = rank == 5 ? LivingEntity.class : Animal.class;
        EntityTypeTest<Entity, ? extends LivingEntity> test = EntityTypeTest.forClass(supertype);
        // Collection stops at MAX_CANDIDATES matches in the level's own order, before sorting, so
        // the 64 kept need not be the nearest 64.
        frame.level.getEntities(test, area, e -> TrailReadingRules.onCompass(
                e.getX() - position.x, e.getZ() - position.z) && allowed(frame.level, e, rank),
                candidates, TrailReadingRules.MAX_CANDIDATES);
        // Nearest first by squared horizontal distance, with ties broken by UUID so equal
        // distances give a stable order.
        candidates.sort(Comparator.comparingDouble((LivingEntity e) -> {
            double dx = e.getX() - position.x;
            double dz = e.getZ() - position.z;
            return dx * dx + dz * dz;
        }).thenComparing(Entity::getUUID));
        ArrayList<TrailRadarApi.Marker> markers = new ArrayList<>();
        for (LivingEntity entity : candidates) {
            // allowed is checked again before each marker is built, and at most 16 markers are
            // kept.
            if (!allowed(frame.level, entity, rank)) continue;
            markers.add(new TrailRadarApi.Marker(entity.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                    entity.getX(), entity.getY(), entity.getZ()));
            if (markers.size() == 16) break;
        }
        return new Observation(!markers.isEmpty(), List.copyOf(markers));
    }

    private static boolean allowed(ServerLevel level, LivingEntity entity, int rank) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        // Maps each known id to the class it must have exactly. Unknown ids map to null, so the
        // class test at the end fails for them.
        Class<?> type = switch (id) {
            case "minecraft:chicken" -> Chicken.class;
            case "minecraft:rabbit" -> Rabbit.class;
            case "minecraft:pig" -> Pig.class;
            case "minecraft:cow" -> Cow.class;
            case "minecraft:sheep" -> Sheep.class;
            case "minecraft:wolf" -> Wolf.class;
            case "minecraft:polar_bear" -> PolarBear.class;
            case "minecraft:zombie_horse" -> ZombieHorse.class;
            case "minecraft:camel_husk" -> CamelHusk.class;
            case "minecraft:zoglin" -> Zoglin.class;
            case "minecraft:zombie_nautilus" -> ZombieNautilus.class;
            default -> null;
        };
        boolean exactType = switch (id) {
            case "minecraft:zombie_horse" -> entity.getType() == EntityTypes.ZOMBIE_HORSE;
            case "minecraft:camel_husk" -> entity.getType() == EntityTypes.CAMEL_HUSK;
            case "minecraft:zoglin" -> entity.getType() == EntityTypes.ZOGLIN;
            case "minecraft:zombie_nautilus" -> entity.getType() == EntityTypes.ZOMBIE_NAUTILUS;
            default -> true;
        };
        boolean transportRelated = TrailReadingRules.requiredRank(id) == 5;
        // Rank-5 entities of any other class or entity type are refused before any owner state is
        // read.
        if (transportRelated && (entity.getClass() != type || !exactType)) return false;
        boolean tamed = entity instanceof Wolf wolf && wolf.isTame();
        if (transportRelated) {
            // Rank-5 animals count as owned when tamed as a horse or tame as a TamableAnimal. A
            // camel husk instead goes through excludedAdditionalAnimal, which ignores that flag.
            boolean ownerState = entity instanceof AbstractHorse horse && horse.isTamed()
                    || entity instanceof TamableAnimal animal && animal.isTame();
            tamed = entity instanceof CamelHusk husk
                    ? TrailReadingRules.excludedAdditionalAnimal(id, ownerState,
                    husk.getOwnerReference() != null, husk.isSaddled(), husk.mayBeLeashed(),
                    husk.isPersistenceRequired())
                    : ownerState;
        }
        // The entity must still be in this level under its own UUID and be alive and not removed.
        // For rank 5 it must also be neither ridden nor riding.
        return entity.level() == level && level.getEntity(entity.getUUID()) == entity
                && TrailReadingRules.eligible(id, rank, entity.isAlive()
                && !entity.isRemoved(), entity.getClass() == type && exactType, tamed,
                transportRelated && (entity.isVehicle() || entity.isPassenger()));
    }

    private static boolean eligiblePlayer(ServerPlayer player) {
        Vec3 p = player.position();
        // Players who are dead, removed, spectating or at non-finite coordinates never get a
        // radar.
        return player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    private static void hide(ServerPlayer player, Session session) {
        // Clears state on every call but sends the empty view only when something else was last
        // sent, so repeated hides cost no packets.
        session.search.clear(); session.markers = List.of();
        if (!session.last.equals(TrailRadarApi.View.EMPTY)) {
            send(player, session, TrailRadarApi.View.EMPTY, false);
        }
    }

    private static void send(ServerPlayer player, Session session,
            TrailRadarApi.View view, boolean reset) {
        // Nothing is sent once the revision reaches Long.MAX_VALUE, so the pre-incremented
        // revision never overflows. Nothing is sent either when the connection changed or the
        // player is no longer the listed one. last is updated only for views actually sent.
        if (session.revision == Long.MAX_VALUE || player.connection != session.connection
                || player.hasDisconnected() || player.level().getServer().getPlayerList().getPlayer(
                player.getUUID()) != player) {
            return;
        }
        session.last = view;
        PacketDistributor.sendToPlayer(player, new TrailReadingPayload(player.getUUID(),
                session.id, ++session.revision, reset, view));
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Map<UUID, Session> sessions = SESSIONS.get(player.level().getServer());
            if (sessions != null) sessions.remove(player.getUUID());
        }
    }

    private static void stopped(ServerStoppedEvent event) { SESSIONS.remove(event.getServer()); }

    private static final class Session {
        final Object connection;
        ServerPlayer player;
        ServerLevel level;
        /**
         * Regenerated when the player object or level changes; Frame compares it to notice a
         * rebuild during an update.
         */
        UUID id = UUID.randomUUID();
        long revision;
        long nextRead;
        int lastPlayerTick = Integer.MIN_VALUE;
        /**
         * reading guards against re-entry into update; invalid is set by a re-entrant tick and
         * checked by Frame.current.
         */
        boolean reading, invalid;
        final TrailReadingRules.Search search = new TrailReadingRules.Search();
        TrailRadarApi.View last = TrailRadarApi.View.EMPTY;
        List<TrailRadarApi.Marker> markers = List.of();

        Session(ServerPlayer player) {
            connection = player.connection;
            this.player = player;
            this.level = player.level();
        }
    }

    private static final class Frame {
        final ServerPlayer player;
        final Session session;
        final ServerLevel level;
        final Vec3 position;
        final UUID sessionId;
        final int tick;
        final boolean crouching;

        Frame(ServerPlayer player, Session session) {
            this.player = player;
            this.session = session;
            level = player.level();
            position = player.position();
            sessionId = session.id;
            tick = player.tickCount;
            crouching = player.isShiftKeyDown();
        }

        /**
         * True only while nothing captured has changed. The session must not be invalidated or
         * rebuilt, and the thread, level, connection, listed player, tickCount, exact position and
         * crouch state must all match, with the player still eligible.
         */
        boolean current() {
            return !session.invalid && level.getServer().isSameThread()
                    && player.level() == level
                    && SESSIONS.getOrDefault(level.getServer(), Map.of()).get(player.getUUID())
                    == session
                    && session.id.equals(sessionId) && session.player == player
                    && session.level == level && player.connection == session.connection
                    && !player.hasDisconnected() && level.getServer().getPlayerList()
                    .getPlayer(player.getUUID()) == player && player.tickCount == tick
                    && player.position().equals(position) && player.isShiftKeyDown() == crouching
                    && eligiblePlayer(player);
        }
    }

    private record Observation(boolean found, List<TrailRadarApi.Marker> markers) {}
}
