/*
 * Turns a batch of loaded hazard definitions into a fixed decision for every badge target.
 * Definitions are first grouped by the badge that their required item resolves to. Each target in
 * BadgeType.ordered() is then checked: exactly one definition that passes HazardProfile.validate
 * makes the target active, and any other case records a disabled status with a reason. Definitions
 * whose item resolves to no badge become error strings. All results are copied into unmodifiable
 * collections, so a built catalog never changes and can be handed around as one snapshot.
 */
package com.ixnovik.survival.badge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Immutable per-target validation result of one hazard profile generation. */
public final class HazardProfileCatalog {
    public enum State {
        ACTIVE,
        DISABLED_MISSING,
        DISABLED_INVALID
    }

    /**
     * The reason is "validated" for an active target, "missing_profile" or "duplicate_profiles"
     * for the fixed failures, or the message of the exception thrown by validation, which may be
     * null.
     */
    public record TargetStatus(State state, String reason) {
    }

    private final Map<BadgeType, HazardProfile> active;
    private final Map<BadgeType, TargetStatus> statuses;
    private final List<String> unassignedErrors;

    private HazardProfileCatalog(
            Map<BadgeType, HazardProfile> active,
            Map<BadgeType, TargetStatus> statuses,
            List<String> unassignedErrors) {
        // The copies cut the catalog loose from the EnumMaps and list that load keeps filling.
        this.active = Map.copyOf(active);
        this.statuses = Map.copyOf(statuses);
        this.unassignedErrors = List.copyOf(unassignedErrors);
    }

    public static HazardProfileCatalog load(Collection<HazardProfileDefinition> definitions) {
        EnumMap<BadgeType, List<HazardProfileDefinition>> byBadge = new EnumMap<>(BadgeType.class);
        ArrayList<String> unassignedErrors = new ArrayList<>();
        for (HazardProfileDefinition definition : definitions) {
            Optional<BadgeType> badge = BadgeType.forItem(definition.requiredBadgeItemId());
            if (badge.isEmpty()) {
                unassignedErrors.add(definition.profileId() + ":unknown_or_forbidden_badge_id");
                continue;
            }
            byBadge.computeIfAbsent(badge.get(), ignored -> new ArrayList<>()).add(definition);
        }

        EnumMap<BadgeType, HazardProfile> active = new EnumMap<>(BadgeType.class);
        EnumMap<BadgeType, TargetStatus> statuses = new EnumMap<>(BadgeType.class);
        // Every target listed by ordered() receives a status here, so status() returns null only
        // for a target outside that list.
        for (BadgeType target : BadgeType.ordered()) {
            List<HazardProfileDefinition> matching = byBadge.getOrDefault(target, List.of());
            if (matching.isEmpty()) {
                statuses.put(target, new TargetStatus(State.DISABLED_MISSING, "missing_profile"));
                continue;
            }
            // Two or more definitions for one badge disable it outright rather than picking one.
            // For example, two files that both require the same badge item give DISABLED_INVALID
            // with "duplicate_profiles".
            if (matching.size() != 1) {
                statuses.put(target, new TargetStatus(State.DISABLED_INVALID, "duplicate_profiles"));
                continue;
            }
            try {
                HazardProfile profile = HazardProfile.validate(matching.getFirst(), target);
                active.put(target, profile);
                statuses.put(target, new TargetStatus(State.ACTIVE, "validated"));
            } catch (RuntimeException exception) {
                statuses.put(target, new TargetStatus(State.DISABLED_INVALID, exception.getMessage()));
            }
        }
        return new HazardProfileCatalog(active, statuses, unassignedErrors);
    }

    public Optional<HazardProfile> forBiome(String biomeId) {
        // The result is empty when the biome maps to no target or when that target is not active.
        return BadgeType.forBiome(biomeId).flatMap(target -> Optional.ofNullable(active.get(target)));
    }

    public Optional<HazardProfile> profile(BadgeType target) {
        return Optional.ofNullable(active.get(target));
    }

    public TargetStatus status(BadgeType target) {
        return statuses.get(target);
    }

    public List<String> unassignedErrors() {
        return unassignedErrors;
    }

    public int activeCount() {
        return active.size();
    }
}
