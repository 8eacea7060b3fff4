/*
 * Adds a grey hint line to the tooltip of an empty glass bottle, but only while open-water bottle
 * collection is enabled. The hint names the player's current sneak and use key bindings, so it
 * stays correct after the keys are rebound.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.water.OpenWaterBottleCollection;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
final class OpenWaterBottleTooltip {
    private OpenWaterBottleTooltip() {
    }

    @SubscribeEvent
    public static void append(ItemTooltipEvent event) {
        // The enabled check runs first, so the stack test is skipped whenever collection is off.
        if (OpenWaterBottleCollection.enabled()
                && OpenWaterBottleCollection.isEmptyGlassBottle(event.getItemStack())) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.water_bottle.collect",
                    Component.keybind("key.sneak"), Component.keybind("key.use"))
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
