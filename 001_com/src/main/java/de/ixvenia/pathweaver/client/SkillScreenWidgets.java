/*
 * Draws the skill screen's button widgets: a primary action button and a tree row, both built from
 * a Button.Builder whose fields are read out through AdapterK. Both use fit to shorten a label
 * with a trailing ellipsis when space runs short. A Row holds display state set by show and
 * redraws it each frame in extractContents, laying out from right to left: rank indicator, then
 * lock badge, then the name in whatever width remains.
 */
package de.ixvenia.pathweaver.client;

import de.calsator.neofab.AdapterK;
import de.ixvenia.dtccore.client.ui.DtcUiKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Themed drawing primitives shared by the skill screen's widgets. */
final class SkillScreenWidgets {
    /**
     * Background for a row that is neither selected nor hovered.
     */
    static final int ROW = 0xFF1A1917;
    static final int PIP_EMPTY = 0xFF34322E;

    private SkillScreenWidgets() {}

    /**
     * Returns the text unchanged when it fits. Otherwise it keeps the longest prefix that fits in
     * maxW minus the ellipsis width, at least 1 px, and appends the ellipsis. The result therefore
     * fits maxW unless maxW is narrower than the ellipsis itself.
     */
    static String fit(final Font font, final String text, final int maxW) {
        if (font.width(text) <= maxW) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(1, maxW - font.width("\u2026"))) + "\u2026";
    }

    /** Primary action button drawn through DtcUiKit. */
    static final class Primary extends Button {
        Primary(final Builder builder) {
            super(AdapterK.knopfX(builder), AdapterK.knopfY(builder), AdapterK.knopfB(builder),
                    AdapterK.knopfH(builder), AdapterK.knopfText(builder), AdapterK.knopfDruck(builder),
                    (Button.CreateNarration) AdapterK.knopfErzaehl(builder));
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics) {
            final Font font = Minecraft.getInstance().font;
            final Component message = this.getMessage();
            final int width = this.getWidth();
            // Leaves 4 px of padding on each side for the label, and at least 1 px of text width
            // even on very narrow buttons.
            final String text = fit(font, message.getString(), Math.max(1, width - 8));
            // Inactive buttons use the disabled style and never show the hover or focus highlight.
            DtcUiKit.button(graphics, font, this.getX(), this.getY(), width, this.getHeight(),
                    Component.empty().append(text),
                    this.active ? DtcUiKit.ButtonKind.PRIMARY : DtcUiKit.ButtonKind.DISABLED,
                    this.active && (this.isHovered() || this.isFocused()));
        }
    }

    /** One tree row: hover/selected surface, rank indicator, state stripe, locked badge. */
    static final class Row extends Button {
        private Component name = Component.empty();
        private int rank;
        private int maxRank;
        private SkillScreenStyle.RowState state = SkillScreenStyle.RowState.OPEN;
        private boolean selected;
        private boolean showRank = true;

        Row(final Builder builder) {
            super(AdapterK.knopfX(builder), AdapterK.knopfY(builder), AdapterK.knopfB(builder),
                    AdapterK.knopfH(builder), AdapterK.knopfText(builder), AdapterK.knopfDruck(builder),
                    (Button.CreateNarration) AdapterK.knopfErzaehl(builder));
        }

        /**
         * Call this before drawing to set the row's content. Negative ranks clamp to 0, and a null
         * name or state falls back to empty and OPEN.
         */
        void show(final Component rowName, final int currentRank, final int maxRanks,
                  final SkillScreenStyle.RowState rowState, final boolean isSelected,
                  final boolean showRankIndicator) {
            this.name = rowName == null ? Component.empty() : rowName;
            this.rank = Math.max(0, currentRank);
            this.maxRank = Math.max(0, maxRanks);
            this.state = rowState == null ? SkillScreenStyle.RowState.OPEN : rowState;
            this.selected = isSelected;
            this.showRank = showRankIndicator;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics) {
            final Font font = Minecraft.getInstance().font;
            final int x = this.getX();
            final int y = this.getY();
            final int width = this.getWidth();
            final int height = this.getHeight();
            // A zero or negative size draws nothing.
            if (width <= 0 || height <= 0) {
                return;
            }
            // Background precedence: selected first, then hover on an active row, then the plain
            // row color.
            if (this.selected) {
                DtcUiKit.selected(graphics, x, y, width, height);
            } else if (this.active && this.isHovered()) {
                DtcUiKit.hover(graphics, x, y, width, height);
            } else {
                graphics.fill(x, y, x + width, y + height, ROW);
            }
            // Selection already marks the row, so the focus outline is drawn only on unselected
            // rows.
            if (!this.selected && this.isFocused()) {
                graphics.outline(x, y, width, height, -9672868);
            }
            // Centres 8 px high text vertically.
            final int textY = y + (height - 8) / 2;
            // right is the running right edge of the free space. Each indicator drawn from here
            // moves it left, and the name takes whatever is left.
            int right = x + width - 6;
            if (this.showRank && this.maxRank > 0) {
                final var mode = SkillScreenStyle.indicator(width, this.maxRank);
                // The mode depends on row width and maxRank. Non-pip modes show rank/max as text
                // followed by a 3 px gap.
                if (mode != SkillScreenStyle.Indicator.PIPS) {
                    final String text = this.rank + "/" + this.maxRank;
                    right -= font.width(text);
                    graphics.text(font, text, right, textY, this.selected
                            ? -2831690 : -5988717, false);
                    right -= 3;
                } else {
                    // Pips are 4 px squares spaced 6 px apart, and the first rank of them are
                    // filled. With maxRank 3 and rank 1 they sit at start, start+6 and start+12
                    // with only the first filled, and right then moves 4 px left of start.
                    final int start = right - SkillScreenStyle.pipsWidth(this.maxRank);
                    int px = start;
                    final int py = y + (height - 4) / 2;
                    for (int i = 0; i < this.maxRank; i++) {
                        final int color = i < this.rank ? -2831690 : PIP_EMPTY;
                        graphics.fill(px, py, px + 4, py + 4, color);
                        px += 6;
                    }
                    right = start - 4;
                }
            }
            if (this.state == SkillScreenStyle.RowState.LOCKED) {
                // The lock badge sits just left of the rank indicator and reserves 10 px.
                final int mid = y + height / 2;
                DtcUiKit.lock(graphics, right - 3, mid);
                right -= 10;
            } else if (this.state == SkillScreenStyle.RowState.BUYABLE) {
                // A buyable row gets a 2 px stripe along its left edge instead of a badge.
                graphics.fill(x + 2, y + 3, x + 4, y + height - 3, -7493520);
            }
            final int left = x + 6;
            final int maxWidth = Math.max(1, right - left);
            // Only a locked row with rank 0 is dimmed; a locked row that already holds ranks keeps
            // the normal color.
            final boolean dimmed = this.state == SkillScreenStyle.RowState.LOCKED && this.rank == 0;
            final int color = this.selected ? -1514794
                    : dimmed ? -9343900 : -1514794;
            graphics.text(font, fit(font, this.name.getString(), maxWidth), left, textY, color, false);
        }
    }
}
