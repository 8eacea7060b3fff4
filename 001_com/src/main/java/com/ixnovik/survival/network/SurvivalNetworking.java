/*
 * Registers every survival payload with NeoForge and sends each player a compact survival-state
 * snapshot. Client-to-server handlers defer their work with enqueueWork and act only when the
 * sender is a ServerPlayer. Some also require the context's listener and connection to be that
 * player's current ones before calling a service. syncIfChanged keeps a per-player record of the
 * last fingerprint, revision and game tick in LAST, and sends a new SurvivalSyncPayload when the
 * fingerprint differs or 100 ticks have passed. forget and clear drop that record together with
 * per-player data held by the recipe lookup and survivor sense services.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.armor.ArmorModificationService;
import com.ixnovik.survival.challenge.ChallengeService;
import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.TimedBonusStatus;
import com.ixnovik.survival.engine.SurvivalEngine;
import com.ixnovik.survival.inventory.InventoryBulkService;
import com.ixnovik.survival.inventory.InventoryRecipeCraftService;
import com.ixnovik.survival.inventory.SelectedItemActionService;
import com.ixnovik.survival.menu.CharacterMenuService;
import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.motor.MotorToolService;
import com.ixnovik.survival.recipe.ItemRecipeLookupService;
import com.ixnovik.survival.respawn.DeathRespawnService;
import com.ixnovik.survival.sense.SurvivorSenseService;
import com.ixnovik.survival.specialbook.NonGunSpecialBookRuntime;
import com.ixnovik.survival.station.WorkbenchLockpickRelay;
import com.ixnovik.survival.water.WaterInteractionService;
import com.ixnovik.survival.water.WaterQuestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.registration.PayloadRegistrar;

/** Registers packets and sends the survival state when it changes or the last sync is stale. */
public final class SurvivalNetworking {
    /**
     * Keyed by player UUID. An absent entry means nothing has been sent yet, so the next
     * syncIfChanged call always sends, with revision 1.
     */
    private static final Map<UUID, Last> LAST = new HashMap<>();

    private SurvivalNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Each registrar carries its own version string, which is negotiated with the client for
        // the payloads registered through it. Change the string of the group whose codec changes.
        PayloadRegistrar r = event.registrar("2");
        PayloadRegistrar liveness = event.registrar("workbench1");
        liveness.playToClient(WorkbenchLockpickStatePayload.TYPE, WorkbenchLockpickStatePayload.STREAM_CODEC);
        liveness.playToServer(WorkbenchLockpickRequestPayload.TYPE, WorkbenchLockpickRequestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Acts only when the packet arrived through the player's current game listener
                    // and its underlying connection. A request from a context that no longer
                    // matches the player's live connection is dropped.
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection
                            && context.connection() == player.connection.getConnection()) {
                        WorkbenchLockpickRelay.handle(player, payload);
                    }
                }));
        r.playToClient(RecoveryMarkerPayload.TYPE, RecoveryMarkerPayload.STREAM_CODEC);
        r.playToClient(TrailReadingPayload.TYPE, TrailReadingPayload.STREAM_CODEC);
        r.playToClient(DeathRespawnOfferPayload.TYPE, DeathRespawnOfferPayload.STREAM_CODEC);
        r.playToServer(DeathRespawnChoicePayload.TYPE, DeathRespawnChoicePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player && context.listener() == player.connection) {
                        DeathRespawnService.choose(player, payload, context.connection());
                    }
                }));
        // SurvivalSyncPayload, and later SurvivorSenseResultPayload, go through separate
        // registrars with version "3", and the knowledge catalog uses "4". These are independent
        // of the "2" group held in r.
        event.registrar("3").playToClient(SurvivalSyncPayload.TYPE, SurvivalSyncPayload.STREAM_CODEC);
        r.playToClient(BadgeSyncPayload.TYPE, BadgeSyncPayload.STREAM_CODEC);
        r.playToClient(HazardProfileSyncPayload.TYPE, HazardProfileSyncPayload.STREAM_CODEC);
        event.registrar("4").playToClient(KnowledgeCatalogPayload.TYPE, KnowledgeCatalogPayload.STREAM_CODEC);
        r.playToClient(ItemRecipeResponsePayload.TYPE, ItemRecipeResponsePayload.STREAM_CODEC);
        r.playToServer(ItemRecipeRequestPayload.TYPE, ItemRecipeRequestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        ItemRecipeLookupService.handle(player, payload);
                    }
                }));
        r.playToClient(DirectDrinkProgressPayload.TYPE, DirectDrinkProgressPayload.STREAM_CODEC);
        r.playToClient(HeavyAttackFeedbackPayload.TYPE, HeavyAttackFeedbackPayload.STREAM_CODEC);
        r.playToClient(BowBookStartPayload.TYPE, BowBookStartPayload.STREAM_CODEC);
        // Both calls run on the server thread in this order: the special-book runtime is told of
        // the heavy attack before HeavyAttackService handles it.
        r.playToServer(HeavyAttackRequestPayload.TYPE, HeavyAttackRequestPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        NonGunSpecialBookRuntime.heavyRequested(player);
                        HeavyAttackService.request(player);
                    }
                }));
        r.playToServer(MeleeSwingEchoPayload.TYPE, MeleeSwingEchoPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection) {
                        NonGunSpecialBookRuntime.echoAnnounced(player, payload.hand());
                    }
                }));
        r.playToServer(WaterQuestTrackPayload.TYPE, WaterQuestTrackPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection) {
                        WaterQuestService.setTracked(player, payload.key(), payload.tracked());
                    }
                }));
        event.registrar("3").playToClient(SurvivorSenseResultPayload.TYPE, SurvivorSenseResultPayload.STREAM_CODEC);
        r.playToServer(SurvivorSensePayload.TYPE, SurvivorSensePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) SurvivorSenseService.handle(player);
                }));
        r.playToServer(WaterInteractionPayload.TYPE, WaterInteractionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        WaterInteractionService.request(player, payload.hand());
                    }
                }));
        r.playToServer(OpenCharacterPayload.TYPE, OpenCharacterPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        CharacterMenuService.open(player);
                    }
                }));
        r.playToServer(OpenInventoryCraftingPayload.TYPE, OpenInventoryCraftingPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection
                            && context.connection() == player.connection.getConnection()) {
                        CharacterMenuService.open(player, true);
                    }
                }));
        r.playToServer(InventoryRecipeCraftPayload.TYPE, InventoryRecipeCraftPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection
                            && context.connection() == player.connection.getConnection()) {
                        InventoryRecipeCraftService.Result result =
                                InventoryRecipeCraftService.handle(player, payload);
                        // A successful craft sends no message. Any other result shows its
                        // translation key as an overlay.
                        if (result != InventoryRecipeCraftService.Result.CRAFTED) {
                            player.sendOverlayMessage(Component.translatable(result.translationKey()));
                        }
                    }
                }));
        // Unlike the crafting handler, this one sends an overlay for every result, passing
        // result.detail() as the translation argument.
        r.playToServer(ArmorModActionPayload.TYPE, ArmorModActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        ArmorModificationService.Result result = ArmorModificationService.handle(player, payload);
                        player.sendOverlayMessage(Component.translatable(result.translationKey(), result.detail()));
                    }
                }));
        r.playToServer(RecoveryTransferPayload.TYPE, RecoveryTransferPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The transfer runs only if the player still has a RecoveryBackpackMenu open
                    // and its container id equals the one in the packet. A request for a closed or
                    // replaced menu is ignored.
                    if (context.player() instanceof ServerPlayer player
                            && player.containerMenu instanceof RecoveryBackpackMenu menu
                            && payload.containerId() == menu.containerId) {
                        menu.transfer(payload.mode(), player);
                    }
                }));
        r.playToServer(InventoryBulkActionPayload.TYPE, InventoryBulkActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        InventoryBulkService.handle(
                                player, payload.containerId(), payload.action());
                    }
                }));
        // The payload has already passed its constructor checks during decode. The service's
        // result key is always shown as an overlay, success included.
        r.playToServer(SelectedItemActionPayload.TYPE, SelectedItemActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        player.sendOverlayMessage(Component.translatable(
                                SelectedItemActionService.handle(player, payload).translationKey()));
                    }
                }));
        // Motor payloads use their own registrar, version "motor-2". Throttle and refuel requests
        // also require the packet's listener to be the player's current connection.
        PayloadRegistrar motor = event.registrar("motor-2");
        motor.playToClient(MotorStatePayload.TYPE, MotorStatePayload.STREAM_CODEC);
        motor.playToServer(MotorThrottlePayload.TYPE, MotorThrottlePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection) {
                        MotorToolService.throttle(player, payload.held());
                    }
                }));
        motor.playToServer(MotorRefuelPayload.TYPE, MotorRefuelPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player
                            && context.listener() == player.connection) {
                        MotorToolService.refuel(player);
                    }
                }));
        // Needs only a ServerPlayer sender. The challenge id and action are passed to
        // ChallengeService unchanged.
        r.playToServer(ChallengeActionPayload.TYPE, ChallengeActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        ChallengeService.applyAction(player, payload.challengeId(), payload.action());
                    }
                }));
    }

    /**
     * Sends at most one packet per call. Armor and bonus values are read once, so the fingerprint
     * and the packet see the same armor numbers.
     */
    public static void syncIfChanged(ServerPlayer player, SurvivalState state) {
        ArmorProtection armor = SurvivalEngine.environment().armorProtection(player);
        // The bonus view adjusts max stamina, body temperature, and heat and cold protection in
        // the packet. The fingerprint uses the unadjusted state values plus the statuses list.
        TimedBonusStatus.View bonus = TimedBonusStatus.view(state.statuses());
        int value = fingerprint(state, armor);
        Last last = LAST.get(player.getUUID());
        long now = player.level().getGameTime();
        // Sends when there is no record, when the fingerprint changed, or when at least 100 game
        // ticks have passed since the last send. For example, after a send at tick 1000 with no
        // change, calls at ticks 1001 through 1099 send nothing and the call at 1100 sends. The
        // periodic send also covers a change hidden by a fingerprint collision.
        if (last == null || last.fingerprint != value || now - last.lastTick >= 100L) {
            // Revision grows by one per packet sent, starting at 1. It restarts at 1 after forget
            // or clear removes the record.
            long revision = last == null ? 1L : last.revision + 1L;
            // Heat and cold protection are the armor value plus the bonus, capped at 0.95. For
            // instance, 0.7 from armor plus 0.4 from bonus is sent as 0.95.
            PacketDistributor.sendToPlayer(player, new SurvivalSyncPayload(
                    revision, state.hydration(), state.maxHydration(), state.stamina(),
                    bonus.effectiveMaxStamina(state.maxStamina()), state.fullness(), state.maxFullness(),
                    bonus.effectiveBodyTemperature(state.bodyTemperature()), state.environmentTemperature(),
                    state.wetness(), state.healReserve(), state.radiation(), state.smell(),
                    armor.physical(), Math.min(0.95F, armor.heatProtection() + bonus.heatProtection()),
                    Math.min(0.95F, armor.coldProtection() + bonus.coldProtection()), armor.weight(),
                    state.statuses(), state.injury().workTicks(), state.injury().treatmentRate()));
            // Stored only after a send, so lastTick is the tick of the last packet rather than of
            // the last check.
            LAST.put(player.getUUID(), new Last(value, revision, now));
        }
    }

    /**
     * Combines quantized values into one int with a 31-multiplier hash, letting int overflow wrap.
     * Equal fingerprints are treated as no change, so a collision delays an update until the
     * 100-tick resend.
     */
    static int fingerprint(SurvivalState state, ArmorProtection armor) {
        int result = 1;
        for (float value : new float[]{state.hydration(), state.maxHydration(), state.stamina(), state.maxStamina(),
                state.fullness(), state.maxFullness(),
                state.bodyTemperature(), state.environmentTemperature(), state.wetness(),
                state.healReserve(), state.radiation(), state.smell(), armor.physical(),
                armor.heatProtection(), armor.coldProtection(), armor.weight()}) {
            // Quantizes each value to steps of 1/20, so small drift is ignored. Hydration 10.02
            // gives round(200.4) = 200, while 10.03 gives round(200.6) = 201 and changes the
            // fingerprint.
            result = 31 * result + Math.round(value * 20.0F);
        }
        // Work ticks round up to whole seconds: 0 counts as 0, 1 to 20 as 1, and 21 as 2. A
        // countdown therefore changes the fingerprint at most once per second.
        result = 31 * result + (state.injury().workTicks() + 19) / 20;
        result = 31 * result + state.injury().treatmentRate();
        return 31 * result + statusFingerprint(state.statuses());
    }

    /**
     * The result depends on order: the same statuses in a different list order give a different
     * value. An empty list gives 1.
     */
    static int statusFingerprint(List<ActiveStatus> statuses) {
        int result = 1;
        for (ActiveStatus status : statuses) {
            // Negative remaining ticks count as 0, and the rest round up to seconds. So 40 ticks
            // gives 2 and 41 gives 3.
            long seconds = (Math.max(0, status.remainingTicks()) + 19L) / 20L;
            result = 31 * result + status.id().hashCode();
            result = 31 * result + status.amplifier();
            result = 31 * result + Long.hashCode(seconds);
        }
        return result;
    }

    /**
     * After this call, the next sync for this player starts again at revision 1.
     */
    public static void forget(UUID playerId) {
        LAST.remove(playerId);
        ItemRecipeLookupService.forget(playerId);
        SurvivorSenseService.forget(playerId);
    }

    /**
     * Does the same as forget, but for every player at once.
     */
    public static void clear() {
        LAST.clear();
        ItemRecipeLookupService.clear();
        SurvivorSenseService.clear();
    }

    /**
     * Fingerprint, revision and game tick of the last packet sent to one player.
     */
    private record Last(int fingerprint, long revision, long lastTick) {}
}
