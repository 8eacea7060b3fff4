/*
 * Posts RenderPlayerEvent.Pre before AvatarRenderer submits an avatar for a frame, with the frame's
 * partial tick; a cancelled event skips the avatar.
 */
package de.calsator.neofab.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.RenderPlayerEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@link RenderPlayerEvent.Pre} aus, bevor {@link AvatarRenderer} einen Spieler zeichnet;
 *  ein Abbruch unterdrückt ihn. */
@Mixin(AvatarRenderer.class)
public abstract class SpielerZeichnenMixin {

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void neofab$vorher(AvatarRenderState zustand, PoseStack poseStack, SubmitNodeCollector sammler,
                               CameraRenderState kamera, CallbackInfo ci) {
        if (!Bus.GLOBAL.hat(RenderPlayerEvent.Pre.class)) return;
        float teilTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (Bus.GLOBAL.post(new RenderPlayerEvent.Pre<>(zustand, poseStack, sammler, teilTick)).isCanceled()) {
            ci.cancel();
        }
    }
}
