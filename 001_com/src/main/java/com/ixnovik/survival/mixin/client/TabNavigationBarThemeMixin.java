/*
 * On the create-world screen, the tab navigation bar reports the mouse as over it whenever any of
 * its children reports so, which lets tab buttons outside the bar's own bounds count. On every
 * other screen the original check runs unchanged.
 */
package com.ixnovik.survival.mixin.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TabNavigationBar.class)
abstract class TabNavigationBarThemeMixin {
    @Shadow
    public abstract List<? extends GuiEventListener> children();

    @Inject(method = "isMouseOver", at = @At("HEAD"), cancellable = true)
    private void dtcSurvival$includeVerticalWorldCreationRail(
            double mouseX,
            double mouseY,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Returning without setting a value lets the original isMouseOver decide.
        if (!(Minecraft.getInstance().gui.screen() instanceof CreateWorldScreen)) return;
        // If no child contains the point, control falls through to the original check, which can
        // still return true on its own.
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(mouseX, mouseY)) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
