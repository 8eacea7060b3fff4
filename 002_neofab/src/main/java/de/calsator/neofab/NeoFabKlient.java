/*
 * Connects Fabric client callbacks to NeoForge-style events posted on the global Bus. At client
 * start it runs the shared NeoFab setup, then posts one-time registration events in a fixed order.
 * Results that subscribers leave behind are read back right after each post and handed to Fabric,
 * such as the payload handlers in Netz.KLIENT, the decorations in
 * RegisterItemDecorationsEvent.ALLE and the ordered reload listeners. Ongoing callbacks for ticks,
 * chunks, entities, screens, HUD and level rendering are wrapped in event objects. Where Fabric
 * asks whether to go on, a canceled event becomes false. Many hooks first check bus.hat, so no
 * event object is built when nobody listens.
 */
package de.calsator.neofab;

import com.google.common.collect.ImmutableList;

import de.calsator.neofab.fml.event.lifecycle.FMLClientSetupEvent;
import de.calsator.neofab.fml.event.lifecycle.FMLLoadCompleteEvent;
import de.calsator.neofab.neoforge.client.event.AddClientReloadListenersEvent;
import de.calsator.neofab.neoforge.client.event.ClientChatReceivedEvent;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.ExtractLevelRenderStateEvent;
import de.calsator.neofab.neoforge.client.event.ModelEvent;
import de.calsator.neofab.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import de.calsator.neofab.neoforge.client.event.RegisterColorHandlersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import de.calsator.neofab.neoforge.client.event.RegisterFluidModelsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterItemDecorationsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterItemModelsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.event.RegisterParticleProvidersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import de.calsator.neofab.neoforge.client.event.RegisterRenderPipelinesEvent;
import de.calsator.neofab.neoforge.client.event.RegisterSelectItemModelPropertyEvent;
import de.calsator.neofab.neoforge.client.event.RegisterSpecialModelRendererEvent;
import de.calsator.neofab.neoforge.client.event.RegisterSpriteSourcesEvent;
import de.calsator.neofab.neoforge.client.event.RenderGuiEvent;
import de.calsator.neofab.neoforge.client.event.RenderGuiLayerEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.event.SubmitCustomGeometryEvent;
import de.calsator.neofab.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.tick.LevelTickEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ExtractItemDecorationsCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.client.renderer.item.properties.select.SelectItemModelProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.slf4j.LoggerFactory;

/** Client-Einstieg: startet den gemeinsamen {@link NeoFab}-Teil und leitet Fabric-Rückrufe
 *  als NeoForge-Ereignisse an den {@link Bus} weiter. */
public final class NeoFabKlient implements ClientModInitializer {

    /** Vanilla-HUD-Ebenen, die einzeln in {@code RenderGuiLayerEvent} gehüllt werden. */
    static final Identifier[] HUD_EBENEN = {
        VanillaHudElements.MISC_OVERLAYS,
        VanillaHudElements.CROSSHAIR,
        VanillaHudElements.SPECTATOR_MENU,
        VanillaHudElements.HOTBAR,
        VanillaHudElements.ARMOR_BAR,
        VanillaHudElements.HEALTH_BAR,
        VanillaHudElements.FOOD_BAR,
        VanillaHudElements.AIR_BAR,
        VanillaHudElements.MOUNT_HEALTH,
        VanillaHudElements.INFO_BAR,
        VanillaHudElements.EXPERIENCE_LEVEL,
        VanillaHudElements.HELD_ITEM_TOOLTIP,
        VanillaHudElements.SPECTATOR_TOOLTIP,
        VanillaHudElements.MOB_EFFECTS,
        VanillaHudElements.BOSS_BAR,
        VanillaHudElements.SLEEP,
        VanillaHudElements.DEMO_TIMER,
        VanillaHudElements.SCOREBOARD,
        VanillaHudElements.OVERLAY_MESSAGE,
        VanillaHudElements.TITLE_AND_SUBTITLE,
        VanillaHudElements.CHAT,
        VanillaHudElements.PLAYER_LIST,
        VanillaHudElements.SUBTITLES
    };

    /** Liest das statische Feld {@code ID_MAPPER} der angegebenen Klasse per Reflexion. */
    @SuppressWarnings("unchecked")
    static <T> T zuordnung(Class<?> klasse) {
        // getDeclaredField sees only fields the given class declares itself, not inherited ones.
        // setAccessible lets a private field be read, and get(null) works because the field is
        // static.
        try {
            var feld = klasse.getDeclaredField("ID_MAPPER");
            feld.setAccessible(true);
            // The cast to T is unchecked here, so a caller expecting the wrong type only fails
            // with a ClassCastException where it uses the result.
            return (T) feld.get(null);
        } catch (ReflectiveOperationException ausnahme) {
            // Any reflective failure, such as a missing field or denied access, is rethrown
            // unchecked. Client start then aborts instead of posting a registration event with no
            // mapper.
            throw new IllegalStateException("ID_MAPPER in " + klasse.getName(), ausnahme);
        }
    }

    /**
     * Entry point called once by Fabric. The order matters because most registration events are
     * posted and their collected results are consumed immediately afterwards, so anything a
     * subscriber adds after that point is not seen.
     */
    @Override
    public void onInitializeClient() {
        // Common setup runs before any client event is posted, so client subscribers can rely on
        // it having happened.
        NeoFab.start();
        var bus = Bus.GLOBAL;

        // Netz: registrierte Klient-Handler bei Fabric anmelden.
        bus.post(new RegisterClientPayloadHandlersEvent());
        // Netz.KLIENT is read only after RegisterClientPayloadHandlersEvent has been posted, so
        // handlers added during that post are registered with Fabric. Handlers added later are
        // never registered.
        for (var eintrag : Netz.KLIENT.entrySet()) {
            empfangen(eintrag.getKey(), eintrag.getValue());
        }

        // Einmalige Registrierungsereignisse beim Start.
        bus.post(new RegisterKeyMappingsEvent());
        bus.post(new RegisterMenuScreensEvent());
        // Die Bildschirme beim Spiel anmelden: öffnet der Server ein Menü dieses Typs, baut erzeugen seinen Bildschirm.
        for (var typ : RegisterMenuScreensEvent.ALLE.keySet()) {
            MenuScreens.register(typ, (menue, inventar, titel) -> RegisterMenuScreensEvent.erzeugen(typ, menue, inventar, titel));
        }
        bus.post(new RegisterParticleProvidersEvent());
        bus.post(new RegisterClientTooltipComponentFactoriesEvent());
        // The factories event is posted first, and only then is its erzeugen method hooked as
        // Fabric's tooltip component callback, so the factories are in place before the first
        // tooltip needs one.
        ClientTooltipComponentCallback.EVENT.register(RegisterClientTooltipComponentFactoriesEvent::erzeugen);
        bus.post(new EntityRenderersEvent.RegisterRenderers());
        bus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        bus.post(new RegisterGuiLayersEvent());
        // Each zuordnung call passes the static ID_MAPPER of the named vanilla class to the event
        // as its target. If a class lacks that field, start fails at this point.
        bus.post(new RegisterItemModelsEvent(zuordnung(ItemModels.class)));
        bus.post(new RegisterSpecialModelRendererEvent(zuordnung(SpecialModelRenderers.class)));
        bus.post(new RegisterConditionalItemModelPropertyEvent(zuordnung(ConditionalItemModelProperties.class)));
        bus.post(new RegisterRangeSelectItemModelPropertyEvent(zuordnung(RangeSelectItemModelProperties.class)));
        bus.post(new RegisterSelectItemModelPropertyEvent(zuordnung(SelectItemModelProperties.class)));
        bus.post(new RegisterSpriteSourcesEvent(zuordnung(SpriteSources.class)));
        bus.post(new RegisterRenderStateModifiersEvent());
        bus.post(new RegisterClientExtensionsEvent());

        // RenderGuiEvent vor bzw. nach allen HUD-Elementen; jede Vanilla-Ebene wird mit RenderGuiLayerEvent umhüllt.
        HudElementRegistry.addFirst(Identifier.fromNamespaceAndPath("b7_neofab", "gui_vor"),
            (grafik, tracker) -> { if (bus.hat(RenderGuiEvent.Pre.class)) bus.post(new RenderGuiEvent.Pre(grafik, tracker)); });
        // addFirst and addLast put the Pre and Post GUI events around all other HUD elements. Both
        // use identifiers in the b7_neofab namespace.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("b7_neofab", "gui_nach"),
            (grafik, tracker) -> { if (bus.hat(RenderGuiEvent.Post.class)) bus.post(new RenderGuiEvent.Post(grafik, tracker)); });
        // Every vanilla layer listed in HUD_EBENEN is replaced by a wrapper that keeps the
        // previous element. Layers not in the array are not wrapped and fire no layer events.
        for (var ebene : HUD_EBENEN) {
            // The NeoForge layer id is computed once per layer, outside the render lambda, so each
            // frame reuses it.
            var layerId = VanillaGuiLayers.neoforge(ebene);
            HudElementRegistry.replaceElement(ebene, vorherig -> (grafik, tracker) -> {
                // bus.hat short-circuits: with no Pre listener nothing is posted and the layer
                // draws. If a Pre listener cancels, both the original layer and the Post event are
                // skipped for that frame.
                if (bus.hat(RenderGuiLayerEvent.Pre.class)
                    && bus.post(new RenderGuiLayerEvent.Pre(layerId, grafik, tracker)).isCanceled()) {
                    return;
                }
                // vorherig is the element that was registered before the replacement, so vanilla
                // or earlier-mod rendering still runs inside the wrapper.
                vorherig.extractRenderState(grafik, tracker);
                if (bus.hat(RenderGuiLayerEvent.Post.class)) bus.post(new RenderGuiLayerEvent.Post(layerId, grafik, tracker));
            });
        }

        // Modellregistrierung: eigenständige Modelle und Lader.
        ModelLoadingPlugin.register(ladekontext -> bus.post(new ModelEvent.RegisterStandalone(ladekontext)));
        // The loader table in Modelle.LADER is handed to subscribers directly, at start, rather
        // than inside the model-loading plugin above.
        bus.post(new ModelEvent.RegisterLoaders(Modelle.LADER));

        bus.post(new RegisterColorHandlersEvent.ColorResolvers(ImmutableList.builder()));

        // Item-Dekorationen nur einhängen, wenn welche registriert wurden.
        bus.post(new RegisterItemDecorationsEvent(RegisterItemDecorationsEvent.ALLE));
        // The check runs after the post, so the per-stack decoration callback is only registered
        // when subscribers added at least one entry. Otherwise items pay no lookup cost.
        if (!RegisterItemDecorationsEvent.ALLE.isEmpty()) {
            ExtractItemDecorationsCallback.EVENT.register((unter, schrift, stapel, x, y) -> {
                var dekorationen = RegisterItemDecorationsEvent.ALLE.get(stapel.getItem());
                // A stack whose item has no entry returns at once. Otherwise its decorations
                // render in list order at the same x and y.
                if (dekorationen == null) return;
                for (var dekoration : dekorationen) dekoration.render(unter, schrift, stapel, x, y);
            });
        }
        bus.post(new RegisterPictureInPictureRenderersEvent());
        bus.post(new RegisterFluidModelsEvent());
        bus.post(new RegisterRenderPipelinesEvent());
        // Client commands start after every registration event above has been posted.
        KlientBefehle.start();

        // Systemnachrichten lassen sich über das Ereignis unterdrücken.
        ClientReceiveMessageEvents.ALLOW_GAME.register((nachricht, overlay) -> !bus.hat(ClientChatReceivedEvent.System.class)
            || !bus.post(new ClientChatReceivedEvent.System(nachricht, overlay)).isCanceled());

        // Eigene Modelle asynchron laden und beim Laden je Kennung ersetzen.
        PreparableModelLoadingPlugin.register(
            (ladekontext, ausfuehrer) -> CompletableFuture.supplyAsync(() -> Modelle.eigeneModelle(ladekontext.resourceManager()), ausfuehrer),
            (geladen, ladekontext) -> {
                // The map loaded asynchronously on the given executor decides whether any modifier
                // is hooked at all. If it has an entry for id X, the model loaded for X is swapped
                // for it. Any id missing from the map keeps the model Fabric loaded.
                if (!geladen.isEmpty()) {
                    ladekontext.modifyModelOnLoad().register((modell, daten) -> geladen.getOrDefault(daten.id(), modell));
                }
            });

        // Was die Mods am Klienten angemeldet haben, für den Bericht des Starts.
        LoggerFactory.getLogger("NeoFab").info("Klient: {} Tasten, {} Menü-Bildschirme, HUD-Ebenen {}, {} Blockentity-Renderer, {} Modell-Ebenen, {} Klient-Pakete",
            KeyMappingHelper.registered().size(), RegisterMenuScreensEvent.ALLE.size(),
            HudElementRegistry.order().stream().filter(id -> !List.of("minecraft", "b7_neofab").contains(id.getNamespace())).toList(),
            EntityRenderersEvent.BLOCK_ENTITY_RENDERERS.size(), EntityRenderersEvent.LAYER_DEFINITIONS.size(), Netz.KLIENT.size());

        // Setup and load-complete are posted back to back, after all registration events, so
        // subscribers to them see fully populated registries.
        bus.post(new FMLClientSetupEvent());
        bus.post(new FMLLoadCompleteEvent());

        // Ticks und Chunks.
        ClientTickEvents.START_CLIENT_TICK.register(kontext -> bus.post(new ClientTickEvent.Pre()));
        // Client ticks carry no data. Level ticks pass the client level being ticked.
        ClientTickEvents.END_CLIENT_TICK.register(kontext -> bus.post(new ClientTickEvent.Post()));
        ClientTickEvents.START_LEVEL_TICK.register(welt -> bus.post(new LevelTickEvent.Pre(welt)));
        ClientTickEvents.END_LEVEL_TICK.register(welt -> bus.post(new LevelTickEvent.Post(welt)));
        ClientChunkEvents.CHUNK_LOAD.register((welt, chunk) -> bus.post(new ChunkEvent.Load(chunk, welt, false)));
        ClientChunkEvents.CHUNK_UNLOAD.register((welt, chunk) -> bus.post(new ChunkEvent.Unload(chunk, welt)));

        // The cast requires every client block entity to implement NeoFabBlockEntity. onLoad runs
        // for each one as it loads.
        ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.register((atom, welt) -> ((NeoFabBlockEntity) atom).onLoad());

        // Datenkarten vom Server empfangen und beim Trennen verwerfen.
        ClientPlayNetworking.registerGlobalReceiver(DatenKarten.Paket.TYP,
            (paket, kontext) -> DatenKarten.empfangen(paket, kontext.client().getConnection().registryAccess(), kontext.client().isLocalServer()));
        // Received data maps are dropped on disconnect. A second DISCONNECT listener further down
        // posts LoggingOut, so both run.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, klient) -> DatenKarten.abmelden());

        // Nur clientseitig geladene Tags melden.
        CommonLifecycleEvents.TAGS_LOADED.register((registries, fromServer) -> {
            // Tags are only reported when fromServer is true. isLocalServer lets listeners tell an
            // integrated server from a remote one.
            if (fromServer) bus.post(new TagsUpdatedEvent.ClientTagsLoaded(registries, Minecraft.getInstance().isLocalServer()));
        });

        // Neuladen-Lauscher in der gemeldeten Reihenfolge anmelden.
        var lauscherEreignis = bus.post(new AddClientReloadListenersEvent());
        // Listeners are chained pairwise in the order geordnet returns. For A, B and C this adds
        // the orderings A before B and B before C. The first listener gets no ordering because
        // vorigerId starts as null.
        Identifier vorigerId = null;
        for (var eintrag : lauscherEreignis.geordnet()) {
            ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(eintrag.getKey(), eintrag.getValue());
            if (vorigerId != null) ResourceLoader.get(PackType.CLIENT_RESOURCES).addListenerOrdering(vorigerId, eintrag.getKey());
            vorigerId = eintrag.getKey();
        }
        // Abhängigkeiten von Vanilla-Lauschern kann nur Fabrics Ressourcenlader einhalten.
        for (var paar : lauscherEreignis.fremdeAbhaengigkeiten()) {
            ResourceLoader.get(PackType.CLIENT_RESOURCES).addListenerOrdering(paar[0], paar[1]);
        }

        // Entitäten und Blockentitäten: Beitritt und Austritt.
        ClientEntityEvents.ENTITY_LOAD.register((entity, welt) -> {
            // On load the join event is posted before onAddedToLevel. On unload the order is
            // mirrored: onRemovedFromLevel runs first, then the leave event. Both casts require
            // every client entity to implement NeoFabEntity.
            if (bus.hat(EntityJoinLevelEvent.class)) bus.post(new EntityJoinLevelEvent(entity, welt, false));
            ((NeoFabEntity) entity).onAddedToLevel();
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, welt) -> {
            ((NeoFabEntity) entity).onRemovedFromLevel();
            if (bus.hat(EntityLeaveLevelEvent.class)) bus.post(new EntityLeaveLevelEvent(entity, welt));
        });
        // Unloading a block entity calls onChunkUnloaded, paired with the onLoad hook registered
        // above.
        ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((atom, welt) -> ((NeoFabBlockEntity) atom).onChunkUnloaded());
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((kontext, welt) -> { if (welt != null) bus.post(new LevelEvent.Load(welt)); });

        // An- und Abmeldung an der Verbindung.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, klient) ->
            bus.post(new ClientPlayerNetworkEvent.LoggingIn(klient.player, handler.getConnection())));
        // Registered in addition to the earlier DISCONNECT hook. The player is taken from the
        // client at disconnect time.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, klient) ->
            bus.post(new ClientPlayerNetworkEvent.LoggingOut(klient.player, handler.getConnection())));

        // The player is read from Minecraft at the moment the tooltip is built, not taken from the
        // callback.
        ItemTooltipCallback.EVENT.register((stapel, kontext, flag, zeilen) -> bus.post(
            new ItemTooltipEvent(stapel, Minecraft.getInstance().player, zeilen, flag, kontext)));

        ScreenEvents.BEFORE_INIT.register((klient, bildschirm, breite, hoehe) -> {
            // List.copyOf gives listeners a snapshot of the current children. Adding or removing
            // widgets goes through the FabricKlient callbacks rather than through that list.
            if (bus.hat(ScreenEvent.Init.Pre.class)) bus.post(new ScreenEvent.Init.Pre(bildschirm, List.copyOf(bildschirm.children()),
                widget -> FabricKlient.widgetDazu(bildschirm, widget), widget -> FabricKlient.widgetWeg(bildschirm, widget)));
        });
        // The keyboard, mouse and render hooks below are registered per screen instance inside
        // AFTER_INIT, so they only ever see the screen that was just initialised.
        ScreenEvents.AFTER_INIT.register((klient, bildschirm, breite, hoehe) -> {
            if (bus.hat(ScreenEvent.Init.Post.class)) bus.post(new ScreenEvent.Init.Post(bildschirm, List.copyOf(bildschirm.children()),
                widget -> FabricKlient.widgetDazu(bildschirm, widget), widget -> FabricKlient.widgetWeg(bildschirm, widget)));

            // The allow hooks return true to let input through, and a canceled Pre event turns
            // that into false and blocks it. These input hooks post without a bus.hat check.
            ScreenKeyboardEvents.allowKeyPress(bildschirm).register((s, taste) -> !bus.post(new ScreenEvent.KeyPressed.Pre(s, taste)).isCanceled());
            ScreenKeyboardEvents.afterKeyPress(bildschirm).register((s, taste) -> bus.post(new ScreenEvent.KeyPressed.Post(s, taste)));
            ScreenKeyboardEvents.allowKeyRelease(bildschirm).register((s, taste) -> !bus.post(new ScreenEvent.KeyReleased.Pre(s, taste)).isCanceled());
            ScreenKeyboardEvents.allowCharType(bildschirm).register((s, zeichen) -> !bus.post(new ScreenEvent.CharacterTyped.Pre(s, zeichen)).isCanceled());

            ScreenMouseEvents.allowMouseClick(bildschirm).register((s, ereignis) -> !bus.post(new ScreenEvent.MouseButtonPressed.Pre(s, ereignis, false)).isCanceled());
            // The click result is passed back unchanged, so Post listeners observe a click but
            // cannot alter its outcome.
            ScreenMouseEvents.afterMouseClick(bildschirm).register((s, ereignis, ergebnis) -> {
                bus.post(new ScreenEvent.MouseButtonPressed.Post(s, ereignis, false));
                return ergebnis;
            });
            ScreenMouseEvents.allowMouseRelease(bildschirm).register((s, ereignis) -> !bus.post(new ScreenEvent.MouseButtonReleased.Pre(s, ereignis)).isCanceled());
            ScreenMouseEvents.allowMouseScroll(bildschirm).register((s, mausX, mausY, horizontal, vertikal) ->
                !bus.post(new ScreenEvent.MouseScrolled.Pre(s, mausX, mausY, horizontal, vertikal)).isCanceled());

            ScreenEvents.beforeExtract(bildschirm).register((s, grafik, mausX, mausY, delta) -> {
                if (bus.hat(ScreenEvent.Render.Pre.class)) bus.post(new ScreenEvent.Render.Pre(s, grafik, mausX, mausY, delta));
            });
            ScreenEvents.afterExtract(bildschirm).register((s, grafik, mausX, mausY, delta) -> {
                if (bus.hat(ScreenEvent.Render.Post.class)) bus.post(new ScreenEvent.Render.Post(s, grafik, mausX, mausY, delta));
            });

            // Hintergrund und Vordergrund je für sich.
            ScreenEvents.afterBackground(bildschirm).register((s, grafik, mausX, mausY, delta) -> {
                // Background and foreground each get their own event, posted only when a listener
                // for that exact class exists.
                if (bus.hat(ScreenEvent.Render.Background.class)) bus.post(new ScreenEvent.Render.Background(s, grafik, mausX, mausY, delta));
            });
            ScreenEvents.afterForeground(bildschirm).register((s, grafik, mausX, mausY, delta) -> {
                if (bus.hat(ScreenEvent.Render.Foreground.class)) bus.post(new ScreenEvent.Render.Foreground(s, grafik, mausX, mausY, delta));
            });

            // Posted when the screen is removed, giving listeners a last look at it.
            ScreenEvents.remove(bildschirm).register(s -> {
                if (bus.hat(ScreenEvent.Closing.class)) bus.post(new ScreenEvent.Closing(s));
            });
        });

        LevelExtractionEvents.END_EXTRACTION.register(kontext -> {
            // Shared render data is cleared before the extraction event, so each frame's listeners
            // start from empty data rather than the previous frame's.
            Bruecke.renderDatenLeeren();
            bus.post(new ExtractLevelRenderStateEvent(kontext.levelRenderer(), kontext.levelState(), kontext.level(),
                kontext.camera(), kontext.deltaTracker()));
        });
        // Posted at submit collection with the pose stack and node collector, so listeners can add
        // their own geometry for this frame.
        LevelRenderEvents.COLLECT_SUBMITS.register(kontext -> bus.post(new SubmitCustomGeometryEvent(kontext.levelRenderer(), kontext.levelState(),
            kontext.poseStack(), kontext.submitNodeCollector())));
    }

    /**
     * Registers one Fabric receiver per payload type. Each packet is handed to the stored handler
     * together with a context that Netz.kontext builds from the receiving player.
     */
    private static void empfangen(CustomPacketPayload.Type<?> typ, IPayloadHandler handler) {
        ClientPlayNetworking.registerGlobalReceiver(typ,
            (paket, kontext) -> {
                var lauscher = kontext.client().getConnection();
                handler.handle(paket, Netz.kontext(kontext.player(), lauscher, lauscher == null ? null : lauscher.getConnection()));
            });
    }

}
