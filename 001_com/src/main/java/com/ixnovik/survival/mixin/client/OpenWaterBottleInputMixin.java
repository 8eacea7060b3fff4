/*
 * Intercepts the client's use-item key handling so that sneaking with an empty glass bottle in the
 * main hand while aiming at water sends a WaterInteractionPayload to the server instead of the
 * normal use. It runs at the head of DtcSurvivalClient.waterInput and shares that class's static
 * lastWaterRequestTick, so at most one request goes out per game tick. When every check passes, it
 * cancels both the input event and the rest of waterInput.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DtcSurvivalClient;
import com.ixnovik.survival.network.WaterInteractionPayload;
import com.ixnovik.survival.water.OpenWaterBottleCollection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DtcSurvivalClient.class, remap = false)
abstract class OpenWaterBottleInputMixin {
    @Shadow
    private static long lastWaterRequestTick;

    @Inject(method = "waterInput", at = @At("HEAD"), cancellable = true)
    private static void b7$collectBottleChord(InputEvent.InteractionKeyMappingTriggered event, CallbackInfo info) {
        // Off-hand presses and non-use keys fall through to the original handler untouched.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Any failed condition returns without cancelling, so waterInput runs exactly as it would
        // without this hook.
        if (player == null || minecraft.level == null || minecraft.getConnection() == null
                || !player.isShiftKeyDown() || player.isSpectator() || player.hasInfiniteMaterials()
                || !OpenWaterBottleCollection.enabled()
                || !OpenWaterBottleCollection.isEmptyGlassBottle(player.getMainHandItem())) {
            return;
        }

        Vec3 eye = player.getEyePosition();
        // The ray reaches a quarter block past the player's interaction range.
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25));
        // Fluid.ANY lets the ray stop on a fluid surface rather than pass through it; the
        // block-state check below then keeps only water.
        BlockHitResult hit = minecraft.level.clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        if (hit.getType() != HitResult.Type.BLOCK
                || !minecraft.level.getBlockState(hit.getBlockPos()).is(Blocks.WATER)) {
            return;
        }

        long tick = minecraft.level.getGameTime();
        // Several triggers within one game tick send a single payload, because the tick is stored
        // before sending.
        if (tick != lastWaterRequestTick) {
            lastWaterRequestTick = tick;
            ClientPacketDistributor.sendToServer(new WaterInteractionPayload(InteractionHand.MAIN_HAND));
        }

        // The event is cancelled and the hand swing suppressed even when a same-tick duplicate
        // sent nothing, so vanilla bottle filling never runs alongside the request.
        event.setCanceled(true);
        event.setSwingHand(false);
        info.cancel();
    }
}
