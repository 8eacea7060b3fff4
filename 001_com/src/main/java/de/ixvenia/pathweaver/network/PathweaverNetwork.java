/*
 * Wires up the progression networking: it registers server-bound requests and client-bound results
 * under two separately versioned groups, and answers each request with a reply payload on the same
 * context. Menu opening syncs existing progression first and then sends the jump cap to clients
 * that know that channel. The skill upgrade and undo handlers refuse up front when the player has
 * no character owner, and otherwise pass the client's expectations to ProgressionService. Tree
 * purchases go through a chain of admission checks (server thread, player still current, rate
 * gate, open menu) before CharacterProgressionOwner.purchaseTree is reached.
 */
package de.ixvenia.pathweaver.network;

import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.registration.HandlerThread;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.calsator.neofab.neoforge.network.registration.PayloadRegistrar;
import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ProgressionService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class PathweaverNetwork {
    /**
     * Version passed to the first registrar; it covers the three request payloads and the three
     * result payloads registered with it.
     */
    private static final String NETWORK_VERSION = "5";
    /**
     * The tree purchase payloads get their own version string, so that group is versioned apart
     * from the rest.
     */
    private static final String TREE_PURCHASE_VERSION = "tree-purchase-2";
    /**
     * A single static gate shared by every player for the lifetime of the class; purchaseTree
     * calls it with the player and the current nanoTime.
     */
    private static final TreePurchaseAdmission.RateGate TREE_PURCHASE_RATE = new TreePurchaseAdmission.RateGate();

    private PathweaverNetwork() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        registrar.playToServer(OpenProgressionPayload.TYPE, OpenProgressionPayload.STREAM_CODEC,
                PathweaverNetwork::openMenu);
        registrar.playToServer(UpgradeSkillPayload.TYPE, UpgradeSkillPayload.STREAM_CODEC,
                PathweaverNetwork::upgradeSkill);
        registrar.playToServer(UndoUpgradePayload.TYPE, UndoUpgradePayload.STREAM_CODEC,
                PathweaverNetwork::undoUpgrade);
        registrar.playToClient(UpgradeResultPayload.TYPE, UpgradeResultPayload.STREAM_CODEC);
        registrar.playToClient(UndoResultPayload.TYPE, UndoResultPayload.STREAM_CODEC);
        registrar.playToClient(ServerSettingsPayload.TYPE, ServerSettingsPayload.STREAM_CODEC);
        // executesOn(HandlerThread.MAIN) applies only to this second registrar, so only
        // purchaseTree is set to run on the main thread.
        PayloadRegistrar treeRegistrar = event.registrar(TREE_PURCHASE_VERSION).executesOn(HandlerThread.MAIN);
        treeRegistrar.playToServer(PurchaseTreePayload.TYPE, PurchaseTreePayload.STREAM_CODEC,
                PathweaverNetwork::purchaseTree);
        treeRegistrar.playToClient(PurchaseTreeResultPayload.TYPE, PurchaseTreeResultPayload.STREAM_CODEC);
    }

    private static void openMenu(OpenProgressionPayload payload, IPayloadContext context) {
        // Any sender that is not a ServerPlayer is dropped without a reply.
        if (context.player() instanceof ServerPlayer player) openFor(player);
    }

    public static void openFor(ServerPlayer player) {
        // Runs before the settings packet and the menu open, so the progression sync is queued
        // ahead of both.
        CharacterProgressionOwner.syncExisting(player);
        // Grenze des Sprung-Faktors an den Client, sofern dieser den Kanal kennt.
        if (NetworkRegistry.hasChannel(player.connection, ServerSettingsPayload.TYPE.id())) {
            PacketDistributor.sendToPlayer(player,
                    new ServerSettingsPayload(ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble()));
        }
        // The player argument the provider receives is ignored; the menu is built only from the
        // window id and the inventory.
        player.openMenu(new SimpleMenuProvider((id, inventory, unusedPlayer) -> new ProgressionMenu(id, inventory),
                Component.translatable("menu.b7_skills.title")));
    }

    private static void upgradeSkill(UpgradeSkillPayload payload, IPayloadContext context) {
        // A non-server sender gets no reply at all, not even a failure result.
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Ohne Charakter-Owner wird mit expliziter Meldung abgelehnt.
        if (CharacterProgressionOwner.view(player).isEmpty()) {
            // A rejection result carries an empty string and zeros in place of skill data.
            context.reply(new UpgradeResultPayload(false, "owner_unavailable", "", 0, 0));
            return;
        }
        // The client's expected rank and revision are passed through unchecked; ProgressionService
        // decides whether they still match.
        context.reply(UpgradeResultPayload.from(ProgressionService.upgrade(player, payload.skillId(),
                payload.expectedRank(), payload.expectedRevision())));
    }

    private static void undoUpgrade(UndoUpgradePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        if (CharacterProgressionOwner.view(player).isEmpty()) {
            // Same owner guard and placeholder reply as the upgrade path, using the undo result
            // type.
            context.reply(new UndoResultPayload(false, "owner_unavailable", "", 0, 0));
            return;
        }
        context.reply(UndoResultPayload.from(ProgressionService.undoLastUpgrade(player,
                payload.transactionId(), payload.expectedRevision())));
    }

    private static void purchaseTree(PurchaseTreePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        // Even with MAIN registration this is checked again; off the server thread, or with no
        // server, the request is dropped silently.
        if (server == null || !server.isSameThread()) return;
        // The first argument is always true; the second holds only when the player is not removed
        // and the player list maps the UUID to this exact instance, so a stale player object fails
        // here.
        var unavailable = TreePurchaseAdmission.player(true,
                !player.isRemoved() && server.getPlayerList().getPlayer(player.getUUID()) == player,
                player.isSpectator());
        if (unavailable.isPresent()) {
            context.reply(PurchaseTreeResultPayload.unavailable(payload, unavailable.orElseThrow()));
            return;
        }
        // The rate gate is reached only after the player checks pass, so unavailable players never
        // call acquire.
        if (!TREE_PURCHASE_RATE.acquire(player, System.nanoTime())) {
            context.reply(PurchaseTreeResultPayload.unavailable(payload,
                    PurchaseTreeResultPayload.Code.RATE_LIMITED));
            return;
        }
        // The menu check comes after the rate gate: the open menu must be a ProgressionMenu, and
        // the client's containerId is compared with the server's.
        if (!TreePurchaseAdmission.menu(player.containerMenu instanceof ProgressionMenu,
                player.containerMenu.containerId, payload.containerId())) {
            context.reply(PurchaseTreeResultPayload.unavailable(payload,
                    PurchaseTreeResultPayload.Code.WRONG_MENU));
            return;
        }
        // Only a request that passes every check reaches the actual purchase.
        context.reply(PurchaseTreeResultPayload.from(payload,
                CharacterProgressionOwner.purchaseTree(player, payload.request())));
    }
}
