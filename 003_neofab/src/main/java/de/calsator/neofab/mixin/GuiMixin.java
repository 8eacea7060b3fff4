/*
 * Posts a ScreenEvent.Opening whenever a non-null screen is about to be opened on Minecraft,
 * letting listeners block the opening or put another screen in its place.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class GuiMixin {
    @Unique
    private static boolean neofab$imOeffnen;

    @Shadow
    public Screen screen;

    @Shadow
    public abstract void setScreen(Screen guiScreenIn);

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void neofab$oeffnen(Screen neuerScreen, CallbackInfo info) {
        // Skipped when nothing listens, and while the replacement screen is being opened, so that
        // nested call does not post the event again.
        if (neuerScreen == null || neofab$imOeffnen || !Bus.GLOBAL.hat(ScreenEvent.Opening.class)) return;

        ScreenEvent.Opening ereignis = Bus.GLOBAL.post(new ScreenEvent.Opening(this.screen, neuerScreen));
        if (ereignis.isCanceled()) {
            info.cancel();
        } else if (ereignis.getNewScreen() != neuerScreen) {
            info.cancel();

            neofab$imOeffnen = true;
            try {
                this.setScreen(ereignis.getNewScreen());
            } finally {
                neofab$imOeffnen = false;
            }
        }
    }
}
