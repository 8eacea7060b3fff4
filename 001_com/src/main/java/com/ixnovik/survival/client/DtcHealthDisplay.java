/*
 * Converts native health to DTC display points by multiplying by 5.
 */
package com.ixnovik.survival.client;

/**
 * Client-only projection between vanilla health storage and DTC's 100-point
 * health model.
 *
 * The client multiplies the native 20-point value by {@code 100 / 20 = 5}
 * for display only.
 */
final class DtcHealthDisplay {
    static final int DTC_POINTS_PER_NATIVE_POINT = 5;

    private DtcHealthDisplay() {}

    static float points(float nativePoints) {
        // NaN or infinite input shows as 0; 20 native points give 100.
        if (!Float.isFinite(nativePoints)) return 0f;
        return nativePoints * DTC_POINTS_PER_NATIVE_POINT;
    }
}
