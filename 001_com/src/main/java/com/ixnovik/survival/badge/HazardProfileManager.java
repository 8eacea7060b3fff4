/*
 * Registers a retained server reload listener that reads every hazard profile JSON, builds a
 * catalog from the decoded definitions, and publishes it. Publishing swaps a volatile static field
 * and then bumps a generation counter. Callers read current() for the latest immutable snapshot
 * and generation() to tell publications apart. install must run on the mod bus before server
 * reload listeners are gathered, or nothing is ever loaded. Until the first reload, and after
 * reset, current() is an empty catalog in which every target is DISABLED_MISSING.
 */
package com.ixnovik.survival.badge;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.resource.ListenerKey;

/** Server-data resource boundary for hazard JSON profiles and immutable catalog publication. */
public final class HazardProfileManager {
    /**
     * Selects JSON files under the "hazard_profiles" data directory; each file's id comes from its
     * path.
     */
    private static final FileToIdConverter RESOURCES = FileToIdConverter.json("hazard_profiles");
    private static final ListenerKey<ReloadListener> LISTENER_KEY =
            ListenerKey.create(DtcSurvivalMod.id("hazard_profiles"));
    /**
     * Counts publications since start or reset; zero means nothing has been loaded.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Volatile, so a catalog swapped in by apply is seen by other threads without locking. Because
     * the catalog is immutable, a reader always gets a complete one.
     */
    private static volatile HazardProfileCatalog active = HazardProfileCatalog.load(List.of());

    private HazardProfileManager() {
    }

    public static void install(IEventBus modBus) {
        modBus.addListener(HazardProfileManager::addReloadListener);
    }

    public static HazardProfileCatalog current() {
        return active;
    }

    public static long generation() {
        return GENERATION.get();
    }

    /** Resets the catalog to an empty one and the generation to zero. */
    public static void reset() {
        active = HazardProfileCatalog.load(List.of());
        GENERATION.set(0);
    }

    private static void addReloadListener(AddServerReloadListenersEvent event) {
        event.addRetainedListener(LISTENER_KEY, new ReloadListener());
    }

    private static final class ReloadListener
            extends SimpleJsonResourceReloadListener<HazardProfileDefinition> {
        private ReloadListener() {
            super(HazardProfileDefinition.CODEC, RESOURCES);
        }

        @Override
        protected void apply(
                Map<Identifier, HazardProfileDefinition> definitions,
                ResourceManager resources,
                ProfilerFiller profiler) {
            // Only the map values are used, so a file's identifier is never compared with its
            // profileId.
            var candidate = HazardProfileCatalog.load(definitions.values());
            // The catalog is published first and the counter is raised after it.
            active = candidate;
            long publishedGeneration = GENERATION.incrementAndGet();
            // One log line per target: active targets at info level, disabled ones at error level
            // with their reason.
            for (BadgeType target : BadgeType.ordered()) {
                HazardProfileCatalog.TargetStatus status = candidate.status(target);
                if (status.state() == HazardProfileCatalog.State.ACTIVE) {
                    DtcSurvivalMod.LOGGER.info(
                            "DTC hazard target {} active in generation {}",
                            target.name(),
                            publishedGeneration);
                } else {
                    DtcSurvivalMod.LOGGER.error(
                            "DTC hazard target {} disabled in generation {}: {}",
                            target.name(),
                            publishedGeneration,
                            status.reason());
                }
            }
            // These are definitions whose required item matched no badge; they never take part in
            // any target.
            for (String error : candidate.unassignedErrors()) {
                DtcSurvivalMod.LOGGER.error("Ignored unassigned DTC hazard profile: {}", error);
            }
        }
    }
}
