/*
 * Installs the themed runtimes and then marks their effect kinds active in
 * SpecialBookRuntimeStatus. Frame.learned returns false for any kind not activated, so this list
 * decides which themed effects can apply at all. The trade and night-XP readers register with
 * external APIs, while the other runtimes receive the mod event bus.
 */
package com.ixnovik.survival.specialbook;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModList;

/** Installs the themed special-book runtimes and activates their effects. */
public final class ThemedBookRuntime {
    private ThemedBookRuntime() {}

    public static void install(IEventBus bus) {
        ThemedTradeBadge.install();
        ThemedNightExperience.install();
        CityCombatSprint.install(bus);
        FieldBookRuntime.install(bus);
        DeviceBookRuntime.install(bus);
        SpecialBookRuntimeStatus.activate(
                SpecialBookEffectKind.NIGHT_UNSEEN_DAMAGE,
                SpecialBookEffectKind.NIGHT_CROUCH_NOISE,
                SpecialBookEffectKind.NIGHT_BLADE_DAMAGE,
                SpecialBookEffectKind.NIGHT_CARRY_SLOTS,
                SpecialBookEffectKind.NIGHT_BOW_DAMAGE,
                SpecialBookEffectKind.NIGHT_KILL_XP,
                SpecialBookEffectKind.NIGHT_UNAWARE_DAMAGE,
                SpecialBookEffectKind.NIGHT_KNIFE_AMBUSH,
                SpecialBookEffectKind.CITY_SILENT_SOLES_RECIPE,
                SpecialBookEffectKind.CITY_TRADE_BADGE_RECIPE,
                SpecialBookEffectKind.CITY_CROUCH_JUMP,
                SpecialBookEffectKind.CITY_COMBAT_ARMOR_MOBILITY,
                SpecialBookEffectKind.CITY_INDOOR_COMBAT);
        // CITY_LITTER_STEPS is activated only when the mod with id "b7_decor" is loaded, so
        // without it the effect always reads as not learned.
        if (ModList.get().isLoaded("b7_decor")) {
            SpecialBookRuntimeStatus.activate(
                    SpecialBookEffectKind.CITY_LITTER_STEPS);
        }
    }
}
