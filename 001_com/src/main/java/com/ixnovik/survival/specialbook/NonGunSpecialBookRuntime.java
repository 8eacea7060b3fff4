/*
 * Applies the server-side effects of learned special books to melee swings, punches, bow shots,
 * incoming damage, knockback, movement, attack speed and item wear, keyed by the series that the
 * held weapon resolves to. Event listeners and public hooks keep per-player state in
 * PlayerRuntime. An attack intent, a pending hit or a knockback plan is set when damage or
 * knockback is proposed and is consumed on the same game tick, once the effect has actually
 * landed. Swing tokens go through enterSwing, beforeSwing and swung, and clientTickEnd then
 * settles misses and punches. Any player-versus-player contact pauses every effect for a fixed
 * window. All static maps are cleared when the server stops.
 */
package com.ixnovik.survival.specialbook;

import static com.ixnovik.survival.specialbook.SpecialBookEffectKind.*;
import static com.ixnovik.survival.specialbook.SpecialBookEffectParameter.*;
import static com.ixnovik.survival.specialbook.SpecialBookSeries.STOCK_UND_HALTUNG;
import static com.ixnovik.survival.specialbook.SpecialBookSeries.WUCHT_MIT_MASS;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.combat.HeavyAttackProfile;
import com.ixnovik.survival.combat.HeavyAttackRules;
import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.engine.MeleeMissStamina;
import com.ixnovik.survival.engine.StaminaService;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.weapon.WeaponProfileResolver;
import com.ixnovik.survival.weapon.WeaponResolution;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.MeleeCadenceService;
import de.ixvenia.dtccore.item.TieredBrawlingItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.entity.ProjectileImpactEvent;
import de.calsator.neofab.neoforge.event.entity.item.ItemTossEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingKnockBackEvent;
import de.calsator.neofab.neoforge.event.entity.player.ArrowLooseEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side runtime for every non-gun special-book effect.
 */
public final class NonGunSpecialBookRuntime {
    /**
     * Game ticks for which any player-versus-player contact pauses book effects; suppressForPvp
     * moves pvpUntil to at least tick plus this value, so a hit at tick 5000 pauses both sides
     * until tick 5200.
     */
    private static final int PVP_SUPPRESSION_TICKS = 200;
    /**
     * Client ticks after a block left-click during which swings are still treated as part of that
     * block action; used by actionFree and blockSwingFree.
     */
    private static final long BLOCK_SWING_TICKS = 6L;
    /**
     * Punch modes stored on a SwingAdmission: no punch, a TieredBrawlingItem in the main hand, or
     * both hands empty. BARE_PUNCH settles one tick after its impact, while BRAWLING_PUNCH stays
     * pending for its whole swing duration.
     */
    private static final int NO_PUNCH = 0;
    private static final int BRAWLING_PUNCH = 1;
    private static final int BARE_PUNCH = 2;
    /**
     * Upper bound for the per-hand count of swings sent back to the swinging player, so echoes
     * that are never announced cannot raise the counter without limit.
     */
    private static final int MAX_SELF_SWING_ECHOES = 64;
    /**
     * At most this many completed weapon swings wait per player for settlement at the next client
     * tick end; more in the same interval are not queued and are never charged as misses.
     */
    private static final int MAX_PENDING_MISSES = 4;
    /**
     * Size limits for the insertion-ordered static maps. When a map is full, putProjectile,
     * putPending and putKnockback drop the oldest entry first, so contexts of arrows or hits that
     * never resolve cannot pile up.
     */
    private static final int MAX_PROJECTILE_CONTEXTS = 4_096;
    /**
     * Shared as the limit for both PENDING_HITS and KNOCKBACK.
     */
    private static final int MAX_PENDING_HITS = 1_024;
    /**
     * Squared horizontal movement per tick at or below which a grounded, non-swimming player
     * counts toward stationaryGroundTicks.
     */
    private static final double STATIONARY_SPEED_SQUARED = 6.25e-6D;
    /**
     * Fixed identifiers let each transient attribute modifier be replaced with
     * addOrUpdateTransientModifier and removed by id, with no need to keep modifier instances.
     */
    private static final Identifier MOVEMENT_MODIFIER = DtcSurvivalMod.id("special_book_movement");
    private static final Identifier ATTACK_SPEED_MODIFIER = DtcSurvivalMod.id("special_book_followup_speed");

    /**
     * Per-player state keyed by UUID. runtime() creates it on first use; it is removed on death,
     * logout, a tick while not alive, and server stop.
     */
    private static final Map<UUID, PlayerRuntime> PLAYERS = new HashMap<>();
    /**
     * Shot context for each arrow fired from a BOGENMASS weapon, keyed by projectile UUID. It is
     * removed when the arrow hits a block or leaves the level, or when its owner's runtime is
     * removed.
     */
    private static final LinkedHashMap<UUID, ProjectileContext> PROJECTILES = new LinkedHashMap<>();
    /**
     * Hits whose damage was adjusted in LivingIncomingDamageEvent, waiting for
     * LivingDamageEvent.Post to show that damage was really inflicted. The key holds owner, target
     * and direct entity, so an arrow and a melee blow from one player on one target stay separate.
     */
    private static final LinkedHashMap<HitKey, PendingHit> PENDING_HITS = new LinkedHashMap<>();
    /**
     * Knockback multiplier planned for the entity that will be knocked back, keyed by that
     * entity's UUID; knockedBack consumes it and applies it only on the tick it was planned.
     */
    private static final LinkedHashMap<UUID, KnockbackPlan> KNOCKBACK = new LinkedHashMap<>();

    /**
     * Effect kinds this runtime implements. install passes them to SpecialBookRuntimeStatus, and
     * learned and completion only return a spec when its kind is active there.
     */
    private static final SpecialBookEffectKind[] SUPPORTED_KINDS = {
            FIST_GROUNDED_KNOCKBACK_RESISTANCE,
            FIST_NORMAL_ATTACK_STAMINA,
            FIST_SECOND_HIT_DAMAGE,
            FIST_POWER_ATTACK_KNOCKBACK,
            FIST_HURT_ESCAPE_SPEED,
            FIST_COMBAT_DURABILITY,
            FIST_RESTED_STAMINA_REGEN,
            FIST_THREE_HIT_STAMINA_REFUND,
            CLUB_CLOSE_DAMAGE,
            CLUB_GROUNDED_TARGET_KNOCKBACK,
            CLUB_COUNTER_DAMAGE_REDUCTION,
            CLUB_UNARMORED_TARGET_DAMAGE,
            CLUB_COMBAT_DURABILITY,
            CLUB_THIRD_ATTACK_STAMINA,
            CLUB_HIT_RETREAT_SPEED,
            CLUB_THREE_HIT_STAMINA_REFUND,
            HEAVY_ARMORED_TARGET_DAMAGE,
            HEAVY_GROUNDED_TARGET_KNOCKBACK,
            HEAVY_RESTED_ATTACK_STAMINA,
            HEAVY_COMBAT_DURABILITY,
            HEAVY_HIGH_HEALTH_TARGET_DAMAGE,
            HEAVY_KILL_STAMINA_REGEN,
            HEAVY_GROUNDED_KNOCKBACK_RESISTANCE,
            HEAVY_FOLLOWUP_PREPARATION,
            POLEARM_OUTER_REACH_DAMAGE,
            POLEARM_CHARGING_TARGET_DAMAGE,
            POLEARM_RETREAT_KNOCKBACK,
            POLEARM_DISTRACTED_TARGET_STAMINA,
            POLEARM_COMBAT_DURABILITY,
            POLEARM_CROWD_KNOCKBACK_RESISTANCE,
            POLEARM_AIRBORNE_STAMINA_REFUND,
            POLEARM_OUTER_REACH_ESCAPE_SPEED,
            BOW_LONG_RANGE_DAMAGE,
            BOW_STATIONARY_PREPARATION_STAMINA,
            BOW_HIGH_HEALTH_TARGET_DAMAGE,
            BOW_SHOT_DURABILITY,
            BOW_HURT_PREPARATION_DAMAGE_REDUCTION,
            BOW_PREPARATION_MOVE_SPEED,
            BOW_THIRD_PREPARATION_DURATION,
            BOW_TWO_HIT_STAMINA_REFUND
    };

    /**
     * Names of the integrated server and integrated player list classes. supportedPlayerList
     * matches them by name, direct superclass, module and class loader rather than by a direct
     * type reference.
     */
    private static final String INTEGRATED_SERVER = "net.minecraft.client.server.IntegratedServer";
    private static final String INTEGRATED_PLAYER_LIST = "net.minecraft.client.server.IntegratedPlayerList";

    private NonGunSpecialBookRuntime() {
    }

    static int supportedEffectCount() {
        return SUPPORTED_KINDS.length;
    }

    /**
     * Registers every listener on the given bus and should run once. Damage proposals run at
     * HIGHEST, so bonuses are added before listeners at lower priority change the amount. Applied
     * damage, knockback, arrow loose, use start and death run at LOWEST to see the final outcome.
     * The hand-action listeners pass receiveCanceled true, so even canceled interactions mark the
     * hand as busy for swing admission.
     */
    public static void install(IEventBus bus) {
        SpecialBookRuntimeStatus.activate(SUPPORTED_KINDS);
        bus.addListener(EventPriority.HIGHEST, NonGunSpecialBookRuntime::incomingDamage);
        bus.addListener(EventPriority.LOWEST, NonGunSpecialBookRuntime::damageApplied);
        bus.addListener(EventPriority.LOWEST, NonGunSpecialBookRuntime::knockedBack);
        bus.addListener(EventPriority.LOWEST, NonGunSpecialBookRuntime::arrowLoose);
        bus.addListener(EventPriority.LOWEST, NonGunSpecialBookRuntime::useStarted);
        bus.addListener(NonGunSpecialBookRuntime::useStopped);
        bus.addListener(NonGunSpecialBookRuntime::useFinished);
        bus.addListener(NonGunSpecialBookRuntime::entityJoined);
        bus.addListener(NonGunSpecialBookRuntime::projectileImpact);
        bus.addListener(NonGunSpecialBookRuntime::entityLeft);
        bus.addListener(EventPriority.LOWEST, NonGunSpecialBookRuntime::died);
        bus.addListener(NonGunSpecialBookRuntime::playerTickPre);
        bus.addListener(NonGunSpecialBookRuntime::playerTickPost);
        bus.addListener(NonGunSpecialBookRuntime::loggedOut);
        bus.addListener(EventPriority.HIGHEST, true, NonGunSpecialBookRuntime::attackAction);
        bus.addListener(EventPriority.HIGHEST, true, NonGunSpecialBookRuntime::leftClickBlockAction);
        bus.addListener(EventPriority.HIGHEST, true, NonGunSpecialBookRuntime::rightClickItemAction);
        bus.addListener(EventPriority.HIGHEST, true, NonGunSpecialBookRuntime::rightClickBlockAction);
        bus.addListener(EventPriority.HIGHEST, true, NonGunSpecialBookRuntime::entityInteractAction);
        bus.addListener(EventPriority.HIGHEST, true, NonGunSpecialBookRuntime::tossAction);
        // Stopping the server drops every static map, so no player, projectile or knockback state
        // carries over to a later server in the same process.
        bus.addListener((ServerStoppedEvent event) -> clear());
    }

    /** Captures the charge, stance and held weapon of a melee attack and returns its adjusted stamina cost. */
    public static float prepareMeleeAttack(
            ServerPlayer player, Entity target, float attackScale, float baseStaminaCost) {
        // Delegates with powerAttack false, so the LETZTE_RUNDE grounded normal-attack discount
        // can still apply.
        return prepareMeleeAttack(player, target, attackScale, baseStaminaCost, false);
    }

    /**
     * Returns the base cost unchanged and clears currentAttack when the target is a player, not a
     * living Enemy, or dead, when PvP suppression is active, or when the main hand resolves to no
     * series or to BOGENMASS or later. Otherwise at most one series rule lowers the cost, a new
     * AttackIntent with a fresh attackId is stored for the damage listeners on this tick, and wear
     * is prepared. lastMeleeAttempt is set to this tick on every path that passes noteHeldItem.
     */
    public static float prepareMeleeAttack(
            ServerPlayer player, Entity target, float attackScale, float baseStaminaCost, boolean powerAttack) {
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = runtime(player);
        noteHeldItem(player, runtime, tick);
        // Attacking any player starts or extends PvP suppression for the attacker before the early
        // return; the target's side is handled when damage arrives.
        if (target instanceof Player) {
            suppressForPvp(player, runtime, tick);
            runtime.currentAttack = null;
            runtime.lastMeleeAttempt = tick;
            return baseStaminaCost;
        }
        // The pattern variable living stays in scope below this negated test, because every
        // failing branch returns.
        if (!(target instanceof LivingEntity living)
                || !(living instanceof Enemy)
                || !living.isAlive()
                || runtime.pvpUntil > tick) {
            runtime.currentAttack = null;
            runtime.lastMeleeAttempt = tick;
            return baseStaminaCost;
        }
        ItemStack weapon = player.getMainHandItem();
        Optional<SpecialBookSeries> series = style(weapon);
        // Rejects BOGENMASS and any series whose ordinal is greater, so only series declared
        // before it count as melee styles here.
        if (series.isEmpty() || series.orElseThrow() == SpecialBookSeries.BOGENMASS
                || series.orElseThrow().ordinal() > SpecialBookSeries.BOGENMASS.ordinal()) {
            runtime.currentAttack = null;
            runtime.lastMeleeAttempt = tick;
            return baseStaminaCost;
        }
        SpecialBookSeries style = series.orElseThrow();
        // vertical means on the ground and not swimming; it gates the LETZTE_RUNDE discount and is
        // stored in the intent as grounded.
        boolean vertical = player.onGround() && !player.isSwimming();
        boolean wasSprinting = player.isSprinting();
        double costReduction = 0.0D;
        // The discounts form an exclusive chain keyed by series, so an attack gets at most one.
        // LETZTE_RUNDE needs a grounded, non-sprinting, non-power attack.
        if (style == SpecialBookSeries.LETZTE_RUNDE && vertical && !wasSprinting && !powerAttack) {
            costReduction = contribution(player, style, 2, FIST_NORMAL_ATTACK_STAMINA, STAMINA_COST_REDUCTION);
        } else if (style == SpecialBookSeries.STOCK_UND_HALTUNG && runtime.clubPreparedUntil >= tick) {
            costReduction = contribution(
                    player, style, 6, CLUB_THIRD_ATTACK_STAMINA, STAMINA_COST_REDUCTION);
            runtime.clubPreparedUntil = 0L;
        } else if (style == SpecialBookSeries.WUCHT_MIT_MASS) {
            // Example: last melee attempt at tick 100, PREPARATION_TICKS 40 and an attack at tick
            // 145 give an elapsed time of 45, so the rested discount applies. With no earlier
            // attempt, elapsed returns Long.MAX_VALUE and it always applies.
            SpecialBookEffectSpec rested = learned(player, style, 3, HEAVY_RESTED_ATTACK_STAMINA)
                    .orElse(null);
            if (rested != null
                    && elapsed(runtime.lastMeleeAttempt, tick)
                            >= rested.whole(PREPARATION_TICKS)) {
                costReduction = rested.value(STAMINA_COST_REDUCTION);
            }
            // Every WUCHT_MIT_MASS attack spends an open follow-up window and starts its cooldown
            // when it is ready, whether or not the rested discount applied.
            consumeHeavyFollowup(player, runtime, tick);
        } else if (style == SpecialBookSeries.AUF_ABSTAND
                && distracted(living, player)) {
            costReduction = contribution(
                    player, style, 4, POLEARM_DISTRACTED_TARGET_STAMINA, STAMINA_COST_REDUCTION);
        }
        float adjustedStaminaCost = SpecialBookCombatMath.reducedCost(baseStaminaCost, costReduction);
        // attackId rises once per admitted attack for each player. Pending hits, sequences and
        // wear checks compare it so that one attack is counted only once.
        long attackId = ++runtime.attackSerial;
        runtime.currentAttack = new AttackIntent(
                attackId,
                living.getUUID(),
                style,
                weapon,
                tick,
                attackScale,
                wasSprinting,
                vertical,
                powerAttack,
                adjustedStaminaCost);
        // Passes confirmed true, which recordWear inverts: the melee WearCheck starts unconfirmed,
        // and durability is only saved after successfulHit calls confirmCombatWear for this same
        // attackId.
        prepareCombatWear(player, runtime, weapon, style, attackId);
        runtime.lastMeleeAttempt = tick;
        return adjustedStaminaCost;
    }

    /** Opens a swing admission; a swing nested in another open one denies both. */
    public static Object enterSwing(ServerPlayer player, InteractionHand hand) {
        // The returned token must be passed back to beforeSwing and swung. If an earlier admission
        // is still open, both are denied, so a swing nested inside another never settles a miss or
        // a punch; the open one is kept as outer and swung restores it.
        PlayerRuntime runtime = runtime(player);
        SwingAdmission outer = runtime.swing == null || runtime.swing.ended ? null : runtime.swing;
        SwingAdmission admission = new SwingAdmission(player, runtime, hand, outer);
        if (outer != null) {
            outer.denied = true;
            admission.denied = true;
        }
        runtime.swing = admission;
        return admission;
    }

    /** Binds the swing to the held weapon and admits it when it is a genuine attack attempt. */
    public static void beforeSwing(Object token, ServerPlayer player, InteractionHand hand) {
        // Ignores tokens that enterSwing did not create, denied ones, and tokens for another
        // player object or hand. Only the innermost open admission for this runtime may continue.
        if (!(token instanceof SwingAdmission admission)
                || admission.denied
                || admission.player != player
                || admission.hand != hand) {
            return;
        }
        PlayerRuntime runtime = admission.runtime;
        if (runtime.swing != admission) {
            return;
        }
        // The echo and block-swing flags are one-shot. They are read and cleared before the checks
        // below, so each affects at most this one swing even when it returns early.
        InteractionHand echo = runtime.echoNext;
        runtime.echoNext = null;
        boolean echoesBlocking = runtime.blockSwingNext;
        runtime.blockSwingNext = false;
        // A swing matching a server-sent echo, or a main-hand swing just after a block action, is
        // not an attack attempt; spectators and dead players are also skipped.
        if (echo == hand || (echoesBlocking && hand == InteractionHand.MAIN_HAND)
                || player.isSpectator() || !player.isAlive()) {
            return;
        }
        long tick = player.level().getGameTime();
        int punchMode = punchMode(player);
        // A punch is a swing of punchHand while a punch mode is possible. Any other swing that is
        // not main-hand is ignored.
        boolean punch = punchMode != NO_PUNCH && hand == punchHand(player);
        if (!punch && hand != InteractionHand.MAIN_HAND) {
            return;
        }
        boolean actionFree = actionFree(runtime);
        // A punch is refused if another hand action was recorded in this same client tick. A
        // weapon swing needs actionFree instead.
        if (punch ? runtime.lastHandActionTick == runtime.clientTicks : !actionFree) {
            return;
        }
        // bind snapshots level, connection, game tick, slot, main-hand stack and a copy of it,
        // plus attack strength, once; current and settleMiss later compare against this snapshot.
        admission.bind(tick, punch ? punchMode : NO_PUNCH);
        // Starting a new punch settles the previous one first, so a player has at most one pending
        // punch.
        if (punch && runtime.pendingPunch != null) {
            settlePunch(player, runtime);
        }
        // bindPunch fails when the cadence multiplier is out of range, leaving the punch
        // unadmitted.
        if (admission.denied
                || runtime.swing != admission
                || punch && !admission.bindPunch()) {
            return;
        }
        // Punches carry no series, so a punch miss never touches club or heavy state.
        Optional<SpecialBookSeries> series = punch
                ? Optional.<SpecialBookSeries>empty()
                : style(admission.stack);
        if (punch) {
            // For punches, actionFree is reused as the stamina-charged flag: true when no heavy
            // swing lock or native mining is active and, for a main-hand punch, no block action
            // lies within BLOCK_SWING_TICKS.
            actionFree = punchStrike(player) && (hand != InteractionHand.MAIN_HAND || blockSwingFree(runtime));
        } else if (!bareMiss(player, runtime)) {
            return;
        }
        // settlePunch may have called into MeleeMissStamina, so ownership, the current admission
        // and the bound snapshot are checked again before admitting.
        if (admission.denied || runtime.swing != admission || !admission.current(player, hand)) {
            return;
        }
        // admit stores the series, whether stamina applies, and the swing animation state from
        // before the swing, which started compares against later.
        admission.admit(series.orElse(null), actionFree);
    }

    /** Closes the admission and queues a completed swing for settlement. */
    public static void swung(Object token, ServerPlayer player, InteractionHand hand, boolean completed) {
        // Ends an admission only once and, if it is current, restores the outer one. Only
        // completed, admitted and still-current swings go on: a punch becomes the single
        // pendingPunch, and a weapon swing joins pendingMisses only when started shows that this
        // hand's swing animation began fresh and the queue is below MAX_PENDING_MISSES.
        if (!(token instanceof SwingAdmission admission) || admission.ended) {
            return;
        }
        admission.ended = true;
        PlayerRuntime runtime = admission.runtime;
        if (runtime.swing == admission) {
            runtime.swing = admission.outer;
        }
        if (!completed
                || admission.denied
                || !admission.admitted
                || !admission.current(player, hand)) {
            return;
        }
        if (admission.punchMode != NO_PUNCH) {
            runtime.pendingPunch = admission;
            return;
        }
        if (admission.started() && runtime.pendingMisses.size() < MAX_PENDING_MISSES) {
            runtime.pendingMisses.add(admission);
        }
    }

    /** Advances the client tick counter and settles pending misses and punches. */
    public static void clientTickEnd(ServerPlayer player) {
        // Does nothing for players without runtime. Misses are checked from the eye position
        // cached at the previous client tick end; the cache is refreshed first, so the next call
        // uses this tick's position.
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime == null) {
            return;
        }
        runtime.clientTicks++;
        // Echo and block-swing flags also expire at every client tick end, so they can never apply
        // to a swing in a later tick.
        runtime.echoNext = null;
        runtime.blockSwingNext = false;
        Vec3 eye = pickEye(player, runtime);
        // Remember this tick's eye position for later miss checks
        runtime.tickEye = player.getEyePosition(1.0F);
        runtime.eyeLevel = player.level();
        settleMisses(player, runtime, eye);
        SwingAdmission punch = runtime.pendingPunch;
        if (punch == null) {
            return;
        }
        // A punch becomes invalid when the player object, life, level, connection or punch mode
        // changes, or when the player spectates or uses an item. A punch that already reached
        // impact is still paid; one that had not is dropped without a charge.
        if (punch.player != player
                || !player.isAlive()
                || player.level() != punch.level
                || player.connection != punch.connection
                || punchMode(player) != punch.punchMode
                || player.isSpectator()
                || player.isUsingItem()) {
            if (punch.impacted) {
                settlePunch(player, runtime);
            } else {
                runtime.pendingPunch = null;
            }
            return;
        }
        // elapsed counts client tick ends since the punch was queued. With durationTicks 20 and
        // impactTicks 6, impact is marked at the sixth tick end and strength is sampled then.
        punch.elapsed++;
        if (!punch.impacted && punch.elapsed >= punch.impactTicks) {
            punch.impacted = true;
            // Attack strength is sampled at the impact tick.
            punch.strength = player.getAttackStrengthScale(0.0F);
        }
        // A bare punch settles one tick after impact, and a brawling punch waits for its full
        // duration, during which a later AttackEntityEvent can still mark it as having hit. With
        // duration 20 and impact 6, bare settles at 7 and brawling at 20.
        int ownerEnd = punch.punchMode == BARE_PUNCH
                ? punch.impactTicks + 1 : punch.durationTicks;
        if (punch.elapsed >= ownerEnd) {
            settlePunch(player, runtime);
        }
    }

    /**
     * Copies the queue and clears it before settling, so each miss is settled once and later
     * swings queue into an empty list.
     */
    private static void settleMisses(ServerPlayer player, PlayerRuntime runtime, Vec3 eye) {
        if (runtime.pendingMisses.isEmpty()) {
            return;
        }
        SwingAdmission[] misses = runtime.pendingMisses.toArray(new SwingAdmission[0]);
        runtime.pendingMisses.clear();
        for (SwingAdmission miss : misses) {
            settleMiss(player, runtime, miss, eye);
        }
    }

    /** The eye position cached at the last client tick end, if the player is still in the same level. */
    private static Vec3 pickEye(ServerPlayer player, PlayerRuntime runtime) {
        // Uses the live eye position when nothing is cached yet or the player changed level since
        // the cache was taken.
        return runtime.tickEye != null && runtime.eyeLevel == player.level()
                ? runtime.tickEye
                : player.getEyePosition(1.0F);
    }

    /** Marks that the next main-hand swing belongs to a block action. */
    public static void blockSwingStarted(ServerPlayer player) {
        // Acts only on the server thread and ignores fake players. The flag is consumed by the
        // next beforeSwing or cleared at the next client tick end.
        MinecraftServer server = player.level().getServer();
        if (server == null || !server.isSameThread() || player instanceof FakePlayer) {
            return;
        }
        runtime(player).blockSwingNext = true;
    }

    /** Counts a swing the server sent back to the swinging player, so its echo is not admitted as a new attempt. */
    public static void selfSwingSent(ServerPlayer sender, InteractionHand hand) {
        // Acts only on the server thread and ignores fake players. Counters reset when a different
        // ServerPlayer instance appears under the same UUID, so echoes counted for an older entity
        // are not used for the new one.
        MinecraftServer server = sender.level().getServer();
        if (server == null || !server.isSameThread() || sender instanceof FakePlayer) {
            return;
        }
        PlayerRuntime runtime = runtime(sender);
        if (runtime.echoPlayer != sender) {
            runtime.echoPlayer = sender;
            Arrays.fill(runtime.echoes, 0);
            runtime.echoNext = null;
        }
        // Counts per hand ordinal, capped at MAX_SELF_SWING_ECHOES.
        runtime.echoes[hand.ordinal()] = Math.min(MAX_SELF_SWING_ECHOES, runtime.echoes[hand.ordinal()] + 1);
    }

    /** Consumes one recorded self-swing echo so the matching swing is skipped. */
    public static void echoAnnounced(ServerPlayer echoed, InteractionHand echoHand) {
        // Only acts when a counted echo exists for the same player instance and hand. It spends
        // one count and sets echoNext, so beforeSwing skips exactly one swing of that hand before
        // the next client tick end.
        PlayerRuntime runtime = PLAYERS.get(echoed.getUUID());
        if (runtime == null || runtime.echoPlayer != echoed || runtime.echoes[echoHand.ordinal()] <= 0) {
            return;
        }
        runtime.echoes[echoHand.ordinal()]--;
        runtime.echoNext = echoHand;
    }

    /**
     * A TieredBrawlingItem in the main hand gives BRAWLING_PUNCH whatever the off hand holds;
     * otherwise both hands must be empty for BARE_PUNCH.
     */
    private static int punchMode(ServerPlayer player) {
        if (player.getMainHandItem().getItem() instanceof TieredBrawlingItem) {
            return BRAWLING_PUNCH;
        }
        return player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                ? BARE_PUNCH : NO_PUNCH;
    }

    /**
     * The off hand throws the punch only when the main arm is not left and the off hand is empty
     * or holds a brawling item; in every other case, including a left main arm, the main hand
     * does.
     */
    private static InteractionHand punchHand(ServerPlayer player) {
        ItemStack offhand = player.getOffhandItem();
        boolean offhandFollows = offhand.isEmpty() || offhand.getItem() instanceof TieredBrawlingItem;
        return player.getMainArm() != HumanoidArm.LEFT && offhandFollows
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Traces from the given eye along the view vector out to block interaction range against block
     * outlines, ignoring fluids; no block hit means the swing is not a block action.
     */
    private static boolean aimsAtBlock(ServerPlayer player, Vec3 eye) {
        // A swing aimed at a block within reach is a block action, not a missed attack.
        Vec3 view = player.getViewVector(1.0F);
        double reach = player.blockInteractionRange();
        BlockHitResult block = player.level().clip(new ClipContext(
                eye,
                eye.add(view.x * reach, view.y * reach, view.z * reach),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
        if (block.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        // An entity nearer than the block is the actual aim target.
        double blockDistanceSquared = block.getLocation().distanceToSqr(eye);
        // The entity search runs only as far as the block; an entity at exactly the block's
        // distance does not count as nearer.
        Vec3 bounded = view.scale(Math.sqrt(blockDistanceSquared));
        // Shifts the bounding box by the gap between the given eye and the current eye, so a
        // cached eye from the last tick end is searched from that earlier place.
        AABB bounds = player.getBoundingBox().move(eye.subtract(player.getEyePosition(1.0F)));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(
                player,
                eye,
                eye.add(bounded),
                bounds.expandTowards(bounded).inflate(1.0D),
                EntitySelector.CAN_BE_PICKED,
                blockDistanceSquared);
        return entity == null
                || entity.getLocation().distanceToSqr(eye) >= blockDistanceSquared;
    }

    /**
     * Drops the miss when the player object, level or connection changed since binding, or when
     * the swing aims at a block. Otherwise MeleeMissStamina.missed is called with the bound copy,
     * strength, stack and slot; when it reports consequences and the swing was STOCK_UND_HALTUNG
     * or WUCHT_MIT_MASS, that style's preparation is lost as well.
     */
    private static void settleMiss(
            ServerPlayer player,
            PlayerRuntime runtime,
            SwingAdmission shot,
            Vec3 eye) {
        if (shot.player != player
                || player.level() != shot.level
                || player.connection != shot.connection
                || aimsAtBlock(player, eye)) {
            return;
        }
        if (MeleeMissStamina.missed(player, shot.copy, shot.strength, shot.stack, shot.slot)
                .consequences()
                && (shot.series == STOCK_UND_HALTUNG || shot.series == WUCHT_MIT_MASS)) {
            meleeMissed(player, runtime, shot.tick, shot.series);
        }
    }

    /**
     * Clears pendingPunch before paying; payPunch's own paid flag also makes any repeated call for
     * the same punch do nothing.
     */
    private static void settlePunch(ServerPlayer player, PlayerRuntime runtime) {
        SwingAdmission punch = runtime.pendingPunch;
        runtime.pendingPunch = null;
        if (punch != null) {
            payPunch(player, punch);
        }
    }

    /**
     * Pays at most once and only after impact. paid is set before the remaining checks, so a punch
     * that reached an entity, was not stamina-charged, or belongs to another player object is
     * closed without a charge. No stack is passed for punches.
     */
    private static void payPunch(ServerPlayer player, SwingAdmission shot) {
        if (shot.paid || !shot.impacted) {
            return;
        }
        shot.paid = true;
        if (shot.player != player
                || !shot.charged
                || shot.attackSeen) {
            return;
        }
        MeleeMissStamina.missed(player, shot.copy, shot.strength, null, shot.slot);
    }

    /**
     * With clientTicks 100, a swing is free only when the last hand action was at tick 98 or
     * earlier and the last block action at 93 or earlier. The Long.MIN_VALUE defaults make a fresh
     * runtime free.
     */
    private static boolean actionFree(PlayerRuntime runtime) {
        return runtime.lastHandActionTick < runtime.clientTicks - 1L
                && runtime.lastBlockActionTick < runtime.clientTicks - BLOCK_SWING_TICKS;
    }

    private static boolean blockSwingFree(PlayerRuntime runtime) {
        return runtime.lastBlockActionTick < runtime.clientTicks - BLOCK_SWING_TICKS;
    }

    /**
     * Weapon swings count as possible misses only when free of other actions, when the main-hand
     * item has no PIERCING_WEAPON component, and when heavy-attack swing locks and native mining
     * are inactive.
     */
    private static boolean bareMiss(ServerPlayer player, PlayerRuntime runtime) {
        return actionFree(runtime)
                && !player.getMainHandItem().has(DataComponents.PIERCING_WEAPON)
                && !HeavyAttackService.swingLocked(player)
                && !HeavyAttackService.nativeMiningActive(player);
    }

    private static boolean punchStrike(ServerPlayer player) {
        return !HeavyAttackService.swingLocked(player)
                && !HeavyAttackService.nativeMiningActive(player);
    }

    /**
     * Reports a miss that arrived through another path; uses the current game tick and the
     * main-hand series, and does nothing for players without runtime.
     */
    public static void meleeMissed(ServerPlayer player) {
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime != null) {
            meleeMissed(
                    player,
                    runtime,
                    player.level().getGameTime(),
                    style(player.getMainHandItem()).orElse(null));
        }
    }

    /**
     * Only STOCK_UND_HALTUNG and WUCHT_MIT_MASS react. Other styles return before touching
     * currentAttack, so their attack intent and lastMeleeAttempt survive a miss, although the
     * held-item check still runs.
     */
    private static void meleeMissed(
            ServerPlayer player, PlayerRuntime runtime, long tick, SpecialBookSeries style) {
        noteHeldItem(player, runtime, tick);
        // A miss drops the club preparation or the heavy follow-up.
        if (style == STOCK_UND_HALTUNG) {
            runtime.clubPreparedUntil = 0L;
        } else if (style == WUCHT_MIT_MASS) {
            consumeHeavyFollowup(player, runtime, tick);
        } else {
            return;
        }
        runtime.currentAttack = null;
        runtime.lastMeleeAttempt = tick;
    }

    /** Claims a shortened windup for a heavy attack while the heavy follow-up preparation is active. */
    public static HeavyFollowupClaim claimHeavyFollowup(
            ServerPlayer player, ItemStack weapon, int requestedWindupTicks) {
        // Returns null unless the player is exactly ServerPlayer, the requested windup is above
        // one tick, the follow-up window is open, PvP is inactive and a weapon is present. The
        // claim then needs a supported player list and a plain Inventory; the claim is stored on
        // the runtime before the style and completion checks.
        if (player.getClass() != ServerPlayer.class) {
            return null;
        }
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime == null
                || requestedWindupTicks <= 1
                || runtime.heavyFollowupUntil < tick
                || runtime.pvpUntil > tick
                || weapon == null
                || weapon.isEmpty()) {
            return null;
        }
        HeavyFollowupClaim claim = new HeavyFollowupClaim(player, runtime, weapon, tick);
        if (claim.playerList == null
                || claim.inventory.getClass() != Inventory.class) {
            return null;
        }
        runtime.heavyFollowupClaim = claim;
        if (style(weapon).orElse(null) != WUCHT_MIT_MASS) {
            return null;
        }
        SpecialBookEffectSpec preparation = completion(player, WUCHT_MIT_MASS, HEAVY_FOLLOWUP_PREPARATION)
                .orElse(null);
        if (preparation == null) {
            return null;
        }
        // Example: a requested windup of 20 ticks with PREPARATION_REDUCTION 0.25 gives 20 -
        // round(5.0) = 15. A reduction that rounds to zero, or that leaves less than one tick,
        // returns null.
        int reduced = requestedWindupTicks
                - (int) Math.round(
                        requestedWindupTicks
                                * preparation.value(PREPARATION_REDUCTION));
        if (reduced < 1 || reduced >= requestedWindupTicks) {
            return null;
        }
        claim.admit(preparation, reduced);
        return claim;
    }

    /** Consumes the follow-up preparation if the claim is still valid and returns its use handle. */
    public static @Nullable HeavyFollowupUse useHeavyFollowup(HeavyFollowupClaim claim) {
        // readers checks the snapshot and prepares the cooldown data, and terminal confirms that
        // nothing the claim captured has changed. Only then is the window closed and the use
        // handle returned; its store method writes the prepared cooldown.
        if (claim == null || !claim.readers() || !claim.terminal()) {
            return null;
        }
        PlayerRuntime runtime = claim.runtime;
        runtime.heavyFollowupClaim = null;
        runtime.heavyFollowupUntil = 0L;
        return claim.use;
    }

    /**
     * Returns the player list only for an exact ServerLevel on a recognised server. In a client
     * environment the integrated server and player list classes must pass vanillaClass; on a
     * dedicated server the exact DedicatedServer and DedicatedPlayerList classes are required.
     * Anything else gives null, which makes claimHeavyFollowup refuse.
     */
    private static PlayerList supportedPlayerList(ServerLevel level) {
        if (level == null || level.getClass() != ServerLevel.class) {
            return null;
        }
        MinecraftServer server = level.getServer();
        boolean client = FMLEnvironment.getDist().isClient();
        if (server == null || (client
                ? !vanillaClass(server.getClass(), INTEGRATED_SERVER, MinecraftServer.class)
                : server.getClass() != DedicatedServer.class)) {
            return null;
        }
        PlayerList playerList = server.getPlayerList();
        return playerList == null || (client
                ? !vanillaClass(
                        playerList.getClass(),
                        INTEGRATED_PLAYER_LIST,
                        PlayerList.class)
                : playerList.getClass() != DedicatedPlayerList.class)
                ? null
                : playerList;
    }

    /**
     * The class must directly extend the parent and share its module and class loader as well as
     * its name, so a same-named class from another loader or module does not match.
     */
    private static boolean vanillaClass(Class<?> type, String name, Class<?> parent) {
        return type.getSuperclass() == parent
                && type.getModule() == parent.getModule()
                && type.getClassLoader() == parent.getClassLoader()
                && name.equals(type.getName());
    }

    /**
     * Marks a hand action for every entity attack. An open punch is flagged as having hit unless
     * HeavyAttackService is executing its own attack on this target, so that punch is not charged
     * as a miss.
     */
    private static void attackAction(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        handAction(player);
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime != null && runtime.pendingPunch != null
                && !HeavyAttackService.isExecutingEntityAttack(player, event.getTarget())) {
            // The punch reached an entity, so it is not paid as a miss.
            runtime.pendingPunch.attackSeen = true;
        }
    }

    /**
     * A block left-click also stamps lastBlockActionTick, which blocks weapon swings during that
     * client tick and the BLOCK_SWING_TICKS that follow.
     */
    private static void leftClickBlockAction(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            handAction(player);
            PlayerRuntime runtime = PLAYERS.get(player.getUUID());
            if (runtime != null) {
                runtime.lastBlockActionTick = runtime.clientTicks;
            }
        }
    }

    private static void rightClickItemAction(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            handAction(player);
        }
    }

    private static void rightClickBlockAction(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            handAction(player);
        }
    }

    private static void entityInteractAction(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            handAction(player);
        }
    }

    /** Settles pending misses and the pending punch before a heavy attack request is handled. */
    public static void heavyRequested(ServerPlayer player) {
        // Before a heavy attack request, queued misses are settled and the pending punch is paid
        // if it already impacted. If the main hand's heavy profile has the FIST style and the same
        // punch is still pending, it is discarded so it cannot settle again later.
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime != null) {
            settleMisses(player, runtime, pickEye(player, runtime));
            SwingAdmission punch = runtime.pendingPunch;
            if (punch == null) {
                return;
            }
            payPunch(player, punch);
            HeavyAttackProfile profile = HeavyAttackRules.resolve(player.getMainHandItem()).orElse(null);
            if (profile != null
                    && profile.style() == HeavyAttackProfile.Style.FIST
                    && runtime.pendingPunch == punch) {
                runtime.pendingPunch = null;
            }
        }
    }

    private static void tossAction(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            handAction(player);
        }
    }

    /**
     * Records the client tick of any hand interaction, creating runtime on first use; fake players
     * are skipped.
     */
    private static void handAction(ServerPlayer player) {
        if (!(player instanceof FakePlayer)) {
            PlayerRuntime runtime = runtime(player);
            runtime.lastHandActionTick = runtime.clientTicks;
        }
    }

    /** Plans extra knockback for the current fist power attack on this target. */
    public static void prepareFistPowerKnockback(ServerPlayer player, LivingEntity target) {
        // Acts only for the AttackIntent set this tick on this same target, when it is a
        // LETZTE_RUNDE power attack on a living Enemy outside PvP and the effect is off cooldown.
        // With KNOCKBACK_BONUS 0.5 left unchanged by the channel clamp, the plan multiplies
        // knockback by 1.5.
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        AttackIntent intent = runtime == null ? null : runtime.currentAttack;
        if (intent == null
                || intent.tick != tick
                || !intent.target.equals(target.getUUID())
                || !isFistPowerAttack(intent.series, intent.powerAttack)
                || !(target instanceof Enemy)
                || !target.isAlive()
                || runtime.pvpUntil > tick) {
            return;
        }
        SpecialBookEffectSpec power = learned(player, SpecialBookSeries.LETZTE_RUNDE, 4, FIST_POWER_ATTACK_KNOCKBACK)
                .orElse(null);
        if (power == null || !ready(player, power.kind(), tick)) {
            return;
        }
        double multiplier = 1.0D + SpecialBookEffectChannel.OUTGOING_KNOCKBACK.clamp(
                power.value(KNOCKBACK_BONUS));
        putKnockback(target.getUUID(), new KnockbackPlan(player.getUUID(), tick, power, multiplier));
    }

    static boolean isFistPowerAttack(SpecialBookSeries series, boolean powerAttack) {
        return powerAttack && series == SpecialBookSeries.LETZTE_RUNDE;
    }

    /**
     * Replaces the planned cost with the amount actually spent, floored at zero; meleeDamage
     * copies it into the PendingHit, and refunds and sequences use it from there.
     */
    public static void recordMeleeStaminaSpend(ServerPlayer player, float spent) {
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime != null && runtime.currentAttack != null) {
            runtime.currentAttack.actualCost = Math.max(0.0F, spent);
        }
    }

    /** Extra stamina regeneration from learned books; zero while PvP suppression is active. */
    public static float staminaRegenerationBonus(ServerPlayer player) {
        // Only the main-hand series counts. LETZTE_RUNDE needs the player on the ground, not
        // sprinting or swimming, with both the last melee attempt and the last damage at least
        // PREPARATION_TICKS ago; WUCHT_MIT_MASS needs the window heavyRegenUntil opened by a kill.
        // The result is clamped by the STAMINA_REGEN channel.
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime == null || runtime.pvpUntil > tick) {
            return 0.0F;
        }
        Optional<SpecialBookSeries> style = style(player.getMainHandItem());
        if (style.isEmpty()) {
            return 0.0F;
        }
        double bonus = 0.0D;
        SpecialBookSeries series = style.orElseThrow();
        if (series == SpecialBookSeries.LETZTE_RUNDE && player.onGround() && !player.isSprinting() && !player.isSwimming()) {
            SpecialBookEffectSpec rested = learned(player, series, 7, FIST_RESTED_STAMINA_REGEN)
                    .orElse(null);
            if (rested != null
                    && elapsed(runtime.lastMeleeAttempt, tick)
                            >= rested.whole(PREPARATION_TICKS)
                    && elapsed(runtime.lastDamageTick, tick)
                            >= rested.whole(PREPARATION_TICKS)) {
                bonus = rested.value(REGEN_BONUS);
            }
        } else if (series == SpecialBookSeries.WUCHT_MIT_MASS && runtime.heavyRegenUntil >= tick) {
            bonus = contribution(player, series, 6, HEAVY_KILL_STAMINA_REGEN, REGEN_BONUS);
        }
        return (float) SpecialBookEffectChannel.STAMINA_REGEN.clamp(bonus);
    }

    /**
     * Players as defenders go to incomingPlayerDamage. Otherwise only a living Enemy damaged by a
     * ServerPlayer qualifies: projectile-tagged damage from a projectile goes to projectileDamage,
     * and damage whose direct entity is the player is melee. Damage through any other entity gets
     * no bonus.
     */
    private static void incomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer defender) {
            incomingPlayerDamage(event, defender);
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity living) || !(living instanceof Enemy) || !living.isAlive()) {
            return;
        }
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A target that is both an Enemy and a Player never gets attacker bonuses.
        if (living instanceof Player) {
            return;
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE) && direct instanceof Projectile projectile) {
            projectileDamage(event, player, living, projectile);
        } else if (direct == player) {
            meleeDamage(event, player, living);
        }
    }

    /**
     * Bonuses apply only to the AttackIntent set on this tick for this exact target. Every damage
     * bonus needs a charge of at least 0.9, and bonuses within a series add up through cappedAdd
     * under DIRECT_DAMAGE_CAP. A PendingHit is stored even with no bonus, so damageApplied can
     * confirm the hit.
     */
    private static void meleeDamage(LivingIncomingDamageEvent event, ServerPlayer player, LivingEntity target) {
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        AttackIntent intent = runtime == null ? null : runtime.currentAttack;
        if (intent == null || intent.tick != tick || !intent.target.equals(target.getUUID()) || runtime.pvpUntil > tick) {
            return;
        }
        double bonus = 0.0D;
        boolean charged = intent.charge >= 0.9F;
        boolean outerReach = false;
        if (intent.series == SpecialBookSeries.AUF_ABSTAND) {
            // Outer reach uses the first book's RANGE_FRACTION and falls back to the completion
            // POLEARM_OUTER_REACH_ESCAPE_SPEED spec. The flag also decides the escape speed in
            // polearmHit, and it is computed even for uncharged hits.
            SpecialBookEffectSpec damageSpec = learned(player, intent.series, 1, POLEARM_OUTER_REACH_DAMAGE)
                    .orElseGet(() -> completion(player, intent.series, POLEARM_OUTER_REACH_ESCAPE_SPEED).orElse(null));
            outerReach = damageSpec != null
                    && outerReach(player, target, intent.weapon, damageSpec.value(RANGE_FRACTION));
        }
        boolean redeemsSecondHit = false;
        // The LETZTE_RUNDE second-hit bonus needs a charged, non-sprinting hit, the effect off
        // cooldown, and at least one earlier hit on this target in fistDamage whose last hit lies
        // within WINDOW_TICKS.
        if (charged && intent.series == SpecialBookSeries.LETZTE_RUNDE && !intent.sprinting) {
            SpecialBookEffectSpec rhythm = learned(player, intent.series, 3, FIST_SECOND_HIT_DAMAGE).orElse(null);
            if (rhythm != null
                    && ready(player, rhythm.kind(), tick)
                    && runtime.fistDamage.readyFor(intent.target, tick, rhythm.whole(WINDOW_TICKS), 1)) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, rhythm.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
                redeemsSecondHit = true;
            }
        } else if (charged && intent.series == SpecialBookSeries.STOCK_UND_HALTUNG) {
            SpecialBookEffectSpec close = learned(player, intent.series, 1, CLUB_CLOSE_DAMAGE).orElse(null);
            // Compares squared distances: a DISTANCE_BLOCKS of 2.5 allows distanceToSqr up to
            // 6.25.
            if (close != null && player.distanceToSqr(target) <= square(close.value(DISTANCE_BLOCKS))) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, close.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
            }
            SpecialBookEffectSpec unarmored = learned(player, intent.series, 4, CLUB_UNARMORED_TARGET_DAMAGE).orElse(null);
            if (unarmored != null && target.getArmorValue() <= unarmored.value(ARMOR_POINTS)) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, unarmored.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
            }
        } else if (charged && intent.series == SpecialBookSeries.WUCHT_MIT_MASS) {
            SpecialBookEffectSpec armored = learned(player, intent.series, 1, HEAVY_ARMORED_TARGET_DAMAGE).orElse(null);
            if (armored != null && target.getArmorValue() >= armored.value(ARMOR_POINTS)) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, armored.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
            }
            SpecialBookEffectSpec healthy = learned(player, intent.series, 5, HEAVY_HIGH_HEALTH_TARGET_DAMAGE).orElse(null);
            if (healthy != null && healthFraction(target) >= healthy.value(HEALTH_FRACTION)) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, healthy.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
            }
        } else if (charged && intent.series == SpecialBookSeries.AUF_ABSTAND) {
            SpecialBookEffectSpec outer = learned(player, intent.series, 1, POLEARM_OUTER_REACH_DAMAGE).orElse(null);
            if (outer != null && outerReach) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, outer.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
            }
            SpecialBookEffectSpec charge = learned(player, intent.series, 2, POLEARM_CHARGING_TARGET_DAMAGE).orElse(null);
            // approaching receives the target's horizontal movement this tick, as current minus
            // previous position, together with both positions and the SPEED_BLOCKS_PER_SECOND
            // threshold.
            if (charge != null && SpecialBookCombatMath.approaching(
                    target.getX() - target.xo,
                    target.getZ() - target.zo,
                    target.getX(),
                    target.getZ(),
                    player.getX(),
                    player.getZ(),
                    charge.value(SPEED_BLOCKS_PER_SECOND))) {
                bonus = SpecialBookCombatMath.cappedAdd(bonus, charge.value(DAMAGE_BONUS), SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
            }
        }
        if (bonus > 0.0D) {
            // The bonus scales from the attack damage attribute, capped at the incoming amount.
            float base = (float) Math.max(0.0D,
                    Math.min(event.getAmount(), player.getAttributeValue(Attributes.ATTACK_DAMAGE)));
            // If the capped base is zero or less, the whole incoming amount is used as the base
            // instead.
            if (base <= 0.0F) {
                base = event.getAmount();
            }
            // Example: incoming 6, ATTACK_DAMAGE 4 and bonus 0.25 give a base of 4 and a new
            // amount of 6 + 1 = 7.
            event.setAmount(event.getAmount() + base * (float) bonus);
        }
        // Knockback is planned even without a damage bonus; knockedBack applies it only if
        // knockback happens on this tick.
        KnockbackPlan knockback = outgoingKnockback(player, target, intent, tick);
        if (knockback != null) {
            putKnockback(target.getUUID(), knockback);
        }
        // Melee uses the player's own UUID as direct entity, matching the key damageApplied
        // rebuilds when the direct entity is the attacker or null.
        HitKey key = new HitKey(player.getUUID(), target.getUUID(), player.getUUID());
        putPending(new PendingHit(
                key,
                intent.attackId,
                intent.series,
                intent.actualCost,
                charged,
                intent.sprinting,
                outerReach,
                redeemsSecondHit,
                null,
                intent.weapon,
                tick));
    }

    /**
     * Needs a tracked context owned by this player, fired outside PvP, no PvP pause now, and an
     * AbstractArrow. The long-range and high-health conditions were fixed when the shot was made;
     * distance runs from the firing position to the target at impact.
     */
    private static void projectileDamage(
            LivingIncomingDamageEvent event,
            ServerPlayer player,
            LivingEntity target,
            Projectile projectile) {
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        ProjectileContext context = PROJECTILES.get(projectile.getUUID());
        if (context == null
                || !context.owner.equals(player.getUUID())
                || context.pvpSuppressed
                || (runtime != null && runtime.pvpUntil > tick)
                || !(projectile instanceof AbstractArrow)) {
            return;
        }
        double bonus = 0.0D;
        double distance = context.origin.distanceTo(target.position());
        if (context.longRange && distance >= context.longRangeBlocks) {
            bonus = SpecialBookCombatMath.cappedAdd(bonus, context.longRangeBonus, SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
        }
        if (context.highHealth && healthFraction(target) >= context.highHealthFraction) {
            bonus = SpecialBookCombatMath.cappedAdd(bonus, context.highHealthBonus, SpecialBookCombatMath.DIRECT_DAMAGE_CAP);
        }
        if (bonus > 0.0D) {
            // Starts from the base damage snapshotted when the arrow joined the level, adjusted by
            // the enchantments of the arrow's weapon item against this target.
            double baseDamage = context.arrowBaseDamage;
            ItemStack ammunition = ((AbstractArrow) projectile).getWeaponItem();
            if (ammunition != null && player.level() instanceof ServerLevel enchantedWorld) {
                baseDamage = EnchantmentHelper.modifyDamage(
                        enchantedWorld, ammunition, target, event.getSource(), (float) baseDamage);
            }
            // Scales by the arrow's current speed and rounds up. Example: speed 3.0 and base 2.0
            // give 6, and a 0.2 bonus adds 1.2 to the incoming amount.
            float arrow = Mth.ceil(Mth.clamp(projectile.getDeltaMovement().length() * baseDamage, 0.0D, 2.147483647E9D));
            event.setAmount(event.getAmount() + arrow * (float) bonus);
        }
        HitKey key = new HitKey(player.getUUID(), target.getUUID(), projectile.getUUID());
        // Bow hits are stored as charged with the shot's stamina as actually paid; the context's
        // fullyCharged flag decides the bow sequences later.
        putPending(new PendingHit(
                key,
                context.shotId,
                SpecialBookSeries.BOGENMASS,
                context.staminaCost,
                true,
                false,
                false,
                false,
                context,
                context.weapon,
                player.level().getGameTime()));
    }

    /**
     * Damage from any Player stamps lastDamageTick and suppresses the defender, and also the
     * attacker when it is a ServerPlayer. Against a living Enemy, the club counter and an armed
     * bow guard can add up under INCOMING_DAMAGE_CAP, and the effect that last raised the
     * reduction starts its cooldown. The hit is kept in pendingHostileDamage until damageApplied
     * confirms it.
     */
    private static void incomingPlayerDamage(LivingIncomingDamageEvent event, ServerPlayer defender) {
        long tick = defender.level().getGameTime();
        PlayerRuntime runtime = runtime(defender);
        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof Player) {
            runtime.lastDamageTick = tick;
            suppressForPvp(defender, runtime, tick);
            if (attacker instanceof ServerPlayer otherPlayer) {
                suppressForPvp(otherPlayer, runtime(otherPlayer), tick);
            }
            return;
        }
        if (!(attacker instanceof LivingEntity living) || !(living instanceof Enemy)) {
            return;
        }
        // Melee means the enemy itself is the direct source and the damage is not
        // projectile-tagged; the club counter and incoming knockback only react to melee.
        boolean melee = event.getSource().getDirectEntity() == living
                && !event.getSource().is(DamageTypeTags.IS_PROJECTILE);
        Optional<SpecialBookSeries> defense = style(defender.getMainHandItem());
        double reduction = 0.0D;
        SpecialBookEffectSpec effect = null;
        // The counter works only against the target the player last hit with the club, while the
        // window set in clubHit is open.
        if (melee
                && defense.orElse(null) == SpecialBookSeries.STOCK_UND_HALTUNG
                && living.getUUID().equals(runtime.clubCounterTarget)
                && runtime.clubCounterUntil >= tick) {
            SpecialBookEffectSpec counter = learned(defender, SpecialBookSeries.STOCK_UND_HALTUNG, 3, CLUB_COUNTER_DAMAGE_REDUCTION)
                    .orElse(null);
            if (counter != null && ready(defender, counter.kind(), tick)) {
                reduction = counter.value(DAMAGE_REDUCTION);
                effect = counter;
            }
        }
        // The guard is armed at use start and disarmed once it raises the reduction, so it softens
        // at most one hit per draw.
        if (runtime.bowGuardArmed
                && defender.isUsingItem()
                && style(defender.getUseItem()).orElse(null) == SpecialBookSeries.BOGENMASS) {
            SpecialBookEffectSpec guard = learned(defender, SpecialBookSeries.BOGENMASS, 5,
                            BOW_HURT_PREPARATION_DAMAGE_REDUCTION)
                    .orElse(null);
            if (guard != null && ready(defender, guard.kind(), tick)) {
                double before = reduction;
                reduction = SpecialBookCombatMath.cappedAdd(reduction,
                        guard.value(DAMAGE_REDUCTION), SpecialBookCombatMath.INCOMING_DAMAGE_CAP);
                if (reduction > before) {
                    effect = guard;
                    runtime.bowGuardArmed = false;
                }
            }
        }
        if (reduction > 0.0D) {
            // Example: a reduction of 0.3 turns 10 incoming damage into 7.
            event.setAmount(event.getAmount()
                    * (1.0F - (float) Math.min(SpecialBookCombatMath.INCOMING_DAMAGE_CAP, reduction)));
            CityIndoorDefense
                    .observedOtherBookReduction(event, Math.min(
                            SpecialBookCombatMath.INCOMING_DAMAGE_CAP, reduction));
            if (effect != null) {
                startCooldown(defender, effect, tick);
            }
        }
        // Recorded even with no reduction; hostileDamageApplied only acts when damage from the
        // same attacker lands on this same tick.
        runtime.pendingHostileDamage = new ReceivedHit(living.getUUID(), tick, melee);
        if (melee) {
            incomingKnockback(defender, living, defense.orElse(null), runtime, tick);
        }
    }

    /**
     * Runs at LOWEST and ignores hits that inflicted no damage. A player defender records the
     * damage time and PvP state or confirms a hostile hit. For an Enemy target the pending hit
     * with the matching key is removed and its on-hit effects run, so a hit that was proposed but
     * fully absorbed never triggers them.
     */
    private static void damageApplied(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide() || event.getInflictedDamage() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        if (event.getEntity() instanceof ServerPlayer defender) {
            PlayerRuntime runtime = PLAYERS.get(defender.getUUID());
            if (runtime == null) {
                return;
            }
            long tick = defender.level().getGameTime();
            // PvP damage that landed also refreshes suppression for the defender.
            if (source.getEntity() instanceof Player) {
                runtime.lastDamageTick = tick;
                suppressForPvp(defender, runtime, tick);
                return;
            }
            runtime.lastDamageTick = tick;
            if (source.getEntity() instanceof LivingEntity living && living instanceof Enemy) {
                hostileDamageApplied(defender, living, runtime);
            }
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity target) || !(target instanceof Enemy)) {
            return;
        }
        if (!(source.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        Entity direct = source.getDirectEntity();
        // A null direct entity is keyed as the attacker itself, matching the melee key.
        HitKey key = new HitKey(attacker.getUUID(), target.getUUID(), direct == null ? attacker.getUUID() : direct.getUUID());
        PendingHit hit = PENDING_HITS.remove(key);
        if (hit != null) {
            successfulHit(attacker, target, hit);
        }
    }

    /**
     * PvP suppression cancels all on-hit effects. Bow hits take their own path; melee effects need
     * a charged hit. The series handler then runs, and combat wear is confirmed only for series
     * that have a handler.
     */
    private static void successfulHit(ServerPlayer player, LivingEntity target, PendingHit hit) {
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = runtime(player);
        if (runtime.pvpUntil > tick) {
            return;
        }
        if (hit.series == SpecialBookSeries.BOGENMASS) {
            successfulBowHit(player, target, hit, runtime, tick);
            return;
        }
        // Uncharged melee hits get no on-hit effects and never confirm wear, so their durability
        // is not saved.
        if (!hit.charged) {
            return;
        }
        // A redeemed second hit starts the cooldown and clears fistDamage. Otherwise a
        // non-sprinting LETZTE_RUNDE hit is recorded as the opener for a later second hit on this
        // target.
        if (hit.fistSecondHit) {
            learned(player, SpecialBookSeries.LETZTE_RUNDE, 3, FIST_SECOND_HIT_DAMAGE)
                    .ifPresent(effect -> startCooldown(player, effect, tick));
            runtime.fistDamage.reset();
        } else if (hit.series == SpecialBookSeries.LETZTE_RUNDE && !hit.sprinting) {
            SpecialBookEffectSpec rhythm = learned(player, SpecialBookSeries.LETZTE_RUNDE, 3, FIST_SECOND_HIT_DAMAGE)
                    .orElse(null);
            if (rhythm != null) {
                runtime.fistDamage.record(target.getUUID(), tick, hit.attackId, hit.staminaCost, rhythm.whole(WINDOW_TICKS));
            }
        }
        switch (hit.series) {
            case LETZTE_RUNDE -> fistHit(player, target, hit, runtime, tick);
            case STOCK_UND_HALTUNG -> clubHit(player, target, hit, runtime, tick);
            case WUCHT_MIT_MASS -> heavyHit(player, hit, runtime, tick);
            case AUF_ABSTAND -> polearmHit(player, target, hit, runtime, tick);
            // Series without a handler return before wear is confirmed.
            default -> {
                return;
            }
        }
        confirmCombatWear(hit, runtime);
    }

    /**
     * Sprinting hits neither count nor break the sequence. fistCompletion uses a null target, so
     * hits on different enemies all count. When SEQUENCE_HITS hits fall within WINDOW_TICKS, the
     * summed cost of those hits is refunded and the sequence resets; with 3 hits and a window of
     * 60, hits at ticks 10, 40 and 65 refund all three costs.
     */
    private static void fistHit(ServerPlayer player, LivingEntity target, PendingHit hit, PlayerRuntime runtime, long tick) {
        if (hit.sprinting) {
            return;
        }
        SpecialBookEffectSpec completion = completion(player, SpecialBookSeries.LETZTE_RUNDE, FIST_THREE_HIT_STAMINA_REFUND)
                .orElse(null);
        if (completion == null || !ready(player, completion.kind(), tick)) {
            return;
        }
        runtime.fistCompletion.record(
                null,
                tick,
                hit.attackId,
                hit.staminaCost,
                completion.whole(WINDOW_TICKS));
        if (runtime.fistCompletion.hits >= completion.whole(SEQUENCE_HITS)
                && elapsed(runtime.fistCompletion.firstTick, tick) <= completion.whole(WINDOW_TICKS)) {
            refund(player, runtime.fistCompletion.cost, completion);
            startCooldown(player, completion, tick);
            runtime.fistCompletion.reset();
        }
    }

    /**
     * Updates four separate club effects. The preparation sequence on one target makes the next
     * STOCK_UND_HALTUNG attack cheaper for DURATION_TICKS. The counter window names this target
     * for incomingPlayerDamage. The retreat speed applies while moving away from this target, and
     * the completion refund returns the summed costs of a full sequence.
     */
    private static void clubHit(ServerPlayer player, LivingEntity target, PendingHit hit, PlayerRuntime runtime, long tick) {
        SpecialBookEffectSpec preparation = learned(player, SpecialBookSeries.STOCK_UND_HALTUNG, 6, CLUB_THIRD_ATTACK_STAMINA)
                .orElse(null);
        if (preparation != null) {
            runtime.clubPreparation.record(target.getUUID(), tick, hit.attackId, hit.staminaCost, preparation.whole(WINDOW_TICKS));
            if (runtime.clubPreparation.hits >= preparation.whole(SEQUENCE_HITS)
                    && elapsed(runtime.clubPreparation.firstTick, tick) <= preparation.whole(WINDOW_TICKS)) {
                runtime.clubPreparedUntil = tick + preparation.whole(DURATION_TICKS);
                runtime.clubPreparation.reset();
            }
        }
        SpecialBookEffectSpec counter = learned(player, SpecialBookSeries.STOCK_UND_HALTUNG, 3, CLUB_COUNTER_DAMAGE_REDUCTION)
                .orElse(null);
        if (counter != null) {
            runtime.clubCounterTarget = target.getUUID();
            runtime.clubCounterUntil = tick + counter.whole(WINDOW_TICKS);
        }
        SpecialBookEffectSpec retreat = learned(player, SpecialBookSeries.STOCK_UND_HALTUNG, 7, CLUB_HIT_RETREAT_SPEED)
                .orElse(null);
        if (retreat != null && target.isAlive() && ready(player, retreat.kind(), tick)) {
            runtime.directionalSpeedTarget = target.getUUID();
            runtime.directionalSpeedUntil = tick + retreat.whole(DURATION_TICKS);
            runtime.directionalSpeed = retreat.value(MOVEMENT_BONUS);
            startCooldown(player, retreat, tick);
        }
        SpecialBookEffectSpec completion = completion(player, SpecialBookSeries.STOCK_UND_HALTUNG, CLUB_THREE_HIT_STAMINA_REFUND)
                .orElse(null);
        if (completion != null && ready(player, completion.kind(), tick)) {
            runtime.clubCompletion.record(target.getUUID(), tick, hit.attackId, hit.staminaCost, completion.whole(WINDOW_TICKS));
            if (runtime.clubCompletion.hits >= completion.whole(SEQUENCE_HITS)
                    && elapsed(runtime.clubCompletion.firstTick, tick) <= completion.whole(WINDOW_TICKS)) {
                refund(player, runtime.clubCompletion.cost, completion);
                startCooldown(player, completion, tick);
                runtime.clubCompletion.reset();
            }
        }
    }

    /**
     * Opens the follow-up window and raises attack speed. updateAttackSpeed removes the modifier
     * once the window ends, PvP starts or the main hand leaves WUCHT_MIT_MASS.
     */
    private static void heavyHit(ServerPlayer player, PendingHit hit, PlayerRuntime runtime, long tick) {
        SpecialBookEffectSpec followup = completion(player, SpecialBookSeries.WUCHT_MIT_MASS, HEAVY_FOLLOWUP_PREPARATION)
                .orElse(null);
        if (followup == null || !ready(player, followup.kind(), tick)) {
            return;
        }
        runtime.heavyFollowupUntil = tick + followup.whole(WINDOW_TICKS);
        applyAttackSpeed(player, followup.value(PREPARATION_REDUCTION));
    }

    /**
     * A hit on a target that is off the ground, not in water and not riding refunds this hit's
     * stamina. An outer-reach hit on a living target grants speed while the player moves away from
     * it or sideways.
     */
    private static void polearmHit(ServerPlayer player, LivingEntity target, PendingHit hit, PlayerRuntime runtime, long tick) {
        SpecialBookEffectSpec airborne = learned(player, SpecialBookSeries.AUF_ABSTAND, 7, POLEARM_AIRBORNE_STAMINA_REFUND)
                .orElse(null);
        if (airborne != null
                && !target.onGround()
                && !target.isInWater()
                && !target.isPassenger()
                && ready(player, airborne.kind(), tick)) {
            refund(player, hit.staminaCost, airborne);
            startCooldown(player, airborne, tick);
        }
        SpecialBookEffectSpec retreat = completion(player, SpecialBookSeries.AUF_ABSTAND, POLEARM_OUTER_REACH_ESCAPE_SPEED)
                .orElse(null);
        if (retreat != null && hit.outerReach && target.isAlive() && ready(player, retreat.kind(), tick)) {
            runtime.directionalSpeedTarget = target.getUUID();
            runtime.directionalSpeedUntil = tick + retreat.whole(DURATION_TICKS);
            runtime.directionalSpeed = retreat.value(MOVEMENT_BONUS);
            startCooldown(player, retreat, tick);
        }
    }

    /**
     * Only shots fully charged at release count. Enough hits within the window set
     * bowPreparationUntil, which useStarted turns into a shorter draw; the completion sequence
     * refunds the summed shot costs.
     */
    private static void successfulBowHit(ServerPlayer player, LivingEntity target, PendingHit hit, PlayerRuntime runtime, long tick) {
        ProjectileContext projectile = hit.projectile;
        if (projectile == null || !projectile.fullyCharged) {
            return;
        }
        SpecialBookEffectSpec rhythm = learned(player, SpecialBookSeries.BOGENMASS, 7, BOW_THIRD_PREPARATION_DURATION)
                .orElse(null);
        if (rhythm != null && ready(player, rhythm.kind(), tick)) {
            runtime.bowFollowup.record(target.getUUID(), tick, hit.attackId, projectile.staminaCost, rhythm.whole(WINDOW_TICKS));
            if (runtime.bowFollowup.hits >= rhythm.whole(SEQUENCE_HITS)
                    && elapsed(runtime.bowFollowup.firstTick, tick) <= rhythm.whole(WINDOW_TICKS)) {
                runtime.bowPreparationUntil = tick + rhythm.whole(DURATION_TICKS);
                runtime.bowFollowup.reset();
            }
        }
        SpecialBookEffectSpec completion = completion(player, SpecialBookSeries.BOGENMASS, BOW_TWO_HIT_STAMINA_REFUND)
                .orElse(null);
        if (completion != null && ready(player, completion.kind(), tick)) {
            runtime.bowCompletion.record(target.getUUID(), tick, hit.attackId, projectile.staminaCost, completion.whole(WINDOW_TICKS));
            if (runtime.bowCompletion.hits >= completion.whole(SEQUENCE_HITS)
                    && elapsed(runtime.bowCompletion.firstTick, tick) <= completion.whole(WINDOW_TICKS)) {
                refund(player, runtime.bowCompletion.cost, completion);
                startCooldown(player, completion, tick);
                runtime.bowCompletion.reset();
            }
        }
    }

    /**
     * Confirms the hit that incomingPlayerDamage recorded on this tick from the same attacker,
     * then clears it. Any confirmed hostile hit sets lastHostileDamageTick for the bow guard; only
     * melee hits can start the LETZTE_RUNDE escape speed.
     */
    private static void hostileDamageApplied(ServerPlayer defender, LivingEntity attacker, PlayerRuntime runtime) {
        long tick = defender.level().getGameTime();
        ReceivedHit received = runtime.pendingHostileDamage;
        if (received == null || received.tick != tick || !received.attacker.equals(attacker.getUUID())) {
            return;
        }
        runtime.pendingHostileDamage = null;
        runtime.lastHostileDamageTick = tick;
        if (!received.melee) {
            return;
        }
        runtime.lastEnemyHurtTarget = attacker.getUUID();
        runtime.lastEnemyHurtTick = tick;
        if (style(defender.getMainHandItem()).orElse(null) == SpecialBookSeries.LETZTE_RUNDE) {
            SpecialBookEffectSpec escape = learned(defender, SpecialBookSeries.LETZTE_RUNDE, 5, FIST_HURT_ESCAPE_SPEED)
                    .orElse(null);
            if (escape != null && ready(defender, escape.kind(), tick)) {
                runtime.fistEscapeUntil = tick + escape.whole(DURATION_TICKS);
                startCooldown(defender, escape, tick);
            }
        }
    }

    /**
     * Picks at most one outgoing knockback effect for the intent's series: a grounded target for
     * STOCK_UND_HALTUNG and WUCHT_MIT_MASS, or the player backing away fast enough for
     * AUF_ABSTAND. Its cooldown starts in knockedBack only if knockback really happens.
     */
    private static KnockbackPlan outgoingKnockback(
            ServerPlayer player, LivingEntity target, AttackIntent intent, long tick) {
        SpecialBookEffectSpec effect = null;
        if (intent.series == SpecialBookSeries.STOCK_UND_HALTUNG && target.onGround()) {
            SpecialBookEffectSpec grounded = learned(player, intent.series, 2, CLUB_GROUNDED_TARGET_KNOCKBACK)
                    .orElse(null);
            if (grounded != null && ready(player, grounded.kind(), tick)) {
                effect = grounded;
            }
        } else if (intent.series == SpecialBookSeries.WUCHT_MIT_MASS && target.onGround()) {
            SpecialBookEffectSpec grounded = learned(player, intent.series, 2, HEAVY_GROUNDED_TARGET_KNOCKBACK)
                    .orElse(null);
            if (grounded != null && ready(player, grounded.kind(), tick)) {
                effect = grounded;
            }
        } else if (intent.series == SpecialBookSeries.AUF_ABSTAND) {
            SpecialBookEffectSpec retreat = learned(player, intent.series, 3, POLEARM_RETREAT_KNOCKBACK)
                    .orElse(null);
            if (retreat != null
                    && movingBackFrom(player, target, retreat.value(SPEED_BLOCKS_PER_SECOND))
                    && ready(player, retreat.kind(), tick)) {
                effect = retreat;
            }
        }
        return effect == null
                ? null
                : new KnockbackPlan(
                        player.getUUID(),
                        tick,
                        effect,
                        1.0D + SpecialBookEffectChannel.OUTGOING_KNOCKBACK.clamp(effect.value(KNOCKBACK_BONUS)));
    }

    /**
     * Plans reduced knockback for the defender on this tick. WUCHT_MIT_MASS needs the held items
     * unchanged for PREPARATION_TICKS, and AUF_ABSTAND needs enough nearby enemies targeting the
     * player. A clamped reduction of 0.4 gives a multiplier of 0.6.
     */
    private static void incomingKnockback(
            ServerPlayer defender, LivingEntity attacker, SpecialBookSeries defense, PlayerRuntime runtime, long tick) {
        double reduction = 0.0D;
        SpecialBookEffectSpec effect = null;
        if (defense == SpecialBookSeries.LETZTE_RUNDE && defender.onGround() && !defender.isSprinting() && !defender.isSwimming()) {
            effect = learned(defender, defense, 1, FIST_GROUNDED_KNOCKBACK_RESISTANCE).orElse(null);
        } else if (defense == SpecialBookSeries.WUCHT_MIT_MASS && defender.onGround() && !defender.isSprinting() && !defender.isSwimming()) {
            SpecialBookEffectSpec grounded = learned(defender, defense, 7, HEAVY_GROUNDED_KNOCKBACK_RESISTANCE).orElse(null);
            if (grounded != null && runtime.heldStableTicks >= grounded.whole(PREPARATION_TICKS)) {
                effect = grounded;
            }
        } else if (defense == SpecialBookSeries.AUF_ABSTAND) {
            SpecialBookEffectSpec surrounded = learned(defender, defense, 6, POLEARM_CROWD_KNOCKBACK_RESISTANCE).orElse(null);
            if (surrounded != null
                    && attackingCrowd(defender, surrounded.value(DISTANCE_BLOCKS), surrounded.whole(MIN_ENEMIES))) {
                effect = surrounded;
            }
        }
        if (effect != null) {
            reduction = effect.value(KNOCKBACK_REDUCTION);
        }
        if (reduction > 0.0D) {
            putKnockback(
                    defender.getUUID(),
                    new KnockbackPlan(defender.getUUID(), tick, effect, 1.0D - SpecialBookEffectChannel.INCOMING_KNOCKBACK.clamp(reduction)));
        }
    }

    private static void knockedBack(LivingKnockBackEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // The plan is removed before any check, so a stale or canceled plan is thrown away rather
        // than applied to a later knockback.
        KnockbackPlan pending = KNOCKBACK.remove(event.getEntity().getUUID());
        if (event.isCanceled() || pending == null) {
            return;
        }
        long tick = event.getEntity().level().getGameTime();
        // Plans from an earlier tick, or knockback with no strength, change nothing.
        if (pending.tick != tick || event.getStrength() <= 0.0F) {
            return;
        }
        event.setStrength((float) (event.getStrength() * pending.multiplier));
        // The cooldown starts only if the owner is still in this level as a ServerPlayer.
        if (pending.effect.has(COOLDOWN_TICKS)
                && event.getEntity().level().getPlayerByUUID(pending.owner) instanceof ServerPlayer player) {
            startCooldown(player, pending.effect, pending.tick);
        }
    }

    /**
     * Builds the shot context when a BOGENMASS weapon releases an arrow. Crossbows count as fully
     * charged, while bows use charge / 20 clamped to 0..1, so a charge of 15 gives 0.75. The
     * draw's discount and a stored loaded preparation for the same item combine by taking the
     * larger. The context waits in pendingBowShot for entityJoined on the same tick.
     */
    private static void arrowLoose(ArrowLooseEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || event.getLevel().isClientSide()) {
            return;
        }
        if (style(event.getBow()).orElse(null) != SpecialBookSeries.BOGENMASS) {
            return;
        }
        PlayerRuntime runtime = runtime(player);
        long tick = player.level().getGameTime();
        noteHeldItem(player, runtime, tick);
        double chargeFraction = event.getBow().getItem() instanceof CrossbowItem
                ? 1.0D
                : Mth.clamp(event.getCharge() / 20.0D, 0.0D, 1.0D);
        double costReduction = runtime.bowPreparationCostReduction;
        if (runtime.loadedBowPreparationUntil >= tick
                && runtime.loadedBowPreparationItem == event.getBow().getItem()) {
            costReduction = Math.max(costReduction, runtime.loadedBowPreparationCostReduction);
        }
        runtime.pendingBowShot = projectileContext(
                player, runtime, event.getBow(), chargeFraction, tick, ++runtime.shotSerial,
                costReduction);
        recordBowWear(player, runtime.pendingBowShot, runtime);
    }

    /**
     * Attaches a shot context to each arrow owned by a player whose weapon item is BOGENMASS.
     * Without a pending shot from this tick, a full-charge context is built from the held weapon.
     * Stamina is paid here once per shot id, and the loaded preparation for that item is used up.
     */
    private static void entityJoined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || event.isCanceled()
                || !(event.getEntity() instanceof AbstractArrow arrow)
                || !(arrow.getOwner() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        if (weapon == null || style(weapon).orElse(null) != SpecialBookSeries.BOGENMASS) {
            return;
        }
        PlayerRuntime runtime = runtime(player);
        long tick = player.level().getGameTime();
        ProjectileContext pending = runtime.pendingBowShot;
        if (pending == null || pending.tick != tick) {
            ItemStack held = projectileWeapon(player);
            if (style(held).orElse(null) != SpecialBookSeries.BOGENMASS) {
                return;
            }
            // Arrows joining on the same tick share one shot id, so several arrows from one
            // release pay stamina and record wear once.
            long shotId = runtime.lastJoinedProjectileTick == tick
                    ? runtime.lastJoinedShotId
                    : (runtime.shotSerial += 1L);
            runtime.lastJoinedProjectileTick = tick;
            runtime.lastJoinedShotId = shotId;
            pending = projectileContext(player, runtime, held, 1.0D, tick, shotId,
                    runtime.loadedBowPreparationUntil >= tick
                            && runtime.loadedBowPreparationItem == held.getItem()
                            ? runtime.loadedBowPreparationCostReduction : 0.0D);
            recordBowWear(player, pending, runtime);
        }
        ProjectileContext context = pending.withStaminaCost(
                payBowShotStamina(player, runtime, pending));
        if (runtime.loadedBowPreparationItem == context.weapon.getItem()) {
            runtime.loadedBowPreparationItem = null;
            runtime.loadedBowPreparationUntil = Long.MIN_VALUE;
            runtime.loadedBowPreparationCostReduction = 0.0D;
        }
        // Stores the arrow's base damage as read at join time, for projectileDamage.
        putProjectile(arrow.getUUID(), context.withArrowBaseDamage(snapshotBaseDamage(arrow)));
    }

    /**
     * Only a block hit ends tracking here; after an entity hit the context stays for the damage
     * listeners, and entityLeft removes it when the arrow leaves the level.
     */
    private static void projectileImpact(ProjectileImpactEvent event) {
        if (!event.isCanceled()
                && !event.getProjectile().level().isClientSide()
                && event.getRayTraceResult().getType() == HitResult.Type.BLOCK) {
            PROJECTILES.remove(event.getProjectile().getUUID());
        }
    }

    private static void entityLeft(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Projectile) {
            PROJECTILES.remove(event.getEntity().getUUID());
        }
    }

    /**
     * Resets per-draw state for a BOGENMASS item and checks three effects: a stamina discount
     * after standing still for PREPARATION_TICKS, a guard armed when hostile damage arrived within
     * WINDOW_TICKS, and a shorter draw while bowPreparationUntil is open.
     */
    private static void useStarted(LivingEntityUseItemEvent.Start event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || style(event.getItem()).orElse(null) != SpecialBookSeries.BOGENMASS) {
            return;
        }
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = runtime(player);
        noteHeldItem(player, runtime, tick);
        runtime.bowUseHand = event.getHand();
        runtime.bowGuardArmed = false;
        runtime.bowPreparationItem = event.getItem().getItem();
        runtime.bowPreparationCostReduction = 0.0D;
        SpecialBookEffectSpec stationary = learned(player, SpecialBookSeries.BOGENMASS, 1,
                        BOW_STATIONARY_PREPARATION_STAMINA).orElse(null);
        if (stationary != null
                && player.onGround()
                && !player.isSwimming()
                && runtime.stationaryGroundTicks
                        >= stationary.whole(PREPARATION_TICKS)) {
            runtime.bowPreparationCostReduction = stationary.value(STAMINA_COST_REDUCTION);
        }
        SpecialBookEffectSpec guard = learned(player, SpecialBookSeries.BOGENMASS, 5,
                        BOW_HURT_PREPARATION_DAMAGE_REDUCTION).orElse(null);
        if (guard != null
                && elapsed(runtime.lastHostileDamageTick, tick) <= guard.whole(WINDOW_TICKS)
                && ready(player, guard.kind(), tick)) {
            runtime.bowGuardArmed = true;
        }
        SpecialBookEffectSpec quickPreparation = learned(player, SpecialBookSeries.BOGENMASS, 7,
                        BOW_THIRD_PREPARATION_DURATION).orElse(null);
        if (quickPreparation == null
                || runtime.bowPreparationUntil < tick
                || !ready(player, quickPreparation.kind(), tick)
                || event.getDuration() <= 1) {
            return;
        }
        // Bows use a fixed normal duration of 20 ticks, and other items get 0 and stay unchanged.
        // Example: 20 ticks with PREPARATION_REDUCTION 0.3 removes 6 ticks, giving 14.
        int normalDuration = event.getItem().getItem() instanceof CrossbowItem
                ? CrossbowItem.getChargeDuration(event.getItem(), player)
                : event.getItem().getItem() instanceof BowItem ? 20 : 0;
        int reduction = (int) Math.round(
                normalDuration * quickPreparation.value(PREPARATION_REDUCTION));
        int before = event.getDuration();
        if (normalDuration <= 0
                || reduction <= 0
                || reduction >= normalDuration) {
            return;
        }
        // BowBookUseSync is told the old and new duration; the quick preparation is then spent and
        // its cooldown starts.
        event.setDuration(Math.max(1, before - reduction));
        BowBookUseSync.activated(
                player, event.getItem(), event.getHand(), before, event.getDuration());
        runtime.bowPreparationUntil = 0L;
        startCooldown(player, quickPreparation, tick);
    }

    private static void useStopped(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBowUse(player, true);
        }
    }

    private static void useFinished(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBowUse(player, true);
        }
    }

    /**
     * When the use hand still holds the item that started the draw, its discount is kept as a
     * loaded preparation for later shots of the same item. Per-draw state is cleared either way.
     */
    private static void clearBowUse(ServerPlayer player, boolean keepActivePreparation) {
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        if (runtime != null) {
            if (keepActivePreparation
                    && runtime.bowPreparationItem == eventItem(player, runtime)) {
                runtime.loadedBowPreparationItem = runtime.bowPreparationItem;
                runtime.loadedBowPreparationCostReduction = runtime.bowPreparationCostReduction;
                // The loaded preparation stays usable for 1200 ticks.
                runtime.loadedBowPreparationUntil = player.level().getGameTime() + 1_200L;
            }
            runtime.bowGuardArmed = false;
            runtime.bowUseHand = null;
            runtime.bowPreparationItem = null;
            runtime.bowPreparationCostReduction = 0.0D;
        }
    }

    private static Item eventItem(ServerPlayer player, PlayerRuntime runtime) {
        return runtime.bowUseHand == null ? null : player.getItemInHand(runtime.bowUseHand).getItem();
    }

    /**
     * A dying player loses its runtime. A living Enemy killed outside PvP by a WUCHT_MIT_MASS
     * melee blow this tick opens the kill regeneration window, if that effect is ready.
     */
    private static void died(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer defeated) {
            removeRuntime(defeated);
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity living) || !(living instanceof Enemy)) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = runtime(player);
        if (runtime.pvpUntil > tick) {
            return;
        }
        SpecialBookSeries cause = killSeries(event.getSource(), runtime, living);
        if (cause != SpecialBookSeries.WUCHT_MIT_MASS) {
            return;
        }
        SpecialBookEffectSpec recovery = learned(player, cause, 6, HEAVY_KILL_STAMINA_REGEN).orElse(null);
        if (recovery != null && ready(player, recovery.kind(), tick)) {
            runtime.heavyRegenUntil = tick + recovery.whole(DURATION_TICKS);
            startCooldown(player, recovery, tick);
        }
    }

    /**
     * Runs every server tick before the player update: drops state for dead players, tracks held
     * items and standing time (capped at 1200), expires windows, and refreshes the movement and
     * attack-speed modifiers.
     */
    private static void playerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isAlive()) {
            removeRuntime(player);
            return;
        }
        long tick = player.level().getGameTime();
        PlayerRuntime runtime = runtime(player);
        noteHeldItem(player, runtime, tick);
        boolean stationary = player.onGround()
                && !player.isSwimming()
                && player.getKnownMovement().horizontalDistanceSqr() <= STATIONARY_SPEED_SQUARED;
        runtime.stationaryGroundTicks = stationary
                ? Math.min(1_200, runtime.stationaryGroundTicks + 1) : 0;
        expire(runtime, tick);
        updateMovement(player, runtime, tick);
        updateAttackSpeed(player, runtime, tick);
    }

    /**
     * Settles any pending durability check after the player's tick, comparing the weapon's damage
     * with its value when the action was recorded.
     */
    private static void playerTickPost(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive()) {
            PlayerRuntime runtime = PLAYERS.get(player.getUUID());
            if (runtime != null) {
                settleWear(player, runtime);
            }
        }
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeRuntime(player);
        }
    }

    /**
     * Picks at most one movement bonus, in order: LETZTE_RUNDE escape, STOCK_UND_HALTUNG retreat
     * while moving away, AUF_ABSTAND retreat while moving away or sideways, then drawing a
     * BOGENMASS item. PvP forces zero. The value is clamped to 0..MOVEMENT_SPEED_CAP, and zero
     * removes the modifier.
     */
    private static void updateMovement(ServerPlayer player, PlayerRuntime runtime, long tick) {
        double multiplier = 0.0D;
        if (runtime.pvpUntil <= tick) {
            // Exactly one special-book movement owner may control the transient modifier.
            Optional<SpecialBookSeries> style = style(player.getMainHandItem());
            SpecialBookSeries series = style.orElse(null);
            if (series == SpecialBookSeries.LETZTE_RUNDE && runtime.fistEscapeUntil >= tick) {
                multiplier = contribution(player, series, 5, FIST_HURT_ESCAPE_SPEED, MOVEMENT_BONUS);
            } else if (series == SpecialBookSeries.STOCK_UND_HALTUNG
                    && runtime.directionalSpeedUntil >= tick
                    && movingAway(player, runtime.directionalSpeedTarget)) {
                multiplier = runtime.directionalSpeed;
            } else if (series == SpecialBookSeries.AUF_ABSTAND
                    && runtime.directionalSpeedUntil >= tick
                    && movingAwayOrSideways(player, runtime.directionalSpeedTarget)) {
                multiplier = runtime.directionalSpeed;
            } else if (player.isUsingItem()
                    && style(player.getUseItem()).orElse(null) == SpecialBookSeries.BOGENMASS) {
                multiplier = contribution(player, SpecialBookSeries.BOGENMASS, 6,
                        BOW_PREPARATION_MOVE_SPEED, MOVEMENT_BONUS);
            }
        }
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) {
            return;
        }
        double bounded = Math.min(SpecialBookCombatMath.MOVEMENT_SPEED_CAP, Math.max(0.0D, multiplier));
        if (bounded <= 0.0D) {
            movement.removeModifier(MOVEMENT_MODIFIER);
        } else {
            movement.addOrUpdateTransientModifier(new AttributeModifier(
                    MOVEMENT_MODIFIER,
                    bounded,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Only removes the modifier; heavyHit is where it is added.
     */
    private static void updateAttackSpeed(ServerPlayer player, PlayerRuntime runtime, long tick) {
        if (runtime.heavyFollowupUntil < tick
                || runtime.pvpUntil > tick
                || style(player.getMainHandItem()).orElse(null) != SpecialBookSeries.WUCHT_MIT_MASS) {
            removeAttackSpeed(player);
        }
    }

    /**
     * Turns the windup reduction into an attack-speed multiplier through SpecialBookCombatMath; a
     * result of zero or less removes the modifier.
     */
    private static void applyAttackSpeed(ServerPlayer player, double reduction) {
        AttributeInstance speed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (speed == null) {
            return;
        }
        double multiplier = SpecialBookCombatMath.attackSpeedMultiplierForDurationReduction(reduction);
        if (multiplier <= 0.0D) {
            speed.removeModifier(ATTACK_SPEED_MODIFIER);
        } else {
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    ATTACK_SPEED_MODIFIER, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    private static void removeAttackSpeed(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null) {
            speed.removeModifier(ATTACK_SPEED_MODIFIER);
        }
    }

    /**
     * Always drops any outstanding claim. If the window is open it is closed, and the cooldown
     * starts only while the completion effect is still available and ready.
     */
    private static void consumeHeavyFollowup(ServerPlayer player, PlayerRuntime runtime, long tick) {
        runtime.heavyFollowupClaim = null;
        if (runtime.heavyFollowupUntil < tick) {
            return;
        }
        SpecialBookEffectSpec preparation = completion(player, SpecialBookSeries.WUCHT_MIT_MASS, HEAVY_FOLLOWUP_PREPARATION)
                .orElse(null);
        runtime.heavyFollowupUntil = 0L;
        if (preparation != null && ready(player, preparation.kind(), tick)) {
            startCooldown(player, preparation, tick);
        }
    }

    /**
     * Each series keeps its durability effect at its own book number; STOCK_UND_HALTUNG and
     * AUF_ABSTAND both use number 5.
     */
    private static void prepareCombatWear(
            ServerPlayer player, PlayerRuntime runtime, ItemStack weapon, SpecialBookSeries series, long attackId) {
        int effectIndex;
        SpecialBookEffectKind kind;
        if (series == SpecialBookSeries.LETZTE_RUNDE) {
            effectIndex = 6;
            kind = FIST_COMBAT_DURABILITY;
        } else if (series == SpecialBookSeries.STOCK_UND_HALTUNG) {
            effectIndex = 5;
            kind = CLUB_COMBAT_DURABILITY;
        } else if (series == SpecialBookSeries.WUCHT_MIT_MASS) {
            effectIndex = 4;
            kind = HEAVY_COMBAT_DURABILITY;
        } else if (series == SpecialBookSeries.AUF_ABSTAND) {
            effectIndex = 5;
            kind = POLEARM_COMBAT_DURABILITY;
        } else {
            return;
        }
        SpecialBookEffectSpec durability = learned(player, series, effectIndex, kind).orElse(null);
        if (durability != null) {
            recordWear(
                    player, runtime, weapon, series, durability.value(DURABILITY_REDUCTION), attackId, true);
        }
    }

    /**
     * The check must match the hit's attack id, series and the same stack instance, so wear
     * prepared for another attack or weapon stays unconfirmed and later settles without savings.
     */
    private static void confirmCombatWear(PendingHit hit, PlayerRuntime runtime) {
        WearCheck check = runtime.pendingWear;
        if (check != null
                && check.actionId == hit.attackId
                && check.series == hit.series
                && check.stack == hit.weapon) {
            check.confirmed = true;
        }
    }

    private static void recordBowWear(ServerPlayer player, ProjectileContext shot, PlayerRuntime runtime) {
        if (shot.durability && !shot.weapon.isEmpty()) {
            recordWear(player, runtime, shot.weapon, SpecialBookSeries.BOGENMASS,
                    shot.durabilityReduction, shot.shotId, false);
        }
    }

    /**
     * Skips items without durability and repeats of the same action id for this series. Any
     * earlier pending check is settled first, so only one is open per player. The current damage
     * is snapshotted and the reduction clamped by the DURABILITY channel.
     */
    private static void recordWear(
            ServerPlayer player,
            PlayerRuntime runtime,
            ItemStack weapon,
            SpecialBookSeries series,
            double reduction,
            long actionId,
            boolean confirmed) {
        if (!weapon.isDamageableItem() || runtime.lastWearActionIds.getOrDefault(series, Long.MIN_VALUE) == actionId) {
            return;
        }
        settleWear(player, runtime);
        runtime.lastWearActionIds.put(series, actionId);
        runtime.pendingWear = new WearCheck(
                weapon, weapon.getDamageValue(), series, SpecialBookEffectChannel.DURABILITY.clamp(reduction),
                actionId, !confirmed);
    }

    /**
     * Compares current damage with the snapshot. The gained damage times the reduction adds to a
     * fractional carry per series, and its whole part is restored to the item, never below the
     * snapshot. With 1 damage and reduction 0.3 each time, the carry goes 0.3, 0.6, 0.9, then 1.2,
     * which saves one point and keeps 0.2.
     */
    private static void settleWear(ServerPlayer player, PlayerRuntime runtime) {
        WearCheck check = runtime.pendingWear;
        if (check == null) {
            return;
        }
        runtime.pendingWear = null;
        if (!check.confirmed || !check.stack.isDamageableItem()) {
            return;
        }
        int gained = check.stack.getDamageValue() - check.damageBefore;
        if (gained <= 0) {
            return;
        }
        SpecialBookEffectData data = player.getData(ModAttachments.SPECIAL_BOOK_EFFECTS.get());
        double carry = data.durabilityCarry(check.series) + gained * check.reduction;
        // Small epsilon absorbs floating-point residue in the carried fraction.
        int savedLoss = Math.min(gained, (int) Math.floor(carry + 1.0e-9D));
        player.setData(
                ModAttachments.SPECIAL_BOOK_EFFECTS.get(), data.withDurabilityCarry(check.series, carry - savedLoss));
        if (savedLoss > 0) {
            check.stack.setDamageValue(Math.max(check.damageBefore, check.stack.getDamageValue() - savedLoss));
        }
    }

    /**
     * Snapshots everything about a shot when it is made: whether PvP was active, whether charge
     * reached 0.9, the clamped preparation discount, and each learned bow effect with its
     * parameters. Stamina cost starts at zero until withStaminaCost fills it in.
     */
    private static ProjectileContext projectileContext(
            ServerPlayer player, PlayerRuntime runtime, ItemStack weapon, double chargeFraction, long tick,
            long shotId, double preparationCostReduction) {
        SpecialBookEffectSpec distance = learned(player, SpecialBookSeries.BOGENMASS, 2, BOW_LONG_RANGE_DAMAGE).orElse(null);
        SpecialBookEffectSpec health = learned(player, SpecialBookSeries.BOGENMASS, 3, BOW_HIGH_HEALTH_TARGET_DAMAGE).orElse(null);
        SpecialBookEffectSpec durability = learned(player, SpecialBookSeries.BOGENMASS, 4,
                BOW_SHOT_DURABILITY).orElse(null);
        return new ProjectileContext(
                player.getUUID(),
                shotId,
                tick,
                player.position(),
                weapon,
                runtime.pvpUntil > tick,
                0.0F,
                chargeFraction >= 0.9D,
                SpecialBookEffectChannel.STAMINA_COST.clamp(preparationCostReduction),
                chargedFor(distance, chargeFraction),
                distance == null ? 0.0D : distance.value(DISTANCE_BLOCKS),
                distance == null ? 0.0D : distance.value(DAMAGE_BONUS),
                chargedFor(health, chargeFraction),
                health == null ? 0.0D : health.value(HEALTH_FRACTION),
                health == null ? 0.0D : health.value(DAMAGE_BONUS),
                durability != null,
                durability == null ? 0.0D : durability.value(DURABILITY_REDUCTION));
    }

    /**
     * Rejects negative or non-finite configured costs; the clamped discount lowers the cost
     * through SpecialBookCombatMath.reducedCost.
     */
    static float bowShotCost(double baseCost, double preparationCostReduction) {
        if (!Double.isFinite(baseCost) || baseCost < 0.0D) {
            throw new IllegalArgumentException("bow shot stamina cost must be finite and non-negative");
        }
        return SpecialBookCombatMath.reducedCost(
                (float) baseCost,
                SpecialBookEffectChannel.STAMINA_COST.clamp(preparationCostReduction));
    }

    /**
     * Spends the configured bow cost with its regeneration delay, then remembers the shot id and
     * the amount actually spent.
     */
    private static float payBowShotStamina(
            ServerPlayer player, PlayerRuntime runtime, ProjectileContext shot) {
        if (runtime.lastBowCostShotId == shot.shotId) {
            // Each shot is paid only once.
            return runtime.lastBowPaidCost;
        }
        float spent = StaminaService.spend(
                player,
                bowShotCost(SurvivalConfig.BOW_SHOT_STAMINA_COST.get(),
                        shot.preparationCostReduction),
                SurvivalConfig.BOW_SHOT_STAMINA_REGEN_DELAY.get());
        runtime.lastBowCostShotId = shot.shotId;
        runtime.lastBowPaidCost = spent;
        return spent;
    }

    /**
     * An effect without CHARGE_FRACTION applies at any charge; otherwise the charge must reach it,
     * so 0.75 fails a requirement of 0.8.
     */
    private static boolean chargedFor(SpecialBookEffectSpec effect, double chargeFraction) {
        return effect != null
                && (!effect.has(CHARGE_FRACTION) || chargeFraction >= effect.value(CHARGE_FRACTION));
    }

    /**
     * The main hand wins. EMPTY resolves to LETZTE_RUNDE in style, so a caller comparing against
     * BOGENMASS rejects it.
     */
    private static ItemStack projectileWeapon(ServerPlayer player) {
        if (style(player.getMainHandItem()).orElse(null) == SpecialBookSeries.BOGENMASS) {
            return player.getMainHandItem();
        }
        return style(player.getOffhandItem()).orElse(null) == SpecialBookSeries.BOGENMASS
                ? player.getOffhandItem()
                : ItemStack.EMPTY;
    }

    /**
     * A projectile kill counts as BOGENMASS while its context is still tracked. A melee kill uses
     * the intent's series only if the intent was set this tick for this target; damage through any
     * other direct entity gives null.
     */
    private static SpecialBookSeries killSeries(DamageSource source, PlayerRuntime runtime, LivingEntity target) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile) {
            return PROJECTILES.get(projectile.getUUID()) == null ? null : SpecialBookSeries.BOGENMASS;
        }
        if (direct != source.getEntity()) {
            return null;
        }
        AttackIntent intent = runtime.currentAttack;
        return intent != null && intent.tick == target.level().getGameTime() && intent.target.equals(target.getUUID())
                ? intent.series
                : null;
    }

    /**
     * Distance runs from the eye to the target's bounding box and qualifies from maximum * (1 -
     * fraction) up to maximum plus hitbox margin plus 0.25. With maximum 3.0 and fraction 0.25,
     * that is from 2.25 to 3.25 plus the margin.
     */
    private static boolean outerReach(ServerPlayer player, LivingEntity target, ItemStack weapon, double requestedFraction) {
        AttackRange range = player.getAttackRangeWith(weapon);
        double maximum = Math.max(0.1D, range.effectiveMaxRange(player));
        double distance = Math.sqrt(target.getBoundingBox().distanceToSqr(player.getEyePosition()));
        double boundedFraction = Math.min(1.0D, Math.max(0.0D, requestedFraction));
        return distance >= maximum * (1.0D - boundedFraction) && distance <= maximum + range.hitboxMargin() + 0.25D;
    }

    /**
     * Converts known movement per tick to blocks per second by multiplying by 20, so 0.2 per tick
     * is 4 blocks per second.
     */
    private static boolean movingBackFrom(ServerPlayer player, LivingEntity target, double minimumBlocksPerSecond) {
        Vec3 velocity = player.getKnownMovement();
        double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 20.0D;
        return horizontal >= minimumBlocksPerSecond
                && SpecialBookCombatMath.movingAway(
                        velocity.x,
                        velocity.z,
                        player.getX(),
                        player.getZ(),
                        target.getX(),
                        target.getZ());
    }

    /**
     * Returns false when the stored target is gone or dead, or when no movement key is held.
     */
    private static boolean movingAwayOrSideways(ServerPlayer player, UUID attacker) {
        if (attacker == null
                || !(player.level() instanceof ServerLevel level)
                || !(level.getEntity(attacker) instanceof LivingEntity target)
                || !target.isAlive()) {
            return false;
        }
        Vec3 intended = intendedHorizontalMovement(player);
        if (intended.lengthSqr() < 1.0e-8D) {
            return false;
        }
        return SpecialBookCombatMath.movingAwayOrSideways(
                intended.x,
                intended.z,
                player.getX(),
                player.getZ(),
                target.getX(),
                target.getZ());
    }

    private static boolean movingAway(ServerPlayer player, UUID attacker) {
        if (attacker == null
                || !(player.level() instanceof ServerLevel level)
                || !(level.getEntity(attacker) instanceof LivingEntity target)
                || !target.isAlive()) {
            return false;
        }
        // Decided from the player's movement input rather than actual motion.
        Vec3 intended = intendedHorizontalMovement(player);
        if (intended.lengthSqr() < 1.0e-8D) {
            return false;
        }
        return SpecialBookCombatMath.movingAway(
                intended.x,
                intended.z,
                player.getX(),
                player.getZ(),
                target.getX(),
                target.getZ());
    }

    /**
     * Builds a horizontal direction from the held movement keys relative to the look direction;
     * opposite keys cancel. Looking straight up or down gives zero. Holding forward while looking
     * along +Z gives (0, 0, 1).
     */
    private static Vec3 intendedHorizontalMovement(ServerPlayer player) {
        Input input = player.getLastClientInput();
        double forward = (input.forward() ? 1.0D : 0.0D) - (input.backward() ? 1.0D : 0.0D);
        double right = (input.right() ? 1.0D : 0.0D) - (input.left() ? 1.0D : 0.0D);
        Vec3 look = player.getLookAngle();
        double lookLength = Math.sqrt(look.x * look.x + look.z * look.z);
        if (lookLength < 1.0e-8D) {
            return Vec3.ZERO;
        }
        double forwardX = look.x / lookLength;
        double forwardZ = look.z / lookLength;
        return new Vec3(forwardX * forward - forwardZ * right, 0.0D, forwardZ * forward + forwardX * right);
    }

    /**
     * Counts living Enemy mobs targeting this player inside the bounding box grown by radius, and
     * stops as soon as the minimum is reached; a minimum below 1 is raised to 1.
     */
    private static boolean attackingCrowd(ServerPlayer player, double radius, int minimum) {
        int required = Math.max(1, minimum);
        int count = 0;
        for (Mob mob : player.level().getEntitiesOfClass(
                Mob.class,
                player.getBoundingBox().inflate(Math.max(0.0D, radius)),
                candidate -> candidate instanceof Enemy && candidate.isAlive() && candidate.getTarget() == player)) {
            if (++count >= required) {
                return true;
            }
        }
        return false;
    }

    /**
     * A mob with no target is not distracted.
     */
    private static boolean distracted(LivingEntity target, ServerPlayer player) {
        return target instanceof Mob mob && mob.getTarget() != null && mob.getTarget() != player;
    }

    /**
     * Zero or negative maximum health gives 0, so no high-health bonus applies.
     */
    private static double healthFraction(LivingEntity target) {
        return target.getMaxHealth() <= 0.0F ? 0.0D : target.getHealth() / target.getMaxHealth();
    }

    /**
     * Empty stacks resolve without a profile lookup; others go through WeaponProfileResolver, with
     * brawling items allowed to fall back to the empty-hand series.
     */
    private static Optional<SpecialBookSeries> style(ItemStack weapon) {
        if (weapon.isEmpty()) {
            return decideStyle(true, false, null);
        }
        WeaponResolution resolution = WeaponProfileResolver.resolve(weapon);
        return decideStyle(
                false, weapon.getItem() instanceof TieredBrawlingItem, resolution);
    }

    /** Maps an empty hand, a brawling item or a resolved weapon profile to its special-book series. */
    static Optional<SpecialBookSeries> decideStyle(
            boolean empty, boolean bareFistFallback,
            @Nullable WeaponResolution resolution) {
        // An empty hand is LETZTE_RUNDE, and so is a brawling item with NO_PROFILE. Otherwise
        // resolution must be non-null, and only an ACTIVE resolution with a definition maps to a
        // series through its weapon class.
        if (empty) {
            return Optional.of(SpecialBookSeries.LETZTE_RUNDE);
        }
        WeaponResolution weaponResolution = Objects.requireNonNull(resolution, "resolution");
        if (weaponResolution.status()
                == WeaponResolution.Status.NO_PROFILE && bareFistFallback) {
            return Optional.of(SpecialBookSeries.LETZTE_RUNDE);
        }
        if (weaponResolution.status()
                != WeaponResolution.Status.ACTIVE
                || weaponResolution.definition().isEmpty()) {
            return Optional.empty();
        }
        return SpecialBookWeaponStyleResolver.seriesFor(
                weaponResolution.definition().orElseThrow().weaponClass());
    }

    /**
     * Applies only when the player owns this exact book, the kind is active, and the book's
     * defined effect has this kind; any mismatch gives empty.
     */
    private static Optional<SpecialBookEffectSpec> learned(
            ServerPlayer player, SpecialBookSeries series, int bookNumber, SpecialBookEffectKind kind) {
        SpecialBookId id = new SpecialBookId(series, bookNumber);
        return SpecialBookService.has(player, id) && SpecialBookRuntimeStatus.isActive(kind)
                ? SpecialBookDefinitions.byId(id).flatMap(SpecialBookDefinition::effectSpec).filter(spec -> spec.kind() == kind)
                : Optional.empty();
    }

    /**
     * The series completion effect, available only once the player has completed the whole series
     * and the kind is active.
     */
    private static Optional<SpecialBookEffectSpec> completion(
            ServerPlayer player, SpecialBookSeries series, SpecialBookEffectKind kind) {
        return SpecialBookService.isComplete(player, series) && SpecialBookRuntimeStatus.isActive(kind)
                ? SpecialBookDefinitions.completion(series).effectSpec().filter(spec -> spec.kind() == kind)
                : Optional.empty();
    }

    /**
     * One parameter of a learned effect, or 0 when it is not learned.
     */
    private static double contribution(
            ServerPlayer player,
            SpecialBookSeries series,
            int bookNumber,
            SpecialBookEffectKind kind,
            SpecialBookEffectParameter parameter) {
        return learned(player, series, bookNumber, kind).map(effect -> effect.value(parameter)).orElse(0.0D);
    }

    private static boolean ready(ServerPlayer player, SpecialBookEffectKind kind, long tick) {
        return player.getData(ModAttachments.SPECIAL_BOOK_EFFECTS.get()).ready(kind, tick);
    }

    /**
     * Effects without COOLDOWN_TICKS never start a cooldown; the new effect data replaces the
     * stored attachment.
     */
    private static void startCooldown(ServerPlayer player, SpecialBookEffectSpec effect, long tick) {
        if (effect.has(COOLDOWN_TICKS)) {
            SpecialBookEffectData data = player.getData(ModAttachments.SPECIAL_BOOK_EFFECTS.get());
            player.setData(
                    ModAttachments.SPECIAL_BOOK_EFFECTS.get(),
                    data.startCooldown(effect.kind(), tick, effect.whole(COOLDOWN_TICKS)));
        }
    }

    /**
     * Computes the refund from the cost, STAMINA_REFUND_FRACTION, the effective maximum stamina
     * and MAX_STAMINA_FRACTION; a result of zero or less restores nothing.
     */
    private static void refund(ServerPlayer player, double cost, SpecialBookEffectSpec effect) {
        float maximum = StaminaService.effectiveMaximum(player);
        float refund = SpecialBookCombatMath.boundedRefund(
                cost,
                effect.value(STAMINA_REFUND_FRACTION),
                maximum,
                effect.value(MAX_STAMINA_FRACTION));
        if (refund > 0.0F) {
            StaminaService.restore(player, refund);
        }
    }

    private static void refundTogether(
            ServerPlayer player,
            double cost,
            @Nullable SpecialBookEffectSpec first,
            @Nullable SpecialBookEffectSpec second) {
        if (first == null && second == null) {
            return;
        }
        float maximum = StaminaService.effectiveMaximum(player);
        float firstRefund = first == null ? 0.0F : SpecialBookCombatMath.boundedRefund(
                cost, first.value(STAMINA_REFUND_FRACTION), maximum, first.value(MAX_STAMINA_FRACTION));
        float secondRefund = second == null ? 0.0F : SpecialBookCombatMath.boundedRefund(
                cost, second.value(STAMINA_REFUND_FRACTION), maximum, second.value(MAX_STAMINA_FRACTION));
        float refund = SpecialBookCombatMath.cappedRefundTotal(cost, firstRefund, secondRefund);
        if (refund > 0.0F) {
            StaminaService.restore(player, refund);
        }
    }

    /**
     * Creates an empty runtime on first use, so callers that must not create state use PLAYERS.get
     * instead.
     */
    private static PlayerRuntime runtime(ServerPlayer player) {
        return PLAYERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerRuntime());
    }

    /**
     * Compares slot, items and stack instances with the last snapshot. A change resets
     * weapon-bound state and removes both modifiers, while an unchanged hold adds one to
     * heldStableTicks, capped at 1200. The first snapshot also seeds lastMeleeAttempt, so rested
     * effects wait a full preparation from when the player was first seen.
     */
    private static void noteHeldItem(ServerPlayer player, PlayerRuntime runtime, long tick) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        HeldIdentity held = new HeldIdentity(
                player.getInventory().getSelectedSlot(),
                main.getItem(),
                main,
                off.getItem(),
                off);
        if (runtime.held == null) {
            runtime.held = held;
            runtime.heldStableTicks = 0;
            if (runtime.lastMeleeAttempt == Long.MIN_VALUE) {
                runtime.lastMeleeAttempt = tick;
            }
        } else if (!runtime.held.same(held)) {
            runtime.resetWeaponTransient(tick);
            runtime.held = held;
            runtime.heldStableTicks = 0;
            removeAttackSpeed(player);
            AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movement != null) {
                movement.removeModifier(MOVEMENT_MODIFIER);
            }
        } else {
            runtime.heldStableTicks = Math.min(1_200, runtime.heldStableTicks + 1);
        }
        runtime.lastObservedTick = tick;
    }

    /** Whether special-book effects are paused for this player by recent PvP. */
    static boolean pvpPaused(ServerPlayer player, long gameTime) {
        // Players without runtime are never paused.
        PlayerRuntime runtime = PLAYERS.get(player.getUUID());
        return runtime != null && runtime.pvpUntil > gameTime;
    }

    /**
     * Only extends the pause, never shortens it, and every contact clears weapon-bound state and
     * both modifiers.
     */
    private static void suppressForPvp(ServerPlayer player, PlayerRuntime runtime, long tick) {
        runtime.pvpUntil = Math.max(runtime.pvpUntil, tick + PVP_SUPPRESSION_TICKS);
        runtime.resetWeaponTransient(tick);
        removeAttackSpeed(player);
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOVEMENT_MODIFIER);
        }
    }

    /**
     * Clears windows that ended before this tick; a window ending at tick t is still open at t. A
     * pending bow shot only lives through its own tick.
     */
    private static void expire(PlayerRuntime runtime, long tick) {
        if (runtime.clubPreparedUntil < tick) {
            runtime.clubPreparedUntil = 0L;
        }
        if (runtime.clubCounterUntil < tick) {
            runtime.clubCounterTarget = null;
        }
        if (runtime.directionalSpeedUntil < tick) {
            runtime.directionalSpeedTarget = null;
        }
        if (runtime.bowPreparationUntil < tick) {
            runtime.bowPreparationUntil = 0L;
        }
        if (runtime.loadedBowPreparationUntil < tick) {
            runtime.loadedBowPreparationItem = null;
            runtime.loadedBowPreparationCostReduction = 0.0D;
        }
        if (runtime.pendingBowShot != null && runtime.pendingBowShot.tick < tick) {
            runtime.pendingBowShot = null;
        }
    }

    /**
     * Settles outstanding wear before dropping the state, then removes the knockback plan aimed at
     * the player, its pending hits and projectiles, and both attribute modifiers.
     */
    private static void removeRuntime(ServerPlayer player) {
        PlayerRuntime runtime = PLAYERS.remove(player.getUUID());
        if (runtime != null) {
            settleWear(player, runtime);
        }
        KNOCKBACK.remove(player.getUUID());
        PENDING_HITS.entrySet().removeIf(
                entry -> entry.getKey().owner.equals(player.getUUID()));
        PROJECTILES.entrySet().removeIf(entry -> entry.getValue().owner.equals(player.getUUID()));
        removeAttackSpeed(player);
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOVEMENT_MODIFIER);
        }
    }

    private static void clear() {
        PLAYERS.clear();
        PROJECTILES.clear();
        PENDING_HITS.clear();
        KNOCKBACK.clear();
    }

    /**
     * Evicts the oldest tracked projectile once MAX_PROJECTILE_CONTEXTS is reached; LinkedHashMap
     * keeps insertion order.
     */
    private static void putProjectile(UUID projectileId, ProjectileContext context) {
        if (PROJECTILES.size() >= MAX_PROJECTILE_CONTEXTS) {
            var iterator = PROJECTILES.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        PROJECTILES.put(projectileId, context);
    }

    /**
     * Reads the damage value from the arrow's saved data, using 2.0 when it is absent and never
     * going below zero.
     */
    private static double snapshotBaseDamage(AbstractArrow arrow) {
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, arrow.registryAccess());
        arrow.saveWithoutId(output);
        return Math.max(0.0D, output.buildResult().getDoubleOr("damage", 2.0D));
    }

    /**
     * Evicts the oldest pending hit once MAX_PENDING_HITS is reached.
     */
    private static void putPending(PendingHit hit) {
        if (PENDING_HITS.size() >= MAX_PENDING_HITS) {
            var iterator = PENDING_HITS.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        PENDING_HITS.put(hit.key, hit);
    }

    /**
     * Replacing a plan for a target already present never evicts; a new target evicts the oldest
     * plan when full.
     */
    private static void putKnockback(UUID target, KnockbackPlan plan) {
        if (!KNOCKBACK.containsKey(target)
                && KNOCKBACK.size() >= MAX_PENDING_HITS) {
            var iterator = KNOCKBACK.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        KNOCKBACK.put(target, plan);
    }

    /**
     * Long.MIN_VALUE means never and counts as infinitely long ago; a start in the future gives 0.
     * Start 100 and end 130 give 30.
     */
    private static long elapsed(long start, long end) {
        return start == Long.MIN_VALUE ? Long.MAX_VALUE : Math.max(0L, end - start);
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * All mutable per-player state. Tick fields use Long.MIN_VALUE for never, and each until field
     * holds the last game tick on which its window is open.
     */
    private static final class PlayerRuntime {
        private HeldIdentity held;
        /**
         * Ticks the held items have stayed identical, capped at 1200; reset on any change.
         */
        private int heldStableTicks;
        private long lastObservedTick;
        /**
         * Effects are paused while the game time is below this tick.
         */
        private long pvpUntil;
        /**
         * Set by prepareMeleeAttack; the damage listeners ignore it on any other tick or target.
         */
        private AttackIntent currentAttack;
        private long attackSerial;
        private long shotSerial;
        private long lastMeleeAttempt = Long.MIN_VALUE;
        private long lastHandActionTick = Long.MIN_VALUE;
        private long lastBlockActionTick = Long.MIN_VALUE;
        private SwingAdmission swing;
        /**
         * Counts clientTickEnd calls. Swing, hand and block action timing uses this counter, not
         * game time.
         */
        private long clientTicks;
        private final ArrayList<SwingAdmission> pendingMisses = new ArrayList<>();
        private SwingAdmission pendingPunch;
        private ServerPlayer echoPlayer;
        /**
         * Counted self-swing echoes, indexed by InteractionHand ordinal.
         */
        private final int[] echoes = new int[2];
        private InteractionHand echoNext;
        private boolean blockSwingNext;
        private Vec3 tickEye;
        private ServerLevel eyeLevel;
        private HeavyFollowupClaim heavyFollowupClaim;
        private long lastDamageTick = Long.MIN_VALUE;
        private long lastHostileDamageTick = Long.MIN_VALUE;
        /**
         * fistDamage tracks one target for the second-hit bonus, and fistCompletion counts hits on
         * any target; the other sequences each track one target.
         */
        private final Sequence fistDamage = new Sequence();
        private final Sequence fistCompletion = new Sequence();
        private final Sequence clubPreparation = new Sequence();
        private final Sequence clubCompletion = new Sequence();
        private final Sequence bowFollowup = new Sequence();
        private final Sequence bowCompletion = new Sequence();
        private long clubPreparedUntil;
        private UUID clubCounterTarget;
        private long clubCounterUntil;
        private UUID directionalSpeedTarget;
        private long directionalSpeedUntil;
        private double directionalSpeed;
        private long fistEscapeUntil;
        private long heavyRegenUntil;
        private long heavyFollowupUntil;
        private UUID lastEnemyHurtTarget;
        private long lastEnemyHurtTick = Long.MIN_VALUE;
        private long bowPreparationUntil;
        private int stationaryGroundTicks;
        private boolean bowGuardArmed;
        private InteractionHand bowUseHand;
        private Item bowPreparationItem;
        private double bowPreparationCostReduction;
        private Item loadedBowPreparationItem;
        private double loadedBowPreparationCostReduction;
        private long loadedBowPreparationUntil = Long.MIN_VALUE;
        private long lastBowCostShotId = Long.MIN_VALUE;
        private float lastBowPaidCost;
        private ProjectileContext pendingBowShot;
        private long lastJoinedProjectileTick = Long.MIN_VALUE;
        private long lastJoinedShotId = Long.MIN_VALUE;
        /**
         * Last action id recorded for wear in each series, so a repeated record for the same
         * attack or shot is ignored.
         */
        private final EnumMap<SpecialBookSeries, Long> lastWearActionIds = new EnumMap<>(SpecialBookSeries.class);
        private WearCheck pendingWear;
        private ReceivedHit pendingHostileDamage;

        /**
         * Clears every combat window, sequence and bow preparation tied to the current weapon, and
         * restarts the rested timer at this tick. The held snapshot, PvP time, echoes, swings and
         * pending wear are kept.
         */
        private void resetWeaponTransient(long tick) {
            currentAttack = null;
            fistDamage.reset();
            fistCompletion.reset();
            clubPreparation.reset();
            clubCompletion.reset();
            bowFollowup.reset();
            bowCompletion.reset();
            clubPreparedUntil = 0L;
            clubCounterTarget = null;
            clubCounterUntil = 0L;
            directionalSpeedTarget = null;
            directionalSpeedUntil = 0L;
            directionalSpeed = 0.0D;
            fistEscapeUntil = 0L;
            heavyRegenUntil = 0L;
            heavyFollowupUntil = 0L;
            lastEnemyHurtTarget = null;
            lastEnemyHurtTick = Long.MIN_VALUE;
            bowPreparationUntil = 0L;
            bowGuardArmed = false;
            bowUseHand = null;
            bowPreparationItem = null;
            bowPreparationCostReduction = 0.0D;
            loadedBowPreparationItem = null;
            loadedBowPreparationCostReduction = 0.0D;
            loadedBowPreparationUntil = Long.MIN_VALUE;
            pendingBowShot = null;
            pendingHostileDamage = null;
            lastMeleeAttempt = tick;
        }
    }

    /**
     * Rolling record of up to four recent hits within a window, with the sum of their stamina
     * costs.
     */
    static final class Sequence {
        private static final int CAPACITY = 4;
        private final long[] hitTicks = new long[CAPACITY];
        private final double[] hitCosts = new double[CAPACITY];
        private UUID target;
        private int hits;
        private long firstTick = Long.MIN_VALUE;
        private long lastTick = Long.MIN_VALUE;
        private long lastActionId = Long.MIN_VALUE;
        private double cost;

        /**
         * Ignores a repeated action id. Starts over when the target changes, the record is empty,
         * or the last hit is older than the window; otherwise it keeps hits still inside the
         * window and drops the oldest at capacity. With window 40, hits at 0 and 30, then 50 drops
         * tick 0, leaving 2 hits from tick 30.
         */
        void record(UUID newTarget, long newTick, long actionId, double newCost, int windowTicks) {
            if (lastActionId == actionId) {
                return;
            }
            if (!Objects.equals(target, newTarget)
                    || hits == 0
                    || elapsed(lastTick, newTick) > windowTicks) {
                reset();
                target = newTarget;
            }
            int retained = 0;
            for (int index = 0; index < hits; index++) {
                if (elapsed(hitTicks[index], newTick) <= windowTicks) {
                    hitTicks[retained] = hitTicks[index];
                    hitCosts[retained++] = hitCosts[index];
                }
            }
            if (retained == CAPACITY) {
                System.arraycopy(hitTicks, 1, hitTicks, 0, CAPACITY - 1);
                System.arraycopy(hitCosts, 1, hitCosts, 0, CAPACITY - 1);
                retained--;
            }
            hitTicks[retained] = newTick;
            hitCosts[retained] = Math.max(0.0D, newCost);
            hits = retained + 1;
            firstTick = hitTicks[0];
            cost = 0.0D;
            for (int index = 0; index < hits; index++) {
                cost += hitCosts[index];
            }
            lastActionId = actionId;
            lastTick = newTick;
        }

        /**
         * True when the target matches, at least requiredHits are recorded, and the last hit lies
         * within windowTicks.
         */
        boolean readyFor(UUID sequenceTarget, long tick, int windowTicks, int requiredHits) {
            return Objects.equals(target, sequenceTarget)
                    && hits >= requiredHits
                    && elapsed(lastTick, tick) <= windowTicks;
        }

        void reset() {
            target = null;
            hits = 0;
            firstTick = Long.MIN_VALUE;
            lastTick = Long.MIN_VALUE;
            lastActionId = Long.MIN_VALUE;
            cost = 0.0D;
        }

        int hits() {
            return hits;
        }

        long firstTick() {
            return firstTick;
        }

        double paidCost() {
            return cost;
        }
    }

    /** State of one swing attempt from entry until it is settled. */
    private static final class SwingAdmission {
        private final ServerPlayer player;
        private final UUID owner;
        private final PlayerRuntime runtime;
        private final InteractionHand hand;
        private final SwingAdmission outer;
        private boolean denied;
        private boolean ended;
        /**
         * Set by bind. The level, connection, tick, slot, stack, copy and strength below are only
         * meaningful once this is true.
         */
        private boolean bound;
        private ServerLevel level;
        private Object connection;
        private long tick;
        private int slot;
        private ItemStack stack = ItemStack.EMPTY;
        private ItemStack copy = ItemStack.EMPTY;
        private float strength;
        private int punchMode = NO_PUNCH;
        /**
         * Punch timing in client ticks, set by bindPunch; elapsed counts up in clientTickEnd.
         */
        private int durationTicks;
        private int impactTicks;
        private int elapsed;
        private boolean impacted;
        private boolean attackSeen;
        private boolean admitted;
        /**
         * For punches, whether a miss costs stamina; payPunch charges nothing when it is false.
         */
        private boolean charged;
        private boolean paid;
        private SpecialBookSeries series;
        /**
         * Swing animation state just before the swing, used by started.
         */
        private boolean swingingBefore;
        private InteractionHand armBefore;
        private int swingTimeBefore;

        private SwingAdmission(
                ServerPlayer player,
                PlayerRuntime runtime,
                InteractionHand hand,
                SwingAdmission outer) {
            this.player = player;
            this.owner = player.getUUID();
            this.runtime = runtime;
            this.hand = hand;
            this.outer = outer;
        }

        private void bind(long tick, int punchMode) {
            if (bound) {
                return;
            }
            bound = true;
            this.level = player.level();
            this.connection = player.connection;
            this.tick = tick;
            this.slot = player.getInventory().getSelectedSlot();
            this.stack = player.getMainHandItem();
            this.copy = stack.copy();
            this.strength = player.getAttackStrengthScale(0.0F);
            this.punchMode = punchMode;
        }

        /**
         * Derives the punch duration from the attacks per minute of the fist or brawling reference
         * and the cadence multiplier, which must be finite and between 1 and 1.25. At 60 attacks
         * per minute and multiplier 1.0, that is ceil(1200 / 60) = 20 ticks with impact at
         * round(6.4) = 6. Without a reference, the swing animation duration is used, at least 10.
         */
        private boolean bindPunch() {
            MeleeReference reference = punchMode == BARE_PUNCH
                    ? MeleeReferences.FISTS : MeleeReferences.forStack(copy).orElse(null);
            double multiplier = MeleeCadenceService.multiplier(stack, player);
            if (!Double.isFinite(multiplier) || multiplier < 1.0D || multiplier > 1.25D) {
                return false;
            }
            durationTicks = reference == null
                    ? Math.max(10, copy.getSwingAnimation().duration())
                    : Math.max(10, (int) Math.ceil(
                            1_200.0D / (reference.attacksPerMinute() * multiplier)));
            this.impactTicks = Math.max(2, Math.min(
                    durationTicks - 2, (int) Math.round(durationTicks * 0.320D)));
            return true;
        }

        private void admit(SpecialBookSeries attackSeries, boolean staminaCharged) {
            admitted = true;
            this.series = attackSeries;
            charged = staminaCharged;
            swingingBefore = player.swinging;
            armBefore = player.swingingArm;
            swingTimeBefore = player.swingTime;
        }

        /**
         * True only while everything bound is unchanged: the same player instance and hand, the
         * runtime still registered, the same level, connection, game tick and slot, the same stack
         * instance with equal contents, and the player alive and not removed.
         */
        private boolean current(ServerPlayer candidate, InteractionHand candidateHand) {
            return bound
                    && candidate == player
                    && candidateHand == hand
                    && PLAYERS.get(owner) == runtime
                    && player.level() == level
                    && level.getGameTime() == tick
                    && connection != null
                    && player.connection == connection
                    && player.isAlive()
                    && !player.isRemoved()
                    && player.getInventory().getSelectedSlot() == slot
                    && player.getMainHandItem() == stack
                    && ItemStack.matches(copy, stack);
        }

        /**
         * True when the player is now swinging this hand with swingTime -1 but was not already in
         * that exact state before admission, meaning this swing started the animation.
         */
        private boolean started() {
            return !(swingingBefore
                    && armBefore == hand
                    && swingTimeBefore == -1)
                    && player.swinging
                    && player.swingingArm == hand
                    && player.swingTime == -1;
        }
    }

    /**
     * Attack data captured in prepareMeleeAttack and read by meleeDamage,
     * prepareFistPowerKnockback, outgoingKnockback and killSeries on the same tick.
     */
    private static final class AttackIntent {
        private final long attackId;
        private final UUID target;
        private final SpecialBookSeries series;
        private final ItemStack weapon;
        private final long tick;
        /**
         * The attack scale passed in; meleeDamage treats 0.9 or more as charged.
         */
        private final float charge;
        private final boolean sprinting;
        private final boolean grounded;
        private final boolean powerAttack;
        private float actualCost;

        private AttackIntent(
                long attackId,
                UUID target,
                SpecialBookSeries series,
                ItemStack weapon,
                long tick,
                float charge,
                boolean sprinting,
                boolean grounded,
                boolean powerAttack,
                float actualCost) {
            this.attackId = attackId;
            this.target = target;
            this.series = series;
            this.weapon = weapon;
            this.tick = tick;
            this.charge = charge;
            this.sprinting = sprinting;
            this.grounded = grounded;
            this.powerAttack = powerAttack;
            this.actualCost = Math.max(0.0F, actualCost);
        }
    }

    /**
     * A heavy follow-up claim, valid only while the player, hand, books and cooldown state it captured
     * are unchanged.
     */
    public static final class HeavyFollowupClaim {
        private final ServerPlayer player;
        private final UUID owner;
        private final PlayerRuntime runtime;
        private final ServerLevel level;
        private final PlayerList playerList;
        private final MinecraftServer server;
        private final Inventory inventory;
        private final Object connection;
        /**
         * tickCount at claim time; terminal requires it unchanged, so the claim must be used
         * before the player ticks again.
         */
        private final int playerTick;
        private final ItemStack hand;
        private final ItemStack copy;
        private final int slot;
        private final long tick;
        private final long until;
        private final AttachmentType<SpecialBookData> booksType;
        private final AttachmentType<SpecialBookEffectData> effectsType;
        private final SpecialBookData books;
        /**
         * Revision of the books data at claim time; any change invalidates the claim in readers.
         */
        private final long booksRevision;
        private SpecialBookEffectSpec completion;
        private int windupTicks;
        private SpecialBookEffectData effects;
        /**
         * Effect data with the cooldown already started, prepared by readers and written only by
         * HeavyFollowupUse.store; null when the effect has no cooldown or is not ready.
         */
        private SpecialBookEffectData paidEffects;
        private final HeavyFollowupUse use = new HeavyFollowupUse(this);

        private HeavyFollowupClaim(ServerPlayer player, PlayerRuntime runtime, ItemStack hand, long tick) {
            this.player = player;
            this.owner = player.getUUID();
            this.runtime = runtime;
            this.level = player.level();
            this.playerList = supportedPlayerList(level);
            // The server is only kept when a supported player list was found, and readers refuses
            // a claim without it.
            this.server = playerList == null ? null : level.getServer();
            this.inventory = player.getInventory();
            this.connection = player.connection;
            this.playerTick = player.tickCount;
            this.hand = hand;
            this.copy = hand.copy();
            this.slot = inventory.getSelectedSlot();
            this.tick = tick;
            this.until = runtime.heavyFollowupUntil;
            this.booksType = ModAttachments.SPECIAL_BOOKS.get();
            this.effectsType = ModAttachments.SPECIAL_BOOK_EFFECTS.get();
            this.books = SpecialBookService.data(player);
            this.booksRevision = books == null ? Long.MIN_VALUE : books.revision();
        }

        private void admit(SpecialBookEffectSpec completion, int windupTicks) {
            this.completion = completion;
            this.windupTicks = windupTicks;
        }

        public int windupTicks() {
            return windupTicks;
        }

        /**
         * Checks that the claim was admitted and that it runs on the server thread, on its own
         * game tick, with the hand stack equal to the copy and the same books data at the same
         * revision. It then prepares paidEffects without storing them.
         */
        private boolean readers() {
            if (completion == null
                    || server == null
                    || !server.isSameThread()
                    || level.getGameTime() != tick
                    || !ItemStack.matches(copy, hand)
                    || books == null
                    || SpecialBookService.data(player) != books
                    || books.revision() != booksRevision) {
                return false;
            }
            effects = player.getData(effectsType);
            if (effects == null) {
                return false;
            }
            paidEffects = completion.has(COOLDOWN_TICKS)
                    && effects.ready(completion.kind(), tick)
                    ? effects.startCooldown(completion.kind(), tick, completion.whole(COOLDOWN_TICKS)) : null;
            return true;
        }

        /**
         * Verifies by identity that the runtime, window, player entity, connection, level, player
         * list entry, inventory, slot and stack, and both attachments are the ones captured, and
         * that PvP is not active.
         */
        private boolean terminal() {
            return PLAYERS.get(owner) == runtime
                    && runtime.heavyFollowupClaim == this
                    && runtime.heavyFollowupUntil == until
                    && until >= tick
                    && runtime.pvpUntil <= tick
                    && !player.isRemoved()
                    && player.isAlive()
                    && !player.hasDisconnected()
                    && connection != null
                    && player.connection == connection
                    && player.connection.player == player
                    && player.level() == level
                    && player.tickCount == playerTick
                    && owner.equals(player.getUUID())
                    && server.getPlayerList() == playerList
                    && playerList.getPlayer(owner) == player
                    && player.getInventory() == inventory
                    && inventory.getSelectedSlot() == slot
                    && inventory.getSelectedItem() == hand
                    && player.getExistingDataOrNull(booksType) == books
                    && player.getExistingDataOrNull(effectsType) == effects
                    && SpecialBookRuntimeStatus.isActive(completion.kind());
        }
    }

    /** Stores the cooldown prepared by a claim, at most once. */
    public static final class HeavyFollowupUse {
        private final HeavyFollowupClaim claim;
        private boolean stored;

        private HeavyFollowupUse(HeavyFollowupClaim claim) {
            this.claim = claim;
        }

        public int windupTicks() {
            return claim.windupTicks();
        }

        /**
         * A second call does nothing, and without a prepared cooldown nothing is written.
         */
        public void store() {
            if (stored) {
                return;
            }
            stored = true;
            if (claim.paidEffects != null) {
                claim.player.setData(claim.effectsType, claim.paidEffects);
            }
        }
    }

    /**
     * Stacks are compared by identity, so swapping a stack for an equal copy counts as a change.
     */
    private record HeldIdentity(
            int slot, Item mainItem, ItemStack mainStack, Item offhandItem, ItemStack offhandStack) {
        private boolean same(HeldIdentity other) {
            return other != null
                    && slot == other.slot
                    && mainItem == other.mainItem
                    && mainStack == other.mainStack
                    && offhandItem == other.offhandItem
                    && offhandStack == other.offhandStack;
        }
    }

    /**
     * multiplier scales knockback strength, above 1 for outgoing bonuses and below 1 for
     * resistance; owner receives the cooldown.
     */
    private record KnockbackPlan(UUID owner, long tick, SpecialBookEffectSpec effect, double multiplier) {
    }

    /**
     * direct is the projectile's UUID for arrows and the attacker's own UUID for melee.
     */
    private record HitKey(UUID owner, UUID target, UUID direct) {
    }

    private record PendingHit(
            HitKey key,
            long attackId,
            SpecialBookSeries series,
            float staminaCost,
            boolean charged,
            boolean sprinting,
            boolean outerReach,
            boolean fistSecondHit,
            ProjectileContext projectile,
            ItemStack weapon,
            long tick) {
    }

    /**
     * Immutable. The with methods return copies, because the paid stamina and the arrow's base
     * damage are only known after the context is built.
     */
    private record ProjectileContext(
            UUID owner, long shotId,
            long tick,
            Vec3 origin,
            ItemStack weapon,
            boolean pvpSuppressed,
            float staminaCost,
            boolean fullyCharged,
            double preparationCostReduction,
            boolean longRange,
            double longRangeBlocks,
            double longRangeBonus,
            boolean highHealth,
            double highHealthFraction,
            double highHealthBonus,
            boolean durability,
            double durabilityReduction,
            double arrowBaseDamage) {
        /**
         * Fills arrowBaseDamage with 2.0 until withArrowBaseDamage stores the arrow's own value.
         */
        private ProjectileContext(
                UUID owner, long shotId, long tick, Vec3 origin, ItemStack weapon, boolean pvpSuppressed,
                float staminaCost, boolean fullyCharged, double preparationCostReduction,
                boolean longRange, double longRangeBlocks, double longRangeBonus, boolean highHealth,
                double highHealthFraction, double highHealthBonus, boolean durability,
                double durabilityReduction) {
            this(owner, shotId, tick, origin, weapon, pvpSuppressed, staminaCost, fullyCharged,
                    preparationCostReduction, longRange, longRangeBlocks, longRangeBonus, highHealth,
                    highHealthFraction, highHealthBonus, durability, durabilityReduction, 2.0D);
        }

        private ProjectileContext withArrowBaseDamage(double baseDamage) {
            return new ProjectileContext(owner, shotId, tick, origin, weapon, pvpSuppressed, staminaCost,
                    fullyCharged, preparationCostReduction, longRange, longRangeBlocks, longRangeBonus,
                    highHealth, highHealthFraction, highHealthBonus, durability, durabilityReduction,
                    baseDamage);
        }

        private ProjectileContext withStaminaCost(float actualCost) {
            return new ProjectileContext(owner, shotId, tick, origin, weapon, pvpSuppressed, actualCost,
                    fullyCharged, preparationCostReduction, longRange, longRangeBlocks, longRangeBonus,
                    highHealth, highHealthFraction, highHealthBonus, durability, durabilityReduction,
                    arrowBaseDamage);
        }
    }

    private record ReceivedHit(UUID attacker, long tick, boolean melee) {
    }

    /**
     * confirmed starts true for bow shots and false for melee until confirmCombatWear matches a
     * landed hit.
     */
    private static final class WearCheck {
        private final ItemStack stack;
        private final int damageBefore;
        private final SpecialBookSeries series;
        private final double reduction;
        private final long actionId;
        private boolean confirmed;

        private WearCheck(
                ItemStack stack,
                int damageBefore,
                SpecialBookSeries series,
                double reduction,
                long actionId,
                boolean confirmed) {
            this.stack = stack;
            this.damageBefore = damageBefore;
            this.series = series;
            this.reduction = reduction;
            this.actionId = actionId;
            this.confirmed = confirmed;
        }
    }
}
