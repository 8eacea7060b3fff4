/*
 * Keeps the server's active recipe-gate catalog and sends it to clients. A JSON reload listener
 * decodes knowledge series files, builds a new catalog from them, and swaps it into the volatile
 * active field only if construction succeeds. After a swap it marks the catalog ready, bumps the
 * generation counter and pushes the catalog to every online player. Players who log in later
 * receive the current catalog, and server shutdown resets everything to the empty generation 0.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.network.KnowledgeCatalogPayload;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.resource.ListenerKey;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;

/**
 * Versioned recipe-gate catalog. Reload builds one immutable, complete generation
 * and swaps the active reference only after validation succeeds.  A failed reload
 * retains the old generation instead of exposing a partially changed recipe set.
 */
public final class KnowledgeRecipeGateManager {
    /**
     * Reads JSON files from the knowledge_series directory of data packs, keyed by their derived
     * identifiers.
     */
    private static final FileToIdConverter RESOURCES = FileToIdConverter.json("knowledge_series");
    private static final ListenerKey<ReloadListener> LISTENER_KEY =
        ListenerKey.create(DtcSurvivalMod.id("knowledge_series"));
    /**
     * Counts successful reloads since the last reset; it stays 0 until the first catalog is
     * accepted.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * Replaced as a whole, never modified in place, so a reader always sees either the old or the
     * new complete catalog.
     */
    private static volatile KnowledgeRecipeCatalog active = KnowledgeRecipeCatalog.empty();

    /**
     * False until the first successful reload after startup or reset; a rejected reload leaves it
     * unchanged.
     */
    private static volatile boolean catalogReady;

    private KnowledgeRecipeGateManager() {
    }

    public static void install(IEventBus bus) {
        bus.addListener(KnowledgeRecipeGateManager::addReloadListener);
        bus.addListener(KnowledgeRecipeGateManager::loggedIn);
        bus.addListener(KnowledgeRecipeGateManager::serverStopped);
    }

    public static Optional<KnowledgeRecipeGate> gate(Identifier recipeId) {
        // Unlike gates and allGates, this lookup does not check that the result item is
        // registered.
        return active.gate(recipeId);
    }

    public static boolean catalogReady() {
        return catalogReady;
    }

    public static List<KnowledgeRecipeGate> gates(KnowledgeSeries series) {
        // The filter runs on every call, so a gate whose result item is missing from the item
        // registry is hidden here but still returned by gate(recipeId).
        return installed(active.gates(series));
    }

    public static List<KnowledgeRecipeGate> allGates() {
        return installed(active.allGates());
    }

    /** Keeps only gates whose result item is present in the item registry. */
    private static List<KnowledgeRecipeGate> installed(List<KnowledgeRecipeGate> gates) {
        return gates.stream()
            .filter(gate -> BuiltInRegistries.ITEM.containsKey(gate.resultItemId()))
            .toList();
    }

    public static long generation() {
        return GENERATION.get();
    }

    public static void sync(ServerPlayer player) {
        // The payload carries the current generation number along with the registry-filtered gate
        // list.
        PacketDistributor.sendToPlayer(player, KnowledgeCatalogPayload.from(generation(), allGates()));
    }

    static void reset() {
        // Restores the startup state: empty catalog, not ready, generation 0.
        active = KnowledgeRecipeCatalog.empty();

        catalogReady = false;
        GENERATION.set(0L);
    }

    private static void addReloadListener(AddServerReloadListenersEvent event) {
        event.addRetainedListener(LISTENER_KEY, new ReloadListener());
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    private static void serverStopped(ServerStoppedEvent event) {
        reset();
    }

    public static void syncAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sync(player);
            }
        }
    }

    private static final class ReloadListener
            extends SimpleJsonResourceReloadListener<KnowledgeSeriesDefinition> {
        private ReloadListener() {
            super(KnowledgeSeriesDefinition.CODEC, RESOURCES);
        }

        @Override
        protected void apply(
            Map<Identifier, KnowledgeSeriesDefinition> definitions,
            ResourceManager resourceManager,
            ProfilerFiller profiler
        ) {
            KnowledgeRecipeCatalog next;
            try {
                // Only definitions from the b7_survival namespace are kept, and the catalog
                // constructor then requires exactly one per series, so a data pack that drops or
                // duplicates a series fails the whole reload.
                next = new KnowledgeRecipeCatalog(definitions.entrySet().stream()
                    .filter(entry -> entry.getKey().getNamespace().equals("b7_survival"))
                    .map(Map.Entry::getValue)
                    .toList());
            } catch (RuntimeException exception) {
                DtcSurvivalMod.LOGGER.error(
                    "DTC knowledge recipe reload rejected; generation {} retained: {}",
                    GENERATION.get(), exception.getMessage());
                return;
            }
            // The new catalog is published before the generation increments, and players are
            // synced only after both steps.
            active = next;

            catalogReady = true;
            long generation = GENERATION.incrementAndGet();
            DtcSurvivalMod.LOGGER.info(
                "Activated {} DTC knowledge recipe gates atomically in generation {}",
                next.size(), generation);
            // Pushes the new catalog to every connected player; this does nothing when no server
            // is running.
            syncAll();
        }
    }
}
