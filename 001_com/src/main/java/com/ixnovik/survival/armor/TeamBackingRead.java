/*
 * Reads the recipient's own skill snapshot and the highest team backing rank among the other
 * members, under a per-thread guard against nested reads. Any inconsistency, nested call or
 * runtime exception yields null.
 */
package com.ixnovik.survival.armor;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public final class TeamBackingRead {
    /**
     * A nested read on the same thread marks the outer one invalid and returns null, and the outer
     * read then fails its next check.
     */
    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();

    private TeamBackingRead() {
    }

    static Result read(
            UUID owner,
            List<UUID> preloaded,
            Supplier<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> snapshots,
            BooleanSupplier valid) {
        Reading active = ACTIVE.get();
        if (active != null) {
            active.invalid = true;
            return null;
        }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            // List.copyOf throws on null entries, and the catch turns that into a null result.
            List<UUID> team = List.copyOf(preloaded);
            // The owner must be in the team and every member must be unique.
            if (!team.contains(owner) || new HashSet<>(team).size() != team.size() || !valid.getAsBoolean()) {
                return null;
            }
            Map<UUID, Optional<CharacterSkillRanks.Snapshot>> first = snapshots.get();
            // The map's keys must equal the team exactly, with no extra and no missing members.
            if (first == null || !first.keySet().equals(new HashSet<>(team)) || !valid.getAsBoolean() || reading.invalid) {
                return null;
            }
            CharacterSkillRanks.Snapshot recipient = first.get(owner).orElse(null);
            if (recipient == null) {
                return null;
            }
            // With team A, B and C, owner A, B at rank 2 and C at rank 4, highest is 4; with no
            // other members it stays 0.
            int highest = 0;
            // The owner's own team backing rank is skipped; the strongest rank of every other preloaded member is used.
            for (UUID member : team) {
                // Members whose Optional is empty are skipped.
                CharacterSkillRanks.Snapshot snapshot = first.get(member).orElse(null);
                if (!member.equals(owner) && snapshot != null) {
                    highest = Math.max(highest, snapshot.rank(CharacterSkillRanks.Role.TEAM_BACKING));
                }
            }
            return new Result(recipient, highest);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            ACTIVE.remove();
        }
    }

    public record Result(CharacterSkillRanks.Snapshot recipient, int highestTeamRank) {
    }

    private static final class Reading {
        boolean invalid;
    }
}
