/*
 * Applies client-side special book effects to guns. It scales recoil, recoil recovery and aim
 * flinch by multiplying the scale fields on the gun's events, and it draws a distance readout to
 * the aimed-at enemy for snipers. Burst and bonus timing lives in static fields that the recoil
 * handler updates on each shot. The tick handler closes bursts that have gone quiet and resets
 * everything when the player or level changes. Every handler is wrapped so that a LinkageError
 * switches the whole feature off and marks CLIENT_KINDS inactive.
 */
package com.ixnovik.survival.compat.arsenal;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.SpecialBookDefinition;
import com.ixnovik.survival.specialbook.SpecialBookDefinitions;
import com.ixnovik.survival.specialbook.SpecialBookEffectChannel;
import com.ixnovik.survival.specialbook.SpecialBookEffectData;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.SpecialBookEffectParameter;
import com.ixnovik.survival.specialbook.SpecialBookEffectSpec;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;
import com.ixnovik.survival.specialbook.SpecialBookSeries;
import com.ixnovik.survival.specialbook.SpecialBookService;
import com.ixnovik.survival.weapon.WeaponClass;

import de.ixvenia.b7arsenal.api.event.GunRecoilEvent;
import de.ixvenia.b7arsenal.api.event.LocalHitByGunEvent;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;

public final class ArsenalBookClient {
    private static final int PANEL_COLOR = -920970729;
    private static final int BORDER_COLOR = -7700629;
    private static final int TEXT_COLOR = -857641;
    /**
     * Lower and upper bounds that burstGapTicks clamps the end-of-burst gap to.
     */
    private static final int MIN_BURST_GAP_TICKS = 2;
    private static final int MAX_BURST_GAP_TICKS = 20;
    /**
     * Every effect kind this class drives; all of them are deactivated together when a linkage
     * failure disables the class.
     */
    static final SpecialBookEffectKind[] CLIENT_KINDS = {
            SpecialBookEffectKind.SNIPER_DISTANCE_DISPLAY,
            SpecialBookEffectKind.AUTOMATIC_BURST_RECOIL,
            SpecialBookEffectKind.SNIPER_LONG_HIT_RECOIL_RECOVERY,
            SpecialBookEffectKind.SHOTGUN_STATIONARY_RECOIL_RECOVERY,
            SpecialBookEffectKind.AUTOMATIC_BURST_RECOVERY,
            SpecialBookEffectKind.PISTOL_AIM_FLINCH,
            SpecialBookEffectKind.SNIPER_CROUCHED_AIM_FLINCH,
            SpecialBookEffectKind.AUTOMATIC_RECENT_FIRE_AIM_FLINCH
    };

    /**
     * Player and level seen on the last tick; a change in either one resets all burst state.
     */
    private static LocalPlayer trackedPlayer;
    private static Level trackedLevel;
    private static long lastShotTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no automatic shot yet. It is checked before any subtraction, because
     * gameTime minus Long.MIN_VALUE would overflow.
     */
    private static long lastAutomaticShotTick = Long.MIN_VALUE;
    /**
     * Consecutive automatic shots in the current burst, used to limit the burst recoil reduction
     * to the first BURST_MAX_SHOTS shots.
     */
    private static int preparedBurstShots;
    /**
     * Shots in the current burst counted toward the recovery bonus, and the silence in ticks after
     * which that burst counts as finished.
     */
    private static int recoveryBurstShots;
    private static int recoveryBurstGap = MAX_BURST_GAP_TICKS;
    /**
     * Last tick on which the recovery bonus still applies, and the earliest tick at which a new
     * bonus may be granted.
     */
    private static long recoveryBonusUntil = Long.MIN_VALUE;
    private static long recoveryCooldownUntil = Long.MIN_VALUE;
    /**
     * Set once, on the first linkage failure; nothing here clears it.
     */
    private static boolean disabled;

    private ArsenalBookClient() {
    }

    /**
     * Recoil and flinch listeners run at LOW priority, after normal-priority listeners, and
     * multiply whatever scales those listeners left on the event.
     */
    public static void install(IEventBus modBus, IEventBus gameBus) {
        modBus.addListener(ArsenalBookClient::registerGuiLayer);
        gameBus.addListener(EventPriority.LOW, ArsenalBookClient::recoilSafely);
        gameBus.addListener(EventPriority.LOW, ArsenalBookClient::flinchSafely);
        gameBus.addListener(ArsenalBookClient::tickSafely);
    }

    /**
     * Only a LinkageError disables the class. A RuntimeException drops the current event and
     * leaves later events active.
     */
    private static void fail(Throwable failure) {
        if (failure instanceof LinkageError && !disabled) {
            disabled = true;
            SpecialBookRuntimeStatus.deactivateClient(CLIENT_KINDS);
        }
    }

    private static void recoilSafely(GunRecoilEvent event) {
        if (disabled) {
            return;
        }
        try {
            recoil(event);
        } catch (LinkageError | RuntimeException failure) {
            fail(failure);
        }
    }

    private static void flinchSafely(LocalHitByGunEvent event) {
        if (disabled) {
            return;
        }
        try {
            flinch(event);
        } catch (LinkageError | RuntimeException failure) {
            fail(failure);
        }
    }

    /**
     * Unlike the other wrappers this one ignores disabled, so player and level tracking still runs
     * after a failure.
     */
    private static void tickSafely(ClientTickEvent.Post event) {
        try {
            tick();
        } catch (LinkageError | RuntimeException failure) {
            fail(failure);
        }
    }

    private static void registerGuiLayer(RegisterGuiLayersEvent event) {
        // The layer sits above the crosshair and checks disabled on every frame, so it draws
        // nothing once the class is disabled.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, DtcSurvivalMod.id("sniper_distance"),
                (graphics, deltaTracker) -> {
                    if (disabled) {
                        return;
                    }
                    try {
                        renderDistance(graphics);
                    } catch (LinkageError | RuntimeException failure) {
                        fail(failure);
                    }
                });
    }

    /**
     * Leaves disabled and the tracked player and level untouched; tick updates the tracked values
     * itself.
     */
    private static void reset() {
        lastShotTick = Long.MIN_VALUE;
        lastAutomaticShotTick = Long.MIN_VALUE;
        preparedBurstShots = 0;
        recoveryBurstShots = 0;
        recoveryBurstGap = MAX_BURST_GAP_TICKS;
        recoveryBonusUntil = Long.MIN_VALUE;
        recoveryCooldownUntil = Long.MIN_VALUE;
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // On a change the tick returns right after the reset, so the new player's state is first
        // examined on the following tick.
        if (player != trackedPlayer || minecraft.level != trackedLevel) {
            trackedPlayer = player;
            trackedLevel = minecraft.level;
            reset();
            return;
        }
        if (player == null) {
            return;
        }
        long gameTime = player.level().getGameTime();
        // Closes a burst once the silence exceeds the gap. With a gap of 3 and a last shot at tick
        // 100, tick 104 gives 104 - 100 = 4 > 3, so the burst finishes.
        if (recoveryBurstShots > 0 && lastAutomaticShotTick != Long.MIN_VALUE
                && gameTime - lastAutomaticShotTick > recoveryBurstGap) {
            finishRecoveryBurst(player, gameTime);
        }
    }

    /**
     * The shot count is cleared before anything else, so a burst is used up even when no bonus
     * follows because the completion effect is missing, the cooldown is running or the count is
     * out of range.
     */
    private static void finishRecoveryBurst(LocalPlayer player, long gameTime) {
        int completedShots = recoveryBurstShots;
        recoveryBurstShots = 0;
        SpecialBookEffectSpec spec = completion(player, SpecialBookSeries.FEUERDISZIPLIN,
                SpecialBookEffectKind.AUTOMATIC_BURST_RECOVERY).orElse(null);
        if (spec == null || gameTime < recoveryCooldownUntil) {
            return;
        }
        int minimumShots = spec.whole(SpecialBookEffectParameter.BURST_MIN_SHOTS);
        int maximumShots = spec.whole(SpecialBookEffectParameter.BURST_MAX_SHOTS);
        // A bonus is granted only for bursts of minimumShots to maximumShots inclusive, and only
        // when the configured bounds are sane, with a positive minimum.
        if (minimumShots <= 0 || maximumShots < minimumShots || completedShots < minimumShots
                || completedShots > maximumShots) {
            return;
        }
        // Duration and cooldown both count from the tick on which the burst is finished.
        recoveryBonusUntil = gameTime + spec.whole(SpecialBookEffectParameter.DURATION_TICKS);
        recoveryCooldownUntil = gameTime + spec.whole(SpecialBookEffectParameter.COOLDOWN_TICKS);
    }

    /**
     * For example, 600 rpm gives ceil(2.0) = 2 plus 1 = 3. 1200 rpm gives 1 + 1 = 2. 30 rpm gives
     * 40 + 1 = 41, which is clamped to 20. An rpm of zero or below also gives 20.
     */
    static int burstGapTicks(int roundsPerMinute) {
        if (roundsPerMinute <= 0) {
            return MAX_BURST_GAP_TICKS;
        }
        // 1200 ticks per minute, so this is the tick interval between two shots
        int fireInterval = (int) Math.ceil(1200.0 / roundsPerMinute);
        return Math.max(MIN_BURST_GAP_TICKS, Math.min(MAX_BURST_GAP_TICKS, fireInterval + 1));
    }

    /**
     * Collects a recoil reduction and a recovery reduction from every effect that applies to this
     * shot, then scales the event once. Shots fired by other players are ignored.
     */
    private static void recoil(GunRecoilEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || event.shooter() != player) {
            return;
        }

        ItemStack stack = event.gun();
        WeaponClass weaponClass = ArsenalGuns.weaponClass(stack).orElse(null);
        long gameTime = player.level().getGameTime();
        lastShotTick = gameTime;
        double recoilReduction = 0.0;
        double recoveryReduction = 0.0;

        if (weaponClass != null && ArsenalGuns.automatic(weaponClass)) {
            long lastAutomatic = lastAutomaticShotTick;
            lastAutomaticShotTick = gameTime;
            SpecialBookEffectSpec burst = learned(player, SpecialBookSeries.FEUERDISZIPLIN, 1,
                    SpecialBookEffectKind.AUTOMATIC_BURST_RECOIL).orElse(null);
            if (burst == null) {
                preparedBurstShots = 0;
            } else {
                // A burst restarts on the first automatic shot or after a pause of at least
                // PREPARATION_TICKS; the shot is counted after this check. With BURST_MAX_SHOTS =
                // 5, shots one to five get the reduction and later shots get none until such a
                // pause.
                if (lastAutomatic == Long.MIN_VALUE || gameTime - lastAutomatic >= burst.whole(
                        SpecialBookEffectParameter.PREPARATION_TICKS)) {
                    preparedBurstShots = 0;
                }
                preparedBurstShots++;
                if (preparedBurstShots <= burst.whole(SpecialBookEffectParameter.BURST_MAX_SHOTS)) {
                    recoilReduction += burst.value(SpecialBookEffectParameter.RECOIL_REDUCTION);
                }
            }
            int gapTicks = burstGapTicks(ArsenalGuns.rpm(stack));
            // Closes the previous burst here in case the tick has not yet seen the silence. The
            // check uses the gap of the previous shot's gun, because recoveryBurstGap is updated
            // only afterwards.
            if (recoveryBurstShots > 0 && lastAutomatic != Long.MIN_VALUE
                    && gameTime - lastAutomatic > recoveryBurstGap) {
                finishRecoveryBurst(player, gameTime);
            }
            recoveryBurstGap = gapTicks;
            // Because a bonus granted just above has already set recoveryBonusUntil, the first
            // shot of the new burst already receives it.
            if (gameTime <= recoveryBonusUntil) {
                SpecialBookEffectSpec recovery = completion(player, SpecialBookSeries.FEUERDISZIPLIN,
                        SpecialBookEffectKind.AUTOMATIC_BURST_RECOVERY).orElse(null);
                if (recovery != null) {
                    recoveryReduction += recovery.value(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION);
                }
            }
            // Counted after the bonus check, so the shot that opens a burst is still included in
            // it.
            recoveryBurstShots++;
        } else {
            preparedBurstShots = 0;
            recoveryBurstShots = 0;
        }

        if (weaponClass == WeaponClass.SNIPER) {
            SpecialBookEffectKind kind = SpecialBookEffectKind.SNIPER_LONG_HIT_RECOIL_RECOVERY;
            SpecialBookEffectSpec sniperRecovery = learned(player, SpecialBookSeries.FERNWIRKUNG, 3, kind)
                    .orElse(null);
            // The sniper bonus applies only while the player's effect data reports this kind as
            // armed at the current tick.
            if (sniperRecovery != null && effectData(player).armed(kind, gameTime)) {
                recoveryReduction += sniperRecovery.value(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION);
            }
        }
        if (weaponClass == WeaponClass.SHOTGUN && stationary(player)) {
            SpecialBookEffectSpec shotgunRecovery = learned(player, SpecialBookSeries.HAUS_FUER_HAUS, 5,
                    SpecialBookEffectKind.SHOTGUN_STATIONARY_RECOIL_RECOVERY).orElse(null);
            if (shotgunRecovery != null) {
                recoveryReduction += shotgunRecovery.value(SpecialBookEffectParameter.RECOIL_RECOVERY_REDUCTION);
            }
        }
        // When nothing applies, the event's scales are left exactly as they were.
        if (recoilReduction <= 0.0 && recoveryReduction <= 0.0) {
            return;
        }
        // Each channel is clamped on its own and the results are multiplied. For example, 0.2
        // recoil and 0.25 recovery (if both lie within their clamps) give 0.8 × 0.75 = 0.6. A
        // scale of 1 or more, or a NaN, is never applied.
        float scale = (float) ((1.0 - SpecialBookEffectChannel.RECOIL.clamp(recoilReduction))
                * (1.0 - SpecialBookEffectChannel.RECOIL_RECOVERY.clamp(recoveryReduction)));
        if (Float.isFinite(scale) && scale >= 0.0F && scale < 1.0F) {
            event.pitchScale *= scale;
            event.yawScale *= scale;
        }
    }

    private static boolean stationary(LocalPlayer player) {
        Vec3 movement = player.getDeltaMovement();
        // The player counts as stationary when on the ground with horizontal speed under 0.01
        // blocks per tick, since 0.01 squared is 0.0001.
        return player.onGround() && movement.x * movement.x + movement.z * movement.z < 0.0001;
    }

    /**
     * Only reduces flinch while the player aims a main-hand gun that has a class; magnums have
     * none and are skipped. Shotguns and launchers fall to the empty default case.
     */
    private static void flinch(LocalHitByGunEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !ArsenalGuns.aiming(player)) {
            return;
        }
        WeaponClass weaponClass = ArsenalGuns.weaponClass(ArsenalGuns.heldGun(player)).orElse(null);
        if (weaponClass == null) {
            return;
        }
        long gameTime = player.level().getGameTime();
        double reduction = 0.0;
        switch (weaponClass) {
            case PISTOL -> {
                SpecialBookEffectSpec pistol = learned(player, SpecialBookSeries.FAUSTFEUER, 6,
                        SpecialBookEffectKind.PISTOL_AIM_FLINCH).orElse(null);
                if (pistol != null) {
                    reduction += pistol.value(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION);
                }
            }
            case SNIPER -> {
                if (player.isCrouching()) {
                    SpecialBookEffectSpec sniper = learned(player, SpecialBookSeries.FERNWIRKUNG, 6,
                            SpecialBookEffectKind.SNIPER_CROUCHED_AIM_FLINCH).orElse(null);
                    if (sniper != null) {
                        reduction += sniper.value(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION);
                    }
                }
            }
            case RIFLE, SUBMACHINE_GUN, MACHINE_GUN -> {
                SpecialBookEffectSpec automatic = learned(player, SpecialBookSeries.FEUERDISZIPLIN, 6,
                        SpecialBookEffectKind.AUTOMATIC_RECENT_FIRE_AIM_FLINCH).orElse(null);
                // The window is measured from the last shot of any automatic gun, not only the one
                // now held.
                if (automatic != null && lastAutomaticShotTick != Long.MIN_VALUE && gameTime
                        - lastAutomaticShotTick <= automatic.whole(SpecialBookEffectParameter.WINDOW_TICKS)) {
                    reduction += automatic.value(SpecialBookEffectParameter.AIM_FLINCH_REDUCTION);
                }
            }
            default -> {
            }
        }
        if (reduction <= 0.0) {
            return;
        }
        float scale = (float) (1.0 - SpecialBookEffectChannel.AIM_FLINCH.clamp(reduction));
        if (Float.isFinite(scale) && scale >= 0.0F && scale < 1.0F) {
            event.flinchScale *= scale;
        }
    }

    /**
     * Draws only while the player aims a sniper with the HUD visible and no screen open.
     */
    private static void renderDistance(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gui.hud.isHidden()
                || minecraft.gui.screen() != null || !ArsenalGuns.aiming(player)) {
            return;
        }
        if (ArsenalGuns.weaponClass(ArsenalGuns.heldGun(player)).orElse(null) != WeaponClass.SNIPER) {
            return;
        }
        SpecialBookEffectSpec distance = learned(player, SpecialBookSeries.FERNWIRKUNG, 1,
                SpecialBookEffectKind.SNIPER_DISTANCE_DISPLAY).orElse(null);
        if (distance == null) {
            return;
        }
        // Casts a ray of DISTANCE_BLOCKS from the eye, cut short at the first colliding block
        // (fluids are ignored). Only living, visible Enemy entities within the squared length of
        // that shortened ray count.
        double range = distance.value(SpecialBookEffectParameter.DISTANCE_BLOCKS);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(range));
        BlockHitResult blockHit = minecraft.level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.getType() != HitResult.Type.MISS) {
            end = blockHit.getLocation();
        }
        double range2 = eye.distanceTo(end);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity instanceof Enemy && entity.isAlive() && !entity.isSpectator()
                        && !entity.isInvisibleTo(player), range2 * range2);
        if (entityHit == null) {
            return;
        }

        double exactDistance = eye.distanceTo(entityHit.getLocation());
        // The rounding step is at least 1, and the result is at least one step, so the readout
        // never shows 0. With a step of 5, 47.3 gives round(9.46) × 5 = 45, and 1.2 gives
        // round(0.24) × 5 = 0, which is raised to 5.
        double roundTo = Math.max(1.0, distance.value(SpecialBookEffectParameter.ROUNDING_BLOCKS));
        int roundedDistance = (int) Math.max(roundTo, Math.round(exactDistance / roundTo) * roundTo);
        Component label = Component.translatable("hud.b7_survival.sniper_distance", roundedDistance);
        int textWidth = minecraft.font.width(label);
        // The text is padded 5 pixels on each side. The box is centred horizontally and sits 16
        // pixels below the screen centre.
        int boxWidth = textWidth + 10;
        int boxHeight = 15;
        int x = (graphics.guiWidth() - boxWidth) / 2;
        int y = graphics.guiHeight() / 2 + 16;
        graphics.fill(x, y, x + boxWidth, y + boxHeight, PANEL_COLOR);
        graphics.outline(x, y, boxWidth, boxHeight, BORDER_COLOR);
        graphics.text(minecraft.font, label, x + 5, y + 3, TEXT_COLOR, true);
    }

    private static SpecialBookEffectData effectData(LocalPlayer player) {
        return player.getData(ModAttachments.SPECIAL_BOOK_EFFECTS);
    }

    /**
     * Empty unless the player owns the book with this series and number, the kind is active on the
     * client, and that book's effect spec is of the expected kind.
     */
    private static Optional<SpecialBookEffectSpec> learned(LocalPlayer player, SpecialBookSeries series, int number,
            SpecialBookEffectKind expected) {
        SpecialBookId id = new SpecialBookId(series, number);
        if (!SpecialBookService.has(player, id) || !SpecialBookRuntimeStatus.isClientActive(expected)) {
            return Optional.empty();
        }
        return SpecialBookDefinitions.byId(id)
                .flatMap(SpecialBookDefinition::effectSpec)
                .filter(effect -> effect.kind() == expected);
    }

    /**
     * Like learned, but it requires the whole series to be complete and takes its spec from the
     * series' completion definition.
     */
    private static Optional<SpecialBookEffectSpec> completion(LocalPlayer player, SpecialBookSeries series,
            SpecialBookEffectKind expected) {
        return SpecialBookService.isComplete(player, series)
                && SpecialBookRuntimeStatus.isClientActive(expected)
                ? SpecialBookDefinitions.completion(series).effectSpec()
                .filter(effect -> effect.kind() == expected) : Optional.empty();
    }
}
