/*
 * Gives Gui a screen getter and setter that simply pass through to the shadowed Minecraft
 * instance.
 */
package de.calsator.neofab.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Gui.class)
public abstract class GuiBildschirmMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    public Screen screen() {
        return this.minecraft.screen;
    }

    public void setScreen(Screen screen) {
        this.minecraft.setScreen(screen);
    }
}
