/*
 * Shows a quest browser with a scrollable list on the left and a detail pane on the right. The
 * list holds mission entries from MissionTrackerApi, followed by water quests read from the
 * player's WATER_QUESTS attachment, all in one shared index space. refreshSnapshot rebuilds the
 * list state when a revision or tracked flag changes, or when forced. The draw methods then read
 * that state each frame. Panel geometry comes from QuestsLayout, which is computed from the
 * viewport in initContent. Detail text is drawn twice per frame: a measuring pass with a null
 * extractor, then a clipped, scrolled drawing pass.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.water.WaterQuestData;

import de.ixvenia.dtccore.api.MissionTrackerApi;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class DtcQuestsScreen extends DtcResponsiveScreen {
    static final int SURFACE_WIDTH = 600;
    static final int SURFACE_HEIGHT = 320;
    static final int MIN_SURFACE_WIDTH = 408;
    static final int MIN_SURFACE_HEIGHT = 224;
    static final int VIEWPORT_MARGIN = 4;
    static final int LIST_X = 6;
    static final int LIST_Y = 28;
    static final int LIST_WIDTH = 230;
    static final int LIST_HEIGHT = 286;
    static final int DETAIL_X = 242;
    static final int DETAIL_Y = 28;
    static final int DETAIL_WIDTH = 352;
    static final int DETAIL_HEIGHT = 286;
    static final int ROW_Y = 59;
    static final int ROW_HEIGHT = 22;
    static final int VISIBLE_ROWS = 11;
    private static final int ACTION_Y = 291;
    private static final int SURFACE_TOP = -65266920;
    private static final int SURFACE_BOTTOM = -66188020;
    private static final int HEADER_TOP = -14409185;
    private static final int HEADER_BOTTOM = -15724786;
    private static final int PANEL_TOP = -266264804;
    private static final int PANEL_BOTTOM = -267185648;
    private static final int PANEL_ALT_TOP = -265804253;
    private static final int PANEL_ALT_BOTTOM = -266988269;
    private static final int OUTER_BORDER = -16185080;
    private static final int BORDER = -10856880;
    private static final int PANEL_BORDER = -12435654;
    private static final int EDGE_LIGHT = -2140379300;
    private static final int EDGE_SHADOW = -1073544445;
    private static final int ACCENT = -2831690;
    private static final int ACCENT_BRIGHT = -1910070;
    private static final int BRUSHED_STEEL = -12435654;
    private static final int BRUSHED_STEEL_BRIGHT = -8949142;
    private static final int TEXT = -1514794;
    private static final int MUTED = -5988717;
    private static final int GOOD = -9262714;
    private static final int BAD = -3773591;
    private static final int MARKER_ITEM_SIZE = 12;
    private int left;
    private int top;
    /**
     * Starts at the full 600x320 layout, since the requested viewport is the surface plus twice
     * the margin. initContent replaces it with the layout for the real screen size before anything
     * is drawn.
     */
    private QuestsLayout layout = QuestsLayout.forViewport(SURFACE_WIDTH + VIEWPORT_MARGIN * 2, SURFACE_HEIGHT + VIEWPORT_MARGIN * 2);
    private MissionBrowserModel.View missionView = MissionBrowserModel.View.EMPTY;
    private List<MissionBrowserModel.Entry> rows = List.of();
    /**
     * Holds the selected mission key. It only counts as the selection while selectedWater is null,
     * because a selected water quest always takes precedence (see selectedMatches).
     */
    private MissionBrowserModel.@Nullable Key selectedKey;
    /**
     * First visible list index, over missions and water rows combined. It is kept within
     * 0..rowCount()-visibleRows.
     */
    private int scrollOffset;
    private int detailScroll;
    /**
     * Pixel height of the detail content from the last measuring pass. It bounds the mouse-wheel
     * detail scroll between frames.
     */
    private int detailContentHeight;
    private int hoveredRow = -1;
    private int refreshTicks;
    /**
     * Revisions and the tracked flag seen at the last rebuild. Long.MIN_VALUE makes the first
     * comparison differ from any real revision.
     */
    private long observedRevision = Long.MIN_VALUE;
    private boolean observedTracked;
    private @Nullable Button trackButton;
    private List<WaterQuestData.Quest> waterRows = List.of();
    /**
     * Key of the selected water quest, or null when a mission (or nothing) is selected.
     */
    private @Nullable String selectedWater;
    private long observedWaterRevision = Long.MIN_VALUE;

    public DtcQuestsScreen() {
        super(Component.translatable("screen.b7_survival.tab.quests"));
    }

    static QuestsLayout layoutForViewport(int width, int height) {
        return QuestsLayout.forViewport(width, height);
    }

    static boolean clientQaFixtureActive() {
        // A mission provider whose owner id starts with the diagnostics prefix turns on the QA
        // banner. That banner moves the detail viewport down (see detailViewportY). The check is
        // repeated on every use, so the banner can appear or disappear between frames.
        return MissionTrackerApi.providerOwner().startsWith("dtc_survival_diagnostics:");
    }

    @Override
    protected void initContent() {
        // The layout must be rebuilt before left/top are derived, because centering uses the new
        // surface size.
        layout = layoutForViewport(width, height);
        detailScroll = 0;
        left = (width - layout.surfaceWidth()) / 2;
        top = (height - layout.surfaceHeight()) / 2;
        // Tabs are anchored as though the surface were always 600 wide. At the minimum width of
        // 408 they begin 192 px left of the surface's left edge.
        for (Button tab : DtcMenuTabs.createTabs(left + layout.surfaceWidth() - 600, top, DtcMenuTabs.Tab.QUESTS))
            addRenderableWidget(tab);
        trackButton = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.quest.hide_from_hud"),
                left + layout.detailX() + 8, top + layout.actionY(), layout.detailWidth() - 16, layout.actionHeight(),
                button -> toggleTracked()));
        // Forced, so the list and the track button reflect current data even if the revisions
        // equal those seen by an earlier instance of this screen.
        refreshSnapshot(true);
    }

    @Override
    public void tick() {
        super.tick();
        // Polls every fifth client tick. refreshSnapshot itself skips the rebuild unless something
        // changed.
        if (++refreshTicks >= 5) {
            refreshTicks = 0;
            refreshSnapshot(false);
        }
    }

    @Override
    protected void extractResponsiveBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Order matters: shell and panels first, then rows and details painted over them.
        drawShell(g);
        drawRows(g, mouseX, mouseY);
        drawDetails(g);
    }

    @Override
    protected void extractResponsiveRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractResponsiveRenderState(g, mouseX, mouseY, partialTick);
        int row = rowIndexAt(mouseX, mouseY);
        // The sound plays only on entering a different row. hoveredRow becomes -1 whenever the
        // pointer leaves the list, so re-entering the same row ticks again.
        if (row >= 0 && row != hoveredRow) {
            DtcUiSounds.playHoverTick();
        }
        hoveredRow = row;
    }

    @Override
    protected boolean responsiveMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.responsiveMouseClicked(event, doubleClick))
            return true;
        // Only button index 0 selects a row; any other button is reported as unhandled.
        if (event.button() != 0)
            return false;
        int row = rowIndexAt(event.x(), event.y());
        if (row < 0)
            return false;
        // Indexes past the mission rows address water rows, offset by rows.size(). With 3
        // missions, index 4 is waterRows.get(1). selectedKey is left as is because a non-null
        // selectedWater already overrides it.
        if (row >= rows.size()) {
            selectedWater = waterRows.get(row - rows.size()).key();
            detailScroll = 0;
            DtcUiSounds.playOpenTick();
            updateButton();
            return true;
        }
        // Choosing a mission clears selectedWater so selectedMatches can succeed for this key.
        // detailScroll resets so the new detail text starts at its top.
        selectedKey = rows.get(row).key();
        selectedWater = null;
        detailScroll = 0;
        DtcUiSounds.playOpenTick();
        updateButton();
        return true;
    }

    @Override
    protected boolean responsiveMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        boolean qaFixtureActive = clientQaFixtureActive();
        // The detail pane takes the wheel first. Each notch moves 20 px against the wheel sign, so
        // scrolling up lowers detailScroll. The result is clamped against the height measured on
        // the last frame.
        if (scrollY != 0.0
                && inside(mouseX, mouseY, left + layout.detailX(), top + layout.detailViewportY(qaFixtureActive),
                layout.detailWidth(), layout.detailViewportHeight(qaFixtureActive))) {
            detailScroll = layout.clampDetailScroll(detailScroll - (int) Math.signum(scrollY) * 20,
                    detailContentHeight, qaFixtureActive);
            return true;
        }
        // List scrolling applies only when there are more rows than fit. It moves one row per
        // notch, clamped to 0..rowCount()-visibleRows. With 15 rows and 11 visible, scrollOffset
        // stays within 0..4.
        if (inside(mouseX, mouseY, left + layout.listX(), top + layout.panelY(), layout.listWidth(), layout.panelHeight())
                && rowCount() > layout.visibleRows()) {
            scrollOffset = Math.max(0, Math.min(rowCount() - layout.visibleRows(), scrollOffset - (int) Math.signum(scrollY)));
            return true;
        }
        return super.responsiveMouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    boolean isSearchFocused() {
        // The quest list has no search field.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void refreshSnapshot(boolean force) {
        MissionTrackerApi.Snapshot snapshot = MissionTrackerApi.snapshot();
        // A missing active mission counts as untracked, so losing the active mission also triggers
        // a rebuild.
        boolean tracked = snapshot.active().map(MissionTrackerApi.ActiveMission::tracked).orElse(false);
        WaterQuestData water = waterData();
        // Skips the rebuild only if the mission revision, the tracked flag and the water revision
        // are all unchanged.
        if (!force && snapshot.revision() == observedRevision && tracked == observedTracked
                && water.revision() == observedWaterRevision) {
            return;
        }
        observedRevision = snapshot.revision();
        observedTracked = tracked;
        observedWaterRevision = water.revision();
        missionView = MissionBrowserModel.fromSnapshot(snapshot);
        rows = missionView.entries();
        waterRows = WaterQuestView.rows(water);
        // Drops a water selection whose quest vanished from the new rows, and resets the detail
        // scroll with it.
        if (selectedWater != null
                && waterRows.stream().noneMatch(quest -> quest.key().equals(selectedWater))) {
            selectedWater = null;
            detailScroll = 0;
        }
        // The scroll offset is re-clamped against the new combined row count, so a shrinking list
        // cannot leave it past the end.
        scrollOffset = MissionBrowserModel.clampScroll(scrollOffset, rowCount(), layout.visibleRows());
        var resolvedKey = MissionBrowserModel.resolveSelection(rows, selectedKey);
        // resolveSelection may substitute a different key (or null) for one that no longer
        // resolves. A changed selection restarts the detail scroll.
        if (!Objects.equals(selectedKey, resolvedKey)) {
            detailScroll = 0;
        }
        selectedKey = resolvedKey;
        // With no mission rows and no selection, the first water quest is selected. The detail
        // pane then is not left on the "select" prompt.
        if (rows.isEmpty() && selectedWater == null && !waterRows.isEmpty()) {
            selectedWater = waterRows.getFirst().key();
        }
        // Runs last, so the button reflects the final selection after all the adjustments above.
        updateButton();
    }

    private boolean selectedMatches(MissionBrowserModel.Entry row) {
        return selectedWater == null && row.key().equals(selectedKey);
    }

    private WaterQuestData waterData() {
        // Before a player exists this falls back to WaterQuestData.empty(). refreshSnapshot can
        // then still compare revisions.
        return minecraft == null || minecraft.player == null
                ? WaterQuestData.empty()
                : minecraft.player.getData(ModAttachments.WATER_QUESTS.get());
    }

    private int rowCount() {
        return rows.size() + waterRows.size();
    }

    private WaterQuestData.@Nullable Quest selectedWaterQuest() {
        return selectedWater == null ? null : waterRows.stream()
                .filter(quest -> quest.key().equals(selectedWater))
                .findFirst()
                .orElse(null);
    }

    private void toggleTracked() {
        WaterQuestData.Quest water = selectedWaterQuest();
        if (water != null) {
            // Finished water quests cannot be toggled. Unlike the mission branch, no refresh is
            // forced here, so the new state is seen when refreshSnapshot notices a changed water
            // revision.
            if (!water.done()) WaterQuestClient.setTracked(water.key(), !water.tracked());
            return;
        }
        MissionTrackerApi.ActiveMission mission = selectedActiveMission();
        if (mission == null)
            return;
        // Followed by a forced refresh, so the button label and list dot flip immediately instead
        // of waiting up to five ticks.
        MissionTrackerApi.setTracked(mission.id(), !mission.tracked());
        refreshSnapshot(true);
    }

    private void updateButton() {
        // Can run from refreshSnapshot before initContent has created the button.
        if (trackButton == null) {
            return;
        }
        WaterQuestData.Quest water = selectedWaterQuest();
        if (water != null) {
            // A completed water quest hides and disables the button. The label is only rewritten
            // while the quest can still be toggled.
            trackButton.visible = !water.done();
            trackButton.active = !water.done();
            if (!water.done()) {
                trackButton.setMessage(Component.translatable(water.tracked()
                        ? "screen.b7_survival.quest.water.hide_from_radar"
                        : "screen.b7_survival.quest.water.show_on_radar"));
            }
            return;
        }
        MissionTrackerApi.ActiveMission mission = selectedActiveMission();
        // Completed missions and an empty selection have no ActiveMission, so the button
        // disappears for them.
        trackButton.visible = mission != null;
        trackButton.active = mission != null;
        if (mission != null) {
            trackButton.setMessage(Component.translatable(mission.tracked()
                    ? "screen.b7_survival.quest.hide_from_hud" : "screen.b7_survival.quest.show_on_hud"));
        }
    }

    private void drawShell(GuiGraphicsExtractor g) {
        // Drop shadow offset 4-5 px right and down from the surface, drawn before the surface so
        // it shows only along the far edges.
        g.fill(left + 4, top + 5, left + layout.surfaceWidth() + 5, top + layout.surfaceHeight() + 6, 0x90000000);
        PostApocalypticUiTheme.drawMaterialPanel(g, left, top, layout.surfaceWidth(),
                layout.surfaceHeight(), true);
        g.outline(left, top, layout.surfaceWidth(), layout.surfaceHeight(), OUTER_BORDER);
        g.outline(left + 1, top + 1, layout.surfaceWidth() - 2, layout.surfaceHeight() - 2, BORDER);
        // Header strip, 21 px high. Its lower border at top+21..23 sits just above the panels that
        // start at panelY 28.
        PostApocalypticUiTheme.drawMaterialPanel(g, left + 2, top + 2, layout.surfaceWidth() - 4, 21,
                false);
        g.fill(left + 3, top + 3, left + layout.surfaceWidth() - 3, top + 4, EDGE_LIGHT);
        g.fill(left + 2, top + 21, left + layout.surfaceWidth() - 2, top + 23, PANEL_BORDER);
        DtcMenuTabs.drawPageTitle(g, font, left, top, DtcMenuTabs.Tab.QUESTS, layout.navigationStartX());
        drawPanel(g, left + layout.listX(), top + layout.panelY(), layout.listWidth(), layout.panelHeight());
        drawPanel(g, left + layout.detailX(), top + layout.panelY(), layout.detailWidth(), layout.panelHeight(), true);
        // Unfinished water quests are added to the accepted total and finished ones to the
        // completed total. With 2 accepted missions, 1 completed mission and 3 water quests of
        // which 1 is done, the header reads 4 and 2.
        int activeWater = (int) waterRows.stream().filter(row -> !row.done()).count();
        drawFittedOneLine(g, Component.translatable("screen.b7_survival.quest.accepted_and_completed_count",
                        missionView.acceptedCount() + activeWater,
                        missionView.completedCount() + waterRows.size() - activeWater),
                left + layout.listX() + 12, top + layout.panelY() + 9, layout.listWidth() - 24, ACCENT_BRIGHT);
        g.fill(left + layout.listX() + 7, top + layout.panelY() + 21, left + layout.listX() + layout.listWidth() - 7,
                top + layout.panelY() + 22, PANEL_BORDER);
        // The banner fills panelY+5..+21. detailViewportY starts the viewport at panelY+25 in this
        // mode, so text never runs under it.
        if (clientQaFixtureActive()) {
            int qaX = left + layout.detailX() + 7;
            int qaY = top + layout.panelY() + 5;
            g.fill(qaX, qaY, qaX + layout.detailWidth() - 14, qaY + 16, -649321947);
            g.outline(qaX, qaY, layout.detailWidth() - 14, 16, BAD);
            drawFittedOneLine(g, Component.translatable("screen.b7_survival.quest.qa_fixture"),
                    qaX + 6, qaY + 4, layout.detailWidth() - 26, TEXT);
        }
        drawModernFrameAccents(g);
    }

    private void drawRows(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A provider owner equal to "b7_core:safe_default" selects the provider-missing message
        // instead of the plain empty-list text.
        if (rows.isEmpty() && waterRows.isEmpty()) {
            String key = MissionTrackerApi.providerOwner().equals("b7_core:safe_default")
                    ? "screen.b7_survival.quest.provider_missing" : "screen.b7_survival.quest.empty";
            g.textWithWordWrap(font, Component.translatable(key),
                    left + layout.listX() + 9, top + layout.rowY() + 8,
                    layout.listWidth() - 18, MUTED, false);
            return;
        }
        // Draws at most visibleRows rows starting at scrollOffset. Slot row is the on-screen
        // position, while index addresses the combined mission-then-water list.
        int end = Math.min(rowCount(), scrollOffset + layout.visibleRows());
        for (int index = scrollOffset; index < end; index++) {
            int row = index - scrollOffset;
            int x = left + layout.listX() + 4;
            // Rows are spaced by the full rowHeight but filled one pixel shorter, leaving a 1 px
            // gap between them.
            int y = top + layout.rowY() + row * layout.rowHeight();
            if (index >= rows.size()) {
                drawWaterRow(g, waterRows.get(index - rows.size()), x, y, mouseX, mouseY);
                continue;
            }
            MissionBrowserModel.Entry mission = rows.get(index);
            boolean selected = selectedMatches(mission);
            boolean hovered = inside(mouseX, mouseY, x, y, layout.listWidth() - 8, layout.rowHeight() - 1);

            var rowTop = selected ? -13291223 : PANEL_ALT_TOP;
            var rowBottom = selected ? -15132909 : PANEL_ALT_BOTTOM;
            g.fillGradient(x, y, x + layout.listWidth() - 8, y + layout.rowHeight() - 1, rowTop, rowBottom);

            g.outline(x, y, layout.listWidth() - 8, layout.rowHeight() - 1, selected || hovered ? ACCENT_BRIGHT : PANEL_BORDER);
            if (selected) {
                g.fill(x + 1, y + 1, x + 3, y + layout.rowHeight() - 2, ACCENT);
            }
            float markerY = y + 11;
            float iconScale = hovered ? 1.08F : 1.0F;
            // Accepted trade routes get the route glyph, other accepted missions the flag, and
            // completed entries the check.
            DtcStatusGlyph marker = mission.accepted()
                    ? mission.kind() == MissionTrackerApi.Kind.TRADE_ROUTE
                    ? DtcStatusGlyph.TRADE_ROUTE : DtcStatusGlyph.FLAG
                    : DtcStatusGlyph.CHECK;
            g.pose().pushMatrix();
            // The translate and scale are pushed as a pair and popped below. The hover enlargement
            // then scales about the marker centre and does not leak into the title text.
            g.pose().translate(x + 12, markerY);
            g.pose().scale(iconScale, iconScale);
            DtcItemSymbol marketItem = markerItem(mission);
            // Accepted entries try an item symbol first. The glyph is drawn when there is no item
            // (completed entries) or when drawCentered reports it drew nothing.
            if (marketItem == null || !marketItem.drawCentered(g, MARKER_ITEM_SIZE)) {
                marker.draw(g, mission.accepted() ? ACCENT_BRIGHT : GOOD);
            }
            g.pose().popMatrix();
            drawFittedOneLine(g, Component.translatable(mission.titleTranslationKey()), x + 25, y + 6,
                    layout.listWidth() - 59, TEXT);
            // Filled versus hollow dot shows whether an accepted mission is tracked. Completed
            // entries have no active mission and show no dot.
            if (mission.accepted() && mission.activeMission() != null) {
                g.text(font, Component.literal(mission.activeMission().tracked() ? "●" : "○"),
                        x + layout.listWidth() - 21, y + 6,
                        mission.activeMission().tracked() ? ACCENT_BRIGHT : MUTED, false);
            }
        }
        drawScrollBar(g);
    }

    private void drawDetails(GuiGraphicsExtractor g) {
        WaterQuestData.Quest water = selectedWaterQuest();
        MissionBrowserModel.Entry row = selectedRow();
        // With nothing selected, the stored content height drops to 0. A later wheel event then
        // clamps the detail scroll against an empty pane.
        if (row == null && water == null) {
            detailScroll = 0;
            detailContentHeight = 0;
            g.textWithWordWrap(font, Component.translatable("screen.b7_survival.quest.select"),
                    left + layout.detailX() + 14, top + layout.panelY() + 24,
                    layout.detailWidth() - 28, MUTED, false);
            return;
        }
        int x = left + layout.detailX() + 10;
        boolean qaFixtureActive = clientQaFixtureActive();
        int viewportY = top + layout.detailViewportY(qaFixtureActive);
        int viewportHeight = layout.detailViewportHeight(qaFixtureActive);
        int startY = 4;
        // Measure pass without an extractor, then draw clipped to the viewport.
        int contentBottom = water != null
                ? drawWaterDetailContent(null, water, x, startY)
                : drawDetailContent(null, row, x, startY);
        detailContentHeight = contentBottom + 4;
        // The scroll is clamped after measuring. Content that shrank between frames therefore
        // cannot leave the view scrolled past its end.
        detailScroll = layout.clampDetailScroll(detailScroll, detailContentHeight, qaFixtureActive);
        g.enableScissor(left + layout.detailX() + 2, viewportY,
                left + layout.detailX() + layout.detailWidth() - 2,
                viewportY + viewportHeight);
        // finally guarantees the scissor is removed even if drawing throws, so later widgets are
        // not clipped to the detail pane.
        try {
            if (water != null) drawWaterDetailContent(g, water, x, viewportY + 4 - detailScroll);
            else drawDetailContent(g, row, x, viewportY + 4 - detailScroll);
        } finally {
            g.disableScissor();
        }
        // The bar is drawn only when content overflows. That also keeps the divisor below
        // positive.
        if (detailContentHeight <= viewportHeight)
            return;
        int scrollbarX = left + layout.detailX() + layout.detailWidth() - 5;
        // The thumb is proportional to the visible share, with a 12 px minimum. With a 255 px
        // viewport and 510 px of content, the thumb is 127 px and thumbY runs from 0 to 128 as
        // detailScroll goes from 0 to 255.
        int thumbHeight = Math.min(viewportHeight,
                Math.max(12, viewportHeight * viewportHeight / detailContentHeight));
        int thumbY = (viewportHeight - thumbHeight) * detailScroll
                / (detailContentHeight - viewportHeight);
        g.fill(scrollbarX, viewportY, scrollbarX + 2, viewportY + viewportHeight, EDGE_SHADOW);
        g.fill(scrollbarX, viewportY + thumbY, scrollbarX + 2, viewportY + thumbY + thumbHeight, ACCENT);
    }

    private static @Nullable DtcItemSymbol markerItem(MissionBrowserModel.Entry entry) {
        // Completed (not accepted) entries never get an item symbol, so callers fall back to the
        // check glyph.
        if (!entry.accepted()) return null;
        return entry.kind() == MissionTrackerApi.Kind.TRADE_ROUTE
                ? DtcItemSymbol.ROUTE : DtcItemSymbol.MISSIONS;
    }

    /**
     * Returns the y just below the last detail line. With a null extractor nothing is drawn, but
     * the same y is computed, so measuring and drawing share this code path.
     */
    private int drawDetailContent(@Nullable GuiGraphicsExtractor g, MissionBrowserModel.Entry entry, int x, int startY) {
        if (g != null) {
            DtcStatusGlyph marker = entry.accepted()
                    ? entry.kind() == MissionTrackerApi.Kind.TRADE_ROUTE
                    ? DtcStatusGlyph.TRADE_ROUTE : DtcStatusGlyph.FLAG
                    : DtcStatusGlyph.CHECK;
            DtcItemSymbol marketItem = markerItem(entry);
            boolean drawn = false;
            if (marketItem != null) {
                g.pose().pushMatrix();
                g.pose().translate(x + 4.5F, startY + 4.5F);
                drawn = marketItem.drawCentered(g, MARKER_ITEM_SIZE);
                g.pose().popMatrix();
            }
            if (!drawn) {
                marker.drawAt(g, x, startY, entry.accepted() ? ACCENT_BRIGHT : GOOD);
            }
        }
        // The title is indented 19 px to clear the marker, and 9 px of space separates it from the
        // body.
        int y = drawWrapped(g, Component.translatable(entry.titleTranslationKey()), x + 19, startY,
                layout.detailWidth() - 39, TEXT) + 9;
        // An entry shows either active or completed details, with active checked first. An entry
        // with neither shows only its title.
        if (entry.activeMission() != null) {
            y = drawActiveDetails(g, entry.activeMission(), x, y);
        } else if (entry.completedMission() != null) {
            y = drawCompletedDetails(g, entry.completedMission(), x, y);
        }
        return y;
    }

    private int drawActiveDetails(@Nullable GuiGraphicsExtractor g, MissionTrackerApi.ActiveMission mission, int x, int y) {
        Component visibility = Component.translatable(mission.tracked()
                ? "screen.b7_survival.quest.status.hud_visible" : "screen.b7_survival.quest.status.hud_hidden");
        Component kind = Component.translatable(mission.kind() == MissionTrackerApi.Kind.TRADE_ROUTE
                ? "screen.b7_survival.quest.kind.trade_route" : "screen.b7_survival.quest.kind.mission");
        y = drawWrapped(g, Component.translatable("screen.b7_survival.quest.status_and_kind", visibility, kind),
                x, y, layout.detailWidth() - 20, mission.tracked() ? ACCENT_BRIGHT : MUTED) + 4;
        y = drawWrapped(g, targetLine(mission.targetName(), mission.tier()), x, y, layout.detailWidth() - 20, TEXT) + 5;
        // Only the separator needs the extractor here. The y advance below still runs while
        // measuring, so both passes agree.
        if (g != null) g.fill(x, y, x + layout.detailWidth() - 20, y + 1, PANEL_BORDER);
        y += 6;
        y = drawWrapped(g, Component.translatable(mission.phaseTranslationKey()), x, y, layout.detailWidth() - 20, ACCENT_BRIGHT) + 4;
        y = drawWrapped(g, Component.translatable(mission.descriptionTranslationKey()), x, y, layout.detailWidth() - 20, TEXT) + 6;
        // Objective lines appear only when the mission reports objectives. Each line further
        // checks the required mask in drawObjective.
        if (mission.objectiveCount() > 0) {
            y = drawWrapped(g, Component.translatable("screen.b7_survival.quest.objective_progress",
                    mission.completedObjectiveCount(), mission.objectiveCount()), x, y, layout.detailWidth() - 20, GOOD) + 5;
            // Objective bits: 2 = fetch, 1 = clear, 4 = generator.
            y = drawObjective(g, mission, 2,
                    "screen.b7_survival.quest.objective.fetch", x, y);
            y = drawObjective(g, mission, 1,
                    "screen.b7_survival.quest.objective.clear", x, y);
            y = drawObjective(g, mission, 4,
                    "screen.b7_survival.quest.objective.generator", x, y);
        }
        // The area warning appears from areaState 2 upward, placed 6 px below the previous block.
        if (mission.areaState() >= 2) {
            y = drawWrapped(g, Component.translatable("screen.b7_survival.quest.area_warning",
                    mission.areaSeconds()), x, y + 6, layout.detailWidth() - 20, BAD);
        }
        return y;
    }

    private int drawCompletedDetails(@Nullable GuiGraphicsExtractor g, MissionTrackerApi.CompletedMission mission, int x, int y) {
        Component kind = Component.translatable(mission.kind() == MissionTrackerApi.Kind.TRADE_ROUTE
                ? "screen.b7_survival.quest.kind.trade_route" : "screen.b7_survival.quest.kind.mission");
        y = drawWrapped(g, Component.translatable("screen.b7_survival.quest.status_and_kind",
                Component.translatable("screen.b7_survival.quest.status.completed"), kind), x, y, layout.detailWidth() - 20, GOOD) + 6;
        // The target line is shown only when there is a name or a positive tier. targetLine would
        // otherwise yield the unknown-target text.
        if (!mission.targetName().isBlank() || mission.tier() > 0) {
            y = drawWrapped(g, targetLine(mission.targetName(), mission.tier()), x, y, layout.detailWidth() - 20, TEXT) + 6;
        }
        String id = mission.id();
        // Keeps the last eight characters of the id as a receipt. An id of "abcdef123456789"
        // becomes "23456789", and ids of eight characters or fewer are shown whole.
        String shortId = id.substring(Math.max(0, id.length() - 8));
        y = drawWrapped(g, Component.translatable("screen.b7_survival.quest.receipt", shortId), x, y, layout.detailWidth() - 20, MUTED) + 9;
        return drawWrapped(g, Component.translatable("screen.b7_survival.quest.history_read_only"),
                x, y, layout.detailWidth() - 20, MUTED);
    }

    /**
     * Four cases: no name and tier at most 0 gives unknown, tier only, name only, or name with
     * tier.
     */
    private Component targetLine(String targetName, int tier) {
        if (targetName.isBlank() && tier <= 0)
            return Component.translatable("screen.b7_survival.quest.target_unknown");
        if (targetName.isBlank())
            return Component.translatable("screen.b7_survival.quest.tier", tier);
        return tier <= 0
                ? Component.translatable("screen.b7_survival.quest.target", targetName)
                : Component.translatable("screen.b7_survival.quest.target_and_tier", targetName, tier);
    }

    private void drawWaterRow(GuiGraphicsExtractor g, WaterQuestData.Quest row,
            int x, int y, int mouseX, int mouseY) {
        // Water rows compare only against selectedWater, so they ignore any leftover selectedKey.
        boolean selected = row.key().equals(selectedWater);
        boolean hovered = inside(mouseX, mouseY, x, y, layout.listWidth() - 8, layout.rowHeight() - 1);
        g.fillGradient(x, y, x + layout.listWidth() - 8, y + layout.rowHeight() - 1,
                selected ? -13291223 : PANEL_ALT_TOP, selected ? -15132909 : PANEL_ALT_BOTTOM);
        g.outline(x, y, layout.listWidth() - 8, layout.rowHeight() - 1,
                selected || hovered ? ACCENT_BRIGHT : PANEL_BORDER);
        if (selected) {
            g.fill(x + 1, y + 1, x + 3, y + layout.rowHeight() - 2, ACCENT);
        }
        g.pose().pushMatrix();
        g.pose().translate(x + 12, y + 11);
        (row.done() ? DtcStatusGlyph.CHECK : DtcStatusGlyph.FLAG)
                .draw(g, row.done() ? GOOD : BAD);
        g.pose().popMatrix();
        drawFittedOneLine(g, WaterQuestView.title(row), x + 25, y + 6,
                layout.listWidth() - 59, row.done() ? MUTED : TEXT);
    }

    private int drawWaterDetailContent(@Nullable GuiGraphicsExtractor g,
            WaterQuestData.Quest row, int x, int y) {
        if (g != null) {
            (row.done() ? DtcStatusGlyph.CHECK : DtcStatusGlyph.FLAG).drawAt(g, x, y,
                    row.done() ? GOOD : BAD);
        }
        // itemY is the running pen position, advanced by each wrapped block. The return value is
        // what drawDetails uses to size and clamp the scroll.
        int itemY = y;
        itemY = drawWrapped(g, WaterQuestView.title(row), x + 19, itemY,
                layout.detailWidth() - 39, TEXT) + 9;
        int width = layout.detailWidth() - 20;
        boolean orderedSection = false;
        for (WaterQuestView.Line line : WaterQuestView.details(row, waterDistance(row))) {
            // A divider and 6 px of space are inserted each time lines switch between plain and
            // step lines. Because the flag starts false, leading plain lines get no divider, but
            // the first step line does.
            if (line.step() != orderedSection) {
                orderedSection = line.step();
                if (g != null) g.fill(x, itemY + 1, x + width, itemY + 2, PANEL_BORDER);
                itemY += 6;
            }
            // Goal lines always use the bright accent. Otherwise the line's tone picks the color.
            int color = line.goal() ? ACCENT_BRIGHT : switch (line.tone()) {
                case MUTED -> MUTED;
                case ACCENT -> ACCENT_BRIGHT;
                case GOOD -> GOOD;
                case BAD -> BAD;
                default -> TEXT;
            };
            // Step lines carry a check or open-box glyph and are indented 12 px, with 3 px spacing
            // instead of 4.
            if (line.step()) {
                if (g != null) {
                    (line.done() ? DtcStatusGlyph.CHECK : DtcStatusGlyph.OPEN_BOX).drawAt(
                            g, x, itemY, line.done() ? GOOD : line.goal() ? ACCENT_BRIGHT : MUTED);
                }
                itemY = drawWrapped(g, line.text(), x + 12, itemY, width - 12, color) + 3;
            } else {
                itemY = drawWrapped(g, line.text(), x, itemY, width, color) + 4;
            }
        }
        return itemY;
    }

    private double waterDistance(WaterQuestData.Quest row) {
        // -1 stands for no usable distance: no player, or a player outside the Overworld.
        if (minecraft == null || minecraft.player == null
                || minecraft.player.level().dimension() != Level.OVERWORLD) {
            return -1.0;
        }
        // Horizontal distance from the player to the centre of the gate block. With the gate at
        // (10, 20) and the player at (13.5, 24.5), dx is -3, dz is -4 and the result is 5.
        double dx = row.gateX() + 0.5 - minecraft.player.getX();
        double dz = row.gateZ() + 0.5 - minecraft.player.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private int drawObjective(@Nullable GuiGraphicsExtractor g, MissionTrackerApi.ActiveMission mission,
            int mask, String key, int x, int y) {
        // Objectives absent from the required mask are skipped and use no space. A bit that is
        // required but no longer remaining counts as done. With required 6 and remaining 4, fetch
        // shows done, clear is skipped and generator shows open.
        if ((mission.requiredObjectiveMask() & mask) == 0) return y;
        boolean done = (mission.remainingObjectiveMask() & mask) == 0;
        if (g != null) {
            (done ? DtcStatusGlyph.CHECK : DtcStatusGlyph.OPEN_BOX).drawAt(g, x, y, done ? GOOD : MUTED);
        }
        return drawWrapped(g, Component.translatable(key), x + 12, y,
                layout.detailWidth() - 32, done ? GOOD : TEXT) + 3;
    }

    private void drawScrollBar(GuiGraphicsExtractor g) {
        // The list scrollbar appears only when rows overflow. Its thumb uses the same proportional
        // rule as the detail bar.
        if (rowCount() <= layout.visibleRows())
            return;
        int x = left + layout.listX() + layout.listWidth() - 5;
        int y = top + layout.rowY();
        int height = layout.visibleRows() * layout.rowHeight() - 1;
        g.fill(x, y, x + 2, y + height, -15658993);
        // At full size, height is 11*22-1 = 241. With 22 rows, the thumb is 120 px and thumbY
        // steps by about 11 px per row of scroll. Math.max(1, ...) guards the divisor.
        int thumbHeight = Math.max(12, height * layout.visibleRows() / rowCount());
        int thumbY = (height - thumbHeight) * scrollOffset / Math.max(1, rowCount() - layout.visibleRows());
        g.fill(x, y + thumbY, x + 2, y + thumbY + thumbHeight, ACCENT);
    }

    private int rowIndexAt(double mouseX, double mouseY) {
        // The hit area covers visibleRows full row heights, including the 1 px gaps, so gaps
        // resolve to the row above.
        if (!inside(mouseX, mouseY, left + layout.listX() + 4, top + layout.rowY(), layout.listWidth() - 8,
                layout.visibleRows() * layout.rowHeight())) {
            return -1;
        }
        // Converts the pointer to a slot, then to a list index. At rowHeight 22, a pointer 45 px
        // below rowY is slot 2. Slots past the end of a short list return -1.
        int row = ((int) mouseY - (top + layout.rowY())) / layout.rowHeight();
        int index = scrollOffset + row;
        return index >= 0 && index < rowCount() ? index : -1;
    }

    private MissionBrowserModel.@Nullable Entry selectedRow() {
        // Returns null while a water quest is selected, because selectedMatches requires
        // selectedWater to be null.
        return rows.stream().filter(this::selectedMatches).findFirst().orElse(null);
    }

    private MissionTrackerApi.@Nullable ActiveMission selectedActiveMission() {
        var row = selectedRow();
        return row == null ? null : row.activeMission();
    }

    // With a null extractor this only measures; returns the y below the last line.
    private int drawWrapped(@Nullable GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
        // Width is floored at 1 so a very narrow layout still splits. Every line is 10 px tall in
        // both the measuring and drawing passes.
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        if (g != null) {
            for (int i = 0; i < lines.size(); i++) {
                g.text(font, lines.get(i), x, y + i * 10, color, false);
            }
        }
        return y + lines.size() * 10;
    }

    private void drawFittedOneLine(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
        DtcFrontendTypography.drawFittedText(g, font, text, x, y, width, color);
    }

    private static void drawPanel(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        drawPanel(g, x, y, width, height, false);
    }

    private static void drawPanel(GuiGraphicsExtractor g, int x, int y, int width, int height, boolean vertical) {
        PostApocalypticUiTheme.drawMaterialPanel(g, x, y, width, height, false);
        // The vertical variant adds a translucent wash over the panel interior before the outline
        // and edge highlights.
        if (vertical) {
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 272644656);
        }
        g.outline(x, y, width, height, PANEL_BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
        g.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
    }

    private void drawModernFrameAccents(GuiGraphicsExtractor g) {
        int right = left + layout.surfaceWidth();
        int bottom = top + layout.surfaceHeight();
        // The double-pixel divider sits 3 px left of the detail panel, in the 6 px gutter between
        // list and detail.
        int dividerX = left + layout.detailX() - 3;
        g.fill(left + 3, top + 23, right - 3, top + 24, BRUSHED_STEEL_BRIGHT);
        g.fill(dividerX, top + 35, dividerX + 1, bottom - 9, PANEL_BORDER);
        g.fill(dividerX + 1, top + 35, dividerX + 2, bottom - 9, PANEL_BORDER);
        g.fill(left + 3, bottom - 3, right - 3, bottom - 2, PANEL_BORDER);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The left and top edges are inclusive and the right and bottom edges exclusive, so
        // adjacent rows never both claim a pixel.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    record QuestsLayout(
            int surfaceWidth,
            int surfaceHeight,
            int navigationStartX,
            int listX,
            int listWidth,
            int detailX,
            int detailWidth,
            int panelY,
            int panelHeight,
            int rowY,
            int rowHeight,
            int visibleRows,
            int actionY,
            int actionHeight,
            boolean compact
    ) {
        /**
         * Starts 25 px below the panel top when the QA banner is shown, otherwise 4 px. It ends 4
         * px above the action button, and the height is never below 1.
         */
        int detailViewportY(boolean qaFixtureActive) {
            return panelY + (qaFixtureActive ? 25 : 4);
        }

        int detailViewportHeight(boolean qaFixtureActive) {
            return Math.max(1, actionY - 4 - detailViewportY(qaFixtureActive));
        }

        int clampDetailScroll(int scroll, int contentHeight, boolean qaFixtureActive) {
            return KnowledgeUiModel.clampPixelScroll(scroll, contentHeight,
                    detailViewportHeight(qaFixtureActive));
        }

        /**
         * Clamps the surface to between the minimum and maximum size after a 4 px margin per side.
         * On a 400x240 screen this gives 408x232, which is compact. listWidth is round(390*0.395)
         * = 154, detailX is 166, detailWidth 236, panelHeight 198, rowHeight 18, actionY 205 and
         * visibleRows (222-59)/18 = 9. At full size the results equal the fixed LIST_*, DETAIL_*
         * and ACTION_Y constants, with 11 rows.
         */
        private static QuestsLayout forViewport(int screenWidth, int screenHeight) {
            int surfaceWidth = Math.min(SURFACE_WIDTH, Math.max(MIN_SURFACE_WIDTH, screenWidth - VIEWPORT_MARGIN * 2));
            int surfaceHeight = Math.min(SURFACE_HEIGHT, Math.max(MIN_SURFACE_HEIGHT, screenHeight - VIEWPORT_MARGIN * 2));
            boolean compact = surfaceWidth < 540 || surfaceHeight < 300;
            int listWidth = bounded(Math.round((surfaceWidth - 18) * 0.395F), 148, LIST_WIDTH);
            int detailX = LIST_X + listWidth + 6;
            int detailWidth = surfaceWidth - detailX - 6;
            int panelHeight = surfaceHeight - LIST_Y - 6;
            int rowHeight = compact ? 18 : ROW_HEIGHT;
            int actionHeight = compact ? 15 : 17;
            int actionY = LIST_Y + panelHeight - actionHeight - 6;
            int rowAreaBottom = LIST_Y + panelHeight - 4;
            int visibleRows = Math.max(1, (rowAreaBottom - ROW_Y) / rowHeight);
            // navigationStartX is measured back 231 px from the surface's right edge.
            return new QuestsLayout(surfaceWidth, surfaceHeight, surfaceWidth - 231, LIST_X,
                    listWidth, detailX, detailWidth, LIST_Y, panelHeight, ROW_Y, rowHeight, visibleRows, actionY, actionHeight, compact);
        }

        private static int bounded(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
