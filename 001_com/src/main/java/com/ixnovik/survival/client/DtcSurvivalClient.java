/*
 * Client-side entry point that wires the mod's client features into NeoForge when the game starts.
 * The constructor registers providers with the core mission, recovery and trail APIs, then adds
 * mod-bus listeners for screens, payloads, keys, GUI layers and renderers, and game-bus listeners
 * for ticks, input, HUD layer cancelling, inventory replacement and logout. Server payloads reach
 * the client through registerClientPayloads and are handed to client state holders, and logout
 * clears those same holders so no data carries into the next session. The only state kept here is
 * lastWaterRequestTick, which waterInput and logout share to throttle water requests.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.compat.arsenal.ArsenalBookClient;
import com.ixnovik.survival.config.SurvivalClientConfig;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.network.BadgeSyncPayload;
import com.ixnovik.survival.network.BowBookStartPayload;
import com.ixnovik.survival.network.DeathRespawnOfferPayload;
import com.ixnovik.survival.network.DirectDrinkProgressPayload;
import com.ixnovik.survival.network.HazardProfileSyncPayload;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload;
import com.ixnovik.survival.network.KnowledgeCatalogPayload;
import com.ixnovik.survival.network.MotorStatePayload;
import com.ixnovik.survival.network.OpenCharacterPayload;
import com.ixnovik.survival.network.RecoveryMarkerPayload;
import com.ixnovik.survival.network.SurvivalSyncPayload;
import com.ixnovik.survival.network.SurvivorSenseResultPayload;
import com.ixnovik.survival.network.TrailReadingPayload;
import com.ixnovik.survival.network.WaterInteractionPayload;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModBlockEntities;
import com.ixnovik.survival.registry.ModMenus;
import com.ixnovik.survival.registry.ModTags;
import com.ixnovik.survival.station.StationKind;
import com.ixnovik.survival.station.client.StationLayers;
import com.ixnovik.survival.station.client.StationRenderer;

import de.ixvenia.dtccore.api.HygieneApi;
import de.ixvenia.dtccore.api.MissionTrackerApi;
import de.ixvenia.dtccore.api.RecoveryRadarApi;
import de.ixvenia.dtccore.api.TrailRadarApi;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.event.RenderGuiLayerEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;

/**
 * Restricted to Dist.CLIENT, so this class and the client-only classes it references are
 * constructed only on a physical client.
 */
@Mod(value = "b7_survival", dist = Dist.CLIENT)
public final class DtcSurvivalClient {
    /**
     * Package-visible so other client classes can file their key mappings under it; registerKeys
     * registers the category before any of them add mappings.
     */
    static final KeyMapping.Category CATEGORY = new KeyMapping.Category(DtcSurvivalMod.id("survival"));
    /**
     * Game time of the last WaterInteractionPayload sent. Long.MIN_VALUE serves as the "none yet"
     * value because no real game time equals it, so the first request is never throttled.
     */
    private static long lastWaterRequestTick = Long.MIN_VALUE;

    /**
     * Listeners at the same priority fire in registration order, so each PostApocalypticUiTheme
     * handler runs before the matching PostApocalypticUiLayout handler. KeyArbiter.keyInput and
     * InventoryKeyGuard.clientTick are raised to HIGHEST so they run before default-priority
     * listeners of the same events. InventoryKeyGuard.screenKeyPressed is set to LOW so it runs
     * after them.
     */
    public DtcSurvivalClient(IEventBus modBus, ModContainer container) {
        // The mission tracker asks this supplier whether to draw, so the mission HUD hides
        // together with the survival HUD.
        MissionTrackerApi.registerHudConsumer("b7_survival", DtcSurvivalClient::missionHudVisible);
        RecoveryRadarApi.registerProvider("b7_survival", ClientRecoveryMarkers::markers);
        TrailRadarApi.registerProvider("b7_survival", ClientTrailReading::view);
        modBus.addListener(DtcSurvivalClient::registerScreens);
        modBus.addListener(WaterQuestClient::sendRadarProvider);
        ClientWorkbenchScreens.install(modBus);
        modBus.addListener(DtcSurvivalClient::registerClientPayloads);
        modBus.addListener(DtcSurvivalClient::registerKeys);
        modBus.addListener(DtcSurvivalClient::registerGuiLayers);
        modBus.addListener(DtcSurvivalClient::registerRenderers);
        modBus.addListener(DtcSurvivalClient::registerLayers);
        modBus.addListener(DtcSurvivalHud::addReloadListeners);
        NeoForge.EVENT_BUS.addListener(DtcSurvivalClient::clientTick);
        NeoForge.EVENT_BUS.addListener(SurvivorSenseClient::clientTick);
        NeoForge.EVENT_BUS.addListener(DtcSurvivalClient::waterInput);
        NeoForge.EVENT_BUS.addListener(DtcSurvivalClient::cancelVanillaSurvivalLayers);
        NeoForge.EVENT_BUS.addListener(DtcSurvivalClient::replaceInventory);
        NeoForge.EVENT_BUS.addListener(DtcSurvivalClient::logout);
        ForeignChatNotices.install(NeoForge.EVENT_BUS);
        NeoForge.EVENT_BUS.addListener(DeathRespawnClient::cloned);
        NeoForge.EVENT_BUS.addListener(ClientTrailReading::cloned);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiTheme::initScreen);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiLayout::initScreen);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiLayout::beforeScreenFrame);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiTheme::renderScreenBackground);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiLayout::renderBackground);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiTheme::finishScreenFrame);
        NeoForge.EVENT_BUS.addListener(PostApocalypticUiLayout::finishScreenFrame);
        NeoForge.EVENT_BUS.addListener(DtcItemTooltips::append);
        BookTooltipPresentation.install(modBus, NeoForge.EVENT_BUS);
        NeoForge.EVENT_BUS.addListener(InventoryBulkControls::addButtons);
        NeoForge.EVENT_BUS.addListener(InventoryBulkControls::keyPressed);
        NeoForge.EVENT_BUS.addListener(InventoryBulkControls::renderNotice);
        NeoForge.EVENT_BUS.addListener(DtcMenuTabs::addTabs);
        NeoForge.EVENT_BUS.addListener(DtcMenuTabs::screenKeyPressed);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, KeyArbiter::keyInput);
        NeoForge.EVENT_BUS.addListener(KeyArbiter::clientTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, InventoryKeyGuard::clientTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, InventoryKeyGuard::screenKeyPressed);
        NeoForge.EVENT_BUS.addListener(SelectedItemActionControls::keyPressed);
        NeoForge.EVENT_BUS.addListener(LootItemSelection::mousePressed);
        NeoForge.EVENT_BUS.addListener(LootItemActionPanel::render);
        HeavyAttackClient.install(NeoForge.EVENT_BUS);
        MotorToolClient.install(modBus, NeoForge.EVENT_BUS);
        WeaponModClient.install(modBus, NeoForge.EVENT_BUS);
        // ArsenalBookClient is installed only when the b7_arsenal mod is present, so its listeners
        // never run without it.
        if (ModList.get().isLoaded("b7_arsenal")) {
            ArsenalBookClient.install(modBus, NeoForge.EVENT_BUS);
        }
        DtcMenuFeedingScene.install(modBus, NeoForge.EVENT_BUS);
    }

    /**
     * All four checks must hold: a player exists, ClientSurvivalState.view() is non-null, the HUD
     * is not hidden, and HUD_ENABLED is on. If any one fails, the mission HUD is hidden.
     */
    private static boolean missionHudVisible() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && ClientSurvivalState.view() != null
                && !client.gui.hud.isHidden() && SurvivalClientConfig.HUD_ENABLED.get();
    }

    /**
     * Each factory casts the generic menu to its concrete class. The cast holds only while each
     * menu type keeps producing that class.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.CHARACTER.get(), (menu, inventory, title) ->
                new DtcCharacterScreen(menu, inventory, title));
        event.register(ModMenus.RECOVERY_BACKPACK.get(), (menu, inventory, title) ->
                new RecoveryBackpackScreen(menu, inventory, title));
        event.register(ModMenus.STATION.get(), (menu, inventory, title) ->
                new StationScreen(menu, inventory, title));
    }

    /**
     * Handlers wrapped in context.enqueueWork defer their work through the context. The others
     * call accept directly inside the handler, so switching a payload between the two styles
     * changes when its state update happens relative to queued work.
     */
    private static void registerClientPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(DeathRespawnOfferPayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> DeathRespawnClient.accept(payload, context)));
        event.register(TrailReadingPayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> ClientTrailReading.accept(payload, context)));
        event.register(RecoveryMarkerPayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> ClientRecoveryMarkers.accept(payload, context)));
        event.register(SurvivalSyncPayload.TYPE, (payload, context) -> ClientSurvivalState.accept(payload));
        event.register(BadgeSyncPayload.TYPE, (payload, context) -> ClientBadgeState.accept(payload));
        event.register(HazardProfileSyncPayload.TYPE, (payload, context) -> ClientHazardProfileState.accept(payload));
        event.register(KnowledgeCatalogPayload.TYPE, (payload, context) -> ClientKnowledgeCatalogState.accept(payload));
        event.register(ItemRecipeResponsePayload.TYPE, (payload, context) -> DtcItemRecipesScreen.accept(payload));
        event.register(DirectDrinkProgressPayload.TYPE, (payload, context) -> ClientSurvivalState.acceptDrink(payload));
        event.register(HeavyAttackFeedbackPayload.TYPE, (payload, context) -> HeavyAttackClient.accept(payload));
        event.register(MotorStatePayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> MotorToolClient.accept(payload)));
        event.register(BowBookStartPayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> BowBookClientUse.accept(payload, context)));
        event.register(SurvivorSenseResultPayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> SurvivorSenseClient.accept(payload)));
    }

    /**
     * The category is registered first because mappings that the helper classes add refer to
     * CATEGORY.
     */
    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        InventoryBulkControls.registerKeys(event);
        DtcMenuTabs.registerKeys(event);
        SelectedItemActionControls.registerKeys(event);
        SurvivorSenseClient.registerKeys(event);
        MotorToolClient.registerKeys(event);
    }

    /**
     * Both layers are placed relative to vanilla layers: survival_status draws above the
     * contextual info bar and survivor_sense above the crosshair. Only survivor_sense receives the
     * partial tick, for smooth motion between ticks.
     */
    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                DtcSurvivalMod.id("survival_status"),
                (graphics, deltaTracker) -> DtcSurvivalHud.render(graphics)
        );
        event.registerAbove(
                VanillaGuiLayers.CROSSHAIR,
                DtcSurvivalMod.id("survivor_sense"),
                (graphics, deltaTracker) -> SurvivorSenseClient.render(
                        graphics,
                        deltaTracker.getGameTimeDeltaPartialTick(false)
                )
        );
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.PLACED_PUBLICATION.get(), PlacedPublicationRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STATION.get(), StationRenderer::new);
    }

    /**
     * One layer definition is registered per StationKind, so a new kind gets its model layer with
     * no change here. The same StationRenderer.layer(kind) key must be used when the renderer
     * bakes it.
     */
    private static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (StationKind kind : StationKind.values()) {
            event.registerLayerDefinition(
                    StationRenderer.layer(kind),
                    () -> StationLayers.create(kind.id())
            );
        }
    }

    /**
     * Runs after every client tick, including ticks with no world loaded, so each called tick
     * method has to tolerate a missing player or level.
     */
    private static void clientTick(ClientTickEvent.Post event) {
        DtcMenuTabs.clientTick();
        BowBookClientUse.tick();
        ClientTrailReading.tick();
    }

    /**
     * Only use-item triggers are handled; attack and pick-block triggers pass through untouched.
     * When a water hand applies, vanilla use is cancelled and the arm swing is suppressed, so the
     * action happens only through the payload.
     */
    private static void waterInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft client = Minecraft.getInstance();
        // A non-null hand implies client.level was non-null inside waterInteractionHand, which
        // makes the level access on the next check safe once the hand == null test short-circuits.
        InteractionHand hand = waterInteractionHand(client);
        // at most one water request per game tick
        if (hand == null || event.getHand() != hand || client.level.getGameTime() == lastWaterRequestTick) {
            return;
        }
        // Recording the tick before sending means a second trigger in the same tick is dropped.
        // For example, if main-hand and off-hand triggers both fire at game time 1200, only the
        // first sends.
        lastWaterRequestTick = client.level.getGameTime();
        ClientPacketDistributor.sendToServer(new WaterInteractionPayload(hand));
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Returns the hand that should start a water interaction, or null. It requires a player, level
     * and connection, a sneaking player, and a crosshair on a block.
     */
    static InteractionHand waterInteractionHand(Minecraft client) {
        if (client.player == null || client.level == null || client.getConnection() == null || !client.player.isShiftKeyDown()
                || !(client.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        ItemStack main = client.player.getMainHandItem();
        ItemStack off = client.player.getOffhandItem();
        // prefer the hand holding a bloody butchering tool, otherwise the main hand
        InteractionHand hand = HygieneApi.isButcheringToolBloody(main) ? InteractionHand.MAIN_HAND
                : HygieneApi.isButcheringToolBloody(off) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Examples: an empty main hand aimed at water gives MAIN_HAND. A stone in the main hand
        // with a bloody tool in the off hand gives OFF_HAND. A stone in the main hand with nothing
        // bloody is rejected just below.
        ItemStack stack = client.player.getItemInHand(hand);
        // Only an empty hand or a bloody butchering tool qualifies; any other item leaves normal
        // item use alone.
        if (!stack.isEmpty() && !HygieneApi.isButcheringToolBloody(stack)) {
            return null;
        }
        // The fluid-state check also matches waterlogged blocks. Tagged sinks, toilets, basins and
        // baths count, as does any block with a WATER_SOURCE data-map entry.
        BlockState state = client.level.getBlockState(hit.getBlockPos());
        boolean source = state.getFluidState().is(FluidTags.WATER)
                || state.is(ModTags.WATER_SINKS)
                || state.is(ModTags.WATER_TOILETS)
                || state.is(ModTags.WATER_BASINS)
                || state.is(ModTags.WATER_BATHS)
                || BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock()).getData(DtcDataMaps.WATER_SOURCE) != null;
        return source ? hand : null;
    }

    /**
     * Does nothing until survival state is synced and the HUD is enabled, so vanilla layers stay
     * visible otherwise. While the death screen shows, it hides the hotbar, item name, effects and
     * info-bar layers and returns early.
     */
    private static void cancelVanillaSurvivalLayers(RenderGuiLayerEvent.Pre event) {
        if (ClientSurvivalState.view() == null || !SurvivalClientConfig.HUD_ENABLED.get()) return;
        Identifier layer = event.getName();
        if (DtcSurvivalHud.deathScreenShown(Minecraft.getInstance())
                && (layer.equals(VanillaGuiLayers.HOTBAR)
                || layer.equals(VanillaGuiLayers.SELECTED_ITEM_NAME)
                || layer.equals(VanillaGuiLayers.EFFECTS)
                || layer.equals(VanillaGuiLayers.CONTEXTUAL_INFO_BAR)
                || layer.equals(VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND))) {
            event.setCanceled(true);
            return;
        }
        // Health, armor, food and experience layers are always hidden while the survival HUD is
        // active.
        if (layer.equals(VanillaGuiLayers.PLAYER_HEALTH)
                || layer.equals(VanillaGuiLayers.ARMOR_LEVEL)
                || layer.equals(VanillaGuiLayers.FOOD_LEVEL)
                || layer.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)) {
            event.setCanceled(true);
        }
        // The effects layer is hidden only if DtcEffectStrip reported drawing on the previous
        // frame, so the switch lags by one frame when the strip appears or disappears.
        if (layer.equals(VanillaGuiLayers.EFFECTS) && DtcEffectStrip.shownLastFrame()) {
            event.setCanceled(true);
        }
    }

    /**
     * Because && binds tighter than ||, the first clause reads "neither survival nor creative
     * inventory". The method also returns early with no player, no connection, or the replacement
     * config off.
     */
    private static void replaceInventory(ScreenEvent.Opening event) {
        Minecraft client = Minecraft.getInstance();
        if (!(event.getNewScreen() instanceof InventoryScreen) && !(event.getNewScreen() instanceof CreativeModeInventoryScreen)
                || client.player == null || client.getConnection() == null || !SurvivalConfig.REPLACE_VANILLA_INVENTORY.get()) {
            return;
        }
        if (DtcMenuTabs.isCreativeAvailable()) {
            // Any other open container menu is closed first, so the creative screen does not open
            // over a menu that is still active.
            if (client.player.containerMenu != client.player.inventoryMenu) {
                client.player.closeContainer();
            }
            event.setNewScreen(new DtcCreativeScreen());
        } else {
            // Without creative access, the vanilla inventory is cancelled outright and the server
            // is asked via OpenCharacterPayload. Whatever screen appears comes from the server's
            // reply.
            event.setCanceled(true);
            ClientPacketDistributor.sendToServer(new OpenCharacterPayload());
        }
    }

    /**
     * Clears every client-side holder filled by payloads or session use. A holder added later
     * needs its clear call here, or its data survives into the next server.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientSurvivalState.clear();
        ClientRecoveryMarkers.clear();
        ClientTrailReading.clear();
        DeathRespawnClient.clear();
        ClientBadgeState.clear();
        ClientHazardProfileState.clear();
        ClientKnowledgeCatalogState.clear();
        ClientKnowledgeTracker.clear();
        DtcKnowledgeScreen.resetSessionState();
        HeavyAttackClient.clear();
        MotorToolClient.clear();
        BowBookClientUse.clear();
        SurvivorSenseClient.clear();
        WaterQuestClient.clear();
        // Resetting to the sentinel keeps a matching game time on the next world from blocking its
        // first water request.
        lastWaterRequestTick = Long.MIN_VALUE;
    }
}
