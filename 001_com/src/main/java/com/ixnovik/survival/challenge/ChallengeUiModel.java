/*
 * Builds immutable display snapshots of one player's challenges, either all of them in display
 * order or one group. Each entry combines the challenge definition, stored progress, a derived
 * status, and how many of each required material the player's inventory holds. The snapshot also
 * carries the tracked id and the data revision.
 */
package com.ixnovik.survival.challenge;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;

/** Read-only snapshot of a player's challenge progress for display. */
public final class ChallengeUiModel {
    private ChallengeUiModel() {}

    public static Snapshot snapshot(Player player) {
        return snapshot(player, TutorialChallengeCatalog.displayOrdered());
    }

    public static Snapshot snapshot(Player player, ChallengeGroup group) {
        return snapshot(player, TutorialChallengeCatalog.forGroup(group));
    }

    /**
     * Progress and status come from one ChallengeData read. Requirement counts are taken from the
     * inventory's non-equipment stacks at the time of the call.
     */
    private static Snapshot snapshot(Player player, List<TutorialChallenge> definitions) {
        ChallengeData data = ChallengeService.data(player);
        List<Entry> entries = definitions.stream().map(challenge -> new Entry(
            challenge, data.progress(challenge.id()), status(data, challenge),
            challenge.requirements().stream().map(requirement -> new RequirementView(requirement,
                requirement.availableIn(player.getInventory().getNonEquipmentItems()))).toList())).toList();
        return new Snapshot(entries, data.trackedId(), data.revision());
    }

    /**
     * Order sets precedence: claimed, then complete, then locked. A tracked challenge that is
     * complete therefore shows COMPLETE, and only unlocked, unfinished challenges can show
     * TRACKED.
     */
    private static Status status(ChallengeData data, TutorialChallenge challenge) {
        if (data.isClaimed(challenge.id())) return Status.CLAIMED;
        if (data.isComplete(challenge)) return Status.COMPLETE;
        if (!data.isUnlocked(challenge)) return Status.LOCKED;
        return challenge.id().equals(data.trackedId()) ? Status.TRACKED : Status.AVAILABLE;
    }

    public enum Status { LOCKED, AVAILABLE, TRACKED, COMPLETE, CLAIMED }

    public record RequirementView(TutorialRequirement requirement, int available) {
        /**
         * For example, 3 available against a count of 4 gives false.
         */
        public boolean enough() { return available >= requirement.count(); }
    }

    public record Entry(TutorialChallenge definition, int progress, Status status, List<RequirementView> requirements) {
        public Entry {
            requirements = List.copyOf(requirements);
        }
    }

    public record Snapshot(List<Entry> entries, String trackedId, long revision) {
        public Snapshot {
            entries = List.copyOf(entries);
        }

        /**
         * The id is first mapped through the catalog's canonicalId; an id it does not resolve
         * gives an empty result.
         */
        public Optional<Entry> entry(String id) {
            return TutorialChallengeCatalog.canonicalId(id).flatMap(canonical -> entries.stream()
                .filter(entry -> entry.definition().id().equals(canonical)).findFirst());
        }

        public List<Entry> entries(ChallengeGroup group) {
            return entries.stream().filter(entry -> entry.definition().group() == group).toList();
        }
    }
}
