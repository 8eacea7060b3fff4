/*
 * Builds the client config spec in one static initializer: switches for showing the HUD, numeric
 * values and colorblind mode, plus the HUD scale, offsets and central anchoring width. The spec
 * clamps every number to its range, and SPEC is built last so it holds every value defined before
 * it.
 */
package com.ixnovik.survival.config;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

/** Client-side visual tuning. Server balance and resources remain in {@link SurvivalConfig}. */
public final class SurvivalClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue HUD_ENABLED;
    public static final ModConfigSpec.BooleanValue SHOW_NUMBERS;
    public static final ModConfigSpec.BooleanValue COLORBLIND_MODE;
    public static final ModConfigSpec.DoubleValue HUD_SCALE;
    public static final ModConfigSpec.IntValue HUD_OFFSET_X;
    public static final ModConfigSpec.IntValue HUD_OFFSET_Y;
    public static final ModConfigSpec.IntValue CENTRAL_SAFE_WIDTH;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        HUD_ENABLED = builder.define("hudEnabled", true);
        SHOW_NUMBERS = builder.define("showNumericValues", true);
        COLORBLIND_MODE = builder.define("colorblindMode", false);
        // Defaults to 0.75, and the allowed range lets the HUD shrink to half size or grow to two
        // and a half times.
        HUD_SCALE = builder.comment("Compact lower-left survival HUD scale.")
                .defineInRange("hudScale", 0.75, 0.5, 2.5);
        // Both offsets default to 0 and are clamped by the spec to between -8192 and 8192.
        HUD_OFFSET_X = builder.defineInRange("hudOffsetX", 0, -8192, 8192);
        HUD_OFFSET_Y = builder.defineInRange("hudOffsetY", 0, -8192, 8192);
        // Defaults to 640 and may range from 320 to 1920.
        CENTRAL_SAFE_WIDTH = builder.comment("Maximum GUI-scaled central monitor width used for HUD anchoring.")
                .defineInRange("centralSafeWidth", 640, 320, 1920);
        SPEC = builder.build();
    }

    private SurvivalClientConfig() {
    }
}
