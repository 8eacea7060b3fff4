/*
 * Holds a saved injury record and serializes it through a codec that rejects any state failing
 * valid(), both when decoding and when encoding. valid() ties the fields together: a zero
 * workTicks forces treatmentRate 1, and a zero criticalWindowTicks forces criticalPermille and
 * decayPhase to zero. So with schema 1, NONE is the only idle state that passes.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BodyInjuryState(
    int schema,
    int workTicks,
    int treatmentRate,
    int criticalPermille,
    int criticalWindowTicks,
    int decayPhase
) {
    public static final int SCHEMA = 1;
    /**
     * Upper bound for workTicks in valid(); 20 * 120 * 60 evaluates to 144,000.
     */
    public static final int MAX_WORK = 20 * 120 * 60;
    public static final BodyInjuryState NONE = new BodyInjuryState(SCHEMA, 0, 1, 0, 0, 0);

    public static final Codec<BodyInjuryState> CODEC = RecordCodecBuilder.<BodyInjuryState>create(instance -> instance.group(
        Codec.INT.fieldOf("schema").forGetter(BodyInjuryState::schema),
        Codec.INT.fieldOf("work_ticks").forGetter(BodyInjuryState::workTicks),
        Codec.INT.fieldOf("treatment_rate").forGetter(BodyInjuryState::treatmentRate),
        Codec.INT.fieldOf("critical_permille").forGetter(BodyInjuryState::criticalPermille),
        Codec.INT.fieldOf("critical_window_ticks").forGetter(BodyInjuryState::criticalWindowTicks),
        Codec.INT.fieldOf("decay_phase").forGetter(BodyInjuryState::decayPhase)
    ).apply(instance, BodyInjuryState::new)).flatXmap(
        state -> state.valid() ? DataResult.success(state) : DataResult.error(() -> "Invalid DTC body injury state"),
        state -> state.valid() ? DataResult.success(state) : DataResult.error(() -> "Invalid DTC body injury state")
    );

    public boolean injured() {
        return workTicks > 0;
    }

    /**
     * True while injury work remains or a critical window is still open, so a state with workTicks
     * 0 can still be active.
     */
    public boolean active() {
        return injured() || criticalWindowTicks > 0;
    }

    public boolean valid() {
        return schema == SCHEMA
            && workTicks >= 0 && workTicks <= MAX_WORK
            && (treatmentRate == 1 || treatmentRate == 3 || treatmentRate == 4)
            && (workTicks > 0 || treatmentRate == 1)
            && criticalPermille >= 0 && criticalPermille <= 1_100
            && criticalWindowTicks >= 0 && criticalWindowTicks <= 300
            && decayPhase >= 0 && decayPhase < 20
            && (criticalWindowTicks > 0 || (criticalPermille == 0 && decayPhase == 0));
    }
}
