/*
 * Makes Sodium's scrollable option tooltip fill the details card that
 * DtcSodiumDetailLayout.activeDetails() reports. While a region is active, positionTooltip lifts
 * its width cap, clamps the height to the region, takes the region as its rectangle and bases its
 * scroll flag on the unclamped content height. At render's first return point, a help title and
 * hint are drawn into the region. When activeDetails() returns null, every hook leaves Sodium's
 * behaviour as it was.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DtcSodiumDetailLayout;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.widgets.ScrollableTooltip", remap = false)
abstract class SodiumScrollableTooltipMixin {
    /**
     * Replaces Sodium's literal 200-pixel width cap; this is large enough that the reserved width,
     * not the cap, bounds the tooltip.
     */
    private static final int MAX_RESERVED_TOOLTIP_WIDTH = 4096;

    private static final String DIMENSION_CONSTRUCTOR =
            "Lnet/caffeinemc/mods/sodium/client/util/Dim2i;<init>(IIII)V";

    @Shadow @Final private Font font;

    @Unique
    private int dtcSurvival$contentHeight;

    @Inject(method = "render", at = @At(value = "RETURN", ordinal = 0), require = 0)
    private void dtcSurvival$drawEmptyDescription(GuiGraphicsExtractor graphics, CallbackInfo info) {
        DtcSodiumDetailLayout.Region region = DtcSodiumDetailLayout.activeDetails();
        if (region == null) return;

        // The scissor is inset 2 px on each side to keep text inside the card's border; the
        // finally block disables it even if drawing throws.
        graphics.enableScissor(region.x() + 2, region.y() + 2, region.limitX() - 2, region.limitY() - 2);
        try {
            int x = region.x() + 8;
            int y = region.y() + 8;
            // The text width leaves an 8 px margin on each side, floored at 1 so split never gets
            // zero or a negative width; a 10 px region gives 1.
            int width = Math.max(1, region.width() - 16);
            for (FormattedCharSequence line : font.split(
                    Component.translatable("screen.b7_survival.sodium.help.title"), width)) {
                graphics.text(font, line, x, y, 0xFFA4C1CE, false);
                // Lines advance 11 px, and the extra 5 px below separates the title from the hint.
                y += 11;
            }
            y += 5;
            for (FormattedCharSequence line : font.split(
                    Component.translatable("screen.b7_survival.sodium.help.hint"), width)) {
                graphics.text(font, line, x, y, 0xFFAAB4B8, false);
                y += 11;
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * expect = 2 targets both 200 literals in positionTooltip, and each is raised to the same cap.
     */
    @ModifyConstant(method = "positionTooltip", constant = @Constant(intValue = 200), require = 0, expect = 2)
    private int dtcSurvival$honorReservedWidth(int ignored) {
        return MAX_RESERVED_TOOLTIP_WIDTH;
    }

    /**
     * Takes over the third Math.min call in positionTooltip and records its first argument as the
     * unclamped content height before choosing the limit.
     */
    @Redirect(
            method = "positionTooltip",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I", ordinal = 2),
            require = 0
    )
    private int dtcSurvival$measureAgainstReservedHeight(int measured, int available) {
        this.dtcSurvival$contentHeight = measured;
        DtcSodiumDetailLayout.Region region = DtcSodiumDetailLayout.activeDetails();
        // With a region, the limit is the region height instead of Sodium's available space:
        // measured 300 and region height 180 give 180, and the return hook then reports 300 > 180,
        // so the tooltip scrolls.
        return region == null ? Math.min(measured, available) : Math.min(measured, region.height());
    }

    /**
     * Only the first Dim2i built in positionTooltip is resized to the full region.
     */
    @ModifyArgs(method = "positionTooltip", at = @At(value = "INVOKE", target = DIMENSION_CONSTRUCTOR, ordinal = 0), require = 0)
    private void dtcSurvival$useCompleteReservedCard(Args args) {
        DtcSodiumDetailLayout.Region region = DtcSodiumDetailLayout.activeDetails();
        if (region == null) return;
        args.set(0, region.x());
        args.set(1, region.y());
        args.set(2, region.width());
        args.set(3, region.height());
    }

    /**
     * Overrides Sodium's result only while a region is active, so scrolling turns on exactly when
     * content is taller than the card.
     */
    @Inject(method = "positionTooltip", at = @At("RETURN"), cancellable = true, require = 0)
    private void dtcSurvival$scrollForReservedHeight(boolean ignored, CallbackInfoReturnable<Boolean> cir) {
        DtcSodiumDetailLayout.Region region = DtcSodiumDetailLayout.activeDetails();
        if (region != null) {
            cir.setReturnValue(this.dtcSurvival$contentHeight > region.height());
        }
    }
}
