package com.ixnovik.survival.equipment;

/**
 * How an armor item carries quality.
 */
public enum QualityMode {
    /** No quality-bearing armor state. */
    NONE,
    /** Persisted quality levels 1 to 6. */
    PERSISTED_Q1_TO_Q6,
    /** Two-state quality. */
    BINARY
}
