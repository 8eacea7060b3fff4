/*
 * Lets B7XpDirekt hand an experience orb on the server to the nearest player at the start of the
 * orb's tick; an orb that player absorbed ends its tick there.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.publication.B7XpDirekt;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ExperienceOrb.class)
abstract class ExperienceOrbDirectMixin {
    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void dtc$collectDirectly(CallbackInfo callback) {
        if (B7XpDirekt.einsammeln((ExperienceOrb) (Object) this)) callback.cancel();
    }
}
