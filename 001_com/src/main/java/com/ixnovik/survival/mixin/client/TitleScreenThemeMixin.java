/*
 * Restyles the title screen while keeping its buttons. After init it hides and disables the
 * credits link. During each render it draws a themed background and art first, turns the panorama,
 * logo, splash and branding calls into no-ops through empty redirects, and ends with a foreground
 * pass and PostApocalypticUiLayout.finishTitleFrame. The Realms notification badges are redrawn
 * inside a rectangle from PostApocalypticUiLayout, scaled and clipped, with the mouse position
 * mapped into the badges' own coordinate space so that hover checks still line up.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.LogischeGrafik;
import com.ixnovik.survival.client.PostApocalypticUiLayout;
import com.ixnovik.survival.client.PostApocalypticUiTheme;
import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restyles the title screen: hides the vanilla credits link, panorama, logo,
 * splash and branding lines, and draws the themed backdrop and foreground.
 */
@Mixin(TitleScreen.class)
abstract class TitleScreenThemeMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void dtcSurvival$hideVanillaCopyrightLink(CallbackInfo callback) {
        TitleScreen screen = (TitleScreen) (Object) this;
        // The link is matched by its translated text, so the match works in any language; buttons
        // of other types or with other labels are left alone.
        String creditsLabel = Component.translatable("title.credits").getString();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof PlainTextButton textButton
                    && textButton.getMessage().getString().equals(creditsLabel)) {
                // Both visibility and the active flag are cleared, so the link is neither drawn
                // nor enabled.
                textButton.setVisible(false);
                textButton.active = false;
            }
        }
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void dtcSurvival$drawTitleBackdrop(GuiGraphicsExtractor graphics, CallbackInfo callback) {
        // The cursor position is taken from the graphics object, because the render method's
        // arguments are not captured here.
        int mouseX = graphics.mouseX();
        int mouseY = graphics.mouseY();
        // Drawn at HEAD, so everything the title screen draws afterwards appears on top of this
        // backdrop.
        PostApocalypticUiTheme.drawTitleBackground(graphics, mouseX, mouseY);
        PostApocalypticUiLayout.drawTitleArt(graphics, mouseX, mouseY);
    }

    /**
     * The empty body drops the call completely; the logo and splash redirects below work the same
     * way.
     */
    @Redirect(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/TitleScreen;extractPanorama(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V"))
    private void dtcSurvival$skipClassicPanorama(
            TitleScreen screen, GuiGraphicsExtractor graphics) {
    }

    @Redirect(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/LogoRenderer;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IF)V"))
    private void dtcSurvival$skipClassicLogo(
            LogoRenderer logoRenderer, GuiGraphicsExtractor graphics, int width, float transparency) {
    }

    @Redirect(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/SplashRenderer;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;ILnet/minecraft/client/gui/Font;F)V"))
    private void dtcSurvival$skipClassicSplash(
            SplashRenderer splash, GuiGraphicsExtractor graphics, int width, Font font, float transparency) {
    }

    /**
     * With require = 0, the screen still loads when this branding call is not present; the
     * panorama, logo, splash and Realms redirects have no such allowance and must match.
     */
    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/internal/BrandingControl;"
                            + "forEachLine(ZZLjava/util/function/BiConsumer;)V"),
            require = 0)
    private void dtcSurvival$hideTitleVersionAndModBranding(
            boolean brand, boolean minecraft, BiConsumer<Integer, String> output) {
    }

    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/internal/BrandingControl;"
                            + "forEachAboveCopyrightLine(Ljava/util/function/BiConsumer;)V"),
            require = 0)
    private void dtcSurvival$hideTitleCopyrightBranding(BiConsumer<Integer, String> output) {
    }

    /**
     * Runs at TAIL, so the foreground is drawn over all vanilla title content.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void dtcSurvival$drawShellTitle(GuiGraphicsExtractor graphics, CallbackInfo callback) {
        PostApocalypticUiTheme.drawTitleForeground(graphics);
        PostApocalypticUiLayout.finishTitleFrame(graphics, (TitleScreen) (Object) this);
    }

    /**
     * Draws the Realms notification badges scaled and clipped into the
     * layout's badge bounds instead of at their vanilla position.
     */
    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/realmsclient/gui/screens/RealmsNotificationsScreen;"
                            + "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V"))
    private void dtcSurvival$anchorRealmsBadges(
            RealmsNotificationsScreen realms, GuiGraphicsExtractor graphics) {
        int mouseX = graphics.mouseX();
        int mouseY = graphics.mouseY();
        TitleScreen title = (TitleScreen) (Object) this;
        ScreenRectangle bounds = PostApocalypticUiLayout.titleRealmsBadgeBounds(title);
        // An empty or negative rectangle skips the badges for this frame before any scissor or
        // pose change is made.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // A uniform scale fits a 62 by 16 box inside the bounds while keeping its proportions; for
        // example, bounds of 31 by 12 give min(0.5, 0.75) = 0.5.
        float scale = Math.min(bounds.width() / 62.0F, bounds.height() / 16.0F);
        // Integer division happens before the conversion to float; for example, a width of 427
        // gives 213 + 97 = 310.
        float vanillaX = realms.width / 2 + 100 - 3;
        float vanillaY = realms.height / 4 + 32 + 48 + 2;
        // These offsets place the point (vanillaX, vanillaY), after scaling, on the right edge and
        // top edge of the bounds.
        float translateX = bounds.right() - vanillaX * scale;
        float translateY = bounds.top() - vanillaY * scale;
        // The cursor passes through the inverse of the translate and scale, so the badge code sees
        // it in unscaled coordinates; for example, scale 0.5, translateX 200 and mouseX 260 give
        // 120.
        GuiGraphicsExtractor badgeGraphics = LogischeGrafik.kind(
                graphics,
                Math.round((mouseX - translateX) / scale),
                Math.round((mouseY - translateY) / scale));
        // Clipping to the bounds hides any badge drawing that extends past them.
        badgeGraphics.enableScissor(
                bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
        badgeGraphics.pose().pushMatrix();
        try {
            badgeGraphics.pose().translate(translateX, translateY);
            badgeGraphics.pose().scale(scale, scale);
            realms.extractRenderState(badgeGraphics);
            LogischeGrafik.abschliessen(graphics, badgeGraphics);
        } finally {
            badgeGraphics.pose().popMatrix();
            badgeGraphics.disableScissor();
        }
    }
}
