/*
 * Decides whether a drink profile fits the energy-drink boost and works out a tier-scaled bonus
 * duration. supports needs the matching item and a profile whose only timed bonus is stamina
 * regeneration; duration adds a tenth of the base per tier.
 */
package com.ixnovik.survival.compat.drink;

import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.ConsumableType;
import com.ixnovik.survival.data.TimedBonuses;

import net.minecraft.resources.Identifier;

public final class MeasuredGearEnergyDrink {
    private static final Identifier ENERGY_DRINK = Identifier.fromNamespaceAndPath("b7_gear", "energy_drink");

    private MeasuredGearEnergyDrink() {
    }

    public static boolean supports(Identifier itemId, ConsumableProfile profile) {
        if (profile == null || profile.type() != ConsumableType.DRINK || !ENERGY_DRINK.equals(itemId)) {
            return false;
        }
        TimedBonuses timedBonuses = profile.timedBonuses();
        // Any capacity, protection or temperature bonus excludes the profile, even when
        // regeneration is positive.
        return timedBonuses.durationTicks() > 0 && timedBonuses.staminaRegeneration() > 0.0f
                && timedBonuses.staminaCapacity() == 0.0f && timedBonuses.heatProtection() == 0.0f
                && timedBonuses.coldProtection() == 0.0f && timedBonuses.bodyTemperatureDelta() == 0.0f;
    }

    public static int duration(TimedBonuses timedBonuses, int tier) {
        int baseTicks = timedBonuses.durationTicks();
        if (tier < 1 || tier > 5) {
            return baseTicks;
        }
        // Integer division rounds the bonus down; base 600 at tier 3 gives 600 + 1805 / 10 = 780,
        // and the result is capped at 72000.
        return Math.min(72000, baseTicks + (baseTicks * tier + 5) / 10);
    }
}
