/*
 * Replaces the nine-slice texture call in the tab button's render with rectangle fills when the
 * current screen is themed. Selected tabs get an outline with an inner highlight that stays open
 * at the bottom. Unselected tabs get a possibly lowered roof, a dark fill and a closed bottom.
 * Hovering switches the highlight from HELL to WEISS. Unthemed screens and tabs narrower than 6 or
 * shorter than 8 receive the original call with every argument unchanged.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * On themed screens, replaces the tab button's nine-sliced texture with a frame drawn
 * from filled rectangles; otherwise, or for too small tabs, the texture is drawn as usual.
 */
@Mixin(TabButton.class)
abstract class B7TabKnopfMixin {
    /**
     * Outer outline colour, also used for the bottom corners of a selected tab.
     */
    private static final int K = 0xBF000000;
    /**
     * Inner fill of unselected tabs.
     */
    private static final int D = 0xDB000000;
    private static final int HELL = 0x33FFFFFF;
    private static final int WEISS = 0xFFFFFFFF;

    @Redirect(method = "m_87963_",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;m_280195_(Lnet/minecraft/resources/ResourceLocation;IIIIIIIIIIII)V"))
    private void b7$reiterWie262(GuiGraphics guiGraphics, ResourceLocation sprite, int x, int y,
                                 int width, int height, int sliceLeft, int sliceTop, int sliceRight, int sliceBottom,
                                 int uWidth, int vHeight, int u, int v) {
        // The size limits leave room for the two-pixel insets the frame uses on each side and at
        // top and bottom.
        if (!PostApocalypticUiTheme.isCurrentScreenThemed() || width < 6 || height < 8) {
            guiGraphics.m_280195_(sprite, x, y, width, height, sliceLeft, sliceTop, sliceRight, sliceBottom, uWidth, vHeight, u, v);
            return;
        }
        TabButton tab = (TabButton) (Object) this;
        boolean hover = tab.m_198029_();
        // Inner highlight colour; some edge pixels below always use HELL, even while hovered.
        int hell = hover ? WEISS : HELL;
        int bottom = y + height;
        if (tab.m_274319_()) { // selected tab: full height, open towards the content
            guiGraphics.m_280509_(x, y, x + width, y + 1, K);
            guiGraphics.m_280509_(x, y + 1, x + 1, bottom - 2, K);
            guiGraphics.m_280509_(x + width - 1, y + 1, x + width, bottom - 2, K);
            guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, hell);
            guiGraphics.m_280509_(x + 1, y + 2, x + 2, bottom - 2, hell);
            guiGraphics.m_280509_(x + width - 2, y + 2, x + width - 1, bottom - 2, hell);
            // The bottom rows cover only two pixels at each side. At width 40, columns 0–1 and
            // 38–39 are drawn and the 36 pixels between stay open, joining the tab to the content
            // below.
            guiGraphics.m_280509_(x, bottom - 2, x + 1, bottom - 1, HELL);
            guiGraphics.m_280509_(x + 1, bottom - 2, x + 2, bottom - 1, hell);
            guiGraphics.m_280509_(x + width - 2, bottom - 2, x + width - 1, bottom - 1, hell);
            guiGraphics.m_280509_(x + width - 1, bottom - 2, x + width, bottom - 1, HELL);
            guiGraphics.m_280509_(x, bottom - 1, x + 2, bottom, K);
            guiGraphics.m_280509_(x + width - 2, bottom - 1, x + width, bottom, K);
        } else { // unselected tab: top lowered by up to 4 pixels, filled and closed at the bottom
            // The roof is lowered by height minus 20, clamped to 0..4: height 24 or more lowers it
            // 4 pixels, height 22 lowers it 2, and 20 or less leaves it in place.
            int dach = y + Math.min(4, Math.max(0, height - 20));
            guiGraphics.m_280509_(x, dach, x + width, dach + 1, K);
            guiGraphics.m_280509_(x, dach + 1, x + 1, bottom - 2, K);
            guiGraphics.m_280509_(x + width - 1, dach + 1, x + width, bottom - 2, K);
            guiGraphics.m_280509_(x + 1, dach + 1, x + width - 1, dach + 2, hell);
            guiGraphics.m_280509_(x + 1, dach + 2, x + 2, bottom - 2, hell);
            guiGraphics.m_280509_(x + width - 2, dach + 2, x + width - 1, bottom - 2, hell);
            if (hover) {
                // The hover line sits one row above the bottom border. The D fill drawn after it
                // stops at bottom-3 so it does not cover this line.
                guiGraphics.m_280509_(x + 2, bottom - 3, x + width - 2, bottom - 2, WEISS);
            }
            guiGraphics.m_280509_(x + 2, dach + 2, x + width - 2, hover ? bottom - 3 : bottom - 2, D);
            // These two full-width rows close the tab at the bottom.
            guiGraphics.m_280509_(x, bottom - 2, x + width, bottom - 1, HELL);
            guiGraphics.m_280509_(x, bottom - 1, x + width, bottom, K);
        }
    }
}
