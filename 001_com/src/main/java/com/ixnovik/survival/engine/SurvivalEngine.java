/*
 * Installs the survival services and listeners, then runs one survival step for every online
 * player on every server tick. Each step copies the attached SurvivalState into a single editor.
 * It then applies environment and badge hazards, sprint and movement stamina costs, backpack load,
 * resource drains, capped stamina regeneration, and the prepared disease and injury changes. The
 * result is published only if nothing replaced the state in the meantime. After publishing, the
 * step ticks the healing reserve, applies periodic need damage, syncs to the client and runs
 * Steady Healing last. Static per-player caches are dropped on logout and on server stop.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.api.EnvironmentSnapshot;
import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.armor.ArmorEffectService;
import com.ixnovik.survival.armor.TeamBackingRead;
import com.ixnovik.survival.armor.TeamBackingResistanceService;
import com.ixnovik.survival.badge.BadgeInventoryService;
import com.ixnovik.survival.badge.BadgeStatus;
import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.badge.HazardProfileManager;
import com.ixnovik.survival.badge.HazardRuntime;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.data.StaminaBlockage;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.data.TimedBonusStatus;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.EquipmentProfileManager;
import com.ixnovik.survival.equipment.EquipmentTierService;
import com.ixnovik.survival.injury.BodyInjuryService;
import com.ixnovik.survival.network.BadgeNetworking;
import com.ixnovik.survival.network.SurvivalNetworking;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.specialbook.CityCombatSprint;
import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the survival services onto the event bus and runs the per-player survival tick:
 * environment, resource drains, sprint stamina, status expiry, sync and need-based damage.
 */
public final class SurvivalEngine {
    /**
     * One bridge serves every player; its per-player data is dropped through forget and clear.
     */
    private static final DtcEnvironmentBridge ENVIRONMENT = new DtcEnvironmentBridge();
    /**
     * Holds the UUIDs whose sprint is shut down by exhaustion. Each tick the stored flag goes back
     * into StaminaSprintGate, and the gate's answer is stored for the next tick.
     */
    private static final Set<UUID> SPRINT_EXHAUSTED = ConcurrentHashMap.newKeySet();

    private SurvivalEngine() {
    }

    public static DtcEnvironmentBridge environment() {
        return ENVIRONMENT;
    }

    /**
     * Registers the mining stamina debit and a team-rank reader with the core block HP API. The
     * reader returns null when there is no team backing read. Then the sub-services and listeners
     * are installed.
     */
    public static void install(IEventBus bus) {
        BlockHpApi.registerNormalMiningDebit(StaminaService::debitNormalMining);
        BlockHpApi.registerNormalMiningTeamReader(player -> {
            TeamBackingRead.Result read = TeamBackingResistanceService.read(player);
            return read == null ? null : new BlockHpApi.NormalMiningTeamRanks(
                    read.recipient(), read.highestTeamRank());
        });
        MeasuredBreathService.install(bus);
        MeasuredDiseaseService.install(bus);
        BodyInjuryService.install(bus);
        BadgeInventoryService.install(bus);
        HazardProfileManager.install(bus);
        ArmorEffectService.install(bus);
        EquipmentProfileManager.install(bus);
        EquipmentTierService.install(bus);
        EquipmentNoiseService.install(bus);
        bus.addListener(SurvivalEngine::tick);
        bus.addListener(ConsumableService::finished);
        bus.addListener(StaminaService::jumped);
        bus.addListener(StaminaService::attacked);
        // LOWEST priority makes this listener run after the listeners of higher priority for the
        // same event.
        bus.addListener(EventPriority.LOWEST, StaminaService::mined);
        bus.addListener(SurvivalEngine::loggedOut);
        // Stopping the server clears every static cache, so no player data carries into a later
        // server in the same process.
        bus.addListener((ServerStoppedEvent event) -> clear());
    }

    /**
     * Runs once per online player after the server tick's own work.
     */
    private static void tick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            tickPlayer(player);
        }
    }

    private static void tickPlayer(ServerPlayer player) {
        // Dead or spectating players get no step at all. Their state, the sprint set and their
        // vanilla food data stay as they were.
        if (!player.isAlive() || player.isSpectator()) return;
        long gameTime = player.level().getGameTime();
        SurvivalState state = player.getData(ModAttachments.SURVIVAL_STATE);
        int environmentInterval = SurvivalConfig.ENVIRONMENT_INTERVAL.get();
        // ENVIRONMENT_INTERVAL must be positive, because a long remainder by zero throws. With an
        // interval of 40, only game times 0, 40, 80 and so on resample.
        EnvironmentSnapshot environment = gameTime % environmentInterval == 0L
                ? ENVIRONMENT.resample(player) : ENVIRONMENT.snapshot(player);
        // Disease and injury prepare against the starting state; the tick is abandoned if that state
        // changes before publishing.
        SurvivalState committedState = player.getData(ModAttachments.SURVIVAL_STATE);
        // Both are prepared from the same committed state, and their changes are applied to the
        // editor later through prepare.
        MeasuredDiseaseService.Tick diseasePrepared = MeasuredDiseaseService.tick(player, committedState);
        BodyInjuryService.Tick injuryPrepared = BodyInjuryService.tick(player, committedState);
        // All changes of this tick are staged on one editor and published together.
        SurvivalStateEditor editor = new SurvivalStateEditor(committedState);
        // Stamina capacity is refreshed on the editor before the effective maximum is read from
        // it.
        CharacterStaminaCapacity.refresh(player, editor);
        TimedBonusStatus.View timedEffects = TimedBonusStatus.view(editor.statuses);
        float effectiveMaximum = timedEffects.effectiveMaxStamina(editor.maxStamina);
        boolean sprintShutdown = StaminaSprintGate.exhausted(
                SPRINT_EXHAUSTED.contains(player.getUUID()), editor.stamina, effectiveMaximum);
        if (sprintShutdown) {
            SPRINT_EXHAUSTED.add(player.getUUID());
        } else {
            SPRINT_EXHAUSTED.remove(player.getUUID());
        }
        // Vanilla food data is rewritten every tick from the sprint gate. Saturation is set to
        // zero so it never buffers vanilla exhaustion.
        player.getFoodData().setFoodLevel(StaminaSprintGate.foodLevel(sprintShutdown));
        player.getFoodData().setSaturation(0.0F);
        float temperature = timedEffects.effectiveBodyTemperature(editor.bodyTemperature);
        ArmorProtection armor = ENVIRONMENT.armorProtection(player);
        BadgeStatus inventoryBadges = BadgeInventoryService.status(player);
        var badgeHazard = HazardRuntime.tick(player, EnvironmentSampler.biomeId(player).toString(),
                inventoryBadges);
        BadgeNetworking.syncIfChanged(player, inventoryBadges, badgeHazard);
        float heatExposure = badgeHazard.hazard().orElse(null)
                == BadgeType.HEAT ? badgeHazard.harmfulExposure() : 0.0F;
        float coldExposure = badgeHazard.hazard().orElse(null)
                == BadgeType.COLD ? badgeHazard.harmfulExposure() : 0.0F;
        // Each load rises linearly over 3 degrees and is clamped to 0..1. For example, 39.3 gives
        // a heat load of 0.5 and 35.0 gives a cold load of 0.4.
        float heatLoad = Math.max(0.0F, Math.min(1.0F, (temperature - 37.8F) / 3.0F));
        float coldLoad = Math.max(0.0F, Math.min(1.0F, (36.2F - temperature) / 3.0F));
        // Badge exposure replaces body load when it is larger. Example: 0.5 with 25% heat
        // protection becomes 0.375.
        float heatDrain = Math.max(heatLoad, heatExposure) * (1.0F - timedEffects.heatProtection());
        float coldDrain = Math.max(coldLoad, coldExposure) * (1.0F - timedEffects.coldProtection());

        CityCombatSprint.Quote cityCombatSprint = CityCombatSprint.quote(player, armor);
        EndurancePaceSkillService.Quote pace = EndurancePaceSkillService.quote(player, committedState);
        // A null quote abandons the whole tick before anything is published.
        if (pace == null) return;
        // Sprinting costs stamina; sprinting stops when it cannot be paid.
        float staminaBeforePace = editor.stamina;
        boolean naturalSprintOpportunity = false;
        if (player.isSprinting()) {
            // A stale combat-sprint quote abandons the tick. A current quote's weight replaces
            // armor weight in the sprint cost.
            if (cityCombatSprint != null && !cityCombatSprint.current()) return;
            naturalSprintOpportunity = StaminaService.spendSprint(editor,
                    cityCombatSprint == null ? armor.weight() : cityCombatSprint.weight());
            // If the sprint cannot be paid, sprinting stops, and this tick counts as not sprinting
            // for the movement rules.
            if (!naturalSprintOpportunity) player.setSprinting(false);
        }
        EndurancePaceRules.Motion paceMotion = pace.motion();
        boolean eligibleMovement = paceMotion.permitted();
        boolean actuallySprinting = naturalSprintOpportunity;
        // Horizontal intent longer than 0.001, or any vertical intent, counts as pressing to move.
        boolean locomotionPressure = Math.hypot(paceMotion.intentX(), paceMotion.intentZ()) > 0.001
                || paceMotion.verticalIntent();
        boolean verifiedSwim = player.isSwimming();
        ReferenceStaminaRules.Movement referenceMovement = ReferenceStaminaRules.movement(
                actuallySprinting, verifiedSwim, eligibleMovement && player.isInWater(),
                eligibleMovement && player.isCrouching(), player.onGround(),
                locomotionPressure);
        // The delay of at least 1 makes the regeneration branch below count the delay down instead
        // of regenerating this tick.
        if (verifiedSwim) {
            editor.stamina -= ReferenceStaminaRules.swimSprintExtraCost(armor.weight());
            editor.staminaRegenDelay = Math.max(editor.staminaRegenDelay, 1);
        } else if (referenceMovement == ReferenceStaminaRules.Movement.WATER_MOVING) {
            if (editor.stamina > 0.0F) {
                // Moving in water costs 0.075 per tick, floored at zero, and is skipped when
                // stamina is already empty.
                editor.stamina = Math.max(0.0F, editor.stamina - 0.075F);
                editor.staminaRegenDelay = Math.max(editor.staminaRegenDelay, 1);
            }
        }
        // Endurance Pace adjusts the stamina change caused by this tick's movement.
        editor.stamina = EndurancePaceRules.afterMovement(staminaBeforePace, editor.stamina,
                pace.rank(), paceMotion, actuallySprinting, verifiedSwim);
        int unlockedLoadSlots = LoadBalanceSkillService.unlockedExtraSlots(player);
        // Abandons the tick if the slot count is negative, if the attached state was replaced, or
        // if armor no longer matches the cached protection used above.
        if (unlockedLoadSlots < 0 || player.getData(ModAttachments.SURVIVAL_STATE) != committedState
                || !armor.equals(ArmorCache.get(player))) return;
        BackpackStorage.Snapshot backpack = BackpackStorage.read(player);
        float load = 0.0F;
        if (backpack.usable()) {
            // Only the 18 backpack slots are checked, and an unusable backpack adds no load.
            boolean[] occupiedBackpack = new boolean[18];
            for (int i = 0; i < occupiedBackpack.length; i++) {
                occupiedBackpack[i] = !backpack.item(i).isEmpty();
            }
            load = LoadBalanceRules.overload(
                    LoadBalanceRules.occupiedLocked(occupiedBackpack, unlockedLoadSlots));
        }
        // Example: load 2 costs 0.06 stamina per tick. The cost reaches its cap of 0.16 at load
        // 5.33 and above.
        if (load > 0.0F) editor.stamina -= Math.min(0.16F, load * 0.03F);

        // The configured drains are per second and are divided by 20 for one tick. Body weight is
        // passed as 0, so the load multiplier stays 1.
        SurvivalMath.DrainRates drains = SurvivalMath.drains(
                (float) SurvivalConfig.BASE_HYDRATION_DRAIN.get().doubleValue() / 20.0F,
                (float) SurvivalConfig.BASE_FULLNESS_DRAIN.get().doubleValue() / 20.0F,
                heatDrain, coldDrain, 0.0F);
        editor.hydration -= drains.hydration();
        editor.fullness -= drains.fullness();
        // The environment's radiation rate adds every tick, and a radiation badge hazard adds 0.02
        // per unit of harmful exposure.
        editor.radiation += environment.radiationRate();
        if (badgeHazard.hazard().orElse(null) == BadgeType.RADIATION) {
            editor.radiation += 0.02F * badgeHazard.harmfulExposure();
        }
        if (badgeHazard.hazard().orElse(null) == BadgeType.SMOKE) {
            editor.stamina -= 0.015F * badgeHazard.harmfulExposure();
        }
        // Smell decays by 0.002 per tick and never goes below zero.
        editor.smell = Math.max(0.0F, editor.smell - 0.002F);
        // The ratios use the values after this tick's drains, so the blockage reflects the new
        // levels.
        float hydrationRatio = editor.hydration / editor.maxHydration;
        float fullnessRatio = editor.fullness / editor.maxFullness;
        float blockageFraction = StaminaBlockage.fraction(hydrationRatio, fullnessRatio);
        float usableStaminaCeiling = ReferenceStaminaRules.usableMaximum(
                effectiveMaximum, editor.maxStamina, blockageFraction);
        // Stamina above the blocked ceiling is cut down to it, and stamina at or below zero also
        // stops sprinting.
        if (editor.stamina > usableStaminaCeiling) editor.stamina = usableStaminaCeiling;
        if (editor.stamina <= 0.0F) player.setSprinting(false);
        // While a delay is pending, regeneration is skipped and the delay counts down by one per
        // tick.
        if (editor.staminaRegenDelay > 0) {
            editor.staminaRegenDelay--;
        } else if (editor.stamina < usableStaminaCeiling) {
            // Any status whose id path contains "injury" applies the same 0.35 penalty as a body
            // injury.
            float injury = BodyInjuryService.afflicted(player, committedState) || editor.statuses.stream()
                    .anyMatch(status -> status.id().getPath().contains("injury")) ? 0.35F : 0.0F;
            // Passing 1.0 for both ratios fixes the resource factor at 1, and the temperature
            // drain fills the altitude slot. Example: injury 0.35, armor weight 6 and no drain
            // give 0.65 × 0.8 = 0.52.
            float regenMultiplier = SurvivalMath.regenerationMultiplier(
                    1.0F, 1.0F, injury, armor.weight(),
                    Math.max(heatDrain, coldDrain));
            float nonGunRegenMultiplier = 1.0F + NonGunSpecialBookRuntime.staminaRegenerationBonus(player);
            float basePerSecond = ReferenceStaminaRules.recoveryFactor(referenceMovement,
                    ReferenceStaminaRules.starving(fullnessRatio));
            // Example: a recovery factor of 1, no bonuses and a multiplier of 0.52 give 0.26,
            // capped to the room left below the ceiling.
            float amount = Math.min(usableStaminaCeiling - editor.stamina,
                    0.5F * (1.0F + armor.staminaEfficiency() + timedEffects.staminaRegeneration())
                            * regenMultiplier * nonGunRegenMultiplier * basePerSecond);
            ServerLevel authoritativeRecoveryLevel = player.level();
            MinecraftServer authoritativeServer = authoritativeRecoveryLevel.getServer();
            // Creative players get no ranks, which is passed on as an empty rank below.
            Optional<CharacterSkillRanks.Snapshot> authoritativeRanks =
                    player.getAbilities().instabuild ? Optional.empty()
                            : CharacterProgressionApi.skillRanksSnapshot(
                                    authoritativeServer, player.getUUID());
            // After the rank lookup, the player and the state are checked again by identity. Any
            // change abandons the tick with nothing published.
            if (!authoritativeServer.isSameThread() || player.isRemoved() || !player.isAlive()
                    || player.isSpectator()
                    || player.level() != authoritativeRecoveryLevel
                    || authoritativeServer.getPlayerList().getPlayer(player.getUUID()) != player
                    || !player.hasData(ModAttachments.SURVIVAL_STATE)
                    || player.getData(ModAttachments.SURVIVAL_STATE) != committedState) {
                return;
            }
            // Passes the capped amount, the ceiling, the optional Measured Needs rank and the
            // configured hydration and fullness costs to RestorationNeedsRules, which updates the
            // editor.
            RestorationNeedsRules.restore(editor, amount, usableStaminaCeiling,
                    authoritativeRanks.isPresent()
                            ? OptionalInt.of(authoritativeRanks.orElseThrow()
                                    .rank(CharacterSkillRanks.Role.MEASURED_NEEDS))
                            : OptionalInt.empty(),
                    SurvivalConfig.STAMINA_RECOVERY_HYDRATION_COST.get().floatValue(),
                    SurvivalConfig.STAMINA_RECOVERY_FULLNESS_COST.get().floatValue());
        }

        boolean cityCombatCurrent = cityCombatSprint == null || cityCombatSprint.current();
        // prepare applies the staged disease and injury changes to the editor, and a refusal
        // abandons the tick.
        if (!cityCombatCurrent || !diseasePrepared.prepare(editor) || !injuryPrepared.prepare(editor)) return;
        // Status timers advance by exactly one tick, and only on ticks that reach publishing.
        editor.tickStatuses(1);
        SurvivalState after = editor.build();
        if (!diseasePrepared.current() || !injuryPrepared.current()
                || !(cityCombatSprint == null || cityCombatSprint.current())) {
            // Another change won the race this tick; keep it instead of overwriting it.
            return;
        }
        // Publishes a new state object, so identity checks elsewhere treat it as a replacement.
        player.setData(ModAttachments.SURVIVAL_STATE, after);
        // Runs after publishing, so it works against the state just attached.
        HealingReserveService.tick(player);
        // Every 80 game ticks, each need at its limit deals 1 damage. The limits are hydration or
        // fullness at or below zero, and effective body temperature (taken at the start of the
        // tick) at or above 40.5 or at or below 34.0.
        if (gameTime % 80L == 0L) {
            if (editor.hydration <= 0.0F) player.hurtServer(player.level(), player.damageSources().dryOut(), 1.0F);
            if (editor.fullness <= 0.0F) player.hurtServer(player.level(), player.damageSources().starve(), 1.0F);
            if (temperature >= 40.5F) player.hurtServer(player.level(), player.damageSources().onFire(), 1.0F);
            if (temperature <= 34.0F) player.hurtServer(player.level(), player.damageSources().freeze(), 1.0F);
        }
        // Syncs whatever is attached now, which may already differ from the published state after
        // the reserve and damage steps.
        SurvivalState current = player.getExistingDataOrNull(ModAttachments.SURVIVAL_STATE);
        if (current != null) SurvivalNetworking.syncIfChanged(player, current);
        // Steady Healing runs last and only on ticks that got this far, so an abandoned step also
        // skips its pulse.
        SteadyHealingService.tick(player);
    }

    /**
     * Drops the leaving player's entries from every per-player cache. Steady Healing's forget
     * removes its cursor only if it belongs to this player object.
     */
    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SteadyHealingService.forget(player);
        HealingReserveService.forget(player);
        EndurancePaceSkillService.forget(player);
        UUID id = player.getUUID(); SPRINT_EXHAUSTED.remove(id);
        SurvivalNetworking.forget(id); ENVIRONMENT.forget(id); ConsumableService.forget(id);
        ArmorCache.forget(id);
    }

    /**
     * Also resets the hazard and equipment profile managers along with the caches.
     */
    private static void clear() {
        SteadyHealingService.clear(); HealingReserveService.clear(); EndurancePaceSkillService.clear(); ENVIRONMENT.clear();
        ConsumableService.clear(); SurvivalNetworking.clear(); SPRINT_EXHAUSTED.clear();
        BadgeInventoryService.clear(); HazardRuntime.clear(); BadgeNetworking.clear();
        HazardProfileManager.reset(); EquipmentProfileManager.reset(); ArmorCache.clear();
    }
}
