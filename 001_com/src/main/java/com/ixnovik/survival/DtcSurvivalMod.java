/*
 * Sets the mod up at load time. The constructor takes the mod event bus and container from the
 * loader and registers the mod's registries and its mod-bus listeners. It then registers the
 * server and client config specs and installs every gameplay service on the global game event bus.
 * Services that share the mod bus take it as well, and one-off setup calls run last.
 */
package com.ixnovik.survival;

import com.ixnovik.survival.armor.ArmorCareService;
import com.ixnovik.survival.challenge.ChallengeRuntime;
import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.combat.SweepingBlowScope;
import com.ixnovik.survival.compat.ForeignSurvivalGuard;
import com.ixnovik.survival.compat.arsenal.ArsenalBookHooks;
import com.ixnovik.survival.config.SurvivalClientConfig;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.content.ContentLootModifiers;
import com.ixnovik.survival.engine.SurvivalEngine;
import com.ixnovik.survival.equipment.BackpackGroundPackagePickup;
import com.ixnovik.survival.equipment.BackpackLifecycle;
import com.ixnovik.survival.knowledge.KnowledgeCraftingIntegration;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.motor.MotorToolService;
import com.ixnovik.survival.network.SurvivalNetworking;
import com.ixnovik.survival.recovery.DeathRecoveryService;
import com.ixnovik.survival.recovery.RecoveryMarkerService;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModBlockEntities;
import com.ixnovik.survival.registry.ModBlocks;
import com.ixnovik.survival.registry.ModCreativeTabs;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.registry.ModMenus;
import com.ixnovik.survival.registry.ModRecipes;
import com.ixnovik.survival.registry.ModSounds;
import com.ixnovik.survival.respawn.DeathRespawnService;
import com.ixnovik.survival.respawn.DeathRespawnTickets;
import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.ixnovik.survival.specialbook.ThemedBookRuntime;
import com.ixnovik.survival.station.WorkbenchLockpickRelay;
import com.ixnovik.survival.tracking.TrailReadingService;
import com.ixnovik.survival.water.TapWaterService;
import com.ixnovik.survival.water.TapWaterSupply;
import com.ixnovik.survival.water.WaterIncidentLink;
import com.ixnovik.survival.water.WaterInteractionService;
import com.ixnovik.survival.water.WaterQuestService;
import com.ixnovik.survival.weaponmod.WeaponMods;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * B7 Survival mod entry point. The mod id and resource namespace are {@value #ID}.
 */
@Mod(DtcSurvivalMod.ID)
public final class DtcSurvivalMod {

    public static final String ID = "b7_survival";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge calls this once while constructing the mod, passing the mod bus for lifecycle and
     * registration events and the container that owns this mod's configs.
     */
    public DtcSurvivalMod(IEventBus modBus, ModContainer container) {
        // --- Registries --------------------------------------------------
        ModBlocks.register(modBus);
        ModDataComponents.register(modBus);
        ModAttachments.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        ModSounds.register(modBus);
        ModCreativeTabs.register(modBus);
        ModMenus.register(modBus);
        ModRecipes.register(modBus);
        ContentLootModifiers.SERIALIZERS.register(modBus);
        DeathRespawnTickets.register(modBus);
        // Method-reference listeners are only attached here; the event type comes from the
        // handler's parameter, and DtcDataMaps.register and SurvivalNetworking.register run later,
        // when the mod bus posts that event.
        modBus.addListener(DtcDataMaps::register);
        modBus.addListener(SurvivalNetworking::register);

        // --- Config ------------------------------------------------------
        container.registerConfig(ModConfig.Type.SERVER, SurvivalConfig.SPEC);
        // SERVER config is loaded with each world or server, while CLIENT config exists only on
        // the physical client, so gameplay rules belong in SurvivalConfig.
        container.registerConfig(ModConfig.Type.CLIENT, SurvivalClientConfig.SPEC);

        // --- Game-bus features -------------------------------------------
        IEventBus bus = NeoForge.EVENT_BUS;
        SurvivalEngine.install(bus);

        TrailReadingService.install(bus);

        // Special books; Arsenal hooks only when B7 Arsenal is loaded.
        NonGunSpecialBookRuntime.install(bus);
        ThemedBookRuntime.install(bus);
        // isLoaded is checked once, during construction, so ArsenalBookHooks is installed only in
        // that case and never later.
        if (ModList.get().isLoaded("b7_arsenal")) ArsenalBookHooks.install(bus);

        ArmorCareService.install(bus);

        HeavyAttackService.install(bus);
        // Takes no bus; it registers an area source directly instead of listening for events.
        SweepingBlowScope.registerAreaSource();

        // --- Tools & gear --------------------------------------------------
        MotorToolService.install(bus);
        // WeaponMods gets both buses, so it can register mod-bus handlers as well as gameplay
        // ones.
        WeaponMods.install(modBus, bus);

        // --- Water ---------------------------------------------------------
        WaterInteractionService.install(bus);
        TapWaterService.install(bus);
        // Like WaterIncidentLink below, this handler listens on the mod bus rather than the game
        // bus.
        modBus.addListener(TapWaterSupply::receive);
        WaterQuestService.install(bus);
        modBus.addListener(WaterIncidentLink::receive);

        // --- Backpacks -----------------------------------------------------
        BackpackLifecycle.install(bus);
        // Registered without a bus, unlike BackpackLifecycle above.
        BackpackGroundPackagePickup.register();

        // --- Death recovery ------------------------------------------------
        DeathRecoveryService.install(bus);
        DeathRespawnService.install(bus);
        RecoveryMarkerService.install(bus);

        // --- Knowledge-gated crafting --------------------------------------
        KnowledgeRecipeGateManager.install(bus);
        KnowledgeCraftingIntegration.install(bus);
        WorkbenchLockpickRelay.install(bus);

        ChallengeRuntime.install(bus);

        // Runs last, after every service above has been installed, and only from this constructor.
        ForeignSurvivalGuard.auditOnce();
    }

    /**
     * For example, id("canteen") yields the identifier b7_survival:canteen. Identifier rejects
     * paths that contain characters it does not allow.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(ID, path);
    }
}
