/*
 * Keeps a single movement-speed modifier with a fixed id on the player in step with the requested
 * value, clamped to a fixed range.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Replaces only this service-owned multiplier with the current equipment state. */
final class ArmorMovementService {
    private static final Identifier MODIFIER_ID = DtcSurvivalMod.id("full_set_movement");

    private ArmorMovementService() {}

    static void apply(ServerPlayer player, float modifier) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        // Clamps to -0.25..0.08, e.g. 0.5 becomes 0.08 and -1 becomes -0.25; a result within
        // 0.0001 of zero removes the modifier instead.
        float bounded = Math.max(-0.25F, Math.min(0.08F, modifier));
        if (Math.abs(bounded) < 0.0001F) {
            attribute.removeModifier(MODIFIER_ID);
            return;
        }
        AttributeModifier current = attribute.getModifier(MODIFIER_ID);
        // Rewrites the modifier only when it is missing or differs by at least 0.0001, so repeated
        // calls with the same value leave it alone.
        if (current == null || !(Math.abs(current.amount() - bounded) < 0.0001)) {
            // ADD_MULTIPLIED_BASE adds the amount times the base speed, e.g. 0.08 adds 8% of the
            // base.
            attribute.addOrUpdateTransientModifier(new AttributeModifier(
                    MODIFIER_ID, bounded, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }
}
