/*
 * Applies the device-book effects to direct melee hits made with a powered device on hostile
 * non-players. incomingDamage scales the damage and records a Hit claim keyed by the DamageSource
 * object, and confirmedDeath copies that claim into KILLS when the target dies. damageApplied then
 * consumes both claims, updates the charged-strike combo, and fires either the short-circuit on a
 * kill or the arc-over on a survivor as a capped secondary hit. knockedBack strengthens knockback
 * for targets marked in REPULSE on the same tick, and playerTick refunds durability noted during
 * the hit. All state lives in static maps keyed by UUID or by source identity and is cleared when
 * the server stops.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.registry.ModAttachments;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingKnockBackEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

/// Implements the Strom und Stahl device effects.
public final class DeviceBookRuntime {
    /// Size at which the claim maps are cleared outright.
    private static final int MAX_HITS = 1024;
    /**
     * Set only while secondaryHit runs, so the damage events its follow-up hurt raises are
     * rejected by deviceAttacker and damageApplied, and one secondary hit can never start another.
     */
    private static final ThreadLocal<Boolean> SECONDARY = new ThreadLocal<>();
    /**
     * Per-player combo and wear state; it is dropped on logout.
     */
    private static final Map<UUID, State> PLAYERS = new HashMap<>();
    /**
     * Target UUID mapped to the game tick of its last device hit by a player who has learned the
     * repulsor.
     */
    private static final Map<UUID, Long> REPULSE = new HashMap<>();
    /**
     * Identity map: a lookup matches only the very DamageSource object seen in incomingDamage,
     * never an equal-looking one from another hit.
     */
    private static final Map<DamageSource, Hit> HITS = new IdentityHashMap<>();
    /**
     * Kill claims copied from HITS by confirmedDeath.
     */
    private static final Map<DamageSource, Hit> KILLS = new IdentityHashMap<>();

    /// Effect kinds this runtime activates.
    static final SpecialBookEffectKind[] SUPPORTED_KINDS = {
        SpecialBookEffectKind.TECH_DEVICE_DAMAGE,
        SpecialBookEffectKind.TECH_MAINTENANCE,
        SpecialBookEffectKind.TECH_ARC,
        SpecialBookEffectKind.TECH_ARC_OVER,
        SpecialBookEffectKind.TECH_REPULSOR,
        SpecialBookEffectKind.TECH_CHARGED_STRIKE,
        SpecialBookEffectKind.TECH_HYDRAULICS,
        SpecialBookEffectKind.TECH_SHORT_CIRCUIT
    };

    private DeviceBookRuntime() {
    }

    /**
     * LOW priority lets the damage scaling see amounts already changed by normal-priority
     * listeners; LOWEST makes the post-damage and knockback handlers run last. Activating the
     * kinds makes the runtime status report them.
     */
    public static void install(final IEventBus bus) {
        bus.addListener(EventPriority.LOW, DeviceBookRuntime::incomingDamage);
        bus.addListener(EventPriority.LOWEST, DeviceBookRuntime::damageApplied);
        bus.addListener(EventPriority.LOWEST, DeviceBookRuntime::knockedBack);
        bus.addListener(DeviceBookRuntime::playerTick);
        // Logout clears only PLAYERS; REPULSE and the claim maps are bounded by pruning,
        // consumption and the server-stop clear.
        bus.addListener((final PlayerEvent.PlayerLoggedOutEvent event) ->
            PLAYERS.remove(event.getEntity().getUUID()));
        bus.addListener((final ServerStoppedEvent event) -> {
            PLAYERS.clear();
            REPULSE.clear();
            HITS.clear();
            KILLS.clear();
        });
        SpecialBookRuntimeStatus.activate(SUPPORTED_KINDS);
    }

    /// Returns the attacker of a direct powered-device hit on a hostile non-player target, or null.
    /// Secondary hits never qualify.
    private static ServerPlayer deviceAttacker(final DamageSource source, final LivingEntity target) {
        // Null unless all hold: not inside a secondary hit, target is an Enemy and not a Player,
        // the attacker is a server player hitting directly rather than by projectile, PvP is not
        // paused, the player is eligible, and a powered device is in the main hand.
        return SECONDARY.get() != null || !(target instanceof Enemy) || target instanceof Player
            || !(source.getEntity() instanceof ServerPlayer player) || source.getDirectEntity() != player
            || NonGunSpecialBookRuntime.pvpPaused(player, player.level().getGameTime())
            || !SpecialBookEffects.eligible(player) || !FieldBookRules.poweredDevice(player.getMainHandItem()) ? null : player;
    }

    private static void incomingDamage(final LivingIncomingDamageEvent event) {
        final LivingEntity target = event.getEntity();
        // Canceled, dead or zero-damage hits get no bonus and leave no claim.
        if (event.isCanceled() || !target.isAlive() || event.getAmount() <= 0.0F) {
            return;
        }
        final ServerPlayer player = deviceAttacker(event.getSource(), target);
        if (player == null) {
            return;
        }
        final long tick = player.level().getGameTime();
        final State state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new State());
        // Pruning before the put means HITS holds only claims from this tick.
        pruneClaims(tick);
        final double global =
            SpecialBookEffectChannel.DIRECT_DAMAGE.clamp(SpecialBookEffects.contribution(player,
                SpecialBookEffectKind.TECH_DEVICE_DAMAGE));
        double conditional = 0.0;
        final SpecialBookEffectSpec arc =
            SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_ARC).orElse(null);
        // Arc bonus applies when target armor is at least the ARMOR_POINTS threshold.
        if (arc != null && target.getArmorValue() >= arc.value(SpecialBookEffectParameter.ARMOR_POINTS)) {
            conditional += arc.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS);
        }
        final SpecialBookEffectSpec charged =
            SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_CHARGED_STRIKE).orElse(null);
        // Charged when the combo target matches, the combo is still within WINDOW_TICKS, and
        // enough hits are counted; with SEQUENCE_HITS 3, two earlier hits make this third one
        // charged.
        final boolean chargedHit = charged != null && target.getUUID().equals(state.comboTarget)
            && tick - state.comboStart <= charged.whole(SpecialBookEffectParameter.WINDOW_TICKS)
            && state.comboHits >= charged.whole(SpecialBookEffectParameter.SEQUENCE_HITS) - 1;
        if (chargedHit) {
            conditional += charged.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS);
        }
        // Example: global 0.1 and clamped conditional 0.25 give 0.35, so 8 damage becomes 8 × 1.35
        // = 10.8.
        final double multiplier = global + SpecialBookEffectChannel.CONDITIONAL_DAMAGE.clamp(conditional);
        if (multiplier > 0.0) {
            event.setAmount((float) (event.getAmount() * (1.0 + multiplier)));
        }
        // The claim is stored even without a damage bonus, so the combo, arc-over and
        // short-circuit still see the hit.
        HITS.put(event.getSource(), new Hit(player, target, tick, chargedHit));
        if (SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_REPULSOR).isPresent()) {
            // Clears the whole map at the cap instead of evicting single entries.
            if (REPULSE.size() >= MAX_HITS) {
                REPULSE.clear();
            }
            REPULSE.put(target.getUUID(), tick);
        }
        final ItemStack stack = player.getMainHandItem();
        // Stores the stack and its damage value before the hit; playerTick on the same tick
        // compares them.
        if (stack.isDamageableItem()
            && SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_MAINTENANCE).isPresent()) {
            state.wearStack = stack;
            state.wearBefore = stack.getDamageValue();
        }
    }

    private static void damageApplied(final LivingDamageEvent.Post event) {
        final LivingEntity target = event.getEntity();
        // Both claims are removed before any check, so a claim is used at most once even when it
        // is rejected.
        final Hit hit = HITS.remove(event.getSource());
        final Hit killing = KILLS.remove(event.getSource());
        // The claim must belong to this same target object, and the event must not come from a
        // secondary hit.
        if (hit == null || SECONDARY.get() != null || hit.target() != target) {
            return;
        }
        final ServerPlayer player = hit.player();
        final long tick = player.level().getGameTime();
        final float inflicted = event.getInflictedDamage();
        // The claim tick must equal the current tick, and the inflicted damage must be a positive
        // finite number.
        if (hit.tick() != tick || inflicted <= 0.0F || !Float.isFinite(inflicted)
            || !SpecialBookEffects.eligible(player)) {
            return;
        }
        final State state = PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new State());
        final SpecialBookEffectSpec charged =
            SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_CHARGED_STRIKE).orElse(null);
        // A charged hit ends the combo and applies Slowness with amplifier 1 for DURATION_TICKS.
        if (hit.charged()) {
            state.comboHits = 0;
            state.comboTarget = null;
            if (charged != null && target.isAlive()) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    charged.whole(SpecialBookEffectParameter.DURATION_TICKS), 1), player);
            }
        } else if (charged != null) {
            // A new target or an expired window restarts the combo at this tick; the increment
            // below makes the first hit count 1.
            if (!target.getUUID().equals(state.comboTarget)
                || tick - state.comboStart > charged.whole(SpecialBookEffectParameter.WINDOW_TICKS)) {
                state.comboTarget = target.getUUID();
                state.comboStart = tick;
                state.comboHits = 0;
            }
            state.comboHits++;
        }
        // On a confirmed kill in this tick the short-circuit runs and the method returns, so
        // arc-over never fires on a killing hit.
        if (killing != null && killing.target() == target && killing.tick() == tick && target.isDeadOrDying()) {
            shortCircuit(player, target, inflicted, tick);
            return;
        }
        final SpecialBookEffectSpec arcOver =
            SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_ARC_OVER).orElse(null);
        if (arcOver != null && target.isAlive()) {
            final SpecialBookEffectData data = SpecialBookEffects.state(player);
            // The cooldown starts only when a target is found; startCooldown returns new data,
            // which must be stored with setData.
            if (data.ready(arcOver.kind(), tick)) {
                final LivingEntity other = nearestOther(player.level(), target,
                    arcOver.value(SpecialBookEffectParameter.DISTANCE_BLOCKS));
                if (other != null) {
                    player.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(), data.startCooldown(
                        arcOver.kind(), tick, arcOver.whole(SpecialBookEffectParameter.COOLDOWN_TICKS)));
                    // Example: 10 inflicted and a bonus of 0.5 send 5 damage to the nearest other
                    // enemy.
                    secondaryHit(player, other,
                        inflicted * (float) arcOver.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS));
                }
            }
        }
    }

    /// Caps both claim maps and drops claims from any other tick.
    private static void pruneClaims(final long tick) {
        // Clears outright at the cap, then drops every claim whose tick differs from the current
        // one.
        if (HITS.size() >= MAX_HITS) {
            HITS.clear();
        }
        if (KILLS.size() >= MAX_HITS) {
            KILLS.clear();
        }
        HITS.values().removeIf(hit -> hit.tick() != tick);
        KILLS.values().removeIf(hit -> hit.tick() != tick);
    }

    /// Adds the repulsor impulse only when the knockback event belongs to its
    /// just-received hit; all other knockback remains untouched.
    private static void knockedBack(final LivingKnockBackEvent event) {
        final LivingEntity target = event.getEntity();
        // Removing the mark means only one knockback event can use it, and only on the same tick.
        // Strength is multiplied by 1 plus the clamped contribution from the book definition, not
        // from the player's own data.
        final Long tick = REPULSE.remove(target.getUUID());
        if (tick != null && tick == target.level().getGameTime()) {
            event.setStrength(event.getStrength() * (1.0F + (float) SpecialBookEffectChannel.OUTGOING_KNOCKBACK.clamp(
                SpecialBookDefinitions.effect(SpecialBookEffectKind.TECH_REPULSOR).contribution())));
        }
    }

    /// Records a kill claim when the tracked target dies from the same
    /// damage source within the same tick.
    public static void confirmedDeath(final LivingEntity entity, final DamageSource source) {
        // Null arguments and client-side deaths are ignored.
        if (entity == null || source == null || entity.level().isClientSide()) {
            return;
        }
        final Hit hit = HITS.get(source);
        // HITS keeps its entry; damageApplied removes both entries later.
        if (hit != null && hit.target() == entity && hit.tick() == entity.level().getGameTime()) {
            KILLS.put(source, hit);
        }
    }

    private static void shortCircuit(final ServerPlayer player, final LivingEntity dead,
                                     final float inflicted, final long tick) {
        final SpecialBookEffectSpec spec =
            SpecialBookEffects.learned(player, SpecialBookEffectKind.TECH_SHORT_CIRCUIT).orElse(null);
        if (spec == null) {
            return;
        }
        final SpecialBookEffectData data = SpecialBookEffects.state(player);
        // Runs only when the short-circuit cooldown is over; the cooldown is set only once a
        // victim exists.
        if (!data.ready(spec.kind(), tick)) {
            return;
        }
        final LivingEntity victim = nearestOther(player.level(), dead,
            spec.value(SpecialBookEffectParameter.DISTANCE_BLOCKS));
        if (victim == null) {
            return;
        }
        player.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(),
            data.startCooldown(spec.kind(), tick, spec.whole(SpecialBookEffectParameter.COOLDOWN_TICKS)));
        secondaryHit(player, victim, inflicted * (float) spec.value(SpecialBookEffectParameter.CONDITIONAL_DAMAGE_BONUS));
    }

    private static LivingEntity nearestOther(final ServerLevel level, final LivingEntity dead,
                                             final double range) {
        // The negated test also rejects NaN ranges.
        if (!(range > 0.0)) {
            return null;
        }
        // The box is only a coarse filter; the squared-distance test limits the search to a sphere
        // of the given range.
        final AABB area = dead.getBoundingBox().inflate(range);
        LivingEntity nearest = null;
        double nearestSq = range * range;
        for (final LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area,
            entity -> entity != dead && entity instanceof Enemy && !(entity instanceof Player) && entity.isAlive())) {
            final double distanceSq = candidate.distanceToSqr(dead);
            // Because of <=, a later candidate at an equal distance replaces an earlier one.
            if (distanceSq <= nearestSq) {
                nearestSq = distanceSq;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /// Deals follow-up damage, capped at 40, flagged as secondary so it is
    /// never treated as a direct device hit.
    private static void secondaryHit(final ServerPlayer player, final Entity victim, final float damage) {
        // Zero, negative, NaN and infinite damage are skipped.
        if (damage <= 0.0F || !Float.isFinite(damage)) {
            return;
        }
        SECONDARY.set(Boolean.TRUE);
        try {
            victim.hurtServer(player.level(), player.damageSources().playerAttack(player), Math.min(damage, 40.0F));
        } finally {
            // Cleared in finally so the flag cannot stay set if hurtServer throws.
            SECONDARY.remove();
        }
    }

    private static void playerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        final State state = PLAYERS.get(player.getUUID());
        if (state == null || state.wearStack == null) {
            return;
        }
        final ItemStack stack = state.wearStack;
        final int before = state.wearBefore;
        // Cleared before any check, so each recorded hit is judged only once.
        state.wearStack = null;
        // The same stack object must still be in the main hand, otherwise there is no refund.
        if (stack != player.getMainHandItem() || stack.isEmpty() || !stack.isDamageableItem()) {
            return;
        }
        final int raw = stack.getDamageValue() - before;
        final double rate =
            SpecialBookEffectChannel.DURABILITY.clamp(SpecialBookEffects.contribution(player, SpecialBookEffectKind.TECH_MAINTENANCE));
        if (raw <= 0 || rate <= 0.0) {
            return;
        }
        final SpecialBookEffectData data = SpecialBookEffects.state(player);
        // Fractional savings carry over between hits. Example: carry 0.5, raw 3, rate 0.25 gives
        // 1.25, so 1 point is restored and 0.25 is kept.
        final double carry = data.durabilityCarry(SpecialBookSeries.STROM_UND_STAHL) + raw * rate;
        final int saved = (int) Math.min(raw, Math.floor(carry));
        final double nextCarry = carry - saved;
        if (saved > 0) {
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - saved));
        }
        // The stored carry is held between 0 and 0.999999, so it never reaches a whole point.
        player.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(),
            data.withDurabilityCarry(SpecialBookSeries.STROM_UND_STAHL, Math.max(0.0, Math.min(nextCarry, 0.999999))));
    }

    /**
     * Combo fields track the current target, its count and the start tick. The wear fields hold
     * one pending durability check for playerTick.
     */
    private static final class State {
        UUID comboTarget;
        int comboHits;
        long comboStart;
        ItemStack wearStack;
        int wearBefore;
    }

    /// Carries the target and tick from the direct-hit edge to the post-damage edge
    /// so a primary hit on one enemy can never be attributed to another.
    private record Hit(ServerPlayer player, LivingEntity target, long tick, boolean charged) {
    }
}
