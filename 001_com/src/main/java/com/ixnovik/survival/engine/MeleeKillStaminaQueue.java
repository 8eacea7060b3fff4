/*
 * Holds pending stamina gains from melee kills, ordered by kill tick, with at most one entry per
 * skill family and tick. Repeat offers for the same slot add up only when they carry an equal
 * observation. take empties the whole queue at once, and invalidate disables the queue for good
 * and discards its contents.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.combat.CombatRecoveryRules;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Tick-ordered queue holding at most one pending entry per skill family and kill tick.
 */
final class MeleeKillStaminaQueue {
    /**
     * Limits how many distinct kill ticks can be held at once; an offer for a 21st tick is
     * refused.
     */
    static final int MAX_TICKS = 20;
    static final int MAX_BUCKETS = 100;

    private final NavigableMap<Long, EnumMap<CharacterSkillRanks.Role, Pending>> entries = new TreeMap<>();
    private boolean valid = true;

    boolean valid() {
        return valid;
    }

    boolean empty() {
        return entries.isEmpty();
    }

    int size() {
        return entries.values().stream().mapToInt(EnumMap::size).sum();
    }

    /**
     * Refuses offers when the queue is invalid, the tick is negative, the family is not melee, the
     * owner is null, or the amount is not a positive finite number. A second offer to the same
     * tick and family adds to the first, so 10 then 20 gives 30, capped at Float.MAX_VALUE. An
     * offer with a different observation is refused.
     */
    boolean offer(long killTick, CharacterSkillRanks.Role family,
                  CombatRecoveryRules.Observation owner, float amount) {
        if (!valid || killTick < 0L || !MeleeKillStaminaRules.family(family) || owner == null
                || !Float.isFinite(amount) || amount <= 0.0F) return false;
        EnumMap<CharacterSkillRanks.Role, Pending> bucket = entries.get(killTick);
        if (bucket == null) {
            if (entries.size() >= MAX_TICKS) return false;
            bucket = new EnumMap<>(CharacterSkillRanks.Role.class);
            entries.put(killTick, bucket);
        }
        Pending prior = bucket.get(family);
        if (prior != null) {
            if (!Objects.equals(prior.owner(), owner)) return false;
            amount = (float)Math.min(Float.MAX_VALUE, (double)prior.amount() + amount);
        }
        bucket.put(family, new Pending(killTick, family, owner, amount));
        return true;
    }

    /**
     * Drains every entry whether or not its delay has passed, in ascending tick order and then
     * role order. An invalid queue returns an empty list.
     */
    List<Pending> take() {
        ArrayList<Pending> due = new ArrayList<>(size());
        for (EnumMap<CharacterSkillRanks.Role, Pending> bucket : entries.values()) due.addAll(bucket.values());
        entries.clear();
        return valid ? List.copyOf(due) : List.of();
    }

    void invalidate() {
        valid = false;
        entries.clear();
    }

    record Pending(long killedAt, CharacterSkillRanks.Role family,
                   CombatRecoveryRules.Observation owner, float amount) {}
}
