/*
 * Gives callers a mutable copy of a SurvivalState. They change its public fields and status list
 * directly or through addStatus, removeStatus and tickStatuses, then build turns the result into a
 * new state. No range is checked while editing; every limit is applied only in build.
 */
package com.ixnovik.survival.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/// Mutable helper for building immutable survival states.
public final class SurvivalStateEditor {
    public float hydration;
    public float maxHydration;
    public float bodyTemperature;
    public float environmentTemperature;
    public float wetness;
    public float stamina;
    public float maxStamina;
    public float fullness;
    public float maxFullness;
    public float healReserve;
    public float healPerSecond;
    public float radiation;
    public float smell;
    public int staminaRegenDelay;
    /**
     * A fresh ArrayList, so edits never reach the source state's unmodifiable list;
     * TimedBonusStatus.apply also changes it.
     */
    public final List<ActiveStatus> statuses;
    /**
     * Not checked here; a null injury makes build throw.
     */
    public BodyInjuryState injury;

    public SurvivalStateEditor(SurvivalState state) {
        hydration = state.hydration();
        maxHydration = state.maxHydration();
        bodyTemperature = state.bodyTemperature();
        environmentTemperature = state.environmentTemperature();
        wetness = state.wetness();
        stamina = state.stamina();
        maxStamina = state.maxStamina();
        fullness = state.fullness();
        maxFullness = state.maxFullness();
        healReserve = state.healReserve();
        healPerSecond = state.healPerSecond();
        radiation = state.radiation();
        smell = state.smell();
        staminaRegenDelay = state.staminaRegenDelay();
        statuses = new ArrayList<>(state.statuses());
        injury = state.injury();
    }

    /**
     * Only the first status with the same id is merged, using the effect's stack rule. With no
     * match the effect is appended, or dropped without notice once MAX_STATUSES entries exist.
     */
    public void addStatus(ProfileEffect effect) {
        for (int i = 0; i < statuses.size(); i++) {
            ActiveStatus existing = statuses.get(i);
            if (!existing.id().equals(effect.id())) continue;
            ActiveStatus updated = switch (effect.stackRule()) {
                case REPLACE -> new ActiveStatus(effect.id(), effect.durationTicks(), effect.amplifier());
                // Durations add up to at most 72_000 ticks, so 60_000 left plus 20_000 gives
                // 72_000; the stronger amplifier is kept.
                case EXTEND -> new ActiveStatus(effect.id(),
                        Math.min(72_000, existing.remainingTicks() + effect.durationTicks()),
                        Math.max(existing.amplifier(), effect.amplifier()));
                // A strictly stronger existing status stays unchanged; on a tie the new amplifier
                // is taken with the longer duration.
                case IGNORE_WEAKER -> existing.amplifier() > effect.amplifier()
                        ? existing
                        : new ActiveStatus(effect.id(),
                                Math.max(existing.remainingTicks(), effect.durationTicks()),
                                effect.amplifier());
                // The +1 treats amplifiers as counting from zero: existing 1 plus new 0 gives 2,
                // and the total never exceeds 4.
                case ADD_INTENSITY -> new ActiveStatus(effect.id(),
                        Math.max(existing.remainingTicks(), effect.durationTicks()),
                        Math.min(4, existing.amplifier() + effect.amplifier() + 1));
            };
            statuses.set(i, updated);
            return;
        }
        if (statuses.size() < SurvivalState.MAX_STATUSES) {
            statuses.add(new ActiveStatus(effect.id(), effect.durationTicks(), effect.amplifier()));
        }
    }

    public void removeStatus(Identifier status) {
        statuses.removeIf(candidate -> candidate.id().equals(status));
    }

    public void tickStatuses(int delta) {
        // Ticking runs before removal, so a status that reaches zero in this call is removed in
        // the same call.
        statuses.replaceAll(status -> status.tick(delta));
        statuses.removeIf(status -> status.remainingTicks() <= 0);
    }

    public SurvivalState build() {
        // Maxima are raised to at least 1 before serving as bounds, so maxHydration 0 becomes 1
        // and hydration 5 is cut to 1. Stamina is bounded by the timed capacity bonus added to
        // that raised maximum.
        float timedMaxStamina = TimedBonusStatus.view(statuses)
                .effectiveMaxStamina(Math.max(1.0F, maxStamina));
        return new SurvivalState(
                SurvivalState.CURRENT_SCHEMA,
                SurvivalState.clamp(hydration, 0.0F, Math.max(1.0F, maxHydration)),
                Math.max(1.0F, maxHydration),
                SurvivalState.clamp(bodyTemperature, 20.0F, 45.0F),
                SurvivalState.clamp(environmentTemperature, -100.0F, 100.0F),
                SurvivalState.clamp(wetness, 0.0F, 1.0F),
                SurvivalState.clamp(stamina, 0.0F, timedMaxStamina),
                Math.max(1.0F, maxStamina),
                SurvivalState.clamp(fullness, 0.0F, Math.max(1.0F, maxFullness)),
                Math.max(1.0F, maxFullness),
                Math.max(0.0F, healReserve),
                Math.max(0.0F, healPerSecond),
                SurvivalState.clamp(radiation, 0.0F, 100.0F),
                SurvivalState.clamp(smell, 0.0F, 100.0F),
                Math.max(0, staminaRegenDelay),
                statuses.stream().limit(SurvivalState.MAX_STATUSES).toList(),
                injury);
    }
}
