/*
 * Lets each stitcher Region remember the size of the last holder its add call rejected, and refuse
 * at once any later holder that is at least as wide and as tall. The head hook performs that check
 * and cancels add, while the return hook records the size of each new rejection. The per-region
 * fields start at Integer.MAX_VALUE, so nothing is skipped before the first rejection.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.renderer.texture.Stitcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Stitcher.Region.class)
public abstract class StitcherRegionRejectionMixin {
    /**
     * Integer.MAX_VALUE in both fields means no real holder size is large enough to match before a
     * rejection is recorded.
     */
    @Unique private int dtcSurvival$rejectedWidth = Integer.MAX_VALUE;
    @Unique private int dtcSurvival$rejectedHeight = Integer.MAX_VALUE;

    @Inject(method = "add", at = @At("HEAD"), cancellable = true)
    private void dtcSurvival$skipKnownRejection(
            @Coerce Object holderObject,
            CallbackInfoReturnable<Boolean> cir
    ) {
        StitcherHolderAccessor holder = (StitcherHolderAccessor) holderObject;
        // After a 64x32 holder is rejected, a 64x64 holder is refused without running add, while a
        // 32x64 holder still goes through the normal check.
        if (holder.dtcSurvival$width() >= this.dtcSurvival$rejectedWidth
                && holder.dtcSurvival$height() >= this.dtcSurvival$rejectedHeight)
            cir.setReturnValue(false);
    }

    @Inject(method = "add", at = @At("RETURN"))
    private void dtcSurvival$rememberRejection(
            @Coerce Object holderObject,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only false results update the fields; a success leaves the last rejection in place, and
        // a later rejection overwrites it even if that holder is smaller.
        if (!cir.getReturnValueZ()) {
            StitcherHolderAccessor holder = (StitcherHolderAccessor) holderObject;
            this.dtcSurvival$rejectedWidth = holder.dtcSurvival$width();
            this.dtcSurvival$rejectedHeight = holder.dtcSurvival$height();
        }
    }
}
