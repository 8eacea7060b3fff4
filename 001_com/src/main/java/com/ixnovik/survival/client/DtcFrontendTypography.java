/*
 * Decides which menu screens use the custom body and heading fonts, and provides helpers to apply
 * them. resolveFrontendDefault swaps the default font for the body font only while
 * isFrontendTypographyActive is true. That check caches its answer per screen object and size, so
 * it is recomputed only when the screen or its dimensions change. body and heading tag single
 * components, and drawFittedText shrinks text that would overflow its width.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/**
 * Client frontend typography policy for DTC-native menu text.
 */
public final class DtcFrontendTypography {
    /**
     * Client font used for frontend body text.
     */
    public static final Identifier BODY_FONT_ID =
        Identifier.fromNamespaceAndPath("b7_survival", "frontend_body");

    /**
     * Client font used for DTC frontend titles, labels, and emphasized actions.
     */
    public static final Identifier HEADING_FONT_ID =
        Identifier.fromNamespaceAndPath("b7_survival", "frontend_heading");

    private static final FontDescription.Resource BODY_FONT =
        new FontDescription.Resource(BODY_FONT_ID);
    private static final FontDescription.Resource HEADING_FONT =
        new FontDescription.Resource(HEADING_FONT_ID);

    /**
     * Cache for isFrontendTypographyActive. screenCacheInitialized stops a first call with no
     * screen from matching the zeroed defaults.
     */
    private static Screen cachedScreen;
    private static int cachedScreenWidth;
    private static int cachedScreenHeight;
    private static boolean cachedScreenIsThemed;
    private static boolean screenCacheInitialized;

    private DtcFrontendTypography() {}

    /**
     * Apply the DTC body font to text that still uses the default font.
     */
    public static Component body(Component component) {
        return withFont(component, BODY_FONT);
    }

    /**
     * Apply the DTC heading font to text that still uses the default font.
     */
    public static Component heading(Component component) {
        return withFont(component, HEADING_FONT);
    }

    /**
     * Swap the default font for the body font while frontend typography is active.
     */
    public static FontDescription resolveFrontendDefault(FontDescription description) {
        // Only the exact default font is replaced; a description naming any other font is returned
        // unchanged.
        return FontDescription.DEFAULT.equals(description) && isFrontendTypographyActive()
            ? BODY_FONT : description;
    }

    /**
     * Whether the current frontend should replace the vanilla Minecraft font.
     */
    public static boolean isFrontendTypographyActive() {
        Minecraft mc = Minecraft.getInstance();
        // While an overlay is shown the vanilla font is kept, and the cache is neither read nor
        // updated.
        if (mc.gui.overlay() != null) return false;

        Screen current = mc.gui.screen();
        int width = current == null ? 0 : current.width;
        int height = current == null ? 0 : current.height;
        if (!screenCacheInitialized || current != cachedScreen
                || width != cachedScreenWidth || height != cachedScreenHeight) {
            cachedScreen = current;
            cachedScreenWidth = width;
            cachedScreenHeight = height;
            // && binds tighter than ||, so bespoke screens and the title screen always use the
            // fonts. Other themed screens also have to be outside the third-party list and not in
            // a compact viewport.
            cachedScreenIsThemed = isBespokeTypographyScreen(current)
                || current instanceof TitleScreen
                || PostApocalypticUiTheme.isThemedScreen(current)
                    && !usesNativeThirdPartyMetrics(current)
                    && !PostApocalypticUiLayout.isCompactViewport(width, height);
            screenCacheInitialized = true;
        }
        return cachedScreenIsThemed;
    }

    /**
     * Whether the screen belongs to a third-party UI that keeps its own text metrics.
     */
    static boolean usesNativeThirdPartyMetrics(Screen screen) {
        return screen != null
            && usesNativeThirdPartyMetrics(screen.getClass().getName());
    }

    /**
     * Matched by class-name prefix, so the named mods are not needed at compile time or at run
     * time.
     */
    static boolean usesNativeThirdPartyMetrics(String className) {
        return className.startsWith("net.caffeinemc.mods.sodium.client.gui.")
            || className.startsWith("net.irisshaders.iris.gui.")
            || className.equals("net.neoforged.neoforge.client.gui.modlist.ModListScreen")
            || className.startsWith("net.minecraft.client.gui.screens.advancements.");
    }

    /**
     * The trader screen is matched by class name, so its module is not needed on the classpath.
     */
    private static boolean isBespokeTypographyScreen(Screen screen) {
        return screen != null && (
            screen instanceof DtcCharacterScreen
            || screen instanceof DtcCreativeScreen
            || screen instanceof DtcCraftingScreen
            || screen instanceof DtcItemRecipesScreen
            || screen instanceof DtcKnowledgeScreen
            || screen instanceof DtcSkillsScreen
            || screen instanceof DtcKnowledgeUnlockScreen
            || screen instanceof DtcChallengesScreen
            || screen instanceof DtcQuestsScreen
            || screen instanceof RecoveryBackpackScreen
            || screen instanceof StationScreen
            || screen.getClass().getName()
                .equals("de.sevendaystocraft.settlements.runtime.client.TraderScreen")
        );
    }

    /**
     * Draw text without letter clipping when a locale exceeds its target width.
     */
    public static void drawFittedText(
        GuiGraphicsExtractor graphics, Font font, Component text,
        int x, int y, int maxWidth, int color
    ) {
        // The text is only ever shrunk, since scale is at most 1, and an empty text's width counts
        // as 1 to avoid dividing by zero. For text 150 wide fitted into 120, scale is 0.8 and the
        // line moves down (9 - 7.2) / 2 = 0.9 so it stays centered on a 9-pixel line.
        if (maxWidth <= 0) return;
        float scale = Math.min(1f, maxWidth / (float)Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y + (9f - 9f * scale) * 0.5f);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    private static Component withFont(
        Component component, FontDescription.Resource font
    ) {
        FontDescription current = component.getStyle().getFont();
        // A component that already has a non-default font is returned as is; otherwise a copy gets
        // the new font and the given component is left unchanged.
        return FontDescription.DEFAULT.equals(current) ? component.copy()
            .withStyle(style -> style.withFont(font)) : component;
    }
}
