/*
 * Renders a two-panel knowledge screen: a category-filtered, scrollable list of knowledge series
 * on the left, and on the right a detail panel for the selected series. The detail panel shows
 * points progress, one button per tier that opens DtcKnowledgeUnlockScreen, and a fitted
 * description. initContent recomputes the SkillsLayout from the window size, centres the surface
 * and rebuilds the tier buttons. Every draw and hit-test method adds left/top to the layout's
 * surface-relative offsets, so the layout must be in place before they run. Input handlers change
 * selectedCategory, selectedSeries and scrollOffset, which each frame's draw reads together with
 * the player's KnowledgeData attachment. Tier-button state and the wrapped description are cached
 * and rebuilt only when their inputs change.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeCategory;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Knowledge screen: a filterable list of knowledge series next to a detail panel
 * with progress, tier buttons and the series description.
 */
public final class DtcSkillsScreen extends DtcResponsiveScreen {
    /**
     * Full-size surface in GUI pixels. forViewport caps the surface at these sizes and never lets
     * it shrink below the MIN_ values, so the surface can end up larger than a very small
     * viewport.
     */
    static final int SURFACE_WIDTH = 600;
    static final int SURFACE_HEIGHT = 320;
    static final int MIN_SURFACE_WIDTH = 408;
    static final int MIN_SURFACE_HEIGHT = 224;
    static final int VIEWPORT_MARGIN = 4;
    static final int LIST_X = 6;
    static final int LIST_Y = 28;
    static final int LIST_WIDTH = 280;
    static final int LIST_HEIGHT = 286;
    static final int DETAIL_X = 292;
    static final int DETAIL_Y = 28;
    static final int DETAIL_WIDTH = 302;
    static final int DETAIL_HEIGHT = 286;
    static final int FILTER_X = 14;
    static final int FILTER_Y = 35;
    static final int FILTER_WIDTH = 49;
    static final int FILTER_HEIGHT = 19;
    static final int FILTER_GAP = 4;
    static final int ROW_Y = 82;
    static final int ROW_HEIGHT = 24;
    static final int VISIBLE_ROWS = 9;

    /**
     * ARGB colours shared by the shell, panels, rows and text.
     */
    private static final int SURFACE_TOP = 0xFC171D21;
    private static final int SURFACE_BOTTOM = 0xFC070A0D;
    private static final int HEADER_TOP = 0xFF30393E;
    private static final int HEADER_BOTTOM = 0xFF151B1F;
    private static final int PANEL_TOP = 0xF022292E;
    private static final int PANEL_BOTTOM = 0xF0101417;
    private static final int PANEL_ALT_TOP = 0xF0273035;
    private static final int PANEL_ALT_BOTTOM = 0xF012181C;
    private static final int OUTER_BORDER = 0xFF050708;
    private static final int BORDER = 0xFF66747C;
    private static final int PANEL_BORDER = 0xFF4B575E;
    private static final int EDGE_LIGHT = 0x806D7A81;
    private static final int EDGE_SHADOW = 0xC0030506;
    private static final int SIGNAL_BLUE = 0xFF7898A9;
    private static final int SIGNAL_BLUE_BRIGHT = 0xFFA9C1CC;
    private static final int TEXT = 0xFFF0EEE8;
    private static final int MUTED = 0xFFA7ADB0;
    private static final int GOOD = 0xFF72A986;
    private static final int BRUSHED_STEEL = 0xFF46535A;
    private static final int BRUSHED_STEEL_BRIGHT = 0xFF7B8990;

    /**
     * Screen-space top-left corner of the centred surface, set in initContent and added to every
     * layout offset.
     */
    private int left;
    private int top;
    /**
     * Starts as the full-size layout (viewport = surface plus margins on both sides) so the field
     * is usable before initContent replaces it.
     */
    private SkillsLayout layout = SkillsLayout.forViewport(VIEWPORT_MARGIN * 2 + SURFACE_WIDTH, VIEWPORT_MARGIN * 2 + SURFACE_HEIGHT);
    /**
     * Null means the "all" filter, index 0 in the filter grid.
     */
    private @Nullable KnowledgeCategory selectedCategory;
    private @Nullable KnowledgeSeries selectedSeries = KnowledgeSeries.values()[0];
    private List<KnowledgeSeries> visibleSeries = List.of(KnowledgeSeries.values());
    /**
     * Index into visibleSeries of the first drawn row, kept within 0..size-visibleRows by every
     * handler that changes it.
     */
    private int scrollOffset;
    /**
     * Last hovered filter cell and list row, -1 for none; compared with the new value each frame
     * so the hover tick plays only on entering a new cell.
     */
    private int hoveredFilter = -1;
    private int hoveredRow = -1;
    /**
     * Indexed by KnowledgeTier ordinal, the same order updateTierButtons reads them back in.
     */
    private final List<DtcSteelButton> tierButtons = new ArrayList<>();
    /**
     * The series and point count the tier buttons were last configured for; -1 forces the next
     * updateTierButtons call to refresh.
     */
    private @Nullable KnowledgeSeries buttonSeries;
    private int buttonPoints = -1;
    private DescriptionFit descriptionFit;

    public DtcSkillsScreen() {
        super(Component.translatable("screen.b7_survival.tab.knowledge"));
    }

    /** Computes the layout for the given viewport size. */
    static SkillsLayout layoutForViewport(int width, int height) {
        return SkillsLayout.forViewport(width, height);
    }

    @Override
    protected void initContent() {
        // Recomputed on every init, so a window resize yields a new layout before any widget is
        // placed.
        layout = SkillsLayout.forViewport(width, height);
        left = (width - layout.surfaceWidth()) / 2;
        top = (height - layout.surfaceHeight()) / 2;
        // The tab strip is offset by surfaceWidth - SURFACE_WIDTH, which is 0 at full size and
        // negative when narrower, e.g. -188 for a 412-px surface.
        for (Button tab : DtcMenuTabs.createTabs(left + layout.surfaceWidth() - SURFACE_WIDTH, top,
                DtcMenuTabs.Tab.KNOWLEDGE)) addRenderableWidget(tab);

        // Re-clamps scrollOffset against the new layout's visibleRows and repairs the selection
        // before buttons are built.
        rebuildVisibleSeries();
        // Clearing the list and resetting the cache keys makes the updateTierButtons call at the
        // end configure the freshly created buttons.
        tierButtons.clear();
        buttonSeries = null;
        buttonPoints = -1;
        // From here `width` shadows the screen width and means one tier-button column; at
        // detailWidth 302 it is (302-20)/3 = 94, giving 90-px buttons.
        int width = (layout.detailWidth() - 20) / 3;
        for (KnowledgeTier tier : KnowledgeTier.values()) {
            int ordinal = tier.ordinal();
            // Tiers are laid out three per row, e.g. ordinal 4 lands in row 1, column 1.
            int row = ordinal / 3;
            int column = ordinal % 3;
            tierButtons.add(addRenderableWidget(DtcSteelButton.create(Component.translatable(
                    "screen.b7_survival.skills.tier_button", tier.number()), left + layout.detailX() + 10
                    + column * width, top + layout.milestonesY() + row * 19, width - 4, 16, button -> {
                // The lambda reads selectedSeries when clicked, not when built, so one set of
                // buttons serves every series.
                if (selectedSeries != null) minecraft.gui.setScreen(new DtcKnowledgeUnlockScreen(this, selectedSeries, tier));
            })));
        }
        updateTierButtons();
    }

    @Override
    protected void extractResponsiveBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Order matters: the shell and panels are drawn first so filters, rows and details sit on
        // top of them.
        drawShell(graphics);
        drawCategoryFilters(graphics, mouseX, mouseY);
        drawSeriesList(graphics, mouseX, mouseY);
        drawDetails(graphics);
    }

    @Override
    protected void extractResponsiveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractResponsiveRenderState(graphics, mouseX, mouseY, a);
        // Filter index 0 is the "all" cell; any other index n shows category n-1.
        int newFilter = filterIndexAt(mouseX, mouseY);
        if (newFilter >= 0 && newFilter != hoveredFilter) DtcUiSounds.playHoverTick();
        hoveredFilter = newFilter;
        if (newFilter >= 0) graphics.setTooltipForNextFrame(font, newFilter == 0
                ? Component.translatable("screen.b7_survival.skills.filter.all")
                : Component.translatable(KnowledgeCategory.values()[newFilter - 1].translationKey()), mouseX, mouseY);
        int newRow = visibleRowAt(mouseX, mouseY);
        if (newRow >= 0 && newRow != hoveredRow) DtcUiSounds.playHoverTick();
        hoveredRow = newRow;
    }

    @Override
    protected boolean responsiveMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as tabs and tier buttons get first chance at the click.
        if (super.responsiveMouseClicked(event, doubleClick)) return true;
        // Only button code 0 selects filters or rows; other buttons fall through unhandled.
        if (event.button() != 0) return false;
        int filter = filterIndexAt(event.x(), event.y());
        if (filter >= 0) {
            // Changing filter resets the scroll before the rebuild, so the new list starts from
            // its top.
            selectedCategory = filter == 0 ? null : KnowledgeCategory.values()[filter - 1];
            scrollOffset = 0;
            rebuildVisibleSeries();
            DtcUiSounds.playOpenTick();
            return true;
        }
        int row = visibleRowAt(event.x(), event.y());
        if (row < 0) return false;
        // visibleRowAt returns a row relative to the scroll position, so the list index is
        // scrollOffset + row.
        selectedSeries = visibleSeries.get(scrollOffset + row);
        DtcUiSounds.playOpenTick();
        return true;
    }

    @Override
    protected boolean responsiveMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only applies over the list panel and only when there are more series than
        // rows; otherwise it falls to the parent.
        if (inside(mouseX, mouseY, left + layout.listX(), top + layout.listY(), layout.listWidth(), layout.listHeight())
                && visibleSeries.size() > layout.visibleRows() && scrollY != 0) {
            // Positive scrollY moves the view up one row. With 12 series and 8 visible rows, the
            // offset is clamped to 0..4.
            int delta = scrollY > 0 ? -1 : 1;
            scrollOffset = Math.max(0, Math.min(visibleSeries.size() - layout.visibleRows(), scrollOffset + delta));
            return true;
        }
        return super.responsiveMouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Returning false keeps the game running behind this screen.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Only the up and down arrow keys are handled here, and only when the list has entries;
        // everything else goes to the parent.
        if ((key != GLFW.GLFW_KEY_UP && key != GLFW.GLFW_KEY_DOWN) || visibleSeries.isEmpty()) return super.keyPressed(event);
        // With no selection current is -1, so either key lands on index 0 after clamping.
        int current = selectedSeries == null ? -1 : visibleSeries.indexOf(selectedSeries);
        // Down steps forward and up steps back, clamped to the list ends; at an end next
        // equals current and nothing changes, but the key is still consumed.
        int next = Math.max(0, Math.min(visibleSeries.size() - 1, current + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
        if (next != current) {
            selectedSeries = visibleSeries.get(next);
            int visibleRows = layout.visibleRows();
            // Scrolls just enough to keep the new selection on screen, e.g. with 8 rows and offset
            // 0, moving to index 8 sets the offset to 1.
            if (next < scrollOffset) scrollOffset = next;
            else if (next >= scrollOffset + visibleRows) scrollOffset = next - visibleRows + 1;
            scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, visibleSeries.size() - visibleRows)));
            DtcUiSounds.playOpenTick();
        }
        return true;
    }

    private void rebuildVisibleSeries() {
        // Keeps KnowledgeSeries declaration order; a null category lets every series through.
        visibleSeries = Arrays.stream(KnowledgeSeries.values())
                .filter(series -> selectedCategory == null || series.category() == selectedCategory)
                .toList();
        // Clamps the old offset to the new list, e.g. 3 series with 8 rows always gives 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, visibleSeries.size() - layout.visibleRows())));
        // A selection hidden by the new filter is replaced by the first visible series, or null
        // when the filter matches nothing.
        if (selectedSeries == null || !visibleSeries.contains(selectedSeries)) {
            selectedSeries = visibleSeries.isEmpty() ? null : visibleSeries.getFirst();
        }
    }

    private KnowledgeData knowledgeData() {
        // Without a player the screen shows empty knowledge data rather than failing.
        return minecraft.player == null ? KnowledgeData.empty()
                : minecraft.player.getData(ModAttachments.KNOWLEDGE.get());
    }

    private void drawShell(GuiGraphicsExtractor graphics) {
        // Translucent drop shadow, offset 4-5 px right and down from the surface.
        graphics.fill(left + 4, top + 5, left + layout.surfaceWidth() + 5, top + layout.surfaceHeight() + 6, 0x90000000);
        PostApocalypticUiTheme.drawMaterialPanel(graphics, left, top, layout.surfaceWidth(),
                layout.surfaceHeight(), true);
        graphics.outline(left, top, layout.surfaceWidth(), layout.surfaceHeight(), OUTER_BORDER);
        graphics.outline(left + 1, top + 1, layout.surfaceWidth() - 2, layout.surfaceHeight() - 2, BORDER);
        // Header strip 21 px tall across the top of the surface, with a light edge and a 2-px
        // border line under it.
        PostApocalypticUiTheme.drawMaterialPanel(graphics, left + 2, top + 2, layout.surfaceWidth() - 4, 21, false);
        graphics.fill(left + 3, top + 3, left + layout.surfaceWidth() - 3, top + 4, EDGE_LIGHT);
        graphics.fill(left + 2, top + 21, left + layout.surfaceWidth() - 2, top + 23,
                PANEL_BORDER);
        DtcMenuTabs.drawPageTitle(graphics, font, left, top, DtcMenuTabs.Tab.KNOWLEDGE,
                layout.navigationStartX());
        drawPanel(graphics, left + layout.listX(), top + layout.panelY(), layout.listWidth(),
                layout.panelHeight(), false);
        drawPanel(graphics, left + layout.detailX(), top + layout.panelY(), layout.detailWidth(),
                layout.panelHeight(), true);
        graphics.fill(left + layout.listX() + 8, top + layout.listTitleY(),
                left + layout.listX() + 10, top + layout.listTitleY() + 10, SIGNAL_BLUE);
        graphics.text(font, Component.translatable("screen.b7_survival.skills.list_title"),
                left + layout.listX() + 14, top + layout.listTitleY() + 1, SIGNAL_BLUE_BRIGHT, false);
        // One-pixel divider 6 px above the first row, under the list title.
        graphics.fill(left + layout.listX() + 7, top + layout.rowY() - 6,
                left + layout.listX() + layout.listWidth() - 7, top + layout.rowY() - 5, PANEL_BORDER);
        drawModernFrameAccents(graphics);
    }

    private void drawCategoryFilters(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Runs one step past the category count because cell 0 is the "all" filter.
        for (int i = 0; i <= KnowledgeCategory.values().length; i++) {
            int x = left + layout.filterCellX(i);
            int y = top + layout.filterCellY(i);
            // Highlighted when the cell matches selectedCategory, and for cell 0 when no category
            // is selected.
            boolean selected = i == 0 ? selectedCategory == null : selectedCategory == KnowledgeCategory.values()[i - 1];
            boolean hovered = inside(mouseX, mouseY, x, y, layout.filterWidth(), layout.filterHeight());
            DtcButtonSkin.draw(graphics, x, y, layout.filterWidth(), layout.filterHeight(), true, hovered, false, selected,
                    DtcButtonSkin.Role.TAB);
            drawCenteredFullLabel(graphics, i == 0
                            ? Component.translatable("screen.b7_survival.skills.filter.all")
                            : Component.translatable(KnowledgeCategory.values()[i - 1].translationKey()),
                    x, y + 5, layout.filterWidth(), selected ? TEXT : MUTED);
        }
    }

    private void drawSeriesList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        KnowledgeData knowledge = knowledgeData();
        // Draws at most visibleRows entries starting at scrollOffset; the last page may be
        // shorter.
        int end = Math.min(visibleSeries.size(), scrollOffset + layout.visibleRows());
        for (int index = scrollOffset; index < end; index++) {
            KnowledgeSeries series = visibleSeries.get(index);
            int row = index - scrollOffset;
            int rowX = left + layout.listX() + 4;
            int rowY = top + layout.rowY() + row * layout.rowHeight();
            boolean selected = series == selectedSeries;
            // Rows are inset 4 px on each side and drawn one pixel shorter than rowHeight to leave
            // a gap between them.
            boolean hovered = inside(mouseX, mouseY, rowX, rowY, layout.listWidth() - 8, layout.rowHeight() - 1);
            graphics.fillGradient(rowX, rowY, rowX + layout.listWidth() - 8,
                    rowY + layout.rowHeight() - 1,
                    selected ? 0xFF2E4651 : PANEL_ALT_TOP, selected ? 0xFF14242C : PANEL_ALT_BOTTOM);
            graphics.outline(rowX, rowY, layout.listWidth() - 8, layout.rowHeight() - 1,
                    selected || hovered ? SIGNAL_BLUE_BRIGHT : PANEL_BORDER);
            if (selected) graphics.fill(rowX + 1, rowY + 1, rowX + 3, rowY + layout.rowHeight() - 2, SIGNAL_BLUE);
            // The cover icon is centred 13 px into the row and enlarged slightly while hovered.
            drawScaledItemCentered(graphics, cover(series), rowX + 13,
                    rowY + layout.rowHeight() / 2, hovered ? 1.08F : 1.0F);
            drawFittedOneLine(graphics, Component.translatable(series.translationKey()),
                    rowX + 26, rowY + (layout.compact() ? 2 : 3),
                    layout.listWidth() - 96, selected ? TEXT : MUTED);
            // Progress reads points out of a fixed 100 with the current tier number; exactly 100
            // points is drawn in the completion colour.
            Component progress = Component.translatable("screen.b7_survival.skills.series_progress",
                    knowledge.points(series), 100, knowledge.tier(series).number());
            graphics.text(font, progress, rowX + 26, rowY + (layout.compact() ? 11 : 13),
                    knowledge.points(series) == 100 ? GOOD : MUTED, false);
        }
        drawScrollBar(graphics);
    }

    private void drawDetails(GuiGraphicsExtractor graphics) {
        KnowledgeSeries series = selectedSeries;
        // Nothing is drawn in the detail panel while no series is selected, e.g. after a filter
        // that matches nothing.
        if (series == null) return;
        KnowledgeData knowledge = knowledgeData();
        int points = knowledge.points(series);
        KnowledgeTier tier = knowledge.tier(series);
        int contentX = left + layout.detailX() + 10;
        int right = left + layout.detailX() + layout.detailWidth() - 10;
        int contentY = top + layout.detailContentY();
        // Compact layouts shrink the cover from 40 px to 28 px and pull the heading closer.
        float coverScale = layout.compact() ? 1.75F : 2.5F;
        int headingOffset = layout.compact() ? 37 : 50;
        drawItemPlate(graphics, cover(series), contentX, contentY, coverScale);
        drawTwoLines(graphics, Component.translatable(series.translationKey()),
                contentX + headingOffset, contentY + 1, layout.detailWidth() - headingOffset - 20, TEXT);
        drawFittedOneLine(graphics, Component.translatable(series.category().translationKey()),
                contentX + headingOffset, contentY + (layout.compact() ? 23 : 25),
                layout.detailWidth() - headingOffset - 20, MUTED);
        int summary = top + layout.metricsY();
        graphics.text(font, Component.translatable("screen.b7_survival.skills.points", points,
                100), contentX, summary, TEXT, false);
        Component tierLabel = Component.translatable("screen.b7_survival.skills.tier", tier.number());
        // The tier label is right-aligned by subtracting its rendered width from the right content
        // edge.
        graphics.text(font, tierLabel, right - font.width(tierLabel), summary, SIGNAL_BLUE_BRIGHT, false);

        // Progress bar: a 7-px dark track with a 1-px inset, so its fill area is detailWidth - 22
        // wide.
        int bar = summary + 14;
        graphics.fill(contentX, bar, right, bar + 7, EDGE_SHADOW);
        graphics.fill(contentX + 1, bar + 1, right - 1, bar + 6, 0xFF20282C);
        // Fill is proportional to points out of 100, e.g. detailWidth 302 and 50 points give
        // round(280 * 50 / 100) = 140 px; 100 points fills the inner track.
        int fill = Math.round((layout.detailWidth() - 22) * points / 100.0F);
        if (fill > 0) graphics.fill(contentX + 1, bar + 1, contentX + 1 + fill, bar + 6, SIGNAL_BLUE);
        // Shows the next tier's number, its minimum and the points still needed, or a completion
        // message when the tier has no next.
        Component upcoming = tier.next().map(next -> Component.translatable("screen.b7_survival.skills.next",
                        next.number(), next.minimumPoints(), tier.pointsUntilNext(points)))
                .orElseGet(() -> Component.translatable("screen.b7_survival.skills.complete"));
        drawFittedOneLine(graphics, upcoming, contentX, bar + 13, layout.detailWidth() - 20,
                tier.next().isEmpty() ? GOOD : MUTED);

        int milestonesTitleY = top + layout.milestonesTitleY();
        graphics.text(font, Component.translatable("screen.b7_survival.skills.milestones"),
                contentX, milestonesTitleY, SIGNAL_BLUE_BRIGHT, false);
        // Called every frame so tier buttons follow point changes while the screen is open; the
        // cache in updateTierButtons keeps this cheap.
        updateTierButtons();
        graphics.fill(contentX, top + layout.descriptionDividerY(), right,
                top + layout.descriptionDividerY() + 1, PANEL_BORDER);
        drawCompleteDescription(graphics, Component.translatable(series.descriptionTranslationKey()),
                contentX, top + layout.descriptionY(), layout.detailWidth() - 20, layout.descriptionHeight());
    }

    private void updateTierButtons() {
        // With no selection, points count as 0, so every tier whose minimum is above 0 appears
        // unselected.
        int points = selectedSeries == null ? 0 : knowledgeData().points(selectedSeries);
        // Skips the work when neither the series nor its points changed since the last call, so
        // tooltips are not rebuilt every frame.
        if (buttonSeries == selectedSeries && buttonPoints == points) return;
        buttonSeries = selectedSeries;
        buttonPoints = points;
        for (int i = 0; i < tierButtons.size(); i++) {
            // Button i is tied to tier ordinal i, the order initContent created them in.
            KnowledgeTier tier = KnowledgeTier.values()[i];
            DtcSteelButton button = tierButtons.get(i);
            button.active = selectedSeries != null;
            // A tier button shows as selected once points reach that tier's minimum.
            button.setSelected(points >= tier.minimumPoints());
            if (selectedSeries != null) button.setTooltip(Tooltip.create(Component.translatable(
                    "screen.b7_survival.skills.tier_hint", Component.translatable(selectedSeries.translationKey()),
                    tier.number(), tier.minimumPoints())));
        }
    }

    /** Draws the whole description, scaling it down only when it does not fit the available height. */
    private void drawCompleteDescription(GuiGraphicsExtractor graphics, Component title, int x, int y,
                                         int reservedWidth, int availableHeight) {
        // Lines are spaced 11 px in unscaled units; the pose scale shrinks spacing and glyphs
        // together.
        int lineHeight = 11;
        DescriptionFit fit = fitDescription(title, reservedWidth, availableHeight, lineHeight);
        List<FormattedCharSequence> lines = fit.lines();
        float scale = fit.scale();
        // Translate then scale, so the scale pivots on the description's top-left corner and lines
        // stay aligned to x.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), 0, i * lineHeight, TEXT, false);
        graphics.pose().popMatrix();
    }

    private DescriptionFit fitDescription(Component title, int reservedWidth, int availableHeight, int lineHeight) {
        String text = title.getString();
        // The cache is keyed on the resolved string plus width and height, so a language change or
        // resize forces a refit.
        DescriptionFit cached = descriptionFit;
        if (cached != null && cached.text().equals(text) && cached.width() == reservedWidth
                && cached.height() == availableHeight) return cached;
        // First wrap at full width at scale 1; descriptionScale then gives the proportional shrink
        // needed.
        int wrapWidth = Math.max(1, reservedWidth);
        List<FormattedCharSequence> lines = font.split(title, wrapWidth);
        float scale = descriptionScale(lines.size(), lineHeight, availableHeight);
        // A shrunk font can wrap at wrapWidth / scale and still fit the reserved width, which
        // often needs fewer lines, so a larger scale may fit.
        if (scale < 1.0F) {
            // Binary search for the largest scale at which the rewrapped text still fits.
            float accepted = scale;
            float candidate = 1.0F;
            // Seven halvings between the proportional scale and 1.0. Example: 30 lines at 11 px in
            // 198 px give 0.6; the first probe tries 0.8, which fits only if rewrapping at width /
            // 0.8 gives at most 22 lines.
            for (int search = 0; search < 7; search++) {
                float next = (accepted + candidate) * 0.5F;
                List<FormattedCharSequence> fitted = font.split(title,
                        Math.max(1, (int) (wrapWidth / next)));
                // A probe is accepted only when its rewrapped height, scaled, fits; a rejected
                // probe becomes the new upper bound.
                if (fitted.size() * lineHeight * next <= availableHeight) {
                    accepted = next;
                    lines = fitted;
                    scale = next;
                } else {
                    candidate = next;
                }
            }
            // If the final line count and scale overflow, it falls back to the plain full-width
            // wrap with its proportional scale.
            if (lines.size() * lineHeight * scale > availableHeight) {
                lines = font.split(title, wrapWidth);
                scale = descriptionScale(lines.size(), lineHeight, availableHeight);
            }
        }
        // Stores both the inputs and the result so the next frame with the same text and box
        // returns it directly.
        descriptionFit = new DescriptionFit(text, reservedWidth, availableHeight, lines, scale);
        return descriptionFit;
    }

    static float descriptionScale(int lineCount, int lineHeight, int availableHeight) {
        // Natural height is clamped to at least 1 so an empty line list gives scale 1 instead of
        // dividing by zero.
        int naturalHeight = Math.max(1, lineCount * lineHeight);
        // Never enlarges: 4 lines at 11 px in 198 px give 1.0, while 30 lines (330 px) give 0.6.
        return Math.min(1.0F, Math.max(1, availableHeight) / (float) naturalHeight);
    }

    private int filterIndexAt(double mouseX, double mouseY) {
        // Checks cells in order 0..category count, using the same cell positions
        // drawCategoryFilters draws at, so hover and click match what is shown.
        for (int i = 0; i <= KnowledgeCategory.values().length; i++) {
            if (inside(mouseX, mouseY, left + layout.filterCellX(i), top + layout.filterCellY(i),
                    layout.filterWidth(), layout.filterHeight())) return i;
        }
        return -1;
    }

    private int visibleRowAt(double mouseX, double mouseY) {
        // The hit box spans all visible rows, inset 4 px like the drawn rows.
        if (!inside(mouseX, mouseY, left + layout.listX() + 4, top + layout.rowY(),
                layout.listWidth() - 8, layout.visibleRows() * layout.rowHeight())) return -1;
        // The cast truncates toward zero; inside the box the offset is non-negative, so this is
        // plain floor division by rowHeight.
        int row = ((int) mouseY - top - layout.rowY()) / layout.rowHeight();
        // Empty slots below a short list report -1 so clicks there select nothing.
        return scrollOffset + row < visibleSeries.size() ? row : -1;
    }

    private void drawScrollBar(GuiGraphicsExtractor graphics) {
        // The bar appears only when the list overflows the visible rows.
        if (visibleSeries.size() <= layout.visibleRows()) return;
        int barX = left + layout.listX() + layout.listWidth() - 5;
        int y = top + layout.rowY();
        int height = layout.visibleRows() * layout.rowHeight() - 1;
        graphics.fill(barX, y, barX + 2, y + height, EDGE_SHADOW);
        // Thumb size is proportional to the visible fraction with a 12-px minimum, e.g. track 191,
        // 8 rows, 12 series give 191 * 8 / 12 = 127.
        int thumbHeight = Math.max(12, height * layout.visibleRows() / visibleSeries.size());
        // Thumb travel is proportional to scrollOffset over the maximum offset: in the same
        // example, offset 4 of 4 moves it down 64 px to the bottom.
        int thumbY = y + (height - thumbHeight) * scrollOffset
                / Math.max(1, visibleSeries.size() - layout.visibleRows());
        graphics.fill(barX, thumbY, barX + 2, thumbY + thumbHeight, SIGNAL_BLUE);
    }

    private ItemStack cover(KnowledgeSeries series) {
        // Looks up the magazine item registered for the series; each call builds a new one-item
        // stack.
        return new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.get(series).get());
    }

    private void drawTwoLines(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        drawWrapped(graphics, text, x, y, width, color, 2);
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color, int maxLines) {
        // Wraps to at least 1 px and draws no more than maxLines lines at a 10-px pitch; extra
        // lines are dropped.
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        for (int line = 0; line < Math.min(maxLines, lines.size()); line++)
            graphics.text(font, lines.get(line), x, y + line * 10, color, false);
    }

    private void drawFittedOneLine(GuiGraphicsExtractor graphics, Component text, int x, int y,
                                   int reservedWidth, int color) {
        DtcFrontendTypography.drawFittedText(graphics, font, text, x, y, reservedWidth, color);
    }

    private void drawCenteredFitted(GuiGraphicsExtractor graphics, Component text, int x, int y,
                                    int maxWidth, int color) {
        drawCenteredFullLabel(graphics, text, x, y, maxWidth, color);
    }

    /** Draws the label centered within the given width, shrinking it so the whole text fits. */
    private void drawCenteredFullLabel(GuiGraphicsExtractor graphics, Component text, int x, int y,
                                       int maxWidth, int color) {
        // Full width is at least 1 to avoid dividing by zero for empty text.
        int fullWidth = Math.max(1, font.width(text));
        // Leaves 4 px of padding each side and only shrinks, e.g. 85-px cell and 100-px text give
        // 77 / 100 = 0.77.
        float scale = Math.min(1.0F, Math.max(1, maxWidth - 8) / (float) fullWidth);
        float renderedCenter = x + maxWidth / 2.0F;
        graphics.pose().pushMatrix();
        graphics.pose().translate(renderedCenter, y);
        graphics.pose().scale(scale, scale);
        // Drawing at minus half the unscaled width, after translating to the centre, keeps the
        // label centred at any scale.
        graphics.text(font, text, -fullWidth / 2, 0, color, false);
        graphics.pose().popMatrix();
    }

    private static void drawItemPlate(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale) {
        // Rendered icon size in pixels, e.g. round(16 * 2.5) = 40, framed by 2 px on every side.
        int renderedSize = Math.round(16.0F * scale);
        graphics.fillGradient(x - 2, y - 2, x + renderedSize + 2, y + renderedSize + 2,
                0xFF293237, 0xFF0C1013);
        graphics.outline(x - 2, y - 2, renderedSize + 4, renderedSize + 4, SIGNAL_BLUE);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    private static void drawScaledItemCentered(GuiGraphicsExtractor graphics, ItemStack stack, int centerX,
                                               int centerY, float scale) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY);
        graphics.pose().scale(scale, scale);
        // Offsetting the 16-px item by -8 after translating to the centre makes the scale pivot on
        // the icon's middle.
        graphics.item(stack, -8, -8);
        graphics.pose().popMatrix();
    }

    private static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean detail) {
        PostApocalypticUiTheme.drawMaterialPanel(graphics, x, y, width, height, false);
        // Detail panels get an extra translucent tint over the shared material.
        if (detail) graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x102F4752);
        graphics.outline(x, y, width, height, PANEL_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
    }

    private void drawModernFrameAccents(GuiGraphicsExtractor graphics) {
        int right = left + layout.surfaceWidth();
        int bottom = top + layout.surfaceHeight();
        // Vertical divider drawn 3 px left of the detail panel, stopping 9 px above the surface
        // bottom.
        int divider = left + layout.detailX() - 3;
        graphics.fill(left + 3, top + 23, right - 3, top + 24, BRUSHED_STEEL_BRIGHT);
        graphics.fill(divider, top + 35, divider + 1, bottom - 9, BRUSHED_STEEL);
        graphics.fill(divider + 1, top + 35, divider + 2, bottom - 9, PANEL_BORDER);
        graphics.fill(left + 3, bottom - 3, right - 3, bottom - 2, BRUSHED_STEEL);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Cache entry for fitDescription, holding its inputs alongside the wrapped lines and chosen
     * scale.
     */
    private record DescriptionFit(String text, int width, int height,
                                  List<FormattedCharSequence> lines, float scale) {}

    /**
     * Surface-relative geometry; every x/y here is an offset from the surface's top-left and is
     * only drawn after adding left/top.
     */
    record SkillsLayout(int surfaceWidth, int surfaceHeight, int navigationStartX,
                        int listX, int listWidth, int detailX, int detailWidth, int panelY, int panelHeight,
                        int filterX, int filterY, int filterWidth, int filterHeight, int filterGap,
                        int filterColumns, int filterRows, int listTitleY, int detailTitleY,
                        int detailDividerY, int rowY, int rowHeight, int visibleRows, int detailContentY,
                        int metricsY, int milestonesTitleY, int milestonesY, int descriptionDividerY,
                        int descriptionY, boolean compact) {
        private static SkillsLayout forViewport(int viewportWidth, int viewportHeight) {
            // Surface size is viewport minus 4-px margins, clamped to 408..600 by 224..320; a
            // 608x328 viewport gives the full 600x320.
            int surfaceWidth = Math.min(SURFACE_WIDTH, Math.max(MIN_SURFACE_WIDTH,
                    viewportWidth - VIEWPORT_MARGIN * 2));
            int surfaceHeight = Math.min(SURFACE_HEIGHT, Math.max(MIN_SURFACE_HEIGHT,
                    viewportHeight - VIEWPORT_MARGIN * 2));
            // Compact mode applies below 540 px wide or 300 px tall, e.g. a 420x240 viewport gives
            // a 412x232 compact surface.
            boolean compact = surfaceWidth < 540 || surfaceHeight < 300;
            // The list takes about 48% of the inner width, held to 184..280: 600 gives round(582 *
            // 0.481) = 280, 412 gives 190.
            int listWidth = bounded(Math.round((surfaceWidth - 18) * 0.481F),
                    184, LIST_WIDTH);
            int listX = LIST_X;
            int detailX = listX + listWidth + 6;
            // The detail panel takes the remaining width after a 6-px gap and a 6-px right margin,
            // e.g. 600 - 292 - 6 = 302.
            int detailWidth = surfaceWidth - detailX - 6;
            int panelY = LIST_Y;
            int panelHeight = surfaceHeight - panelY - 6;

            // One extra cell for the "all" filter.
            int categoryCount = KnowledgeCategory.values().length + 1;
            int filterGap = 4;
            int filterColumns = compact ? 2 : 3;
            // Ceiling division, e.g. 7 cells in 3 columns give (7 + 2) / 3 = 3 rows.
            int filterRows = (categoryCount + filterColumns - 1) / filterColumns;
            // Cells share the list width minus 16 px of padding and the gaps, never below 40 px,
            // e.g. (280 - 16 - 8) / 3 = 85.
            int filterWidth = Math.max(40, (listWidth - 16 - filterGap * (filterColumns - 1))
                    / filterColumns);
            // The list title sits just below the last filter row, e.g. two rows give 35 + 46 + 1 =
            // 82, and the first entry starts 21 px lower.
            int advancedListY = FILTER_Y + filterRows * (FILTER_HEIGHT + filterGap) + 1;
            int rowY = advancedListY + 21;
            int rowHeight = compact ? 20 : ROW_HEIGHT;
            // Rows that fit between rowY and 4 px above the panel bottom, at least 1, e.g. (314 -
            // 103 - 4) / 24 = 8.
            int visibleRows = Math.max(1, (panelY + panelHeight - rowY - 4) / rowHeight);
            return new SkillsLayout(surfaceWidth, surfaceHeight, surfaceWidth - 231,
                    listX, listWidth, detailX, detailWidth, panelY, panelHeight,
                    FILTER_X, FILTER_Y, filterWidth, FILTER_HEIGHT, filterGap,
                    filterColumns, filterRows, advancedListY, DETAIL_Y + 7, DETAIL_Y + 22, rowY,
                    rowHeight, visibleRows, DETAIL_Y + 8, DETAIL_Y + (compact ? 43 : 59),
                    DETAIL_Y + (compact ? 83 : 106), DETAIL_Y + (compact ? 96 : 121),
                    DETAIL_Y + (compact ? 136 : 161), DETAIL_Y + (compact ? 144 : 169),
                    compact);
        }

        /**
         * Space from the description top to 10 px above the panel bottom, e.g. 28 + 286 - 10 - 197
         * = 107 at full size.
         */
        int descriptionHeight() { return panelY + panelHeight - 10 - descriptionY; }
        int listY() { return panelY; }
        int listHeight() { return panelHeight; }
        /**
         * Cells fill left to right and wrap after filterColumns, so index 3 with 3 columns starts
         * the second row.
         */
        int filterCellX(int index) { return filterX + (index % filterColumns) * (filterWidth + filterGap); }
        int filterCellY(int index) { return filterY + (index / filterColumns) * (filterHeight + filterGap); }

        private static int bounded(int value, int minimum, int maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }
}
