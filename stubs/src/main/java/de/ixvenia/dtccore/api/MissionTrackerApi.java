// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * b7_core's mission tracker as the client sees it. Without a mission provider it is owned by the
 * safe default, which reports no missions. HUD consumers register whether they show the tracked
 * mission themselves.
 */
public final class MissionTrackerApi {
    public static final String SAFE_DEFAULT_OWNER = "b7_core:safe_default";

    private static final Map<String, BooleanSupplier> HUD_CONSUMERS = new LinkedHashMap<>();
    private static final Set<String> TRACKED = new LinkedHashSet<>();
    private static Snapshot snapshot = Snapshot.EMPTY;

    private MissionTrackerApi() {
    }

    public enum Kind {
        TRADE_ROUTE
    }

    public record ActiveMission(String id, Kind kind, String titleTranslationKey, String descriptionTranslationKey,
                                String phaseTranslationKey, String targetName, int tier, int objectiveCount,
                                int completedObjectiveCount, int requiredObjectiveMask, int remainingObjectiveMask,
                                int areaState, int areaSeconds, boolean tracked) {
    }

    public record CompletedMission(String id, Kind kind, String titleTranslationKey, String targetName, int tier) {
    }

    public record Snapshot(long revision, Optional<ActiveMission> active, List<CompletedMission> completed) {
        public static final Snapshot EMPTY = new Snapshot(0L, Optional.empty(), List.of());
    }

    /** Who answers the tracker now. */
    public static String providerOwner() {
        return SAFE_DEFAULT_OWNER;
    }

    public static synchronized Snapshot snapshot() {
        return snapshot;
    }

    public static synchronized void registerHudConsumer(String owner, BooleanSupplier visible) {
        HUD_CONSUMERS.put(owner, visible);
    }

    /** True when some registered HUD consumer draws the tracked mission itself. */
    public static synchronized boolean hudConsumed() {
        for (BooleanSupplier consumer : HUD_CONSUMERS.values()) {
            if (consumer.getAsBoolean()) return true;
        }
        return false;
    }

    /** Marks the active mission with this id as tracked or not; the snapshot shows it. */
    public static synchronized void setTracked(String id, boolean tracked) {
        if (tracked) TRACKED.add(id);
        else TRACKED.remove(id);
        snapshot.active().filter(mission -> mission.id().equals(id) && mission.tracked() != tracked).ifPresent(mission ->
            snapshot = new Snapshot(snapshot.revision() + 1, Optional.of(new ActiveMission(mission.id(), mission.kind(),
                mission.titleTranslationKey(), mission.descriptionTranslationKey(), mission.phaseTranslationKey(),
                mission.targetName(), mission.tier(), mission.objectiveCount(), mission.completedObjectiveCount(),
                mission.requiredObjectiveMask(), mission.remainingObjectiveMask(), mission.areaState(),
                mission.areaSeconds(), tracked)), snapshot.completed()));
    }
}
