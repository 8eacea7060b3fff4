/*
 * Picks the translation key for the effect line of a gear mod's tooltip.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.data.GearModProfile;
import com.ixnovik.survival.equipment.ModCategory;

import java.util.Locale;

final class GearModEffectLabels {
    private GearModEffectLabels() {
    }

    static String translationKey(GearModProfile profile) {
        // Trade badges share one key; other mods use their kind's enum name, lowercased with
        // Locale.ROOT so the key does not depend on the player's locale.
        return profile.category()
                == ModCategory.TRADE_BADGE
                ? "tooltip.b7_survival.gear_mod.effect."
                        + "trade_badge"
                : "tooltip.b7_survival.gear_mod.effect."
                        + profile.kind().name()
                        .toLowerCase(Locale.ROOT);
    }
}
