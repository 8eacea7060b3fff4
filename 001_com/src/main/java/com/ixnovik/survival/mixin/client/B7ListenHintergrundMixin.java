/*
 * On themed screens, draws a backdrop for every selection list at the start of its render. It
 * covers the list area with a fill and adds two one-pixel lines above the top edge and two below
 * the bottom edge. Before drawing, it clears two of the list's flags. The injection does not
 * cancel, so the list's own render still runs; unthemed screens are left as they are.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSelectionList.class)
abstract class B7ListenHintergrundMixin {
    @Shadow
    protected int f_93393_;

    @Shadow
    protected int f_93392_;

    @Shadow
    protected int f_93390_;

    @Shadow
    protected int f_93391_;

    @Shadow
    private boolean f_93401_;

    @Shadow
    private boolean f_93402_;

    @Inject(method = "m_88315_", at = @At("HEAD"))
    private void b7$listeWie262(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!PostApocalypticUiTheme.isCurrentScreenThemed()) {
            return;
        }
        // The flags are cleared before the size check, so they end up false even for lists with no
        // area.
        this.f_93401_ = false;
        this.f_93402_ = false;
        // The shadowed fields are used as left, right, top and bottom; zero or negative width or
        // height means nothing is drawn.
        if (this.f_93392_ <= this.f_93393_ || this.f_93391_ <= this.f_93390_) {
            return;
        }
        guiGraphics.m_280509_(this.f_93393_, this.f_93390_, this.f_93392_, this.f_93391_, 0x70000000);
        // These lines lie just outside the area: a top of 32 gives rows 30 and 31, and rows bottom
        // and bottom+1 mirror them below.
        guiGraphics.m_280509_(this.f_93393_, this.f_93390_ - 2, this.f_93392_, this.f_93390_ - 1, 0x33FFFFFF);
        guiGraphics.m_280509_(this.f_93393_, this.f_93390_ - 1, this.f_93392_, this.f_93390_, 0xBF000000);
        guiGraphics.m_280509_(this.f_93393_, this.f_93391_, this.f_93392_, this.f_93391_ + 1, 0xBF000000);
        guiGraphics.m_280509_(this.f_93393_, this.f_93391_ + 1, this.f_93392_, this.f_93391_ + 2, 0x33FFFFFF);
    }
}
