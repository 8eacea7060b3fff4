/*
 * Fires RenderArmEvent at the very start of AvatarRenderer's right-hand and left-hand drawing, and
 * skips the original drawing when a listener cancels the event. Both injected handlers pass
 * everything to one shared helper and differ only in the HumanoidArm side they supply. The helper
 * builds and posts an event only when Bus.GLOBAL.hat reports the event type, so in every other
 * case the original method runs untouched.
 */
package de.calsator.neofab.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.RenderArmEvent;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@link RenderArmEvent} aus, bevor {@link AvatarRenderer} die rechte oder
 *  linke Hand zeichnet; ein Abbruch des Ereignisses unterdrückt das Zeichnen. */
@Mixin(AvatarRenderer.class)
public abstract class KlientArmMixin {

    @Inject(method = "renderRightHand", at = @At("HEAD"), cancellable = true)
    private void neofab$rechts(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                               Identifier skin, boolean transparent, CallbackInfo ci) {
        // The right side is fixed here, so the helper picks modell.rightArm; the left handler
        // below mirrors this with HumanoidArm.LEFT.
        neofab$arm(poseStack, collector, packedLight, skin, transparent, HumanoidArm.RIGHT, ci);
    }

    @Inject(method = "renderLeftHand", at = @At("HEAD"), cancellable = true)
    private void neofab$links(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                              Identifier skin, boolean transparent, CallbackInfo ci) {
        neofab$arm(poseStack, collector, packedLight, skin, transparent, HumanoidArm.LEFT, ci);
    }

    private void neofab$arm(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                            Identifier skin, boolean transparent, HumanoidArm seite, CallbackInfo ci) {
        if (Bus.GLOBAL.hat(RenderArmEvent.class)) {
            // The cast through Object is needed because the mixin class is not an AvatarRenderer
            // at compile time. At runtime it is the renderer, and getModel supplies the arm part
            // for the event.
            PlayerModel modell = ((AvatarRenderer<?>) (Object) this).getModel();
            // The sixth constructor argument is always null here. The side chooses between
            // rightArm and leftArm, so the event carries the model part of the hand being drawn.
            RenderArmEvent ev = Bus.GLOBAL.post(new RenderArmEvent(poseStack, collector, packedLight, skin,
                    transparent, null,
                    seite,
                    seite == HumanoidArm.RIGHT ? modell.rightArm : modell.leftArm));
            // Because the injection is at HEAD, cancelling returns before any of the original body
            // runs, so nothing is submitted to the collector for this hand.
            if (ev.isCanceled()) ci.cancel();
        }
    }
}
