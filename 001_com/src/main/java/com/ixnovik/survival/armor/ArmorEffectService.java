/*
 * Registers a damage listener that scales incoming damage to server players by their armor
 * reduction, then passes the event to the general resistance skill.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.specialbook.CityIndoorDefense;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ArmorEffectService {
    private ArmorEffectService() {
    }

    public static void install(IEventBus bus) {
        bus.addListener(ArmorEffectService::incomingDamage);
    }

    private static void incomingDamage(LivingIncomingDamageEvent event) {
        // The armor step runs only through the callback given to CityIndoorDefense.incoming, so
        // whether it runs is decided there.
        CityIndoorDefense.incoming(event, () -> applyExistingDamage(event));
    }

    private static void applyExistingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide()) {
            float reduction = ArmorDamagePolicy.reduction(
                    ArmorCache.get(player),
                    event.getSource().is(DamageTypeTags.IS_FALL),
                    event.getSource().is(DamageTypeTags.BYPASSES_ARMOR),
                    event.getSource().is(DamageTypeTags.IS_FIRE),
                    event.getSource().is(DamageTypeTags.IS_FREEZING),
                    event.getSource().is(DamageTypeTags.IS_DROWNING)
            );
            // A reduction of 0.4 turns 10 damage into 6; the resistance skill then sees the
            // reduced amount, and runs even when no reduction applies.
            if (reduction > 0.0F) event.setAmount(event.getAmount() * (1.0F - reduction));
            GeneralResistanceSkillService.incomingDamage(event, player);
        }
    }
}
