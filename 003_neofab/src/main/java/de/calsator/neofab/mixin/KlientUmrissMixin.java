/*
 * Lets listeners suppress the block outline after the level renderer has extracted it for the
 * current frame.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class KlientUmrissMixin {
    @Inject(method = "extractBlockOutline", at = @At("TAIL"))
    private void neofab$umriss(Camera kamera, LevelRenderState renderState, CallbackInfo info) {
        BlockOutlineRenderState umriss = renderState.blockOutlineRenderState;
        // Skipped when no outline was extracted or when nothing listens.
        if (umriss == null || !Bus.GLOBAL.hat(ExtractBlockOutlineRenderStateEvent.class)) return;

        Minecraft minecraft = Minecraft.getInstance();
        // The event needs the targeted block, so it is skipped unless the crosshair hit is a block
        // and a level is loaded.
        if (!(minecraft.hitResult instanceof BlockHitResult blockHit) || minecraft.level == null) return;

        ExtractBlockOutlineRenderStateEvent ereignis = Bus.GLOBAL.post(new ExtractBlockOutlineRenderStateEvent(minecraft.level, blockHit.getBlockPos(), minecraft.level.getBlockState(blockHit.getBlockPos()), blockHit, false, false, kamera, renderState));
        // A cancelled event clears the outline state, so no outline is drawn this frame.
        if (ereignis.isCanceled()) renderState.blockOutlineRenderState = null;
    }
}
