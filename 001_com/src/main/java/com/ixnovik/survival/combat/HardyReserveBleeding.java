/*
 * Removes the bleeding effect from a player after a kill, through exactly one closely checked
 * removeEffect call. afterKill snapshots the player and their exact bleeding instance into a
 * Frame, opens a Request in a thread local, confirms it is authorized, and then calls
 * removeEffect. aroundRemoval and commitRemoval run inside that call; they let only the first
 * outermost removal through, and only if the guard matches and the snapshot still holds. A nested
 * kill, an extra removal or any change invalidates the request's guard, so the removal is
 * withheld.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ordinary server-authoritative kill path. Eligibility and the exact bleeding
 * instance are captured before the removal; only that one authorized removal
 * is later allowed.
 */
public final class HardyReserveBleeding {

    /**
     * Both the registry id and the effect's class name must match before the effect is treated as
     * bleeding.
     */
    private static final Identifier BLEEDING =
            Identifier.fromNamespaceAndPath("b7_gear", "bleeding");
    private static final String EFFECT_CLASS =
            "de.ixvenia.dtcausruestung.effect.BleedingEffect";
    /**
     * Set only while afterKill's removeEffect call is running.
     */
    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();
    /**
     * The innermost removal call in progress, together with whether it owns the pending removal.
     */
    private static final ThreadLocal<Call> CALL = new ThreadLocal<>();

    private HardyReserveBleeding() {
    }

    public static void afterKill(
            ServerPlayer player,
            CombatRecoveryRules.Observation before,
            Supplier<CombatRecoveryRules.Observation> read,
            BooleanSupplier owner
    ) {
        Request current = REQUEST.get();
        // A kill reported while a request is open invalidates that request instead of starting a
        // second one.
        if (current != null) {
            current.guard.invalidate();
            return;
        }
        // The before observation is checked against itself as a cheap precheck ahead of any world
        // reads.
        if (!CombatRecoveryRules.removesBleeding(before, before)) return;
        try {
            if (!owner.getAsBoolean()) return;
            Frame frame = capture(player);
            // owner is asked again after capture, since capture reads world state.
            if (frame == null || !owner.getAsBoolean()) return;
            Request request = new Request(frame, before, read, owner);
            REQUEST.set(request);
            try {
                if (!authorized(request)) return;
                // Marks the next outermost removal call as the one authorized to proceed.
                request.pending = true;
                // Passes through aroundRemoval and commitRemoval below.
                player.removeEffect(frame.holder());
            } finally {
                // Always cleared, so later removals outside this request pass through unhandled.
                REQUEST.remove();
            }
        } catch (RuntimeException exception) {
            // After a failure the removal may or may not have happened; it is logged once and
            // never attempted again.
            DtcSurvivalMod.LOGGER.warn("Kill bleeding removal uncertain; no retry", exception);
        }
    }

    private static Frame capture(ServerPlayer player) {
        ServerLevel level = player.level();
        if (!eligible(player, level)) return null;
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.getOptional(BLEEDING).orElse(null);
        if (effect == null || !effect.getClass().getName().equals(EFFECT_CLASS)) return null;
        Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
        MobEffectInstance instance = player.getEffect(holder);
        // Subclass instances are rejected, and so is an instance whose effect is not exactly the
        // registered bleeding effect.
        if (instance == null || instance.getClass() != MobEffectInstance.class
                || instance.getEffect().value() != effect) return null;
        // Game tick, player tick, position and connection are snapshotted so that any change
        // between capture and commit is detected.
        return new Frame(player, level, player.connection, level.getGameTime(), player.tickCount,
                player.position(), holder, effect, instance, instance.getDuration(),
                instance.getAmplifier());
    }

    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        // Requires the server thread, a living, non-spectator player without infinite materials
        // who is still connected and is the player list's entry for their UUID.
        return level.getServer().isSameThread() && player.level() == level && player.isAlive()
                && !player.isRemoved() && !player.isSpectator()
                && !player.hasInfiniteMaterials() && !player.hasDisconnected()
                && player.connection != null && player.connection.player == player
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static boolean current(Request request) {
        Frame frame = request.frame;
        ServerPlayer player = frame.player();
        // Nothing captured may have changed. For example, if one game tick passes between capture
        // and commit, frame.tick no longer equals the level's game time and the removal is
        // refused.
        return REQUEST.get() == request && request.guard.valid() && request.owner.getAsBoolean()
                && eligible(player, frame.level())
                && player.connection == frame.connection()
                && frame.level().getGameTime() == frame.tick()
                && player.tickCount == frame.playerTick()
                && player.position().equals(frame.position())
                && BuiltInRegistries.MOB_EFFECT.getOptional(BLEEDING).orElse(null)
                        == frame.effect()
                && player.getEffect(frame.holder()) == frame.instance()
                && frame.instance().getEffect().value() == frame.effect()
                && frame.instance().getDuration() == frame.duration()
                && frame.instance().getAmplifier() == frame.amplifier();
    }

    private static boolean authorized(Request request) {
        if (!current(request)) return false;
        // The after observation is read between two current checks, because reading it may run
        // arbitrary code.
        var after = request.read.get();
        return current(request)
                && CombatRecoveryRules.removesBleeding(request.before, after);
    }

    /**
     * Any removal during a request other than the pending one invalidates the
     * request's guard; only the pending outermost call owns the removal.
     */
    public static boolean aroundRemoval(
            LivingEntity entity,
            Holder<MobEffect> effect,
            BooleanSupplier original
    ) {
        Request request = REQUEST.get();
        if (request == null) return original.getAsBoolean();
        Call outer = CALL.get();
        // Only the outermost call made while pending is set is authorized, and pending is cleared
        // on the first call, so nested or later removals never own the request.
        boolean authorized = outer == null && request.pending;
        boolean entered = authorized && request.guard.enter(entity, effect);
        request.pending = false;
        // Any unauthorized or mismatched removal poisons the guard, which then makes the pending
        // removal fail at commit as well.
        if (!entered) request.guard.invalidate();
        CALL.set(new Call(request, authorized));
        try {
            return original.getAsBoolean();
        } finally {
            if (outer == null) CALL.remove();
            else CALL.set(outer);
        }
    }

    /**
     * For an owned call, returning null withholds the removal unless the guard
     * commits and the request is still authorized.
     */
    public static MobEffectInstance commitRemoval(
            LivingEntity entity,
            Holder<MobEffect> effect,
            Supplier<MobEffectInstance> detached
    ) {
        Call call = CALL.get();
        if (call == null || !call.owned()) return detached.get();
        Request request = call.request();
        // The guard must match the live effect instance, and the request is authorized again;
        // returning null keeps the effect in place.
        boolean committed = REQUEST.get() == request
                && request.guard.commit(entity, effect, entity.getEffect(effect))
                && authorized(request);
        return committed ? detached.get() : null;
    }

    private record Frame(
            ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection,
            long tick, int playerTick, Vec3 position, Holder<MobEffect> holder,
            MobEffect effect, MobEffectInstance instance, int duration, int amplifier
    ) {
    }

    private record Call(Request request, boolean owned) {
    }

    private static final class Request {
        final Frame frame;
        final CombatRecoveryRules.Observation before;
        final Supplier<CombatRecoveryRules.Observation> read;
        final BooleanSupplier owner;
        final HardyReserveRemovalGuard guard;
        boolean pending;

        Request(
                Frame frame,
                CombatRecoveryRules.Observation before,
                Supplier<CombatRecoveryRules.Observation> read,
                BooleanSupplier owner
        ) {
            this.frame = frame;
            this.before = before;
            this.read = read;
            this.owner = owner;
            // commit later compares the live effect against this captured instance by reference.
            this.guard = new HardyReserveRemovalGuard(
                    frame.player(), frame.holder(), frame.instance());
        }
    }
}
