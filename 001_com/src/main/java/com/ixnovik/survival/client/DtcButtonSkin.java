/*
 * Draws DTC buttons from flat fills and gradients, with colors chosen from the active, hovered,
 * focused and selected flags and the layout chosen by Role. TAB and COMPACT take short paths of
 * their own. ACTION and DANGER get the chamfered body, with PostApocalypticUiTheme painting its
 * material surface before a tint, border and highlights go on top. textColor picks the label color
 * from the same active and selected flags. Colors are ARGB ints.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Stateful DTC button materials over the shared post-apocalyptic surface. */
final class DtcButtonSkin {
    /**
     * The text and signal colors are package-visible so other widgets can match them.
     */
    static final int TEXT = 0xFFE8E2D6;
    static final int MUTED_TEXT = 0xFFA49E93;
    static final int DISABLED_TEXT = 0xFF999488;
    static final int SIGNAL = 0xFFD4CAB6;
    static final int SIGNAL_BRIGHT = 0xFFE2DACA;

    private static final int NORMAL_TOP = 0xFF32302B;
    private static final int NORMAL_BOTTOM = 0xFF171613;
    private static final int HOVER_TOP = 0xFF4A473F;
    private static final int HOVER_BOTTOM = 0xFF252420;
    private static final int SELECTED_TOP = 0xFF555149;
    private static final int SELECTED_BOTTOM = 0xFF2C2A25;
    private static final int DISABLED_TOP = 0xFF1E1C19;
    private static final int DISABLED_BOTTOM = 0xFF0F0F0D;
    private static final int DANGER_TOP = 0xFF493033;
    private static final int DANGER_BOTTOM = 0xFF211416;
    private static final int BORDER = 0xFF656157;
    private static final int DISABLED_BORDER = 0xFF3B3934;
    private static final int DANGER_BORDER = 0xFFA96363;
    /**
     * The inner light and shadow strips are partly transparent, so the body shows through them.
     */
    private static final int INNER_LIGHT = 0x80827D73;
    private static final int INNER_SHADOW = 0xC0090908;
    private static final int TAB_WELL = 0xFF121110;
    private static final int TAB_WELL_HOVER = 0xFF24231F;
    private static final int TAB_WELL_SELECTED = 0xFF2F2D28;

    /** The button's visual grammar, decoupled from any gameplay behavior. */
    enum Role {
        /** Framed physical action button. */
        ACTION,
        /** Navigation well; active state is drawn as a tab underline. */
        TAB,
        /** Small control with a plain outline. */
        COMPACT,
        /** Destructive action. */
        DANGER
    }

    private DtcButtonSkin() {
    }

    static void draw(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            boolean active,
            boolean hovered,
            boolean focused,
            boolean selected,
            Role role) {
        // Boxes under 7 pixels draw nothing. Insets of up to 3 from each edge would otherwise
        // cross over.
        if (width < 7 || height < 7) {
            return;
        }

        // Focus and hover share one clear signal so keyboard and pointer input
        // never drift into separate visual treatments.
        int top = !active ? DISABLED_TOP
                : role == Role.DANGER && hovered ? DANGER_TOP
                : selected ? SELECTED_TOP
                : hovered || focused ? HOVER_TOP : NORMAL_TOP;
        int bottom = !active ? DISABLED_BOTTOM
                : role == Role.DANGER && hovered ? DANGER_BOTTOM
                : selected ? SELECTED_BOTTOM
                : hovered || focused ? HOVER_BOTTOM : NORMAL_BOTTOM;
        int outline = !active ? DISABLED_BORDER
                : role == Role.DANGER && hovered ? DANGER_BORDER
                : selected ? SIGNAL_BRIGHT
                : hovered || focused ? SIGNAL : BORDER;

        // Tabs use a flat well fill instead of the gradient. The underline is inset 3 pixels, sits
        // 1 pixel above the bottom and is brighter when selected.
        if (role == Role.TAB) {
            graphics.fill(x, y, x + width, y + height,
                    !active ? DISABLED_BOTTOM
                            : selected ? TAB_WELL_SELECTED
                            : hovered || focused ? TAB_WELL_HOVER : TAB_WELL);
            graphics.outline(x, y, width, height, outline);
            if (selected || active && (hovered || focused)) {
                graphics.fill(x + 3, y + height - 2, x + width - 3, y + height - 1,
                        selected ? SIGNAL_BRIGHT : SIGNAL);
            }
            return;
        }

        if (role == Role.COMPACT) {
            // Compact controls get the gradient with a square outline, and a hover or focus
            // underline inset 2 pixels.
            graphics.fillGradient(x, y, x + width, y + height, top, bottom);
            graphics.outline(x, y, width, height, outline);
            if (active && (hovered || focused)) {
                graphics.fill(x + 2, y + height - 2, x + width - 2, y + height - 1, SIGNAL);
            }
            return;
        }

        // The chamfered body insets up to 4 from each edge, so boxes under 8 pixels draw nothing.
        if (width < 8 || height < 8) {
            return;
        }

        // Three overlapping fills with insets of 3, 1 and 0 leave the corner pixels empty, cutting
        // the body's corners.
        graphics.fillGradient(x + 3, y, x + width - 3, y + height, top, bottom);
        graphics.fillGradient(x + 1, y + 1, x + width - 1, y + height - 1, top, bottom);
        graphics.fillGradient(x, y + 3, x + width, y + height - 3, top, bottom);

        // Button identity is material, not merely the hue of its outline.
        PostApocalypticUiTheme.drawMaterialSurface(
                graphics, x + 3, y + 2, width - 6, height - 4,
                !active ? 0x37 : selected || hovered || focused ? 0xE6 : 0xD7);
        // Re-tints the material with the same gradient colors but their alpha replaced, 0x48 at
        // the top and 0x80 at the bottom, so the surface stays visible and darkens downward.
        graphics.fillGradient(
                x + 3, y + 3, x + width - 3, y + height - 3,
                (top & 0x00FFFFFF) | 0x48000000,
                (bottom & 0x00FFFFFF) | 0x80000000);
        drawChamferedBorder(graphics, x, y, width, height, outline);
        graphics.fill(x + 4, y + 1, x + width - 4, y + 2, INNER_LIGHT);
        graphics.fill(x + 4, y + height - 2, x + width - 4, y + height - 1, INNER_SHADOW);

        if (selected) {
            // A selected ACTION gets a bar and notch on its left edge. Other roles reaching here,
            // namely DANGER, get a bottom bar instead.
            if (role == Role.ACTION) {
                graphics.fill(x + 1, y + 4, x + 3, y + height - 4, SIGNAL_BRIGHT);
                graphics.fill(x + 3, y + 3, x + 4, y + 5, SIGNAL);
            } else {
                graphics.fill(x + 4, y + height - 3, x + width - 4, y + height - 1, SIGNAL_BRIGHT);
                graphics.fill(x + 2, y + height - 4, x + 4, y + height - 2, SIGNAL);
            }
        } else if (active && (hovered || focused)) {
            // The hover rule's length is a third of the width, clamped to 4 to 12. For example,
            // width 60 gives 12, width 20 gives 6 and width 9 gives 4.
            int rule = Math.max(4, Math.min(12, width / 3));
            graphics.fill(x + 4, y + height - 2, x + 4 + rule, y + height - 1, SIGNAL);
        }

        // A small right-edge marker, centred vertically, appears only on pointer hover, not focus,
        // and only when the button is at least 16 pixels wide.
        if (active && hovered && width >= 16) {
            graphics.fill(x + width - 4, y + height / 2 - 2, x + width - 3, y + height / 2 + 2, SIGNAL_BRIGHT);
            graphics.fill(x + width - 3, y + height / 2 - 1, x + width - 2, y + height / 2 + 1, SIGNAL_BRIGHT);
        }
    }

    /**
     * Active labels are muted unless selected, and disabled ones get their own color whatever the
     * selection.
     */
    static int textColor(boolean active, boolean selected) {
        if (!active) {
            return DISABLED_TEXT;
        }
        return selected ? TEXT : MUTED_TEXT;
    }

    private static void drawChamferedBorder(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        // The border keeps straight edges 3 pixels in from each corner and joins them with 2-pixel
        // steps, tracing the body's cut corners.
        int right = x + width;
        int bottom = y + height;
        graphics.fill(x + 3, y, right - 3, y + 1, color);
        graphics.fill(x + 1, y + 1, x + 3, y + 2, color);
        graphics.fill(right - 3, y + 1, right - 1, y + 2, color);
        graphics.fill(x, y + 3, x + 1, bottom - 3, color);
        graphics.fill(right - 1, y + 3, right, bottom - 3, color);
        graphics.fill(x + 1, bottom - 2, x + 3, bottom - 1, color);
        graphics.fill(right - 3, bottom - 2, right - 1, bottom - 1, color);
        graphics.fill(x + 3, bottom - 1, right - 3, bottom, color);
    }
}
