/*
 * Client-only entry point for the same mod id. It installs the client rank provider, registers the
 * progression opener with the shared skills API, and wires up the key mapping, the menu screen
 * factory, the payload handlers and a tick listener. Every path that opens the progression view
 * goes through openProgression, which only sends a request to the server; the factory registered
 * here supplies the screen once a PROGRESSION menu opens. Result payloads from the server are
 * either forwarded to an open ProgressionScreen or shown as chat messages.
 */
package de.ixvenia.pathweaver.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.gui.ConfigurationScreen;
import de.calsator.neofab.neoforge.client.gui.IConfigScreenFactory;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.ixvenia.dtccore.api.CharacterSkillsClientApi;
import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.network.PurchaseTreeResultPayload;
import de.ixvenia.pathweaver.network.ServerSettingsPayload;
import de.ixvenia.pathweaver.network.UndoResultPayload;
import de.ixvenia.pathweaver.network.UpgradeResultPayload;
import de.ixvenia.pathweaver.registry.ModMenus;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

@Mod(value = PathweaverProgression.MOD_ID, dist = Dist.CLIENT)
public final class PathweaverClient {
    private static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            PathweaverProgression.id("controls"));
    /**
     * The default key is given by its raw code; players can rebind it, and clientTick polls it.
     */
    private static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.b7_skills.open_menu", InputConstants.Type.KEYBOARD, 19, CATEGORY);

    public PathweaverClient(final IEventBus bus, final ModContainer container) {
        CharacterClientRankProvider.install();
        // The API receives a way to open the view and a predicate that recognises the progression
        // screen.
        CharacterSkillsClientApi.register(
                PathweaverClient::openProgression,
                screen -> screen instanceof ProgressionScreen);
        Bruecke.addListener(bus, this::registerKeys, RegisterKeyMappingsEvent.class);
        Bruecke.addListener(bus, this::registerScreens, RegisterMenuScreensEvent.class);
        Bruecke.addListener(bus, this::registerClientPayloads, RegisterClientPayloadHandlersEvent.class);
        // Tick polling goes on the game event bus, while the other listeners go on the mod bus.
        Bruecke.addListener(NeoForge.EVENT_BUS, this::clientTick, ClientTickEvent.Post.class);
        // Uses the generic configuration screen for this mod's config entry.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) ConfigurationScreen::new);
    }

    private void registerKeys(final RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(OPEN_MENU);
    }

    private void registerScreens(final RegisterMenuScreensEvent event) {
        event.register(ModMenus.PROGRESSION.get(),
                (menu, inventory, title) -> new ProgressionScreen(menu, inventory, title));
    }

    private void registerClientPayloads(final RegisterClientPayloadHandlersEvent event) {
        event.register(PurchaseTreeResultPayload.TYPE, (payload, context) -> {
            final Minecraft minecraft = Minecraft.getInstance();
            // A purchase result is applied only when the local player is the recipient, a
            // ProgressionScreen is open, and that screen's menu is both the player's current
            // container and the one the result names. Otherwise a late result for a closed or
            // replaced menu is silently dropped.
            if (minecraft.player != null
                    && minecraft.player == context.player()
                    && minecraft.gui.screen() instanceof ProgressionScreen screen
                    && minecraft.player.containerMenu == screen.getMenu()
                    && minecraft.player.containerMenu.containerId == payload.containerId()) {
                screen.onTreePurchaseResult(
                        payload.containerId(),
                        payload.requestId(),
                        payload.nodeId(),
                        payload.code().name().toLowerCase(Locale.ROOT),
                        payload.observedOwnerRevision());
            }
        });
        // Upgrade and undo results become translated system messages keyed by message.b7_skills.
        // plus the code, with the level and then the next cost or the refund as arguments.
        event.register(UpgradeResultPayload.TYPE, (payload, context) ->
                context.player().sendSystemMessage(Component.translatable(
                        "message.b7_skills." + payload.code(),
                        payload.level(),
                        payload.nextCost())));
        event.register(UndoResultPayload.TYPE, (payload, context) ->
                context.player().sendSystemMessage(Component.translatable(
                        "message.b7_skills." + payload.code(),
                        payload.level(),
                        payload.refundAmount())));
        // Stores the server's jump multiplier cap for use on the client.
        event.register(ServerSettingsPayload.TYPE, (payload, context) ->
                ClientServerSettings.update(payload.jumpMultiplierCap()));
    }

    /**
     * Returns false without sending anything when there is no player or no connection. Otherwise
     * it only sends the open request; the screen is not opened here.
     */
    private static boolean openProgression() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return false;
        }
        ClientPacketDistributor.sendToServer(OpenProgressionPayload.INSTANCE);
        return true;
    }

    private void clientTick(final ClientTickEvent.Post event) {
        // Drains every queued press, so each press sends one request, even when several arrive
        // within one tick.
        while (OPEN_MENU.consumeClick()) {
            openProgression();
        }
    }
}
