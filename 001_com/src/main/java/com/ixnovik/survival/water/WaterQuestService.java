/*
 * Tracks each player's water repair quests, which are tied to incidents reported by
 * WaterIncidentLink. It also drives the inspect, repair and restart sequence when a player
 * right-clicks a facility component. A qualifying click is cancelled at once, and the real work is
 * deferred to a server task; PENDING lets each player have at most one queued task. perform then
 * checks the request against the component's current key and stage before acting. Quest state
 * lives in the WaterQuestData attachment, which is replaced only when an operation returns a
 * different instance. A periodic player tick, and every stale or refused action, call refresh,
 * which pulls each open quest's state from the link and completes quests that report done.
 */
package com.ixnovik.survival.water;

import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.dtccore.api.InteractionIntentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class WaterQuestService {
    /**
     * Translation keys for chat and action-bar messages; the two PREFIX keys get a facility name
     * or fault code appended.
     */
    static final String NEW_ENTRY = "message.b7_survival.water_quest.new";
    static final String RESTORED = "message.b7_survival.water_quest.restored";
    static final String NEEDS = "message.b7_survival.water_quest.needs";
    static final String NO_PARTS = "message.b7_survival.water_quest.no_parts";
    static final String MISSING = "message.b7_survival.water_quest.missing";
    static final String STALE = "message.b7_survival.water_quest.stale";
    static final String RESTARTED_PREFIX = "message.b7_survival.water_quest.restarted.";
    static final String FAULT_PREFIX = "message.b7_survival.water_fault.";
    /**
     * Open quests are polled when player.tickCount is a multiple of this value, so once every 40
     * ticks per player.
     */
    static final int POLL_TICKS = 40;
    /**
     * Game ticks during which a repeated missing-parts warning stays silent.
     */
    static final long MISSING_COOLDOWN_TICKS = 60L;
    /**
     * Compared with the squared distance to the block center, so 36 allows a distance of 6 blocks.
     */
    static final double REACH_SQR = 36.0;

    /**
     * Per-player game time before which the missing-parts warning and sound are suppressed.
     */
    private static final Map<UUID, Long> NEXT_MISSING = new HashMap<>();
    /** One scheduled verified action at most per player; cleaned on every exit. */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private WaterQuestService() {
    }

    /**
     * The right-click handler runs at LOW priority, so earlier listeners can cancel the click or
     * deny block use first, which the handler checks.
     */
    public static void install(IEventBus bus) {
        Bruecke.addListener(
                bus,
                EventPriority.LOW,
                WaterQuestService::rightClickBlock,
                PlayerInteractEvent.RightClickBlock.class);
        Bruecke.addListener(bus, WaterQuestService::playerTick, PlayerTickEvent.Post.class);
        Bruecke.addListener(bus, WaterQuestService::loggedOut, PlayerEvent.PlayerLoggedOutEvent.class);
        // Server stop drops every cooldown and pending marker, so none carry over into the next
        // run.
        Bruecke.addListener(bus, event -> clear(), ServerStoppedEvent.class);
    }

    /** Opens a quest only when the incident at pos belongs to the facility behind the supply fault. */
    static void discover(ServerPlayer player, ServerLevel level, BlockPos pos, TapWaterSupply.Kind kind) {
        // Only a missing or dirty supply can open a quest; any other kind does nothing.
        if (kind == TapWaterSupply.Kind.NONE || kind == TapWaterSupply.Kind.DIRTY) {
            WaterIncidentLink.Incident found = WaterIncidentLink.incident(level, pos).orElse(null);
            // The incident must belong to the facility responsible for this kind: NONE needs a
            // waterworks incident and DIRTY needs a treatment_plant incident. For example, a dirty
            // tap beside a waterworks incident opens nothing.
            if (found != null && found.facility().equals(facilityFor(kind))) {
                open(player, found, kind == TapWaterSupply.Kind.NONE ? "none" : "dirty");
            }
        }
    }

    /**
     * These facility names must match the ones facilityOf derives from fault codes, because both
     * feed the same quest titles and restart messages.
     */
    static String facilityFor(TapWaterSupply.Kind kind) {
        return kind == TapWaterSupply.Kind.NONE ? "waterworks" : "treatment_plant";
    }

    private static boolean open(
            ServerPlayer player,
            WaterIncidentLink.Incident incident,
            String source) {
        WaterQuestData current = data(player);
        WaterQuestData next = current.discover(incident, source);
        // discover returns the same instance when the entry already exists, so no new-entry
        // message is sent twice.
        if (next == current) {
            return false;
        }
        player.setData(ModAttachments.WATER_QUESTS.get(), next);
        player.sendSystemMessage(Component.translatable(NEW_ENTRY, title(incident.facility())));
        return true;
    }

    public static Component title(String facility) {
        // The translation key is built from the facility, e.g. waterworks gives
        // quest.b7_survival.water.waterworks.title.
        return Component.translatable("quest.b7_survival.water." + facility + ".title");
    }

    private static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Skips clicks that were already cancelled, clicks that deny block use, and clicks that
        // InteractionIntentContext does not treat as a keyboard block-only interaction.
        if (event.isCanceled()
                || event.getUseBlock() == TriState.FALSE
                || !InteractionIntentContext.isKeyboardBlockOnly(event)) {
            return;
        }
        // Limiting handling to the main hand keeps one click from being handled once per hand.
        // Only living, non-spectator server players count, and only while the incident link is
        // connected.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)
                || !player.isAlive() || player.isSpectator()
                || !WaterIncidentLink.connected()) {
            return;
        }

        // Copied with immutable() because the position is kept in the deferred Request.
        BlockPos pos = event.getPos().immutable();
        WaterIncidentLink.Component component =
                WaterIncidentLink.component(level, pos).orElse(null);
        if (component == null) {
            return;
        }
        // The click is claimed for any component, even when a task is already pending, so normal
        // block use never runs on facility components.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // add returns false while a task is queued for this player, so extra clicks before it runs
        // are swallowed. The task clears the marker before calling perform, so any early return in
        // perform still frees the player.
        if (PENDING.add(player.getUUID())) {
            Request request = new Request(
                    player.getUUID(), level, pos, component.key(), component.stage());
            MinecraftServer server = level.getServer();
            // Scheduled at the current tick count, the work runs from the server's task queue
            // rather than inside the event handler.
            server.schedule(new TickTask(server.getTickCount(), () -> {
                PENDING.remove(player.getUUID());
                perform(player, request);
            }));
        }
    }

    static boolean stillMeant(
            Request request,
            UUID currentActor,
            ServerLevel currentLevel,
            WaterIncidentLink.@Nullable Component current) {
        // The request is stale unless a component still exists at the position and the actor,
        // level, key and stage all match. For example, if another player moved the stage from
        // broken to inspected in between, the request is dropped.
        return current != null
                && currentActor.equals(request.actor())
                && currentLevel == request.level()
                && current.key().equals(request.key())
                && current.stage().equals(request.stage());
    }

    static void perform(ServerPlayer player, Request request) {
        BlockPos pos = request.pos();
        // Between the click and the task, the player may have died, left, changed dimension, or
        // moved more than 6 blocks from the block center; the action is then dropped without a
        // message.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || !(player.level() instanceof ServerLevel level)
                || level != request.level()
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH_SQR) {
            return;
        }
        WaterIncidentLink.Component current =
                WaterIncidentLink.component(level, pos).orElse(null);
        // On a stale request the player is told, and all open quests are resynced so the entries
        // show the current stage.
        if (!stillMeant(request, player.getUUID(), level, current)) {
            player.sendSystemMessage(Component.translatable(STALE), true);
            refresh(player, level);
            return;
        }
        // stillMeant has already ruled out a null component here.
        String action = verbFor(current.stage());
        List<WaterIncidentLink.Part> missing = List.of();
        // A repair is checked against the inventory before the link is asked to act, so a short
        // inventory never changes the incident.
        if (action.equals("repair")) {
            // For example, a part needing 4 of an item when the player holds 1 shows up in the
            // result with count 3.
            missing = missing(counts(player.getInventory()), current.parts());
            if (!missing.isEmpty()) {
                long now = level.getGameTime();
                Long next = NEXT_MISSING.get(player.getUUID());
                // Warns at most once per 60 game ticks: a click at time 100 warns and sets 160,
                // and clicks before 160 stay silent.
                if (next == null || now >= next) {
                    NEXT_MISSING.put(player.getUUID(), now + MISSING_COOLDOWN_TICKS);
                    player.sendSystemMessage(Component.translatable(
                            MISSING, partsText(missing)), true);
                    level.playSound(null, pos, SoundEvents.DISPENSER_FAIL,
                            SoundSource.BLOCKS, 0.4F, 0.8F);
                }
                // Even when parts are short, the quest entry is created and kept at the current
                // stage, so the entry can list what is needed.
                ensureEntry(player, level, pos, current);
                update(player, current.key(),
                        new WaterIncidentLink.Result(
                                "ok", current.stage(), current.fault(), current.parts()));
                return;
            }
        }

        WaterIncidentLink.Result result =
                WaterIncidentLink.act(level, action, current.key());
        // If the link refuses the action, the incident changed in between; this is handled like a
        // stale request.
        if (!result.ok()) {
            player.sendSystemMessage(Component.translatable(STALE), true);
            refresh(player, level);
            return;
        }
        // Parts are removed only after the link has accepted the repair, so a refused repair costs
        // nothing. The empty missing list already showed that the inventory holds enough.
        if (action.equals("repair")) {
            take(player.getInventory(), current.parts());
        }
        // If the player acts on a component of an incident they never discovered, the entry is
        // opened here with source "site".
        ensureEntry(player, level, pos, current);
        String facility = facilityOf(current.fault());
        switch (action) {
            // Inspect moves the entry to inspected and reports the diagnosis. It then sends either
            // the parts list or a no-parts message when the list is empty.
            case "inspect" -> {
                update(player, current.key(),
                        new WaterIncidentLink.Result(
                                "ok", "inspected", current.fault(), current.parts()));
                player.sendSystemMessage(Component.translatable(FAULT_PREFIX
                        + current.fault() + ".diagnosis"), true);
                player.sendSystemMessage(current.parts().isEmpty()
                        ? Component.translatable(NO_PARTS)
                        : Component.translatable(NEEDS, partsText(current.parts())));
                level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN,
                        SoundSource.BLOCKS, 0.6F, 0.9F);
            }
            case "repair" -> {
                update(player, current.key(),
                        new WaterIncidentLink.Result(
                                "ok", "repaired", current.fault(), current.parts()));
                player.sendSystemMessage(Component.translatable(FAULT_PREFIX
                        + current.fault() + ".repaired"), true);
                level.playSound(null, pos,
                        current.parts().isEmpty()
                                ? SoundEvents.LEVER_CLICK
                                : SoundEvents.SMITHING_TABLE_USE,
                        SoundSource.BLOCKS, 0.7F, 1.0F);
            }
            // Every other stage leads to restart. This completes the quest with actionRestored
            // set, so the restart and restored messages are sent even if no quest was open.
            default -> {
                finish(player, current.key(), facility, true);
                level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE,
                        SoundSource.BLOCKS, 0.8F, 1.2F);
                level.playSound(null, pos,
                        SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT,
                        SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }

    static String verbFor(String stage) {
        // Maps stage to action: broken gives inspect, inspected gives repair, and any other stage,
        // such as repaired, gives restart.
        return switch (stage) {
            case "broken" -> "inspect";
            case "inspected" -> "repair";
            default -> "restart";
        };
    }

    static String facilityOf(String faultCode) {
        // Fault codes starting with waterworks_ map to the waterworks; every other code maps to
        // treatment_plant.
        return faultCode.startsWith("waterworks_") ? "waterworks" : "treatment_plant";
    }

    private static void ensureEntry(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            WaterIncidentLink.Component component) {
        // If the player has no entry for this key, it prefers the incident at pos when its key
        // matches. Otherwise it builds an incident from the component's key, the facility derived
        // from its fault, and the clicked coordinates.
        if (!data(player).find(component.key()).isPresent()) {
            WaterIncidentLink.Incident incident = WaterIncidentLink.incident(level, pos)
                    .filter(found -> found.key().equals(component.key()))
                    .orElseGet(() -> new WaterIncidentLink.Incident(
                            component.key(),
                            facilityOf(component.fault()),
                            pos.getX(), pos.getY(), pos.getZ()));
            open(player, incident, "site");
        }
    }

    private static void playerTick(PlayerTickEvent.Post event) {
        // Checks are ordered so the cheap tick modulus and attachment lookup come before querying
        // the link.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % POLL_TICKS != 0
                || data(player).open().isEmpty()
                || !WaterIncidentLink.connected()) {
            return;
        }
        if (player.level() instanceof ServerLevel level) {
            refresh(player, level);
        }
    }

    static void refresh(ServerPlayer player, ServerLevel level) {
        // Loops over a copy of the open list, because finish and update replace the attachment
        // during the loop.
        for (WaterQuestData.Quest quest : List.copyOf(data(player).open())) {
            WaterIncidentLink.Result state =
                    WaterIncidentLink.act(level, "state", quest.key());
            // failed or unknown states leave the entry untouched
            if (!state.ok() || state.stage().equals("unknown")) {
                continue;
            }
            // A done state completes the quest without the restart message. The restored message
            // still follows if the quest was open.
            if (state.stage().equals("done")) {
                finish(player, quest.key(), quest.facility(), false);
            } else {
                update(player, quest.key(), state);
            }
        }
    }

    private static void update(
            ServerPlayer player, String incidentKey, WaterIncidentLink.Result state) {
        WaterQuestData current = data(player);
        WaterQuestData next = current.withState(incidentKey, state);
        // The attachment is written only when withState returns a new instance, which avoids
        // redundant setData calls.
        if (next != current) {
            player.setData(ModAttachments.WATER_QUESTS.get(), next);
        }
    }

    private static void finish(
            ServerPlayer player,
            String incidentKey,
            String facility,
            boolean actionRestored) {
        WaterQuestData current = data(player);
        WaterQuestData next = current.complete(incidentKey);
        if (next != current) {
            player.setData(ModAttachments.WATER_QUESTS.get(), next);
        }
        if (actionRestored) {
            player.sendSystemMessage(Component.translatable(
                    RESTARTED_PREFIX + facility), true);
        }
        // The restored message is sent when the quest actually closed or the player performed the
        // restart. A poll that finds an already completed quest stays silent.
        if (next != current || actionRestored) {
            player.sendSystemMessage(Component.translatable(RESTORED, title(facility)));
        }
    }

    public static void setTracked(
            ServerPlayer player, String incidentKey, boolean tracked) {
        // Null keys and keys that fail WaterIncidentLink.KEY are ignored, so they never reach the
        // stored quest data.
        if (incidentKey == null || !WaterIncidentLink.KEY.matcher(incidentKey).matches()) {
            return; // only well-formed incident keys are accepted
        }
        WaterQuestData current = data(player);
        WaterQuestData next = current.withTracked(incidentKey, tracked);
        if (next != current) {
            player.setData(ModAttachments.WATER_QUESTS.get(), next);
        }
    }

    static WaterQuestData data(ServerPlayer player) {
        return player.getData(ModAttachments.WATER_QUESTS.get());
    }

    // counts by full item id, namespace included
    static Map<String, Integer> counts(Inventory inventory) {
        // Sums stack sizes per item id over every slot; for example, stacks of 16 and 5 of one
        // item give 21.
        Map<String, Integer> amounts = new HashMap<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                amounts.merge(id, stack.getCount(), Integer::sum);
            }
        }
        return amounts;
    }

    static List<WaterIncidentLink.Part> missing(
            Map<String, Integer> amounts, List<WaterIncidentLink.Part> parts) {
        List<WaterIncidentLink.Part> result = new ArrayList<>();
        for (WaterIncidentLink.Part part : parts) {
            // Each part is checked against the full inventory amount, and only the shortfall is
            // kept. For example, needing 3 while holding 5 adds nothing. An empty result means
            // every part is covered.
            int short_ = part.count() - amounts.getOrDefault(part.item(), 0);
            if (short_ > 0) {
                result.add(new WaterIncidentLink.Part(part.item(), short_));
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    static void take(Inventory inventory, List<WaterIncidentLink.Part> parts) {
        for (WaterIncidentLink.Part part : parts) {
            int remaining = part.count();
            // Takes from the first matching slot onward and splits the need across stacks; needing
            // 10 from stacks of 6 and 8 leaves 0 and 4. If the items run out it takes what is
            // there without failing, so callers check missing first.
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty()
                        || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                                .equals(part.item())) {
                    continue;
                }
                int used = Math.min(remaining, stack.getCount());
                stack.shrink(used);
                remaining -= used;
            }
        }
        // The inventory is marked changed once, after all parts have been taken.
        inventory.setChanged();
    }

    public static Component partsText(List<WaterIncidentLink.Part> parts) {
        MutableComponent line = Component.empty();
        for (int index = 0; index < parts.size(); index++) {
            WaterIncidentLink.Part part = parts.get(index);
            if (index > 0) {
                line.append(", ");
            }
            // Uses the item's translated name when the id is registered and falls back to the raw
            // id string otherwise.
            Optional<Component> localized = BuiltInRegistries.ITEM
                    .getOptional(Identifier.parse(part.item()))
                    .map(item -> Component.translatable(item.getDescriptionId()));
            line.append(Component.translatable(
                    "message.b7_survival.water_quest.part",
                    part.count(),
                    localized.orElse(Component.literal(part.item()))));
        }
        return line;
    }

    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        synchronized (WaterQuestService.class) {
            NEXT_MISSING.remove(event.getEntity().getUUID());
        }
        // Logout removes the player's cooldown and pending marker, so neither survives a
        // reconnect.
        PENDING.remove(event.getEntity().getUUID());
    }

    static synchronized void clear() {
        NEXT_MISSING.clear();
        PENDING.clear();
    }

    /**
     * The component key and stage captured at click time, which stillMeant compares against the
     * component found when the task runs.
     */
    record Request(UUID actor, ServerLevel level, BlockPos pos, String key, String stage) {
    }
}
