/*
 * Keeps a timed shock effect on a living entity as a data attachment and drives it from the server
 * tick. A shock is started by active; tick then runs once per game tick. Each tick it revalidates
 * the entity, the owner and the owner's skill ranks, refreshes the speed and jump penalty, and
 * counts down; every twentieth tick it deals one damage pulse. While that pulse runs, the PULSE
 * thread-local lets the livingEntry, incoming and healthAmount hooks recognise the pulse's own
 * damage and let it through at most once. Any failed check retires the state, which removes the
 * modifiers and stops it being saved.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.registry.ModAttachments;
import com.mojang.serialization.MapCodec;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;
import de.calsator.neofab.neoforge.attachment.IAttachmentSerializer;

public final class PracticalShockStorage {
    /**
     * Fixed modifier ids, so each refresh in slow replaces the previous modifier and retire can
     * remove both by id.
     */
    private static final Identifier SLOW = Identifier.fromNamespaceAndPath("b7_survival", "practical_baton_shock");
    private static final Identifier JUMP = Identifier.fromNamespaceAndPath("b7_survival", "practical_baton_shock_jump");
    // The pulse whose damage is currently being dealt on this thread, if any.
    private static final ThreadLocal<Pulse> PULSE = new ThreadLocal<>();
    /**
     * The entity this state lives on; null when the holder is not a LivingEntity, and then read
     * never marks the state applied.
     */
    final LivingEntity target;
    /**
     * UUIDs of the attacking player and the shocked entity; these, with dimension, rank, shock,
     * remaining and pulseTicks, are what the serializer saves.
     */
    UUID owner;
    UUID victim;
    String dimension;
    int rank;
    int shock;
    /**
     * remaining counts down from total by one per tick; pulseTicks counts up and wraps at 20, when
     * a damage pulse fires.
     */
    int remaining;
    int total;
    int pulseTicks;
    /**
     * applied marks a live shock and busy is set only while tick runs; retired is final, since
     * nothing resets it.
     */
    boolean applied;
    boolean busy;
    boolean retired;
    /**
     * Null after loading from disk, so actorCurrent then accepts any matching player, and tick
     * captures that player and its connection.
     */
    ServerPlayer actor;
    Object connection;
    /**
     * Game time of the last processed tick; MIN_VALUE means no tick yet.
     */
    long lastTick = Long.MIN_VALUE;

    public static final IAttachmentSerializer<PracticalShockStorage> SERIALIZER =
            new IAttachmentSerializer<>() {
                // Rebuilds a shock from saved data only if every field is present and in range; a
                // missing key (NoSuchElementException from orElseThrow) or a malformed UUID
                // (IllegalArgumentException) yields an empty, unapplied state.
                @Override public PracticalShockStorage read(IAttachmentHolder holder, ValueInput input) {
                    PracticalShockStorage s = empty(holder);
                    // A non-living holder has no target to check the record against.
                    if (s.target == null) return s;
                    CompoundTag tag = input.read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC)).orElse(null);
                    if (tag == null) return s;
                    try {
                        // Only schema 1 in phase APPLIED loads; a state saved while tick was
                        // running is written as RETIRED and so comes back empty.
                        if (tag.getInt("schema").orElseThrow() != 1
                                || !tag.getString("phase").orElseThrow().equals("APPLIED")) return s;
                        s.owner = UUID.fromString(tag.getString("owner").orElseThrow());
                        s.victim = UUID.fromString(tag.getString("victim").orElseThrow());
                        s.dimension = tag.getString("dimension").orElseThrow();
                        s.rank = tag.getInt("rank").orElseThrow();
                        s.shock = tag.getInt("shock").orElseThrow();
                        // total is recomputed from shock rather than stored, so remaining is
                        // checked against the current duration rule.
                        s.total = PracticalBatonRules.duration(s.shock);
                        s.remaining = tag.getInt("remaining").orElseThrow();
                        s.pulseTicks = tag.getInt("pulse_ticks").orElseThrow();
                        // remaining must lie in 1..total and pulseTicks in 0..19, the values tick
                        // can leave between ticks; a victim that differs from the holder or equals
                        // the owner also rejects the record.
                        if (!PracticalBatonRules.accelerated(s.rank)
                                || !s.victim.equals(s.target.getUUID())
                                || s.owner.equals(s.victim) || s.dimension.length() > 256
                                || s.remaining <= 0 || s.remaining > s.total || s.pulseTicks < 0
                                || s.pulseTicks >= 20) return empty(holder);
                        s.applied = true;
                        return s;
                    } catch (NoSuchElementException | IllegalArgumentException e) { return empty(holder); }
                }

                // Saves only a live shock. It returns false without storing anything when the
                // state is unapplied, retired or expired, or no longer physical or owned; in the
                // last two cases it also retires the state, which removes the modifiers.
                @Override public boolean write(PracticalShockStorage s, ValueOutput output) {
                    if (!s.applied || s.retired || s.remaining <= 0) return false;
                    // The owner is checked only once an actor has been captured; a state just
                    // loaded from disk has none yet.
                    if (!(s.target.level() instanceof ServerLevel level) || !s.physical(level)
                            || s.actor != null && !s.actorCurrent(
                                    level.getServer().getPlayerList().getPlayer(s.owner), level)) {
                        s.retire(); return false;
                    }
                    CompoundTag tag = new CompoundTag();
                    tag.putInt("schema", 1); tag.putString("phase", s.busy ? "RETIRED" : "APPLIED");
                    tag.putString("owner", s.owner.toString()); tag.putString("victim", s.victim.toString());
                    tag.putString("dimension", s.dimension); tag.putInt("rank", s.rank);
                    tag.putInt("shock", s.shock); tag.putInt("remaining", s.remaining);
                    tag.putInt("pulse_ticks", s.pulseTicks);
                    output.store(MapCodec.assumeMapUnsafe(CompoundTag.CODEC), tag); return true;
                }
            };

    private PracticalShockStorage(LivingEntity target) { this.target = target; }

    /**
     * Returns an unapplied state, keeping the target only for a living holder.
     */
    public static PracticalShockStorage empty(IAttachmentHolder holder) {
        return new PracticalShockStorage(holder instanceof LivingEntity e ? e : null);
    }

    /**
     * Starts a fresh shock at full duration and captures the owner player and its connection, so
     * later ticks require that same session.
     */
    static PracticalShockStorage active(LivingEntity target, ServerPlayer owner, String dimension,
            int rank, int shock) {
        PracticalShockStorage s = new PracticalShockStorage(target); s.owner = owner.getUUID();
        s.actor = owner; s.connection = owner.connection; s.victim = target.getUUID();
        s.dimension = dimension; s.rank = rank; s.shock = shock;
        s.total = PracticalBatonRules.duration(shock); s.remaining = s.total; s.applied = true;
        return s;
    }

    // True while the shocked entity is still the one this state was attached to, in the same dimension.
    private boolean physical(ServerLevel level) {
        // The attachment is compared to this by identity, so a replaced attachment stops the old
        // state.
        return applied && !retired && target != null && target.level() == level
                && target.isAlive() && !target.isRemoved() && victim.equals(target.getUUID())
                && dimension.equals(level.dimension().identifier().toString())
                && target.getExistingDataOrNull(ModAttachments.PRACTICAL_SHOCK.get()) == this
                && remaining > 0;
    }

    // True while the given player is still the live, connected, survival-mode owner of this shock.
    private boolean actorCurrent(ServerPlayer owner, ServerLevel level) {
        // getClass equality excludes subclasses of ServerPlayer; the last check confirms the
        // player list still maps the owner UUID to this very object.
        return owner != null && owner.getClass() == ServerPlayer.class
                && (actor == null || actor == owner && connection == owner.connection)
                && owner.level() == level && owner.connection != null
                && owner.connection.player == owner && !owner.hasDisconnected() && owner.isAlive()
                && !owner.isRemoved() && this.owner.equals(owner.getUUID())
                && !owner.isCreative() && !owner.isSpectator()
                && level.getServer().getPlayerList().getPlayer(this.owner) == owner;
    }

    /**
     * Repeated calls have no further effect. Zeroing remaining makes physical and write fail from
     * now on, and removing both modifiers keeps the slowdown from outliving the shock.
     */
    private void retire() {
        retired = true; remaining = 0;
        if (target == null) return;
        var speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SLOW);
        var jump = target.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(JUMP);
    }

    /**
     * Refreshes the penalty from slowdown(remaining, total), negated and applied as
     * ADD_MULTIPLIED_TOTAL, which scales the final attribute value by one plus the amount; speed
     * and jump get the same amount.
     */
    private void slow() {
        var speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        double bounded = -PracticalBatonRules.slowdown(remaining, total);
        if (speed != null) {
            // The old modifier is removed first because the attribute rejects a second modifier
            // with the same id.
            speed.removeModifier(SLOW);
            speed.addTransientModifier(new AttributeModifier(SLOW, bounded,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        var jump = target.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.removeModifier(JUMP);
            jump.addTransientModifier(new AttributeModifier(JUMP, bounded,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Does one step per game tick, on the server thread only.
     */
    public static void tick(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        PracticalShockStorage s = entity.getExistingDataOrNull(ModAttachments.PRACTICAL_SHOCK.get());
        if (s == null || !s.applied) return;
        // A call while busy means tick was re-entered from inside its own pulse, which ends the
        // shock.
        if (s.busy) { s.retire(); return; }
        if (!s.physical(level)) { s.retire(); return; }
        long now = level.getGameTime();
        // A second call in the same game tick is ignored, while game time moving backwards retires
        // the state.
        if (s.lastTick == now) return;
        if (s.lastTick != Long.MIN_VALUE && now < s.lastTick) { s.retire(); return; }
        s.lastTick = now; s.busy = true;
        try {
            var witness = CharacterProgressionApi.providerWitness();
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(s.owner);
            // The progression provider must be bound and the owner current before ranks are
            // fetched.
            if (witness.bound() && s.actorCurrent(owner, level)) {
                CharacterSkillRanks.Snapshot ranks = CharacterProgressionApi
                        .skillRanksSnapshot(level.getServer(), s.owner).orElse(null);
                // The owner's live PRACTICAL_INSIGHT and SHOCK_HANDLING ranks must still equal the
                // stored rank and shock; any change, or a lost owner or provider during the fetch,
                // ends the shock.
                if (ranks == null || ranks.rank(CharacterSkillRanks.Role.PRACTICAL_INSIGHT) != s.rank
                        || ranks.rank(CharacterSkillRanks.Role.SHOCK_HANDLING) != s.shock
                        || !s.physical(level) || !s.actorCurrent(owner, level)
                        || !witness.current()) { s.retire(); return; }
                // Capturing actor and connection here pins a player accepted after loading to its
                // current session.
                s.actor = owner; s.connection = owner.connection; s.slow();
                // Example: with a total of 100, pulses fire on ticks 20, 40, 60, 80 and 100, and
                // the state retires after the tick that brings remaining to 0.
                s.remaining--; s.pulseTicks++;
                if (s.pulseTicks >= 20) {
                    s.pulseTicks = 0;
                    DamageSource damage = level.damageSources().playerAttack(owner);
                    Pulse pulse = new Pulse(s, level, owner, damage, witness, now);
                    // A pulse already active on this thread means a nested pulse, which retires
                    // this state instead of stacking damage.
                    if (PULSE.get() != null) { s.retire(); return; }
                    PULSE.set(pulse);
                    try {
                        // The amount comes from pulse(rank); livingEntry compares incoming damage
                        // against that exact float.
                        if (pulse.current()) entity.hurtServer(level, damage,
                                PracticalBatonRules.pulse(s.rank));
                        else s.retire();
                    } finally { PULSE.remove(); }
                }
                if (s.remaining == 0) s.retire();
            } else s.retire();
        } finally { s.busy = false; }
    }

    /**
     * Wraps the living damage entry. Outside a pulse it just runs vanilla; for the pulse's own
     * damage it runs vanilla once and returns false for repeats or a stale pulse.
     */
    public static boolean livingEntry(LivingEntity target, DamageSource source, float value,
            BooleanSupplier vanilla) {
        Pulse pulse = PULSE.get();
        if (pulse == null) return vanilla.getAsBoolean();
        // Unrelated damage dealt during a pulse runs without the pulse context.
        if (target != pulse.state.target || source != pulse.source
                || Float.floatToIntBits(value)
                != Float.floatToIntBits(PracticalBatonRules.pulse(pulse.state.rank))) {
            // PULSE is cleared for the unrelated vanilla call and restored afterwards, so hooks
            // inside that damage see no pulse.
            PULSE.remove();
            try {
                return vanilla.getAsBoolean();
            } finally {
                PULSE.set(pulse);
            }
        }
        // entered limits each pulse to one entry.
        if (pulse.entered || !pulse.current()) return false;
        pulse.entered = true; return vanilla.getAsBoolean();
    }

    /**
     * Records the container of the entered pulse damage, first one only, so healthAmount can match
     * that same damage instance.
     */
    public static void incoming(LivingEntity target, Object container, DamageSource source) {
        Pulse pulse = PULSE.get();
        if (pulse != null && pulse.entered && pulse.state.target == target
                && pulse.source == source && pulse.container == null) pulse.container = container;
    }

    /**
     * Lets the health change of the pulse through once; any other damage passes unchanged.
     */
    public static float healthAmount(LivingEntity target, Object container,
            DamageSource source, float amount) {
        Pulse pulse = PULSE.get();
        if (pulse == null) return amount;
        if (pulse.state.target != target || pulse.container != container
                || pulse.source != source) return amount;
        // Only the first health change of a still valid pulse goes through.
        if (pulse.hpClaimed || !pulse.current()) { pulse.state.retire(); return 0F; }
        pulse.hpClaimed = true; return amount;
    }

    /**
     * Context of one damage pulse, live only while PULSE holds it; entered, container and
     * hpClaimed record how far its damage has got through the hooks.
     */
    private static final class Pulse {
        final PracticalShockStorage state;
        final ServerLevel level;
        final ServerPlayer actor;
        final DamageSource source;
        final CharacterProgressionApi.ProviderWitness witness;
        final long tick;
        Object container;
        boolean entered;
        boolean hpClaimed;

        Pulse(PracticalShockStorage state, ServerLevel level, ServerPlayer actor,
                DamageSource source, CharacterProgressionApi.ProviderWitness witness, long tick) {
            this.state = state; this.level = level; this.actor = actor;
            this.source = source; this.witness = witness; this.tick = tick;
        }

        /**
         * True only on this thread, in the same game tick, while tick is still running for this
         * state, and with the same owner and provider state as when the pulse was created.
         */
        boolean current() {
            return PULSE.get() == this && !state.retired && state.busy
                    && state.target.level() == level && state.victim.equals(state.target.getUUID())
                    && state.target.isAlive() && !state.target.isRemoved()
                    && state.target.getExistingDataOrNull(ModAttachments.PRACTICAL_SHOCK.get())
                            == state && state.actorCurrent(actor, level)
                    && level.getGameTime() == tick && witness.current();
        }
    }
}
