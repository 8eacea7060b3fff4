/*
 * Connects special-book firearm effects to the Arsenal gun events, adjusting spread, reload speed,
 * draw, holster and aim times, melee knockback, bullet damage and incoming knockback for players
 * who have learned each effect. A per-player Runtime, refreshed every server player tick, records
 * movement, crouching, view turning, bursts and timed windows. Fire, hit and damage events open or
 * arm those windows, and the later reload, draw, aim and spread events read and consume them.
 * Cooldowns and learned values come from SpecialBookEffects. Most hooks do nothing while a player
 * has recent evidence of damaging another player.
 */
package com.ixnovik.survival.compat.arsenal;

import static com.ixnovik.survival.specialbook.SpecialBookEffectKind.*;
import static com.ixnovik.survival.specialbook.SpecialBookEffectParameter.*;

import com.ixnovik.survival.engine.StaminaService;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.FieldBookRuntime;
import com.ixnovik.survival.specialbook.SpecialBookEffectChannel;
import com.ixnovik.survival.specialbook.SpecialBookEffectData;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.SpecialBookEffectSpec;
import com.ixnovik.survival.specialbook.SpecialBookEffects;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;
import com.ixnovik.survival.weapon.WeaponClass;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.LogicalSide;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingKnockBackEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.b7arsenal.api.B7ArsenalApi;
import de.ixvenia.b7arsenal.api.ShooterState;
import de.ixvenia.b7arsenal.api.event.BulletEvents;
import de.ixvenia.b7arsenal.api.event.GunFireEvent;
import de.ixvenia.b7arsenal.api.event.GunHandlingEvents;
import de.ixvenia.b7arsenal.api.event.GunReloadEvent;
import de.ixvenia.b7arsenal.api.event.GunSpreadEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把特殊書籍的槍械效果接到 Block 7: Firearms Arsenal 的公開事件
 * (散佈/裝填/拔槍收槍/瞄準/近戰/開火/命中), 並以玩家 tick 取樣移動、蹲伏與視角狀態。
 * 效果數值與冷卻一律走 {@link SpecialBookEffects}。
 */
public final class ArsenalBookHooks {

    /**
     * Used both for the install message and for the single warning that guarded() emits.
     */
    private static final Logger LOG = LoggerFactory.getLogger("b7_survival/arsenal-books");
    /** 玩家互相傷害證據維持 PvE 阻擋的 tick (10 秒) */
    private static final long PVP_PAUSE_TICKS = 200L;
    // 水平位移平方 (格²) 不超過此值且著地, 該 tick 視為靜止。
    private static final double STILL_PER_TICK = 0.003;
    // 水平位移平方超過此值才算明顯移動 (後退/橫移判定用)。
    private static final double MOVE_PER_TICK = 0.0025;

    // === 服務端側觸發的效果 ===
    public static final SpecialBookEffectKind[] SERVER_KINDS = {
        // 手槍
        PISTOL_DRAW_FROM_NON_WEAPON, PISTOL_BACKWARD_AIM_SPREAD, PISTOL_CROUCHED_RELOAD,
        PISTOL_BASH_KNOCKBACK, PISTOL_BACKWARD_CLOSE_DAMAGE, PISTOL_EMPTY_HOLSTER,
        PISTOL_CLOSE_BASH_STAMINA_REFUND,
        // 狙擊
        SNIPER_STATIONARY_CROUCH_SPREAD, SNIPER_LONG_HIT_RECOIL_RECOVERY, SNIPER_RESTED_RELOAD,
        SNIPER_PREPARED_DISTANCE_DAMAGE, SNIPER_CLOSE_DAMAGE_HOLSTER, SNIPER_FOLLOWUP_PREPARATION,
        // 散彈
        SHOTGUN_STATIONARY_AIM_SPREAD, SHOTGUN_EMPTY_FIRST_RELOAD, SHOTGUN_FIRST_AFTER_PAUSE_DAMAGE,
        SHOTGUN_CLOSE_KNOCKBACK, SHOTGUN_EMPTY_HOLSTER, SHOTGUN_CROUCHED_KNOCKBACK_RESISTANCE,
        SHOTGUN_CLOSE_RELOAD,
        // 自動武器
        AUTOMATIC_STRAFE_AIM_SPREAD, AUTOMATIC_TACTICAL_RELOAD, AUTOMATIC_FOURTH_HIT_DAMAGE,
        AUTOMATIC_BURST_END_AIM, AUTOMATIC_STABILIZED_TURN_SPREAD,
        // 左輪
        MAGNUM_DAMAGE, MAGNUM_SPEED_LOADER, MAGNUM_LAST_ROUND, MAGNUM_INTIMIDATION,
        MAGNUM_ARMOR_PIERCING, MAGNUM_HOLLOW_POINT, MAGNUM_PURSUIT, MAGNUM_HEADSHOT
    };

    // === 客戶端側觸發的效果 (此處只登記啟用) ===
    public static final SpecialBookEffectKind[] CLIENT_KINDS = {
        SNIPER_DISTANCE_DISPLAY, PISTOL_AIM_FLINCH, SNIPER_CROUCHED_AIM_FLINCH,
        SHOTGUN_STATIONARY_RECOIL_RECOVERY, AUTOMATIC_BURST_RECOIL,
        AUTOMATIC_RECENT_FIRE_AIM_FLINCH, AUTOMATIC_BURST_RECOVERY
    };

    /**
     * Per-player sampled state keyed by UUID, created lazily by rt(), dropped on logout and
     * cleared when the server stops; pve() treats a missing entry as having no PvP evidence.
     */
    private static final Map<UUID, Runtime> PLAYERS = new HashMap<>();
    /**
     * Set by the first caught hook failure so later failures stay silent.
     */
    private static boolean warned;

    private ArsenalBookHooks() {
    }

    /** 註冊所有掛鉤並登記啟用的效果 */
    public static void install(IEventBus bus) {
        // Every listener is wrapped in guarded(), so a failure in one hook cannot stop later
        // listeners or other hooks.
        bus.addListener(PlayerTickEvent.Post.class,
                e -> guarded(() -> tick(e)));
        // LOW priority places these modifiers after listeners at normal priority, so they scale
        // whatever spread, reload speed or handling time those listeners have already set.
        bus.addListener(EventPriority.LOW, GunSpreadEvent.class,
                e -> guarded(() -> spread(e)));
        bus.addListener(EventPriority.LOW, GunReloadEvent.Start.class,
                e -> guarded(() -> reload(e)));
        bus.addListener(EventPriority.LOW, GunHandlingEvents.Draw.class,
                e -> guarded(() -> draw(e)));
        bus.addListener(EventPriority.LOW, GunHandlingEvents.Aim.class,
                e -> guarded(() -> aim(e)));
        bus.addListener(EventPriority.LOW, GunHandlingEvents.MeleePre.class,
                e -> guarded(() -> meleePre(e)));
        bus.addListener(GunHandlingEvents.MeleePost.class,
                e -> guarded(() -> meleePost(e)));
        bus.addListener(GunFireEvent.Post.class,
                e -> guarded(() -> fired(e)));
        bus.addListener(EventPriority.LOW, BulletEvents.HitEntityPre.class,
                e -> guarded(() -> hitPre(e)));
        bus.addListener(BulletEvents.HitEntityPost.class,
                e -> guarded(() -> hitPost(e)));
        // PvP 阻擋: 收傷時記錄玩家互傷證據
        bus.addListener(EventPriority.HIGHEST, LivingIncomingDamageEvent.class,
                e -> guarded(() -> incoming(e)));
        bus.addListener(EventPriority.LOW, LivingKnockBackEvent.class,
                e -> guarded(() -> knockback(e)));
        // Removing the entry also discards any pending PvP block and timing windows for that
        // player.
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> PLAYERS.remove(e.getEntity().getUUID()));
        bus.addListener(ServerStoppedEvent.class, e -> PLAYERS.clear());
        // Both server and client kinds are marked active here, even though this class only
        // implements the server kinds.
        SpecialBookRuntimeStatus.activate(SERVER_KINDS);
        SpecialBookRuntimeStatus.activate(CLIENT_KINDS);
        LOG.info("B7 Survival: firearm special books bound to Block 7: Firearms Arsenal ({} effects)",
                SERVER_KINDS.length + CLIENT_KINDS.length);
    }

    /** 單次 hook 失敗只略過該效果 + 警告一次 */
    private static void guarded(Runnable r) {
        // 連 LinkageError 一併攔下, 缺少的型別只讓該效果失效
        try {
            // Errors are caught per event, so a missing Arsenal type only disables the hook that
            // touches it.
            r.run();
        } catch (LinkageError | RuntimeException e) {
            if (!warned) {
                warned = true;
                LOG.warn("B7 Survival: Arsenal book hook failed, effect skipped", e);
            }
        }
    }

    /**
     * Creates the runtime on first use, so any hook may call this for a player who has not ticked
     * yet.
     */
    private static Runtime rt(ServerPlayer p) {
        return PLAYERS.computeIfAbsent(p.getUUID(), k -> new Runtime());
    }

    // ======================== tick 取樣 ========================
    private static void tick(PlayerTickEvent.Post e) {
        // Only server players are sampled, because the state feeds server-side event handlers.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        long gt = p.level().getGameTime();
        Runtime r = rt(p);
        Vec3 pos = p.position();
        // On the first tick after a runtime is created there is no previous position, so still,
        // backward and lateral keep their defaults until the next tick.
        if (r.lastPos != null) {
            double dx = pos.x - r.lastPos.x, dz = pos.z - r.lastPos.z;
            double moved2 = dx * dx + dz * dz; // 水平位移平方 (格²)
            // Example: moving 0.06 blocks along x in one tick gives 0.0036, which is above 0.003,
            // so stillness resets. Standing on the ground with 0.05 or less starts or keeps the
            // still streak.
            if (moved2 > STILL_PER_TICK || !p.onGround()) {
                // 明顯移動或離地都打斷「靜止」
                r.stillSince = Long.MIN_VALUE;
            } else if (r.stillSince == Long.MIN_VALUE) {
                // The streak start is recorded once and kept while still, so held() can measure
                // how long the player has been still.
                r.stillSince = gt;
            }
            // 相對朝向的前進/橫移分量
            Vec3 fwd = Vec3.directionFromRotation(0f, p.getYRot());
            double forwardDot = dx * fwd.x + dz * fwd.z;       // >0 前進, <0 後退
            double lateralDot = dx * (-fwd.z) + dz * (fwd.x);  // 左/右橫移
            boolean meaningful = moved2 > MOVE_PER_TICK;
            // The sqrt of 0.0025 is 0.05, so backward needs moved2 above 0.0025 and a rearward
            // component of more than 0.025 blocks per tick.
            r.backward = meaningful && forwardDot < -Math.sqrt(MOVE_PER_TICK) * 0.5;
            // 橫移: 橫向分量主導且有明顯移動
            r.lateral = meaningful && Math.abs(lateralDot) > Math.abs(forwardDot);
        }
        r.lastPos = pos;
        // crouchSince holds the start of the current crouch, or the unset sentinel while standing.
        if (p.isCrouching()) {
            if (r.crouchSince == Long.MIN_VALUE) r.crouchSince = gt;
        } else r.crouchSince = Long.MIN_VALUE;
        // 記錄主手轉為非武器的時刻
        ItemStack main = p.getMainHandItem();
        // An item counts as a weapon when it is an Arsenal gun or carries the vanilla WEAPON data
        // component.
        boolean nonWeapon = !ArsenalGuns.isGun(main) && !main.has(net.minecraft.core.component.DataComponents.WEAPON);
        if (nonWeapon) {
            // The timestamp only changes on the switch from weapon to non-weapon, so it marks when
            // the current empty-handed streak began, which draw() checks with held().
            if (!r.nonWeapon) r.nonWeaponSince = gt;
        }
        r.nonWeapon = nonWeapon;
        // 視角轉動累積後穩定 (自動武器)
        float yRot = p.getYRot();
        // Wrapping keeps the delta within half a turn, so turning from 359 to 1 degree counts as
        // 2, not 358.
        float dy = Math.abs(Mth.wrapDegrees(yRot - r.lastYaw));
        r.lastYaw = yRot;
        // Turning more than 1 degree in a tick adds to the total, restarts the stable timer and
        // cancels any armed bonus.
        if (dy > 1f) {
            r.turnAccum += dy;
            r.viewStableSince = gt;
            r.turnArmed = false;
        } else {
            SpecialBookEffectSpec s = learned(p, SpecialBookEffectKind.AUTOMATIC_STABILIZED_TURN_SPREAD);
            // The turn bonus arms once the accumulated turn reaches ANGLE_DEGREES and the view has
            // stayed steady for PREPARATION_TICKS; arming clears the total.
            if (s != null && r.turnAccum >= s.value(ANGLE_DEGREES)
                    && gt - r.viewStableSince >= s.whole(PREPARATION_TICKS)) {
                r.turnArmed = true; r.turnAccum = 0f;
            } else if (gt - r.viewStableSince > 40L) {
                r.turnAccum = 0f; // 穩定太久才清
            }
        }
        // 連射結束瞄準: 自動武器打完一段連發停手
        if (r.burstShots > 0 && r.lastShotClass != null
                && ArsenalGuns.automatic(r.lastShotClass)) {
            SpecialBookEffectSpec ba = learned(p, AUTOMATIC_BURST_END_AIM);
            // The burst counts as finished once WINDOW_TICKS pass with no shot.
            if (ba != null && gt - r.lastShot >= ba.whole(WINDOW_TICKS)) {
                // Only bursts of at most SEQUENCE_HITS shots open the burst-end aim window; the
                // count is then cleared either way, so each burst is judged once.
                if (r.burstShots <= ba.whole(SEQUENCE_HITS)) {
                    r.burstEndAimUntil = gt + ba.whole(PREPARATION_TICKS);
                }
                r.burstShots = 0;
            }
        }
    }

    // ======================== 共用 ========================
    private static SpecialBookEffectSpec learned(ServerPlayer p, SpecialBookEffectKind k) {
        // Returns null when the player has not learned the effect; callers treat null as absent.
        return SpecialBookEffects.learned(p, k).orElse(null);
    }

    private static boolean ready(ServerPlayer p, SpecialBookEffectKind k) {
        // True when the effect is not cooling down at the current game time.
        return SpecialBookEffects.state(p).ready(k, p.level().getGameTime());
    }

    /**
     * Does nothing for a null spec, a spec without COOLDOWN_TICKS, or an effect that is already
     * cooling, so a repeated trigger does not extend an active cooldown.
     */
    private static void cooldown(ServerPlayer p, SpecialBookEffectSpec spec) {
        if (spec == null || !spec.has(COOLDOWN_TICKS)) return;
        long gt = p.level().getGameTime();
        SpecialBookEffectData d = SpecialBookEffects.state(p);
        if (!d.ready(spec.kind(), gt)) return;
        // The attachment is written back with the data returned by startCooldown, replacing what
        // the player had stored.
        p.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(),
                d.startCooldown(spec.kind(), gt, spec.whole(COOLDOWN_TICKS)));
    }

    /** PvE 判定 (無近期 PvP 證據) */
    private static boolean pve(ServerPlayer p) {
        Runtime r = PLAYERS.get(p.getUUID());
        // PvE when there is no runtime, or the PvP block time is not later than the current game
        // time.
        return r == null || r.pvpUntil <= p.level().getGameTime();
    }

    private static Optional<ServerPlayer> shooter(LivingEntity entity, LogicalSide side) {
        if (side != LogicalSide.SERVER) return Optional.empty();
        if (!(entity instanceof ServerPlayer p)) return Optional.empty();
        // Hooks act only for server-side, eligible players who are not blocked by recent PvP.
        return SpecialBookEffects.eligible(p) && pve(p) ? Optional.of(p) : Optional.empty();
    }

    /** 物品的 WeaponClass, 無法辨識時為 null */
    private static WeaponClass cls(ItemStack gun) {
        // Returns null when the item is not a recognised gun, which makes every class comparison
        // below false.
        return ArsenalGuns.weaponClass(gun).orElse(null);
    }

    /** 瞄準中且已過 warmupTicks (用 b7_arsenal 公開玩家狀態 aimStartMs, ms→tick) */
    private static boolean aimingFor(ServerPlayer p, long warmupTicks) {
        // Uses Arsenal's shooter state and wall-clock milliseconds instead of game ticks; for
        // example, 20 warmup ticks need 1000 ms of aiming.
        Optional<ShooterState> st = B7ArsenalApi.shooter(p);
        if (st.isEmpty() || !st.get().aiming()) return false;
        // 每 tick 50 ms
        return System.currentTimeMillis() - st.get().aimStartMs() >= warmupTicks * 50L;
    }

    private static boolean held(long since, long now, int ticks) {
        // The sentinel means the state is not active. Example: since 100, now 140 and 40 ticks
        // required gives true.
        return since != Long.MIN_VALUE && now - since >= ticks;
    }

    // ======================== 散佈 ========================
    private static void spread(GunSpreadEvent e) {
        var opt = shooter(e.shooter(), e.side());
        if (opt.isEmpty()) return;
        ServerPlayer p = opt.get();
        WeaponClass wc = cls(e.gun());
        if (wc == null) return;
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        // The aim flag is read once and used by each class check below.
        boolean aim = ArsenalGuns.aiming(p);
        double bonus = 0.0;
        // 手槍後退瞄準散佈 (觸發後維持一段時間)
        if (wc == WeaponClass.PISTOL && aim && r.backward) {
            SpecialBookEffectSpec s = learned(p, PISTOL_BACKWARD_AIM_SPREAD);
            if (s != null) {
                if (r.pistolSpreadUntil < gt && ready(p, s.kind())) {
                    r.pistolSpreadUntil = gt + s.whole(DURATION_TICKS);
                    cooldown(p, s);
                }
                if (r.pistolSpreadUntil >= gt) bonus += s.value(SPREAD_REDUCTION);
            }
        }
        // 狙擊蹲+靜止 (持續狀態)
        if (wc == WeaponClass.SNIPER) {
            // Requires both a crouch and stillness lasting PREPARATION_TICKS; it has no cooldown
            // check, so it holds for as long as both states last.
            SpecialBookEffectSpec s = learned(p, SNIPER_STATIONARY_CROUCH_SPREAD);
            if (s != null
                    && held(r.crouchSince, gt, s.whole(PREPARATION_TICKS))
                    && held(r.stillSince, gt, s.whole(PREPARATION_TICKS))) {
                bonus += s.value(SPREAD_REDUCTION);
            }
        }
        // 散彈靜止瞄準 (持續狀態)
        if (wc == WeaponClass.SHOTGUN && aim) {
            SpecialBookEffectSpec s = learned(p, SHOTGUN_STATIONARY_AIM_SPREAD);
            if (s != null && held(r.stillSince, gt, s.whole(PREPARATION_TICKS))) {
                bonus += s.value(SPREAD_REDUCTION);
            }
        }
        // 自動武器橫移瞄準 + 轉向後穩定
        if (ArsenalGuns.automatic(wc)) {
            // Strafing while aiming gives a continuous reduction with no cooldown check.
            SpecialBookEffectSpec st = learned(p, AUTOMATIC_STRAFE_AIM_SPREAD);
            if (st != null && aim && r.lateral) bonus += st.value(SPREAD_REDUCTION);
            SpecialBookEffectSpec ts = learned(p, AUTOMATIC_STABILIZED_TURN_SPREAD);
            // The armed turn bonus is used up by one spread event and starts its cooldown.
            if (ts != null && r.turnArmed && ready(p, ts.kind())) {
                bonus += ts.value(SPREAD_REDUCTION);
                r.turnArmed = false;
                cooldown(p, ts);
            }
        }
        // Bonuses add up and the channel clamp caps them. Example: 0.2 plus 0.1 gives 0.3, so 4
        // degrees becomes 2.8; a zero or negative total leaves spread unchanged.
        double c = SpecialBookEffectChannel.SPREAD.clamp(bonus);
        if (c > 0) e.setSpreadDeg((float)(e.spreadDeg() * (1d - c)));
    }

    // ======================== 裝填 ========================
    // 只調整 speedMultiplier; 每條減免都綁在各自的條件 (靜止/蹲/空彈/停火空檔)。
    private static void reload(GunReloadEvent.Start e) {
        var opt = shooter(e.shooter(), e.side());
        if (opt.isEmpty()) return;
        ServerPlayer p = opt.get();
        ItemStack gun = e.gun();
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        double reduce = 0.0;
        // The speed loader adds its contribution for any magnum, before the class checks.
        if (ArsenalMagnums.is(gun)) reduce += SpecialBookEffects.contribution(p, MAGNUM_SPEED_LOADER);
        WeaponClass wc = cls(gun);
        if (wc == WeaponClass.PISTOL) { // 蹲姿裝填
            SpecialBookEffectSpec s = learned(p, PISTOL_CROUCHED_RELOAD);
            if (s != null && held(r.crouchSince, gt, s.whole(PREPARATION_TICKS))) {
                reduce += s.value(RELOAD_REDUCTION);
            }
        } else if (wc == WeaponClass.SNIPER) { // 站定後裝填
            SpecialBookEffectSpec s = learned(p, SNIPER_RESTED_RELOAD);
            if (s != null && held(r.stillSince, gt, s.whole(PREPARATION_TICKS))) {
                reduce += s.value(RELOAD_REDUCTION);
            }
        } else if (wc == WeaponClass.SHOTGUN) { // 空彈首次裝填, 單發裝填的槍用另一數值
            SpecialBookEffectSpec s = learned(p, SHOTGUN_EMPTY_FIRST_RELOAD);
            // The shotgun empty-reload bonus applies only when the reload starts from an empty
            // gun, and uses ALTERNATE_REDUCTION for guns that load single rounds.
            if (s != null && e.empty() && ready(p, s.kind())) {
                reduce += ArsenalGuns.singleLoaded(gun)
                        ? s.value(ALTERNATE_REDUCTION) : s.value(RELOAD_REDUCTION);
                cooldown(p, s);
            }
            // 近距離命中後的下一次裝填加快
            SpecialBookEffectSpec cr = learned(p, SHOTGUN_CLOSE_RELOAD);
            // The close-hit window set in hitPost() is used up by the first reload that finds it
            // open.
            if (cr != null && r.shotgunCloseReloadUntil >= gt && ready(p, cr.kind())) {
                reduce += cr.value(RELOAD_REDUCTION);
                r.shotgunCloseReloadUntil = Long.MIN_VALUE;
                cooldown(p, cr);
            }
        } else if (ArsenalGuns.automatic(wc)) {
            SpecialBookEffectSpec s = learned(p, AUTOMATIC_TACTICAL_RELOAD);
            int cap = ArsenalGuns.capacity(gun);
            // Example: capacity 30 and AMMO_FRACTION 0.5 need at least 15 rounds left, a gun that
            // is not empty, and no shot in the last PREPARATION_TICKS, or no shot yet.
            if (s != null && !e.empty() && cap > 0
                    && ArsenalGuns.rounds(gun) >= cap * s.value(AMMO_FRACTION)
                    && (r.lastShot == Long.MIN_VALUE
                        || gt - r.lastShot >= s.whole(PREPARATION_TICKS))) {
                reduce += s.value(RELOAD_REDUCTION);
            }
        }
        double c = SpecialBookEffectChannel.RELOAD.clamp(reduce);
        // Reduction is applied by raising speed. Example: c 0.25 turns 1.0 into about 1.333. A
        // value of 1 or more is excluded because 1 - c would be zero or negative.
        if (c > 0 && c < 1) {
            e.setSpeedMultiplier((float)(e.speedMultiplier() / (1d - c)));
        }
    }

    // ======================== 拔槍/收槍 ========================
    private static void draw(GunHandlingEvents.Draw e) {
        var opt = shooter(e.shooter(), e.side());
        if (opt.isEmpty()) return;
        ServerPlayer p = opt.get();
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        double drawRed = 0.0, holsterRed = 0.0;
        WeaponClass wc = cls(e.gun());
        ItemStack prev = e.previous();
        // A missing, empty or non-weapon previous item counts as drawing from nothing.
        boolean fromEmpty = prev == null || prev.isEmpty()
                || (!ArsenalGuns.isGun(prev) && !prev.has(net.minecraft.core.component.DataComponents.WEAPON));
        // 從非武器換上手槍
        if (wc == WeaponClass.PISTOL) {
            SpecialBookEffectSpec s = learned(p, PISTOL_DRAW_FROM_NON_WEAPON);
            // Also requires that the hand has been non-weapon for PREPARATION_TICKS, using the
            // streak start recorded in tick().
            if (s != null && fromEmpty
                    && held(r.nonWeaponSince, gt, s.whole(PREPARATION_TICKS)) && ready(p, s.kind())) {
                drawRed += s.value(HANDLING_REDUCTION);
                cooldown(p, s);
            }
        }
        // 收起前一把武器
        WeaponClass pvc = prev == null ? null : cls(prev);
        // The pistol empty window comes from fired() after the last round, and a successful
        // holster bonus closes it.
        if (pvc == WeaponClass.PISTOL && r.pistolEmptyUntil >= gt) {
            SpecialBookEffectSpec s = learned(p, PISTOL_EMPTY_HOLSTER);
            if (s != null && ready(p, s.kind())) {
                holsterRed += s.value(HANDLING_REDUCTION);
                cooldown(p, s);
                r.pistolEmptyUntil = Long.MIN_VALUE;
            }
        } else if (pvc == WeaponClass.SHOTGUN && ArsenalGuns.rounds(prev) == 0) {
            SpecialBookEffectSpec s = learned(p, SHOTGUN_EMPTY_HOLSTER);
            if (s != null && ready(p, s.kind())) { holsterRed += s.value(HANDLING_REDUCTION); cooldown(p, s); }
        } else if (pvc == WeaponClass.SNIPER && r.sniperCloseHitUntil >= gt) {
            SpecialBookEffectSpec s = learned(p, SNIPER_CLOSE_DAMAGE_HOLSTER);
            if (s != null && ready(p, s.kind())) {
                holsterRed += s.value(HANDLING_REDUCTION);
                cooldown(p, s);
                r.sniperCloseHitUntil = Long.MIN_VALUE;
            }
        }
        double dc = SpecialBookEffectChannel.WEAPON_HANDLING.clamp(drawRed);
        double hc = SpecialBookEffectChannel.WEAPON_HANDLING.clamp(holsterRed);
        // Draw and holster reductions are clamped separately. Example: 0.3 turns a 500 ms draw
        // into 350 ms.
        if (dc > 0) e.drawTimeMs *= 1f - dc;
        if (hc > 0) e.holsterTimeMs *= 1f - hc;
    }

    private static void aim(GunHandlingEvents.Aim e) {
        var opt = shooter(e.shooter(), e.side());
        if (opt.isEmpty()) return;
        ServerPlayer p = opt.get();
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        WeaponClass wc = cls(e.gun());
        double red = 0.0;
        // 狙擊遠距命中後的下一次開鏡
        if (wc == WeaponClass.SNIPER && r.sniperFollowupUntil >= gt) {
            SpecialBookEffectSpec s = learned(p, SNIPER_FOLLOWUP_PREPARATION);
            if (s != null && ready(p, s.kind())) {
                red += s.value(HANDLING_REDUCTION);
                cooldown(p, s);
                r.sniperFollowupUntil = Long.MIN_VALUE;
            }
        }
        // 連發結束後的開鏡
        if (ArsenalGuns.automatic(wc) && r.burstEndAimUntil >= gt) {
            SpecialBookEffectSpec s = learned(p, AUTOMATIC_BURST_END_AIM);
            if (s != null && ready(p, s.kind())) {
                red += s.value(HANDLING_REDUCTION);
                cooldown(p, s);
                r.burstEndAimUntil = Long.MIN_VALUE;
            }
        }
        double c = SpecialBookEffectChannel.WEAPON_HANDLING.clamp(red);
        if (c > 0) e.adsTime *= 1f - c;
    }

    // ======================== 手槍近戰 ========================
    private static void meleePre(GunHandlingEvents.MeleePre e) {
        // The melee events give no side to check here, so the server side is passed in and the
        // level check below does the filtering.
        var opt = shooter(e.shooter(), LogicalSide.SERVER);
        if (opt.isEmpty()) return;
        ServerPlayer p = opt.get();
        if (p.level().isClientSide()) return;
        if (cls(e.gun()) != WeaponClass.PISTOL) return;
        SpecialBookEffectSpec s = learned(p, PISTOL_BASH_KNOCKBACK);
        Runtime r = rt(p);
        // Each pistol swing clears the flag first, so meleePost() starts a cooldown only for the
        // swing that actually got the bonus.
        r.bashArmed = false;
        if (s != null && ready(p, s.kind())) { // 已學且不在冷卻才加擊退
            // Example: a 0.5 bonus after clamping makes knockback 1.5 times larger.
            double c = SpecialBookEffectChannel.OUTGOING_KNOCKBACK.clamp(s.value(KNOCKBACK_BONUS));
            e.knockback = (float)(e.knockback * (1 + c));
            r.bashArmed = true; // 真的打到東西才收冷卻
        }
    }

    private static void meleePost(GunHandlingEvents.MeleePost e) {
        var opt = shooter(e.shooter(), LogicalSide.SERVER);
        if (opt.isEmpty()) return;
        ServerPlayer p = opt.get();
        if (p.level().isClientSide()) return;
        if (cls(e.gun()) != WeaponClass.PISTOL) return;
        Runtime r = rt(p);
        // The knockback cooldown starts only if the bashed swing hit something; a miss leaves the
        // effect ready.
        if (e.hits() > 0 && r.bashArmed) cooldown(p, learned(p, PISTOL_BASH_KNOCKBACK));
        r.bashArmed = false;
        SpecialBookEffectSpec sr = learned(p, PISTOL_CLOSE_BASH_STAMINA_REFUND);
        if (e.hits() > 0 && sr != null && ready(p, sr.kind())) {
            // 依體力上限比例回復, 以 MAX_STAMINA_FRACTION 為上限
            float maxStam = StaminaService.effectiveMaximum(p);
            // Example: maximum 100, MAX_STAMINA_FRACTION 0.2 and STAMINA_REFUND_FRACTION 0.05 give
            // min(20, 100 × 0.05 × 0.2 × 10 = 10), so 10 stamina.
            float refund = (float) Math.min(
                    maxStam * sr.value(MAX_STAMINA_FRACTION),
                    maxStam * sr.value(STAMINA_REFUND_FRACTION) * sr.value(MAX_STAMINA_FRACTION) * 10);
            if (refund > 0) StaminaService.restore(p, refund);
            cooldown(p, sr);
        }
    }

    // ======================== 開火狀態 ========================
    private static void fired(GunFireEvent.Post e) {
        // Fire state is recorded for every server player, with no eligibility or PvE check, so
        // windows stay current even while effects are blocked.
        if (e.side() != LogicalSide.SERVER) return;
        if (!(e.shooter() instanceof ServerPlayer p)) return;
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        WeaponClass wc = cls(e.gun());
        // 散彈停火一段時間後的首發: 記下該發序號
        long lastBefore = r.lastShot;
        SpecialBookEffectSpec cs = learned(p, SHOTGUN_FIRST_AFTER_PAUSE_DAMAGE);
        if (wc == WeaponClass.SHOTGUN && cs != null
                && (lastBefore == Long.MIN_VALUE
                    || gt - lastBefore >= cs.whole(PREPARATION_TICKS))) {
            // Stores the shot sequence so that hitPre() can give the pause bonus to every hit from
            // this same shot.
            r.pauseShotSeq = e.shotSequence();
        }
        // Marks the shot that emptied a magnum, so its hits gain the last-round bonus.
        if (ArsenalMagnums.is(e.gun()) && e.ammoLeft() <= 0) r.lastRoundSeq = e.shotSequence();
        if (wc == WeaponClass.PISTOL && e.ammoLeft() <= 0) {
            SpecialBookEffectSpec s = learned(p, PISTOL_EMPTY_HOLSTER);
            if (s != null) r.pistolEmptyUntil = gt + s.whole(WINDOW_TICKS);
        }
        // A new burst starts when the previous shot was not automatic or more than 10 ticks have
        // passed. Example: shots at ticks 0, 5 and 12 form one burst of 3, and a fourth shot at 30
        // starts a new one.
        if (wc != null && ArsenalGuns.automatic(wc)) {
            if (r.lastShotClass == null || !ArsenalGuns.automatic(r.lastShotClass)
                    || gt - lastBefore > 10L) {
                r.burstShots = 0; r.burstStart = gt;
            }
            r.burstShots++;
        }
        r.lastShot = gt;
        r.lastShotClass = wc;
        // 狙擊開火時消耗已武裝的後座恢復
        if (wc == WeaponClass.SNIPER) {
            SpecialBookEffectData d = SpecialBookEffects.state(p);
            // An armed recoil recovery from an earlier long hit is used up by the next sniper
            // shot, and its cooldown starts then.
            if (d.armed(SNIPER_LONG_HIT_RECOIL_RECOVERY, gt)) {
                p.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(),
                        d.consumeArm(SNIPER_LONG_HIT_RECOIL_RECOVERY));
                cooldown(p, learned(p, SNIPER_LONG_HIT_RECOIL_RECOVERY));
            }
        }
    }

    // ======================== 命中 ========================
    private static ServerPlayer bulletShooter(LivingEntity s) {
        // Returns null for non-players and ineligible players; the PvE check is done separately by
        // each caller.
        if (!(s instanceof ServerPlayer p) || !SpecialBookEffects.eligible(p)) return null;
        return p;
    }

    private static void hitPre(BulletEvents.HitEntityPre e) {
        // Skips hits that another listener has already canceled.
        if (e.isCanceled()) return;
        ServerPlayer p = bulletShooter(e.bullet().shooter());
        if (p == null || p.level().isClientSide()) return;
        Entity target = e.target();
        // Hitting a player blocks PvE effects for PVP_PAUSE_TICKS and gives no bonus for this hit.
        if (target instanceof Player) { markPvp(p); return; }
        if (!(target instanceof LivingEntity le) || !pve(p)) return;
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        ItemStack gun = e.bullet().gunSnapshot();
        long seq = e.bullet().shotSequence();
        double d = e.distance();
        double direct = 0, conditional = 0;
        // 左輪: 基本傷害 + 各條件加成
        if (ArsenalMagnums.is(gun)) {
            direct += SpecialBookEffects.contribution(p, MAGNUM_DAMAGE);
            if (r.lastRoundSeq == seq) conditional += SpecialBookEffects.contribution(p, MAGNUM_LAST_ROUND);
            int armor = le.getArmorValue();
            SpecialBookEffectSpec ss = learned(p, MAGNUM_ARMOR_PIERCING);
            // Armor piercing rewards armor at or above its threshold and hollow point rewards
            // armor at or below its own, so both apply when the two thresholds overlap.
            if (ss != null && armor >= ss.value(ARMOR_POINTS)) conditional += ss.value(CONDITIONAL_DAMAGE_BONUS);
            SpecialBookEffectSpec sh = learned(p, MAGNUM_HOLLOW_POINT);
            if (sh != null && armor <= sh.value(ARMOR_POINTS)) conditional += sh.value(CONDITIONAL_DAMAGE_BONUS);
            if (e.headshot()) conditional += SpecialBookEffects.contribution(p, MAGNUM_HEADSHOT);
        }
        WeaponClass wc = cls(gun);
        // backward is the value sampled on the latest tick, so the pistol must be retreating when
        // the bullet lands.
        if (wc == WeaponClass.PISTOL && r.backward) {
            SpecialBookEffectSpec s = learned(p, PISTOL_BACKWARD_CLOSE_DAMAGE);
            if (s != null && d <= s.value(DISTANCE_BLOCKS)
                    && ready(p, s.kind())) { direct += s.value(DAMAGE_BONUS); cooldown(p, s); }
        } else if (wc == WeaponClass.SNIPER) {
            SpecialBookEffectSpec s = learned(p, SNIPER_PREPARED_DISTANCE_DAMAGE);
            if (s != null && d >= s.value(DISTANCE_BLOCKS)
                    && aimingFor(p, s.whole(PREPARATION_TICKS))
                    && ready(p, s.kind())) { direct += s.value(DAMAGE_BONUS); cooldown(p, s); }
        } else if (wc == WeaponClass.SHOTGUN) {
            SpecialBookEffectSpec s = learned(p, SHOTGUN_FIRST_AFTER_PAUSE_DAMAGE);
            // 首次命中時檢查並收冷卻, 同一發的其餘彈丸沿用
            if (s != null && r.pauseShotSeq == seq
                    && d <= s.value(DISTANCE_BLOCKS)
                    && (ready(p, s.kind()) || r.pauseBonusSeq == seq)) {
                direct += s.value(DAMAGE_BONUS);
                cooldown(p, s);
                r.pauseBonusSeq = seq;
            }
            // 近距離擊退加成
            SpecialBookEffectSpec kb = learned(p, SHOTGUN_CLOSE_KNOCKBACK);
            if (kb != null && d <= kb.value(DISTANCE_BLOCKS)
                    && (ready(p, kb.kind()) || r.knockbackBonusSeq == seq)) {
                e.knockback = (float)(e.knockback * (1 + SpecialBookEffectChannel.OUTGOING_KNOCKBACK
                        .clamp(kb.value(KNOCKBACK_BONUS))));
                cooldown(p, kb);
                r.knockbackBonusSeq = seq;
            }
        } else if (ArsenalGuns.automatic(wc)) {
            // Counts hits on one target. With SEQUENCE_HITS 3, the fourth hit within each
            // WINDOW_TICKS gap gets the bonus and the count resets to 0.
            SpecialBookEffectSpec s = learned(p, AUTOMATIC_FOURTH_HIT_DAMAGE);
            if (s != null) {
                // 同一目標在窗口內連續命中才累計, 否則重新從 1 起算
                r.autoHits = le.getUUID().equals(r.autoTarget)
                        && gt - r.autoLastHit <= s.whole(WINDOW_TICKS) ? r.autoHits + 1 : 1;
                r.autoTarget = le.getUUID();
                r.autoLastHit = gt;
                if (r.autoHits > s.whole(SEQUENCE_HITS) && ready(p, s.kind())) {
                    direct += s.value(DAMAGE_BONUS);
                    cooldown(p, s);
                    r.autoHits = 0;
                }
            }
        }
        // Direct and conditional totals are clamped on their own channels and then added. Example:
        // 0.2 plus 0.1 makes 10 damage into 13.
        double c = SpecialBookEffectChannel.DIRECT_DAMAGE.clamp(direct)
                + SpecialBookEffectChannel.CONDITIONAL_DAMAGE.clamp(conditional);
        if (c > 0 && e.baseDamage > 0) e.baseDamage = (float)(e.baseDamage * (1 + c));
    }

    private static void hitPost(BulletEvents.HitEntityPost e) {
        ServerPlayer p = bulletShooter(e.bullet().shooter());
        if (p == null || p.level().isClientSide()) return;
        if (e.target() instanceof Player) return;
        if (!pve(p)) return;
        // A hit that dealt no damage and did not kill triggers no follow-up windows.
        if (e.dealtNormal() + e.dealtPiercing() <= 0 && !e.killed()) return; // 需實際造成傷害或擊殺
        Runtime r = rt(p);
        long gt = p.level().getGameTime();
        ItemStack gun = e.bullet().gunSnapshot();
        // Distance here is measured from the bullet's origin to the hit position, not taken from
        // the event as in hitPre().
        double d = e.bullet().origin().distanceTo(e.hitPos());
        if (ArsenalMagnums.is(gun)) {
            SpecialBookEffectSpec s = learned(p, MAGNUM_PURSUIT);
            // Pursuit starts a movement bonus until DURATION_TICKS from now. The early return
            // means magnums never open sniper or shotgun windows.
            if (s != null) FieldBookRuntime.startMovement(p, gt + s.whole(DURATION_TICKS),
                    s.value(MOVEMENT_BONUS));
            return;
        }
        WeaponClass wc = cls(gun);
        if (wc == WeaponClass.SNIPER) {
            SpecialBookEffectSpec s = learned(p, SNIPER_LONG_HIT_RECOIL_RECOVERY);
            if (s != null && d >= s.value(DISTANCE_BLOCKS) && ready(p, s.kind())) {
                SpecialBookEffectData d2 = SpecialBookEffects.state(p);
                // Arms recoil recovery for WINDOW_TICKS; fired() uses it up on the next sniper
                // shot.
                p.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(),
                        d2.arm(s.kind(), gt, s.whole(WINDOW_TICKS)));
            }
            SpecialBookEffectSpec fs = learned(p, SNIPER_FOLLOWUP_PREPARATION);
            if (fs != null && d >= fs.value(DISTANCE_BLOCKS)) {
                r.sniperFollowupUntil = gt + fs.whole(WINDOW_TICKS);
            }
        } else if (wc == WeaponClass.SHOTGUN) {
            SpecialBookEffectSpec s = learned(p, SHOTGUN_CLOSE_RELOAD);
            if (s != null && d <= s.value(DISTANCE_BLOCKS)) {
                // Opens the window that reload() uses up for the next shotgun reload.
                r.shotgunCloseReloadUntil = gt + s.whole(WINDOW_TICKS);
            }
        }
    }

    // ======================== PvP 阻擋 ========================
    private static void markPvp(ServerPlayer a) {
        // Each new piece of evidence moves the block to 200 ticks after now, so continued fighting
        // keeps PvE effects off.
        rt(a).pvpUntil = a.level().getGameTime() + PVP_PAUSE_TICKS;
    }

    private static void incoming(LivingIncomingDamageEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        net.minecraft.world.entity.Entity attacker = e.getSource().getEntity();
        if (e.getEntity() instanceof ServerPlayer v) {
            // A player damaged by a different player marks both of them, so both lose PvE effects.
            if (attacker instanceof ServerPlayer a && a != v) {
                markPvp(v);
                markPvp(a);
            } else if (attacker != null && cls(v.getMainHandItem()) == WeaponClass.SNIPER) {
                SpecialBookEffectSpec s = learned(v, SNIPER_CLOSE_DAMAGE_HOLSTER);
                if (s != null && attacker.distanceTo(v) <= s.value(DISTANCE_BLOCKS)) {
                    rt(v).sniperCloseHitUntil = v.level().getGameTime() + s.whole(WINDOW_TICKS);
                }
            }
        }
    }

    // 持散彈槍蹲下時降低受到的擊退
    private static void knockback(LivingKnockBackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Applies only while crouching, in PvE, with a shotgun in the main hand; there is no
        // cooldown.
        if (!p.isCrouching() || !pve(p)) return;
        if (cls(p.getMainHandItem()) != WeaponClass.SHOTGUN) return;
        SpecialBookEffectSpec s = learned(p, SHOTGUN_CROUCHED_KNOCKBACK_RESISTANCE);
        if (s == null) return;
        double c = SpecialBookEffectChannel.INCOMING_KNOCKBACK.clamp(
                s.value(KNOCKBACK_REDUCTION));
        // Example: a clamped 0.4 reduction leaves 60% of the knockback strength.
        e.setStrength((float)(e.getStrength() * (1d - c)));
    }

    /** 已學左輪威嚇且手上物品為左輪 */
    public static boolean magnumIntimidation(ServerPlayer player, ItemStack stack) {
        // Checks only that the effect is learned and the stack is a magnum; unlike the event
        // hooks, it has no eligibility or PvE check.
        return SpecialBookEffects.learned(player, MAGNUM_INTIMIDATION).isPresent()
                && ArsenalMagnums.is(stack);
    }

    // ======================== 狀態 ========================
    private static final class Runtime {
        /**
         * Long.MIN_VALUE marks an unset timestamp: held() reads it as not active, and "until"
         * fields compared with >= against the game time never match while unset.
         */
        Vec3 lastPos; long stillSince = Long.MIN_VALUE; long crouchSince = Long.MIN_VALUE;
        boolean backward; boolean lateral;
        /**
         * lastYaw starts at 0, so the first tick may count a large turn and accumulate it before
         * the view settles.
         */
        float lastYaw; long viewStableSince; boolean turnArmed; float turnAccum;
        long nonWeaponSince = Long.MIN_VALUE; boolean nonWeapon;
        /**
         * lastShot and lastShotClass are written by fired() and read by tick(), reload() and the
         * burst logic.
         */
        long lastShot = Long.MIN_VALUE; WeaponClass lastShotClass; int burstShots; long burstStart;
        long pistolEmptyUntil = Long.MIN_VALUE; boolean shotgunEmpty;
        long sniperCloseHitUntil = Long.MIN_VALUE; long sniperFollowupUntil = Long.MIN_VALUE;
        long shotgunCloseReloadUntil = Long.MIN_VALUE; long burstEndAimUntil = Long.MIN_VALUE;
        long pistolSpreadUntil = Long.MIN_VALUE;
        /**
         * Shot sequence numbers tie fire-time state to the hits of that shot; pauseBonusSeq and
         * knockbackBonusSeq mark the shot whose hits got the shotgun bonuses in hitPre().
         */
        long pauseShotSeq = Long.MIN_VALUE; long lastRoundSeq = Long.MIN_VALUE;
        long pauseBonusSeq = Long.MIN_VALUE; long knockbackBonusSeq = Long.MIN_VALUE;
        /**
         * autoTarget, autoHits and autoLastHit track the automatic hit run on one target;
         * bashArmed carries the melee state from meleePre() to meleePost().
         */
        UUID autoTarget; int autoHits; long autoLastHit = Long.MIN_VALUE; boolean bashArmed;
        /**
         * Game tick until which PvE effects stay blocked, set by markPvp().
         */
        long pvpUntil = Long.MIN_VALUE;
    }
}
