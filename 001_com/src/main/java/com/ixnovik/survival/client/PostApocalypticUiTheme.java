/*
 * Gives Minecraft menu screens a worn-steel look: ScreenEvent handlers decide whether a screen is
 * themed, recolour its widgets on init, paint a backdrop behind it and play a hover tick after
 * rendering, while public draw methods paint buttons, sliders, checkboxes, input frames, panels,
 * the title logo and loading bars for callers elsewhere. A screen's class name picks one of the
 * BackdropRoute textures, which is drawn cover-scaled with a slow zoom and mouse parallax when the
 * resources provide it, and is otherwise replaced by a steel material fill. Static fields carry
 * state between calls: drawShellBackground records whether a backdrop still is showing and for
 * which screen, and showsWorldStill reads that record so drawButtonSurface switches to a glass
 * style. finishScreenFrame remembers the last hovered control per screen, and backdropAvailable
 * caches texture lookups per resource manager. All colours are ARGB ints, and withAlpha swaps in a
 * clamped alpha while keeping the RGB.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.xp.client.B7MenueThema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

public final class PostApocalypticUiTheme {
    /**
     * Pixel size of every BackdropRoute texture except TITLE; drawRoutedBackdrop divides the GUI
     * size by it to get the cover scale.
     */
    static final int PAGE_WIDTH = 1600;
    static final int PAGE_HEIGHT = 900;

    private static final Identifier SHELL_VIGNETTE = Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/backdrops/shell_vignette.png");
    private static final Identifier WEATHERED_STEEL = Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/materials/weathered_steel_v2.png");
    /**
     * Edge length in pixels of the square weathered-steel texture; drawMaterialSurface uses it
     * both as the texture size and as the upper bound of the sampled region.
     */
    private static final int MATERIAL_SIZE = 1254;
    private static final Identifier BLOCK_7_LOGO = Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/branding/block_7_logo_v1.png");
    /**
     * Logo texture size, a 3:1 image; drawTitleForeground samples all of it and stretches it to
     * the layout's logo bounds, so the ratio is kept only if those bounds share it.
     */
    private static final int BLOCK_7_LOGO_WIDTH = 2172;
    private static final int BLOCK_7_LOGO_HEIGHT = 724;

    /**
     * Palette in ARGB with alpha in the high byte; PANEL and PANEL_DARK are slightly translucent,
     * and SIGNAL_SOFT is SIGNAL's RGB at alpha 0x60, used for the inner line of selected tabs.
     */
    private static final int VOID = 0xFF0C0C0B;
    private static final int STEEL_TOP = 0xFF282723;
    private static final int STEEL_BOTTOM = 0xFF161412;
    private static final int PANEL = 0xEE1C1A18;
    private static final int PANEL_DARK = 0xF20F0F0D;
    private static final int EDGE = 0xFF66635B;
    private static final int EDGE_DARK = 0xFF2F2D28;
    private static final int EDGE_LIGHT = 0xFFA39D90;
    private static final int SIGNAL = 0xFFD4CAB6;
    private static final int SIGNAL_SOFT = 0x60D4CAB6;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFB9B2A3;

    /**
     * Hover memory for finishScreenFrame: the control hovered in the previous frame and the screen
     * it belonged to, so a tick plays only when the hovered control changes.
     */
    private static GuiEventListener lastHoveredControl;
    private static Screen lastScreen;
    /**
     * Written on every drawShellBackground pass and read by showsWorldStill; stillVisible is true
     * only when a routed backdrop texture was drawn for stillScreen.
     */
    private static boolean stillVisible;
    private static Screen stillScreen;
    /**
     * Cache for backdropAvailable: the resource manager the masks belong to, one bit per
     * BackdropRoute ordinal for "already looked up", and one for "texture exists".
     */
    private static ResourceManager inspectedResources;
    private static int inspectedBackdropMask;
    private static int availableBackdropMask;

    private PostApocalypticUiTheme() {
    }

    /**
     * Null is never themed; otherwise the runtime class's fully qualified name decides, so a
     * subclass is judged by its own package, not its parent's.
     */
    public static boolean isThemedScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        return isThemedScreenName(screen.getClass().getName());
    }

    /**
     * Builds a candidate flag from the package (vanilla screens, Realms, Sodium and Iris GUIs, and
     * the NeoForge mod list) and passes it with the class name to B7MenueThema.themen, whose
     * return value is the answer.
     */
    static boolean isThemedScreenName(String screenClass) {
        return B7MenueThema.themen(screenClass.startsWith("net.minecraft.client.gui.screens.")
                || screenClass.startsWith("com.mojang.realmsclient.gui.screens.")
                || screenClass.startsWith("net.caffeinemc.mods.sodium.client.gui.")
                || screenClass.startsWith("net.irisshaders.iris.gui.")
                || screenClass.equals("net.neoforged.neoforge.client.gui.modlist.ModListScreen"), screenClass);
    }

    /**
     * Paints the fixed 252×140 advancements window as four material strips: an 18-high top bar,
     * 9-wide side bars 113 high and a 9-high bottom bar. The 234×113 interior at offset (9, 18)
     * stays untouched; the inner outline at (8, 17), 236×115, runs one pixel outside that interior
     * on every side.
     */
    public static void drawAdvancementFrame(GuiGraphicsExtractor graphics, int leftPos, int topPos) {
        drawMaterialPanel(graphics, leftPos, topPos, 252, 18, false);
        drawMaterialPanel(graphics, leftPos, topPos + 18, 9, 113, false);
        drawMaterialPanel(graphics, leftPos + 243, topPos + 18, 9, 113, false);
        drawMaterialPanel(graphics, leftPos, topPos + 131, 252, 9, false);
        graphics.outline(leftPos, topPos, 252, 140, EDGE);
        graphics.outline(leftPos + 8, topPos + 17, 236, 115, SIGNAL);
    }

    /**
     * The inset second outline shrinks the rectangle by one pixel per side, so it is drawn only
     * for selected tabs larger than 4×4.
     */
    public static void drawAdvancementTab(GuiGraphicsExtractor graphics, int minX, int minY, int width, int height, boolean selected) {
        drawMaterialPanel(graphics, minX, minY, width, height, false);
        graphics.outline(minX, minY, width, height, selected ? SIGNAL : EDGE);
        if (selected && width > 4 && height > 4) {
            graphics.outline(minX + 1, minY + 1, width - 2, height - 2, SIGNAL_SOFT);
        }
    }

    /**
     * Reads the screen Minecraft currently shows, which need not be the screen an event carries.
     */
    public static boolean isCurrentScreenThemed() {
        return isThemedScreen(Minecraft.getInstance().gui.screen());
    }

    /**
     * After a themed screen's init, each widget gets TEXT or a dim grey foreground by its active
     * flag at that moment; a widget whose flag changes later keeps the colour chosen here.
     */
    public static void initScreen(ScreenEvent.Init.Post event) {
        final Screen screen = event.getScreen();
        if (!isThemedScreen(screen)) {
            return;
        }
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget) {
                widget.setFGColor(widget.active ? TEXT : 0xFF757067);
            }
        }
    }

    /**
     * Title screens get nothing from this handler even when themed; for other themed screens the
     * shell backdrop is painted, which also refreshes the still state read by showsWorldStill.
     */
    public static void renderScreenBackground(ScreenEvent.Render.Background event) {
        final Screen screen = event.getScreen();
        if (!isThemedScreen(screen) || screen instanceof TitleScreen) {
            return;
        }
        drawShellBackground(event.getGuiGraphics(), screen, event.getMouseX(), event.getMouseY());
    }

    /**
     * Leaving themed screens clears the hover memory, and switching to a different themed screen
     * clears it too, so the first hover on a new screen always ticks.
     */
    public static void finishScreenFrame(ScreenEvent.Render.Post event) {
        final Screen screen = event.getScreen();
        if (!isThemedScreen(screen)) {
            lastScreen = null;
            lastHoveredControl = null;
            return;
        }
        if (lastScreen != screen) {
            lastScreen = screen;
            lastHoveredControl = null;
        }

        // Children are scanned in order and the first match wins: a visible hovered
        // AbstractButton, or a Sodium widget whose class name contains "Button" and which reports
        // the mouse over it, since those widgets are tested by position.
        GuiEventListener hovered = null;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractButton button && button.visible && button.isHovered()) {
                hovered = button;
                break;
            }
            String type = child.getClass().getName();
            if (type.startsWith("net.caffeinemc.mods.sodium.client.gui.widgets.")
                    && type.contains("Button")
                    && child.isMouseOver(event.getMouseX(), event.getMouseY())) {
                hovered = child;
                break;
            }
        }
        // Ticks only on a change to a non-null control: resting on one button plays once, empty
        // space plays nothing, and coming back to the same button plays again because null was
        // stored in between.
        if (hovered != null && hovered != lastHoveredControl) {
            DtcUiSounds.playHoverTick();
        }
        lastHoveredControl = hovered;
    }

    /**
     * Three looks in priority order: the title cinematic's button when the title screen shows with
     * no overlay, the glass button when showsWorldStill reports a backdrop still, and otherwise
     * the steel shield drawn below.
     */
    public static void drawButtonSurface(GuiGraphicsExtractor graphics, AbstractButton button) {
        if (Minecraft.getInstance().gui.screen() instanceof TitleScreen
                && Minecraft.getInstance().gui.overlay() == null) {
            DtcTitleCinematic.drawTitleButton(graphics, button);
            return;
        }
        if (showsWorldStill()) {
            drawGlassButton(graphics, button);
            return;
        }
        final int x = button.getX();
        final int y = button.getY();
        final int width = button.getWidth();
        final int height = button.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Hover needs the button to be active, so inactive buttons never show the hover look even
        // when focused. The alpha maps 0..1 to 0..255: 0.5 gives round(127.5) = 128.
        final boolean hovered = button.active && button.isHoveredOrFocused();
        final int alpha = Mth.clamp(Math.round(button.getAlpha() * 255.0F), 0, 255);
        final int top = button.active ? (hovered ? 0xFF46423C : 0xFF2D2B26) : 0xFF1C1A18;
        final int bottom = button.active ? (hovered ? 0xFF23221E : 0xFF161412) : 0xFF10100E;
        final int line = hovered ? SIGNAL : button.active ? EDGE : EDGE_DARK;
        // Chamfer depth is a quarter of the height, kept within 1..6: a 20-high button gets 5, a
        // 24-high one 6, and a 3-high one 1 since 3 / 4 is 0.
        final int cut = Math.min(6, Math.max(1, height / 4));

        // Schildform mit abgeschrägter unterer rechter Ecke.
        final int baseBottom = y + height - cut;
        // For width 100, height 20 and cut 5, the left gradient fills columns 0–94 at full height
        // and the right strip columns 95–99 down to row 14; the loop then fills rows 15–19 out to
        // column 99, 98, … 95, ending each with one line-coloured pixel, which forms the diagonal
        // edge.
        graphics.fillGradient(x, y, x + width - cut, y + height, withAlpha(top, alpha), withAlpha(bottom, alpha));
        graphics.fillGradient(x + width - cut, y, x + width, baseBottom, withAlpha(top, alpha), withAlpha(bottom, alpha));
        for (int step = 0; step < cut; step++) {
            final int rowY = y + height - cut + step;
            graphics.fill(x + width - cut, rowY, x + width - step, rowY + 1, withAlpha(bottom, alpha));
            graphics.fill(x + width - step - 1, rowY, x + width - step, rowY + 1, withAlpha(line, alpha));
        }

        if (width > 18 && height > 10) {
            // Materialoberfläche nur auf ausreichend großen Buttons.
            drawMaterialSurface(graphics, x + 1, y + 1, width - 2, height - cut - 2,
                    alpha * (button.active ? 205 : 80) / 255);
            // The material tile gets 205/255 of the button alpha when active and 80/255 when
            // inactive; the dark gradient over it is stronger at the bottom (132) than at the top
            // (68).
            graphics.fillGradient(x + 2, y + 2, x + width - 2, y + height - cut - 2,
                    withAlpha(hovered ? 0xFF393731 : 0xFF0D0D0B, alpha * 68 / 255),
                    withAlpha(0xFF0D0D0B, alpha * 132 / 255));
        }

        // Edges come after the surface so they stay on top: the right edge stops where the chamfer
        // starts and the bottom edge stops before it, leaving the loop's diagonal to close the
        // shape.
        graphics.fill(x, y, x + width, y + 1, withAlpha(line, alpha));
        graphics.fill(x, y, x + 1, y + height, withAlpha(line, alpha));
        graphics.fill(x + width - 1, y, x + width, y + height - cut, withAlpha(line, alpha));
        graphics.fill(x, y + height - 1, x + width - cut, y + height, withAlpha(line, alpha));
        // Hover accent: a 2-pixel SIGNAL bar inside the left edge and a light top line that ends
        // at x + 30, or at width − 4 on buttons narrower than 34.
        if (hovered) {
            graphics.fill(x + 1, y + 2, x + 3, y + height - 2, withAlpha(SIGNAL, alpha));
            graphics.fill(x + 3, y + 1, x + Math.min(width - 4, 30), y + 2, withAlpha(EDGE_LIGHT, alpha));
        }
    }

    /**
     * Glass look over a backdrop still: a dark fill at 104 alpha when inactive, 150 idle and 205
     * hovered, each scaled by the button alpha, a faint outline, and on hover a red left bar with
     * a dimmer red bottom line.
     */
    private static void drawGlassButton(GuiGraphicsExtractor graphics, AbstractButton button) {
        final int x = button.getX();
        final int y = button.getY();
        final int width = button.getWidth();
        final int height = button.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        final int alpha = Mth.clamp(Math.round(button.getAlpha() * 255.0F), 0, 255);
        final boolean hovered = button.active && button.isHoveredOrFocused();
        graphics.fill(x, y, x + width, y + height,
                withAlpha(hovered ? 0xFF23221E : 0xFF0E0E0C, alpha * (!button.active ? 104 : hovered ? 205 : 150) / 255));
        graphics.outline(x, y, width, height,
                withAlpha(hovered ? 0xFFE4DDD2 : EDGE_LIGHT, alpha * (hovered ? 190 : button.active ? 84 : 40) / 255));
        if (hovered) {
            graphics.fill(x, y, x + 2, y + height, withAlpha(0xFFC8372D, alpha));
            graphics.fill(x + 2, y + height - 1, x + width - 1, y + height, withAlpha(0xFFC8372D, alpha * 140 / 255));
        }
    }

    /**
     * Grouped panels cast a shadow offset 2 right and 3 down and use a denser gradient; a bright
     * top line, faint side lines and a dark bottom line are drawn after the fill so they stay on
     * top.
     */
    public static void drawGlassPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean grouped) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (grouped) {
            graphics.fill(x + 2, y + 3, x + width + 2, y + height + 3, 0x50040403);
        }
        graphics.fillGradient(x, y, x + width, y + height,
                grouped ? 0x8E10100E : 0x7A0E0E0C,
                grouped ? 0xB40A0A09 : 0xA40A0A09);
        graphics.fill(x, y, x + width, y + 1, 0x78D8D2C8);
        graphics.fill(x, y + 1, x + 1, y + height, 0x3AA39D90);
        graphics.fill(x + width - 1, y + 1, x + width, y + height, 0x3AA39D90);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x70040403);
    }

    /**
     * True only while the last background pass drew a routed backdrop for the very screen now
     * shown and no overlay is up; after a screen change stillScreen is stale, so this stays false
     * until the new screen's background is drawn.
     */
    public static boolean showsWorldStill() {
        final Minecraft minecraft = Minecraft.getInstance();
        return stillVisible && stillScreen == minecraft.gui.screen() && minecraft.gui.overlay() == null;
    }

    /**
     * Focus outranks hover for the outline colour. The inner line one pixel below the top edge is
     * inset 3 pixels per side and needs a widget wider than 8 pixels.
     */
    public static void drawInputFrame(GuiGraphicsExtractor graphics, AbstractWidget widget) {
        if (!isCurrentScreenThemed() || !widget.visible) {
            return;
        }
        // Rahmenlose Eingabefelder bleiben ohne Lichtkante.
        if (widget instanceof EditBox editBox && !editBox.isBordered()) {
            return;
        }
        final int color = widget.isFocused() ? SIGNAL : widget.isHovered() ? EDGE_LIGHT : EDGE;
        graphics.outline(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), color);
        if (widget.getWidth() > 8) {
            graphics.fill(widget.getX() + 3, widget.getY() + 1, widget.getRight() - 3, widget.getY() + 2,
                    widget.isFocused() ? SIGNAL : EDGE_DARK);
        }
    }

    /**
     * The caller supplies the box size; the check mark uses fixed pixel offsets up to x + 10 and
     * needs at least 11 pixels, so a smaller selected box shows only the SIGNAL line under its top
     * edge.
     */
    public static void drawCheckboxBox(GuiGraphicsExtractor graphics, AbstractButton checkbox, int size, boolean selected) {
        final int x = checkbox.getX();
        final int y = checkbox.getY();
        final int alpha = Mth.clamp(Math.round(checkbox.getAlpha() * 255.0F), 0, 255);
        final boolean hovered = checkbox.active && checkbox.isHoveredOrFocused();
        graphics.fillGradient(x, y, x + size, y + size,
                withAlpha(hovered ? 0xFF46423C : 0xFF2D2B26, alpha), withAlpha(STEEL_BOTTOM, alpha));
        graphics.outline(x, y, size, size, withAlpha(hovered ? SIGNAL : EDGE, alpha));
        graphics.fill(x + 2, y + 1, x + Math.max(3, size - 2), y + 2, withAlpha(selected ? SIGNAL : EDGE_DARK, alpha));
        if (selected && size >= 11) {
            final int color = withAlpha(TEXT, alpha);
            graphics.fill(x + 4, y + size / 2, x + 6, y + size - 4, color);
            graphics.fill(x + 6, y + size - 5, x + 8, y + size - 3, color);
            graphics.fill(x + 8, y + 4, x + 10, y + size - 3, color);
            graphics.fill(x + 10, y + 3, x + size - 3, y + 5, color);
        }
    }

    /**
     * The padlock is centred horizontally and a 13-pixel glyph is centred vertically, at least 3
     * pixels below the top: a 20-high button gives (20 − 13) / 2 = 3. The body is a 10×8 outline
     * with a keyhole; unlocked draws a full shackle outline, locked draws its top and left strokes
     * only.
     */
    public static void drawLockButton(GuiGraphicsExtractor graphics, AbstractButton button, boolean unlocked) {
        drawButtonSurface(graphics, button);
        final int centerX = button.getX() + button.getWidth() / 2;
        final int top = button.getY() + Math.max(3, (button.getHeight() - 13) / 2);
        final int color = button.active ? TEXT : MUTED;
        graphics.outline(centerX - 5, top + 5, 10, 8, color);
        graphics.fill(centerX - 1, top + 8, centerX + 1, top + 11, color);
        if (unlocked) {
            graphics.outline(centerX - 3, top, 6, 7, color);
        } else {
            graphics.fill(centerX - 3, top, centerX + 2, top + 1, color);
            graphics.fill(centerX - 3, top, centerX - 2, top + 6, color);
        }
    }

    /**
     * Paints the whole slider over whatever was drawn before: steel gradient, a 2-pixel track
     * inset 7 pixels per side and 5 from the bottom, its SIGNAL fill, a 6×6 knob centred on the
     * fill's end, then the label.
     */
    public static void drawSliderOverlay(GuiGraphicsExtractor graphics, AbstractWidget slider, double value) {
        if (!isCurrentScreenThemed() || !slider.visible) {
            return;
        }
        final int x = slider.getX();
        final int y = slider.getY();
        final int width = slider.getWidth();
        final int height = slider.getHeight();
        final boolean hovered = slider.active && slider.isHoveredOrFocused();
        graphics.fillGradient(x, y, x + width, y + height,
                hovered ? 0xFF46423C : 0xFF2D2B26, hovered ? 0xFF23221E : STEEL_BOTTOM);
        graphics.outline(x, y, width, height, hovered ? SIGNAL : EDGE);
        final int trackY = y + height - 5;
        final int trackX = x + 7;
        final int trackWidth = Math.max(1, width - 14);
        graphics.fill(trackX, trackY, trackX + trackWidth, trackY + 2, EDGE_DARK);
        // For width 150 the track is 136 wide; value 0.5 fills 68 pixels and the knob spans trackX
        // + 65 to trackX + 71. Values outside 0..1 are clamped and the product is truncated.
        final int fillWidth = Math.max(0, (int) (trackWidth * Mth.clamp(value, 0.0, 1.0)));
        graphics.fill(trackX, trackY, trackX + fillWidth, trackY + 2, SIGNAL);
        final int knobX = trackX + fillWidth - 3;
        graphics.fill(knobX, trackY - 2, knobX + 6, trackY + 4, hovered ? SIGNAL : EDGE_LIGHT);
        graphics.outline(knobX, trackY - 2, 6, 6, VOID);

        // Zu lange Beschriftungen werden auf die Reglerbreite verkleinert.
        final Component message = slider.getMessage();
        final Font font = Minecraft.getInstance().font;
        // Labels wider than the slider minus 16 are shrunk, never enlarged: text 200 wide on a
        // 150-wide slider gives 134 / 200 = 0.67, and the translation centres it at x + (150 −
        // 134) / 2 = x + 8. The max(1, …) guards keep the division finite for empty text or tiny
        // sliders.
        final float maximumScale = Math.min(1.0F, (float) Math.max(1, width - 16) / Math.max(1, font.width(message)));
        // Push and pop must pair, or the scale would carry over into everything drawn after the
        // slider.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + (width - font.width(message) * maximumScale) / 2.0F, y + 2);
        graphics.pose().scale(maximumScale, maximumScale);
        graphics.text(font, message, 0, 0, slider.active ? TEXT : 0xFF757067, false);
        graphics.pose().popMatrix();
    }

    /**
     * If no overlay is open and DtcTitleCinematic.render returns true, nothing more is drawn here;
     * because of the short-circuit, render is not called at all while an overlay is open.
     */
    public static void drawTitleBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        final int width = graphics.guiWidth();
        final int height = graphics.guiHeight();
        // Statische Kulisse nur, wenn ein Overlay offen ist oder die Titelszene nicht rendert.
        if (Minecraft.getInstance().gui.overlay() != null || !DtcTitleCinematic.render(graphics, width, height)) {
            // Fallback order: the TITLE backdrop if its texture exists, else a steel gradient;
            // then a material strip on the left sized from PostApocalypticUiLayout.titleRailX, the
            // border and embers.
            if (!drawRoutedBackdrop(graphics, BackdropRoute.TITLE, mouseX, mouseY, 255)) {
                graphics.fillGradient(0, 0, width, height, STEEL_TOP, VOID);
            }
            drawMaterialSurface(graphics, 0, 0, Math.min(width, PostApocalypticUiLayout.titleRailX(width) / 2 + 10), height, 150);
            drawScreenEdge(graphics, width, height, true);
            drawEmbers(graphics, width, height);
        }
    }

    /**
     * While the cinematic is active the logo follows DtcTitleCinematic.logoReveal, otherwise it is
     * fully shown: reveal 0.5 gives alpha 128 and scale 1.03, reveal 1 gives 255 and 1.0, and
     * reveal 0 returns before drawing.
     */
    public static void drawTitleForeground(GuiGraphicsExtractor graphics) {
        if (Minecraft.getInstance().gui.overlay() != null) {
            return;
        }
        final ScreenRectangle bounds = PostApocalypticUiLayout.titleLogoBounds(graphics.guiWidth(), graphics.guiHeight());
        final float reveal = DtcTitleCinematic.isActive() ? DtcTitleCinematic.logoReveal() : 1.0F;
        final int alpha = Mth.clamp(Math.round(255.0F * reveal), 0, 255);
        if (alpha <= 0) {
            return;
        }
        final float scale = 1.0F + 0.06F * (1.0F - reveal);
        graphics.pose().pushMatrix();
        try {
            // Translate to the bounds' centre, scale, then move back by half the size, so the logo
            // grows around its centre; the finally block pops the matrix even if the blit throws.
            graphics.pose().translate(bounds.left() + bounds.width() / 2.0F, bounds.top() + bounds.height() / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.pose().translate(-bounds.width() / 2.0F, -bounds.height() / 2.0F);
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    BLOCK_7_LOGO,
                    0,
                    0,
                    0.0F,
                    0.0F,
                    bounds.width(),
                    bounds.height(),
                    BLOCK_7_LOGO_WIDTH,
                    BLOCK_7_LOGO_HEIGHT,
                    BLOCK_7_LOGO_WIDTH,
                    BLOCK_7_LOGO_HEIGHT,
                    ARGB.color(alpha, 0xFFFFFF)
            );
        } finally {
            graphics.pose().popMatrix();
        }
    }

    public static void drawLoadingBackdrop(GuiGraphicsExtractor graphics, float opacity) {
        final int width = graphics.guiWidth();
        final int height = graphics.guiHeight();
        // Opacity 0.5 gives alpha 128 for both gradients, so the whole backdrop fades as one.
        final int alpha = Mth.clamp(Math.round(255.0F * opacity), 0, 255);
        graphics.fillGradient(0, 0, width, height, withAlpha(0xFF171513, alpha), withAlpha(0xFF0A0A09, alpha));
        graphics.fillGradient(0, 0, width, height, withAlpha(0xB80F0F0D, alpha), withAlpha(0x6D171613, alpha));
    }

    public static void drawLoadingPlate(GuiGraphicsExtractor graphics, float progress, float opacity) {
        final int screenWidth = graphics.guiWidth();
        final int screenHeight = graphics.guiHeight();
        // The bar is the screen width minus 64, kept within 80..480, centred, 6 high, at three
        // quarters of the height but at least 14 above the bottom: a 427×240 GUI gives width 363
        // and top min(226, 180) = 180.
        final int width = Math.max(80, Math.min(480, screenWidth - 64));
        final int height = 6;
        final int left = (screenWidth - width) / 2;
        final int top = Math.min(screenHeight - 14, screenHeight * 3 / 4);
        final int alpha = Mth.clamp(Math.round(255.0F * opacity), 0, 255);
        graphics.fill(left, top, left + width, top + height, withAlpha(VOID, alpha));
        graphics.outline(left, top, width, height, withAlpha(EDGE, alpha));
        // The fill spans (width − 2) × progress inside the 1-pixel frame: width 363 at progress
        // 0.25 fills round(90.25) = 90 pixels; at zero nothing is drawn.
        final int fillWidth = Math.max(0, Math.round((width - 2) * Mth.clamp(progress, 0.0F, 1.0F)));
        if (fillWidth > 0) {
            graphics.fillGradient(left + 1, top + 1, left + 1 + fillWidth, top + height - 1,
                    withAlpha(SIGNAL, alpha), withAlpha(0xFF6B665B, alpha));
            graphics.fill(left + 1, top + 1, left + 1 + fillWidth, top + 2, withAlpha(EDGE_LIGHT, alpha * 150 / 255));
        }
    }

    private static void drawShellBackground(GuiGraphicsExtractor graphics, Screen screen, int mouseX, int mouseY) {
        final int width = graphics.guiWidth();
        final int height = graphics.guiHeight();
        final BackdropRoute route = routeFor(screen);
        // Cleared and set before any early return, so every exit below leaves showsWorldStill
        // false unless a routed backdrop is actually drawn.
        stillVisible = false;
        stillScreen = screen;
        // Im Spiel bleibt ein Pausebildschirm ohne sichtbares Pausemenü ohne Hintergrund.
        if (Minecraft.getInstance().level != null && route == BackdropRoute.PAUSE
                && !(screen instanceof PauseScreen pauseScreen && pauseScreen.showsPauseMenu())) {
            return;
        }
        // In a world, container screens only darken the view with a translucent gradient; routeFor
        // returns CONTAINER before any other test, so this covers every AbstractContainerScreen.
        if (Minecraft.getInstance().level != null && route == BackdropRoute.CONTAINER) {
            graphics.fillGradient(0, 0, width, height, 0xC50D0D0B, 0x6A0D0D0B);
            return;
        }
        // Chat, death and inventory-package screens leave the world fully visible; this runs after
        // the container case, so container screens in that package still get the dark gradient.
        if (Minecraft.getInstance().level != null
                && keepsLiveWorld(screen)) {
            return;
        }
        // Only a drawn texture marks the still as visible; the material fallback leaves
        // stillVisible false, so buttons keep the steel style there.
        if (drawRoutedBackdrop(graphics, route, mouseX, mouseY, 255)) {
            stillVisible = true;
            // Vignette und Verlauf dämpfen die Kulisse hinter dem Inhalt.
            graphics.blit(RenderPipelines.GUI_TEXTURED, SHELL_VIGNETTE, 0, 0, 0.0F, 0.0F,
                    width, height, 640, 360, 640, 360, -1);
            graphics.fillGradient(0, 0, width, height, 0x1A10100E, 0x70100F0D);
        } else {
            // Ohne Kulissentextur: Stahlmaterial mit dunkleren Seitenleisten.
            graphics.fillGradient(0, 0, width, height, 0xFF2A2924, 0xFF0E0D0C);
            drawMaterialSurface(graphics, 0, 0, width, height, 88);
            graphics.fillGradient(0, 0, width, height, 0x4510100E, 0xA0100F0D);
            // Side strips are a 28th of the width within 12..36: an 854-wide GUI gives 30.
            final int overlayWidth = Math.max(12, Math.min(36, width / 28));
            drawMaterialSurface(graphics, 0, 0, overlayWidth, height, 150);
            drawMaterialSurface(graphics, width - overlayWidth, 0, overlayWidth, height, 130);
            drawScreenEdge(graphics, width, height, false);
        }
        // Both branches end here: connection and loading screens get drifting streaks, title and
        // pause get embers, other routes nothing extra.
        if (route == BackdropRoute.CONNECTION || route == BackdropRoute.LOADING) {
            drawAtmosphere(graphics, width, height, false);
        } else if (route == BackdropRoute.TITLE || route == BackdropRoute.PAUSE) {
            drawEmbers(graphics, width, height);
        }
    }

    /**
     * Returns false without drawing when the route's texture is missing or alpha is not positive,
     * leaving the fallback to the caller. For a 480×270 GUI and a 1600×900 texture the cover
     * factor 0.3 times motionFactor 1.035 gives 0.3105, a 496.8-wide image with −16.8 horizontal
     * slack.
     */
    private static boolean drawRoutedBackdrop(GuiGraphicsExtractor graphics, BackdropRoute route, int mouseX, int mouseY, int alpha) {
        if (!backdropAvailable(route) || alpha <= 0) {
            return false;
        }
        final int width = graphics.guiWidth();
        final int height = graphics.guiHeight();
        final int sourceWidth = route.textureWidth;
        final int sourceHeight = route.textureHeight;
        final double seconds = Util.getMillis() / 1000.0;
        // Langsames Pulsieren der Skalierung mit 48 s Periode; die Maus verschiebt den Ausschnitt leicht.
        final float motionFactor = 1.035F + 0.025F * (float) Math.sin(seconds * Math.PI * 2.0 / 48.0);
        // motionFactor stays within 1.01..1.06, so the image is always larger than the GUI and the
        // slack negative; the translation lies between the slack and zero, so no GUI edge is ever
        // left uncovered.
        final float scale = Math.max((float) width / sourceWidth, (float) height / sourceHeight) * motionFactor;
        final float drawWidth = sourceWidth * scale;
        final float drawHeight = sourceHeight * scale;
        final float horizontalSlack = width - drawWidth;
        final float verticalSlack = height - drawHeight;
        // The cursor maps to −1..1 from the centre and moves the anchor by at most 0.18: with the
        // mouse at the right edge the anchor is 0.32 and the image shifts by 0.32 × −16.8 ≈ −5.4
        // instead of the centred −8.4.
        final float cursorX = Mth.clamp((mouseX - width * 0.5F) / Math.max(1.0F, width * 0.5F), -1.0F, 1.0F);
        final float cursorY = Mth.clamp((mouseY - height * 0.5F) / Math.max(1.0F, height * 0.5F), -1.0F, 1.0F);
        final float parallaxX = cursorX * 0.18F;
        final float parallaxY = cursorY * 0.18F;
        final float anchorX = 0.5F - parallaxX;
        final float anchorY = 0.5F - parallaxY;
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(horizontalSlack * anchorX, verticalSlack * anchorY);
            graphics.pose().scale(scale, scale);
            // Drawn at source size inside the scaled pose, so the pose alone sets the on-screen
            // size; finally restores the matrix on failure.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED, route.texture, 0, 0, 0.0F, 0.0F,
                    sourceWidth, sourceHeight, sourceWidth, sourceHeight, sourceWidth, sourceHeight,
                    withAlpha(0xFFFFFFFF, alpha));
        } finally {
            graphics.pose().popMatrix();
        }
        return true;
    }

    /**
     * Only consulted while a level is loaded, and only after the pause and container cases.
     */
    static boolean keepsLiveWorld(Screen screen) {
        return screen instanceof ChatScreen || screen instanceof DeathScreen
                || screen.getClass().getName().startsWith("net.minecraft.client.gui.screens.inventory.");
    }

    /**
     * The first matching test wins, so order settles overlaps: containers beat everything, Sodium
     * and Iris screens are OPTIONS whatever their names, and a name with both "Pause" and
     * "Options" is PAUSE. Name tests use the simple name passed through B7MenueThema.kurzname,
     * package tests the full class name; anything else is GENERIC.
     */
    private static BackdropRoute routeFor(Screen screen) {
        if (screen instanceof TitleScreen) {
            return BackdropRoute.TITLE;
        }
        if (screen instanceof AbstractContainerScreen<?>) {
            return BackdropRoute.CONTAINER;
        }
        final String type = screen.getClass().getName();
        final String shortName = B7MenueThema.kurzname(screen.getClass().getSimpleName());
        if (type.startsWith("net.caffeinemc.mods.sodium.client.gui.")
                || type.startsWith("net.irisshaders.iris.gui.")) {
            return BackdropRoute.OPTIONS;
        }
        if (shortName.contains("Pause") || shortName.contains("InBedChat")) {
            return BackdropRoute.PAUSE;
        }
        if (type.contains(".worldselection.") || shortName.contains("WorldSelection")
                || shortName.contains("SelectWorld") || shortName.contains("CreateWorld")
                || shortName.contains("EditWorld")) {
            return BackdropRoute.WORLDS;
        }
        if (type.contains(".multiplayer.") || type.contains("realmsclient")
                || shortName.contains("Multiplayer") || shortName.contains("ServerList")
                || shortName.contains("Realms")) {
            return BackdropRoute.MULTIPLAYER;
        }
        if (type.contains(".options.") || shortName.contains("Options")
                || shortName.contains("LanguageSelect") || shortName.contains("Accessibility")
                || shortName.contains("Controls")) {
            return BackdropRoute.OPTIONS;
        }
        if (shortName.contains("LevelLoading") || shortName.contains("Progress")) {
            return BackdropRoute.LOADING;
        }
        if (shortName.contains("Connect") || shortName.contains("Download")
                || shortName.contains("Receiving")) {
            return BackdropRoute.CONNECTION;
        }
        if (shortName.contains("Confirm") || shortName.contains("Error")
                || shortName.contains("Disconnected") || shortName.contains("Notice")
                || shortName.contains("Alert") || shortName.contains("Warning")
                || shortName.contains("Message") || shortName.contains("Ban")) {
            return BackdropRoute.DIALOG;
        }
        return BackdropRoute.GENERIC;
    }

    /**
     * A different ResourceManager instance resets both masks, so lookups rerun after a reload.
     * Each route is looked up at most once per manager, at bit 1 << ordinal: TITLE is 1, GENERIC
     * 512.
     */
    private static boolean backdropAvailable(BackdropRoute route) {
        final ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (resources != inspectedResources) {
            inspectedResources = resources;
            inspectedBackdropMask = 0;
            availableBackdropMask = 0;
        }
        final int bit = 1 << route.ordinal();
        if ((inspectedBackdropMask & bit) == 0) {
            inspectedBackdropMask |= bit;
            if (resources.getResource(route.texture).isPresent()) {
                availableBackdropMask |= bit;
            }
        }
        return (availableBackdropMask & bit) != 0;
    }

    /**
     * Buttons at least 74 wide become menu rows and those at most 32 wide become square utilities;
     * PlainTextButton instances and widths in between keep their place.
     */
    private static void arrangeTitleWidgets(ScreenEvent.Init.Post event) {
        final Screen screen = event.getScreen();
        final int menuX = titleMenuX(screen.width);
        final int menuWidth = titleMenuWidth(screen.width);
        final boolean compactHeight = screen.height < 360;
        // Heights under 360 use 20-pixel buttons with a 24 pitch, others 24-pixel buttons with a
        // 29 pitch; the first row starts at a fifth of the height plus 8, but at least at 82 or
        // 94.
        final int buttonHeight = compactHeight ? 20 : 24;
        final int pitch = buttonHeight + (compactHeight ? 4 : 5);
        final int primaryTop = Math.max(compactHeight ? 82 : 94, screen.height / 5 + 8);
        final List<AbstractButton> primaryRows = new ArrayList<>();
        final List<AbstractButton> utilities = new ArrayList<>();

        for (GuiEventListener listener : event.getListenersList()) {
            if (!(listener instanceof AbstractButton button)) {
                continue;
            }
            if (button.getClass().getSimpleName().equals("PlainTextButton")) {
                continue;
            }
            if (button.getWidth() >= 74) {
                primaryRows.add(button);
            } else if (button.getWidth() <= 32) {
                utilities.add(button);
            }
        }

        // Sorted by y, then x; consecutive buttons within 1 pixel of a group's first y form one
        // row.
        primaryRows.sort(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX));
        utilities.sort(Comparator.comparingInt(AbstractWidget::getX));
        int y = primaryTop;
        for (int index = 0; index < primaryRows.size();) {
            final int top = primaryRows.get(index).getY();
            int end = index + 1;
            while (end < primaryRows.size() && Math.abs(primaryRows.get(end).getY() - top) <= 1) {
                end++;
            }
            // Exactly two buttons share a row: menuWidth 286 and gap 6 give two 140-wide buttons
            // at menuX and menuX + 146, and the next row starts one pixel lower. Groups of one or
            // three and more are stacked full width, one per pitch.
            if (end - index == 2) {
                final int gap = 6;
                final int width = (menuWidth - gap) / 2;
                // Zwei Schaltflächen einer Zeile teilen sich die Menübreite.
                for (int column = 0; column < 2; column++) {
                    primaryRows.get(index + column).setRectangle(width, buttonHeight,
                            menuX + column * (width + gap), y);
                }
                y += pitch + 1;
            } else {
                for (int row = index; row < end; row++) {
                    primaryRows.get(row).setRectangle(menuWidth, buttonHeight, menuX, y);
                    y += pitch;
                }
            }
            index = end;
        }

        final int utilitySize = 24;
        final int gap = 6;
        // Utilities form a centred strip of 24-pixel squares with 6-pixel gaps one pixel below the
        // last row: three span 84 pixels, so in a 286-wide menu they start at menuX + 101.
        int x = menuX + Math.max(0, (menuWidth - (utilities.size() * utilitySize + Math.max(0, utilities.size() - 1) * gap)) / 2);
        for (AbstractButton utility : utilities) {
            utility.setRectangle(utilitySize, utilitySize, x, y + 1);
            x += utilitySize + gap;
        }
    }

    private static int titleMenuX(int screenWidth) {
        // A 14th of the width within 22..86: 854 gives 61.
        return Mth.clamp(screenWidth / 14, 22, 86);
    }

    private static int titleMenuWidth(int screenWidth) {
        // A third of the width within 220..286: 854 gives 284, 1000 gives 286.
        return Mth.clamp(screenWidth / 3, 220, 286);
    }

    /**
     * Palette accessors let other drawing code match the theme colours.
     */
    public static int primaryTextColor() {
        return TEXT;
    }

    public static int mutedTextColor() {
        return MUTED;
    }

    public static int signalColor() {
        return SIGNAL;
    }

    /**
     * Layers bottom to top: for prominent panels a shadow offset 3 right and 4 down, an opaque
     * base, the steel material at 240 or 220 alpha, a dark face inset by contentFaceInset, then
     * bevel edges lit top-left and dark bottom-right.
     */
    public static void drawMaterialPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean prominent) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (prominent) {
            graphics.fill(x + 3, y + 4, x + width + 3, y + height + 4, 0x78040403);
        }
        graphics.fill(x, y, x + width, y + height, 0xFF1B1A17);
        drawMaterialSurface(graphics, x, y, width, height, prominent ? 240 : 220);
        final int contentFaceInset = contentFaceInset(width, height);
        // The face is drawn only while it keeps a positive size; a 9-wide advancement side bar has
        // inset 1 and keeps a 7-wide face.
        if (width > contentFaceInset * 2 && height > contentFaceInset * 2) {
            graphics.fillGradient(x + contentFaceInset, y + contentFaceInset,
                    x + width - contentFaceInset, y + height - contentFaceInset,
                    prominent ? 0xB8201F1C : 0xC011110F, 0xDF100F0E);
        }
        graphics.fill(x, y, x + width, y + 1, prominent ? 0xFF827E73 : 0xFF59564F);
        graphics.fill(x, y + 1, x + 1, y + height, 0xFF47443E);
        graphics.fill(x, y + height - 1, x + width, y + height, 0xFF070706);
        graphics.fill(x + width - 1, y, x + width, y + height, 0xFF070706);
    }

    static int contentFaceInset(int width, int height) {
        // A fifth of the smaller side, at most 4: an 18-high bar gets 3, a 9-wide bar 1, sides
        // under 5 give 0, and panels 20 or more both ways get 4.
        return Math.max(0, Math.min(4, Math.min(width, height) / 5));
    }

    public static void drawMaterialSurface(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int alpha) {
        if (width <= 0 || height <= 0 || alpha <= 0) {
            return;
        }
        // Draws nothing while an overlay is open.
        if (Minecraft.getInstance().gui.overlay() != null) {
            return;
        }
        // Ausschnitt der Stahltextur hängt von der Position ab, damit sich das Muster nicht sichtbar wiederholt.
        final int uWidth = Math.min(MATERIAL_SIZE, Math.max(120, width * 3));
        // The sampled region is three times the target size, within 120..1254, and is shrunk into
        // width×height. For width 100 the region is 300 wide, the offset range is 1254 − 300 + 1 =
        // 955, and x = 10 gives u = 223, so the region always stays inside the texture; targets
        // 418 or more wide use the whole texture at u = 0.
        final int vHeight = Math.min(MATERIAL_SIZE, Math.max(120, height * 3));
        final int u = Math.floorMod(x * 3 + 193, MATERIAL_SIZE - uWidth + 1);
        final int v = Math.floorMod(y * 3 + 467, MATERIAL_SIZE - vHeight + 1);
        graphics.blit(RenderPipelines.GUI_TEXTURED, WEATHERED_STEEL, x, y, u, v,
                width, height, uWidth, vHeight, MATERIAL_SIZE, MATERIAL_SIZE, withAlpha(0xFFFFFFFF, alpha));
    }

    private static void drawWeatheredPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean prominent) {
        // Full-alpha form of the panel below.
        drawWeatheredPanel(graphics, x, y, width, height, prominent, 0xFF);
    }

    /**
     * PANEL-to-PANEL_DARK gradient with the given alpha replacing theirs, a dark outline, and a
     * lighter top line inset one pixel from each corner.
     */
    private static void drawWeatheredPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean prominent, int alpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, withAlpha(PANEL, alpha), withAlpha(PANEL_DARK, alpha));
        graphics.outline(x, y, width, height, withAlpha(EDGE_DARK, alpha));
        graphics.fill(x + 1, y, x + width - 1, y + 1, withAlpha(EDGE, alpha));
    }

    private static void drawWeatherDamage(GuiGraphicsExtractor graphics, int width, int height) {
        // Side strips an 18th of the width within 16..48, the left one stronger (165) than the
        // right (140).
        final int overlayWidth = Math.max(16, Math.min(48, width / 18));
        drawMaterialSurface(graphics, 0, 0, overlayWidth, height, 165);
        drawMaterialSurface(graphics, width - overlayWidth, 0, overlayWidth, height, 140);
    }

    private static void drawScreenEdge(GuiGraphicsExtractor graphics, int width, int height, boolean prominent) {
        // A 2-pixel EDGE_DARK border around the whole GUI.
        graphics.fill(0, 0, width, 2, EDGE_DARK);
        graphics.fill(0, height - 2, width, height, EDGE_DARK);
        graphics.fill(0, 0, 2, height, EDGE_DARK);
        graphics.fill(width - 2, 0, width, height, EDGE_DARK);
    }

    private static void drawEmbers(GuiGraphicsExtractor graphics, int width, int height) {
        // Eight embers in the right third; frame advances every 26 ms. Each ember's column and
        // start offset come from mix of a fixed seed, so its column never changes; it climbs from
        // 18 above the bottom by 2 or 3 pixels per frame (odd indexes faster and 2 pixels wide),
        // wraps over half the height, and flickers at alpha 40..104.
        final long frame = Util.getMillis() / 26L;
        final int left = width * 2 / 3;
        final int availableWidth = Math.max(1, width - left - 8);
        final int availableHeight = Math.max(1, height / 2);
        for (int index = 0; index < 8; index++) {
            final int entropy = mix(91178 + index * 73244475);
            final int x = left + Math.floorMod(entropy, availableWidth);
            final int y = height - 18 - Math.floorMod((int) (frame * (2 + (index & 1)) + (entropy >>> 8)), availableHeight);
            graphics.fill(x, y, x + 1 + (index & 1), y + 1, withAlpha(EDGE_LIGHT, 40 + Math.floorMod((int) (frame + entropy), 65)));
        }
    }

    private static void drawAtmosphere(GuiGraphicsExtractor graphics, int width, int height, boolean prominent) {
        // Six streaks stepping right every 42 ms, odd indexes twice as fast, and downward more
        // slowly; both wrap inside 12-pixel side and 24-pixel top and bottom margins. Lengths are
        // 5 to 8 pixels, cut 2 pixels short of the right edge.
        final long frame = Util.getMillis() / 42L;
        final int availableWidth = Math.max(1, width - 24);
        final int availableHeight = Math.max(1, height - 48);
        for (int index = 0; index < 6; index++) {
            final int entropy = mix(index * 85906033 + 463788);
            final int x = 12 + Math.floorMod(entropy + (int) (frame * (1 + (index & 1))), availableWidth);
            final int y = 24 + Math.floorMod((entropy >>> 8) + (int) (frame / (2 + index % 3)), availableHeight);
            final int color = prominent ? 0x506F382A : 0x3AAAA396;
            graphics.fill(x, y, Math.min(width - 2, x + 5 + (index & 3)), y + 1, color);
        }
    }

    private static void drawRivet(GuiGraphicsExtractor graphics, int x, int y, int alpha) {
        // A 2×2 light square with its lower-right pixel darkened.
        graphics.fill(x, y, x + 2, y + 2, withAlpha(EDGE_LIGHT, alpha));
        graphics.fill(x + 1, y + 1, x + 2, y + 2, withAlpha(EDGE_DARK, alpha));
    }

    private static int withAlpha(int rgb, int alpha) {
        // Keeps only the low 24 bits of rgb, so any alpha byte in the argument is replaced:
        // withAlpha(0xFF2D2B26, 128) gives 0x802D2B26. Alpha outside 0..255 is clamped first.
        return ARGB.color(Mth.clamp(alpha, 0, 255), rgb & 0xFFFFFF);
    }

    private static int mix(int value) {
        // Mixes an int with alternating xor-shift and multiply steps so nearby seeds give
        // unrelated bits; it is pure, so a seed always yields the same value and particle paths
        // stay stable between frames.
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        return mixed;
    }

    /**
     * Maps each screen group to a backdrop texture and its pixel size; the size drives the cover
     * scale, and the ordinal is the bit index in backdropAvailable's int masks, so there can be at
     * most 32 routes.
     */
    private enum BackdropRoute {
        /**
         * TITLE alone is larger, 2240×1260, the same 16:9 ratio as the 1600×900 pages.
         */
        TITLE("title_desert_highway", 2240, 1260),
        WORLDS("worlds_pine_main_street", PAGE_WIDTH, PAGE_HEIGHT),
        MULTIPLAYER("multiplayer_desert_convoy", PAGE_WIDTH, PAGE_HEIGHT),
        OPTIONS("options_burnt_tower_street", PAGE_WIDTH, PAGE_HEIGHT),
        LOADING("loading_wasteland_crossroads", PAGE_WIDTH, PAGE_HEIGHT),
        CONNECTION("connection_pine_sunset_lane", PAGE_WIDTH, PAGE_HEIGHT),
        DIALOG("dialog_burnt_colored_houses", PAGE_WIDTH, PAGE_HEIGHT),
        PAUSE("pause_pine_sunset_street", PAGE_WIDTH, PAGE_HEIGHT),
        CONTAINER("container_field_workbench", PAGE_WIDTH, PAGE_HEIGHT),
        GENERIC("generic_desert_police_street", PAGE_WIDTH, PAGE_HEIGHT);

        private final Identifier texture;
        private final int textureWidth;
        private final int textureHeight;

        /**
         * The path is built from the file name under textures/gui/backdrops; a missing PNG is
         * reported by backdropAvailable and callers fall back.
         */
        BackdropRoute(String fileName, int textureWidth, int textureHeight) {
            this.texture = Identifier.fromNamespaceAndPath("b7_survival",
                    "textures/gui/backdrops/" + fileName + ".png");
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }
    }
}
