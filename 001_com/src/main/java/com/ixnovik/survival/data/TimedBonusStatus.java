/*
 * Stores timed bonuses in the ordinary status list. Each bonus kind gets its own status id, and
 * its float value is packed into the integer amplifier as thousandths. apply writes a TimedBonuses
 * record into an editor through upsert. view reads a status list back into one View of capped
 * totals, which SurvivalState and SurvivalStateEditor use to bound stamina.
 */
package com.ixnovik.survival.data;

import java.util.List;

import net.minecraft.resources.Identifier;

/// Timed bonuses stored as fixed-point statuses.
public final class TimedBonusStatus {
    public static final Identifier STAMINA_CAPACITY = id("timed_stamina_capacity");
    public static final Identifier STAMINA_REGENERATION = id("timed_stamina_regeneration");
    public static final Identifier HEAT_PROTECTION = id("timed_heat_protection");
    public static final Identifier COLD_PROTECTION = id("timed_cold_protection");
    /**
     * Warming and cooling get separate ids because encode keeps only positive values; view
     * subtracts cooling from warming.
     */
    public static final Identifier BODY_WARMING = id("timed_body_warming");
    public static final Identifier BODY_COOLING = id("timed_body_cooling");
    /**
     * Fixed-point factor: 0.35 is stored as 350 and read back as 0.35.
     */
    private static final float SCALE = 1_000.0F;

    private TimedBonusStatus() {
    }

    public static void apply(SurvivalStateEditor editor, TimedBonuses bonuses) {
        // A bonus with no duration writes nothing, so EMPTY has no effect.
        if (bonuses.durationTicks() <= 0) return;
        upsert(editor, STAMINA_CAPACITY, bonuses.staminaCapacity(), bonuses.durationTicks());
        upsert(editor, STAMINA_REGENERATION, bonuses.staminaRegeneration(), bonuses.durationTicks());
        upsert(editor, HEAT_PROTECTION, bonuses.heatProtection(), bonuses.durationTicks());
        upsert(editor, COLD_PROTECTION, bonuses.coldProtection(), bonuses.durationTicks());
        // The sign picks the id; a zero delta writes neither.
        if (bonuses.bodyTemperatureDelta() > 0.0F) {
            upsert(editor, BODY_WARMING, bonuses.bodyTemperatureDelta(), bonuses.durationTicks());
        } else if (bonuses.bodyTemperatureDelta() < 0.0F) {
            upsert(editor, BODY_COOLING, -bonuses.bodyTemperatureDelta(), bonuses.durationTicks());
        }
    }

    /**
     * Capacity, regeneration and the two protections take the strongest active status with their
     * id. Warming and cooling statuses are summed into one signed total. Each result is then
     * capped, for example heat protection at 0.95 and the net change within -10 to 10.
     */
    public static View view(List<ActiveStatus> statuses) {
        float capacity = 0.0F;
        float regeneration = 0.0F;
        float heat = 0.0F;
        float cold = 0.0F;
        float net = 0.0F;
        for (ActiveStatus status : statuses) {
            if (status.remainingTicks() <= 0) continue;
            float value = decode(status.amplifier());
            if (status.id().equals(STAMINA_CAPACITY)) capacity = Math.max(capacity, value);
            else if (status.id().equals(STAMINA_REGENERATION)) regeneration = Math.max(regeneration, value);
            else if (status.id().equals(HEAT_PROTECTION)) heat = Math.max(heat, value);
            else if (status.id().equals(COLD_PROTECTION)) cold = Math.max(cold, value);
            else if (status.id().equals(BODY_WARMING)) net += value;
            else if (status.id().equals(BODY_COOLING)) net -= value;
        }
        return new View(Math.min(1000.0F, capacity), Math.min(10.0F, regeneration),
                Math.min(0.95F, heat), Math.min(0.95F, cold), Math.max(-10.0F, Math.min(10.0F, net)));
    }

    /**
     * Non-positive or non-finite values encode to 0 and are skipped. For an existing id, the
     * longer duration and the larger amplifier are kept separately: 600 ticks at 0.5 plus 1200
     * ticks at 0.2 gives 1200 ticks at 0.5. New ids are dropped once MAX_STATUSES is reached.
     */
    private static void upsert(SurvivalStateEditor editor, Identifier id, float value, int duration) {
        int encoded = encode(value);
        if (encoded <= 0) return;
        for (int index = 0; index < editor.statuses.size(); index++) {
            ActiveStatus existing = editor.statuses.get(index);
            if (existing.id().equals(id)) {
                editor.statuses.set(index, new ActiveStatus(id,
                        Math.max(existing.remainingTicks(), duration),
                        Math.max(existing.amplifier(), encoded)));
                return;
            }
        }
        if (editor.statuses.size() < SurvivalState.MAX_STATUSES) {
            editor.statuses.add(new ActiveStatus(id, duration, encoded));
        }
    }

    private static int encode(float value) {
        if (!Float.isFinite(value) || value <= 0.0F) return 0;
        // The 1_000_000 cap decodes to 1000, the same cap view puts on capacity.
        return Math.min(1_000_000, Math.round(value * SCALE));
    }

    private static float decode(int value) {
        // Negative amplifiers read as 0.
        return Math.max(0, value) / SCALE;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("b7_survival", path);
    }

    public record View(float staminaCapacity, float staminaRegeneration, float heatProtection,
                       float coldProtection, float bodyTemperatureDelta) {
        public float effectiveMaxStamina(float base) {
            // Never returns less than 1, even when base is lower.
            return Math.max(1.0F, base + staminaCapacity);
        }

        public float effectiveBodyTemperature(float base) {
            // Keeps the result in 20 to 45, the range SurvivalState holds bodyTemperature in.
            return Math.max(20.0F, Math.min(45.0F, base + bodyTemperatureDelta));
        }
    }
}
