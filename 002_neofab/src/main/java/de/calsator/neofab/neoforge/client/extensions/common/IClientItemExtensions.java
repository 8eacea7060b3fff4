/*
 * Client-side extras of an item, registered through RegisterClientExtensionsEvent. Every method
 * has a default that leaves vanilla behaviour unchanged.
 */
package de.calsator.neofab.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    /** The extension of items without one: changes nothing. */
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /**
     * Applies the first-person hand transform for the held stack. Returning true means the
     * transform was applied here and the default raise, lower and swing are skipped.
     */
    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand,
                                            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }
}
