/*
 * Draws and drives the challenges menu screen: a left list of challenges filtered by the selected
 * group, shown a page at a time, and a right panel with details for the selected challenge plus
 * track and claim buttons. `ChallengesLayout` turns the viewport size into every coordinate, and
 * both drawing and hit testing read from it. `refreshSnapshot` rebuilds the cached
 * `ChallengeUiModel` snapshot only when the challenge data revision or the inventory changes.
 * Selection, page and scroll state are fixed up against each new snapshot. Track and claim clicks
 * go to the server as `ChallengeActionPayload` packets, and `ClaimFeedback` plays a sound once the
 * server confirms a claim this screen asked for.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.challenge.ChallengeAction;
import com.ixnovik.survival.challenge.ChallengeData;
import com.ixnovik.survival.challenge.ChallengeGroup;
import com.ixnovik.survival.challenge.ChallengeService;
import com.ixnovik.survival.challenge.ChallengeUiModel;
import com.ixnovik.survival.challenge.TutorialChallenge;
import com.ixnovik.survival.challenge.TutorialChallengeCatalog;
import com.ixnovik.survival.challenge.TutorialRequirement;
import com.ixnovik.survival.network.ChallengeActionPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

public final class DtcChallengesScreen extends DtcResponsiveScreen {
  public static final int SURFACE_WIDTH = 600;
  public static final int SURFACE_HEIGHT = 320;
  static final int MIN_SURFACE_WIDTH = 408;
  static final int MIN_SURFACE_HEIGHT = 224;
  static final int VIEWPORT_MARGIN = 4;
  static final int LIST_X = 6;
  static final int LIST_Y = 28;
  static final int LIST_WIDTH = 230;
  static final int LIST_HEIGHT = 286;
  /**
   * The detail panel starts after the list with a 6 px gap; at full size this is 6 + 230 + 6 =
   * 242, leaving 600 - 242 - 6 = 352 px of width.
   */
  static final int DETAIL_X = LIST_X + LIST_WIDTH + 6;
  static final int DETAIL_Y = 28;
  static final int DETAIL_WIDTH = SURFACE_WIDTH - DETAIL_X - 6;
  static final int DETAIL_HEIGHT = LIST_HEIGHT;
  static final int GROUP_X = 14;
  static final int GROUP_Y = 34;
  static final int GROUP_WIDTH = 29;
  static final int GROUP_HEIGHT = 22;
  static final int GROUP_GAP = 5;
  static final int ROW_Y = 80;
  static final int ROW_HEIGHT = 28;
  static final int VISIBLE_ROWS = 9;
  private static final int PAGE_PREVIOUS_X = LIST_X + LIST_WIDTH - 58;
  private static final int PAGE_NEXT_X = LIST_X + LIST_WIDTH - 18;
  private static final int PAGE_Y = 60;
  private static final int ACTION_Y = SURFACE_HEIGHT - 29;
  static final int MORE_BELOW_FADE = 10;
  private static final int SURFACE_TOP = 0xFC1C1B18;
  private static final int SURFACE_BOTTOM = 0xFC0E0D0C;
  private static final int HEADER_TOP = 0xFF24221F;
  private static final int HEADER_BOTTOM = 0xFF100F0E;
  private static final int PANEL_TOP = 0xF0211F1C;
  private static final int PANEL_BOTTOM = 0xF0131210;
  private static final int PANEL_ALT_TOP = 0xF0282623;
  private static final int PANEL_ALT_BOTTOM = 0xF0161513;
  private static final int OUTER_BORDER = 0xFF090908;
  private static final int BORDER = 0xFF5A5650;
  private static final int PANEL_BORDER = 0xFF423F3A;
  private static final int EDGE_LIGHT = 0x806C675C;
  private static final int EDGE_SHADOW = 0xC0030303;
  private static final int ACCENT = 0xFFD4CAB6;
  private static final int ACCENT_BRIGHT = 0xFFE2DACA;
  private static final int TEXT = 0xFFE8E2D6;
  private static final int MUTED = 0xFFA49E93;
  private static final int GOOD = 0xFF72A986;
  private static final int COMPLETE_GREEN = 0xFF8BDBA2;
  static final int CLAIMED_MARK_SIZE = 16;
  static final int CLAIMED_MARK_COLOR = 0xFFB7ECC8;
  static final int CLAIMED_MARK_BACKGROUND = 0xFF11261D;
  /**
   * Bitmap for the claimed badge: `claimedCheckPixel` fills one pixel for each '#' cell, and '.'
   * cells stay as background. All rows must have the same length, because `drawClaimedBadge` walks
   * each row by its own length.
   */
  private static final String[] CLAIMED_CHECK = {
    "..........##",
    ".........###",
    "........###.",
    ".......###..",
    "......###...",
    "##...###....",
    "###.###.....",
    ".#####......",
    "..###.......",
    "...#........"
  };
  private static final int COMPLETE_TOP = 0xFF243D2F;
  private static final int COMPLETE_BOTTOM = 0xFF12251A;
  private static final int BAD = 0xFFC66B69;
  private static final int BRUSHED_STEEL = 0xFF423F3A;
  private static final int BRUSHED_STEEL_BRIGHT = 0xFF77726A;
  /**
   * Every position is relative to the surface's top-left corner; callers add `left`/`top`.
   * `compact` selects the tighter gaps, row heights and icon scale used on small surfaces.
   */
  public record ChallengesLayout(
    int surfaceWidth,
    int surfaceHeight,
    int navigationStartX,
    int listX,
    int listWidth,
    int detailX,
    int detailWidth,
    int panelY,
    int panelHeight,
    int groupX,
    int groupY,
    int groupWidth,
    int groupHeight,
    int groupGap,
    int pagePreviousX,
    int pageCounterX,
    int pageNextX,
    int pageY,
    int rowY,
    int rowHeight,
    int visibleRows,
    int actionY,
    int actionHeight,
    boolean compact
  ) {
    /**
     * The detail viewport starts 4 px below the panel top and ends 4 px above the action buttons.
     * With the default layout this is y = 32 to 289, a height of 257.
     */
    int detailViewportY() {
      return panelY + 4;
    }

    int detailViewportHeight() {
      // The floor of 1 keeps later divisions and scissor rectangles valid even if the buttons
      // would overlap the viewport on a tiny surface.
      return Math.max(1, actionY - 4 - detailViewportY());
    }

    int clampDetailScroll(int scroll, int contentHeight) {
      // Scroll is kept in pixels. The clamping is delegated to `KnowledgeUiModel` using this
      // layout's viewport height, so the detail scroll follows the same rules as that screen.
      return KnowledgeUiModel.clampPixelScroll(
        scroll,
        contentHeight,
        detailViewportHeight()
      );
    }

    /**
     * The surface is the viewport minus a 4 px margin on each side, bounded between the minimum
     * and full design size. A 300 px wide viewport still gets a 408 px surface, which then
     * overflows the screen. Example for a 608x328 viewport: the surface is 600x320, not compact,
     * the list is round(582 * 0.395) = 230 px wide, the panel height is 286, and (314 - 84) / 28 =
     * 8 rows are visible.
     */
    private static ChallengesLayout forViewport(int width, int height) {
      int surfaceWidth = Math.min(
        SURFACE_WIDTH,
        Math.max(
          MIN_SURFACE_WIDTH,
          width - 2 * VIEWPORT_MARGIN
        )
      );
      int surfaceHeight = Math.min(
        SURFACE_HEIGHT,
        Math.max(
          MIN_SURFACE_HEIGHT,
          height - 2 * VIEWPORT_MARGIN
        )
      );
      // Compact mode is used whenever either dimension falls below the listed threshold.
      boolean compact = surfaceWidth < 540 || surfaceHeight < 300;
      // The list takes about 39.5% of the width left after three 6 px margins, kept between 154
      // and 230 px. At the minimum 408 px surface this gives round(390 * 0.395) = 154.
      int listWidth = bounded(
        Math.round((surfaceWidth - LIST_X * 3) * 0.395F),
        154,
        LIST_WIDTH
      );
      int detailX = LIST_X + listWidth + 6;
      int detailWidth = surfaceWidth - detailX - 6;
      int panelY = LIST_Y;
      int panelHeight = surfaceHeight - panelY - 6;
      int groupGap = compact ? 2 : GROUP_GAP;
      // Group buttons share the list width minus 16 px of padding and the gaps between them, and
      // are kept between 18 and 29 px wide. For example, with five groups and a 230 px list: (230
      // - 16 - 4 * 5) / 5 = 38, capped to 29.
      int groupWidth = Math.min(
        GROUP_WIDTH,
        Math.max(
          18,
          (
            listWidth - 16
              - groupGap * (ChallengeGroup.ordered().size() - 1)
          ) / ChallengeGroup.ordered().size()
        )
      );
      int rowHeight = compact ? 24 : ROW_HEIGHT;
      // Counts only whole rows that fit between the first row and 4 px above the panel bottom, and
      // is never less than one. A value of at least one is needed because `pageStart`, `pageCount`
      // and `refreshSnapshot` divide by or multiply with it.
      int visibleRows = Math.max(
        1,
        (panelY + panelHeight - ROW_Y - 4) / rowHeight
      );
      int listRight = LIST_X + listWidth;
      // The page controls are anchored to the list's right edge: previous at -58, the counter
      // centred at -33, and next at -18. Each arrow is 10 px wide.
      int pageNextX = listRight - 18;
      int pagePreviousX = listRight - 58;
      int pageCounterX = listRight - 33;
      int actionHeight = compact ? 15 : 17;
      // The navigation start is always 231 px from the right edge. The action row sits 4 px above
      // the panel bottom, for example 28 + 286 - 17 - 4 = 293 at full size.
      return new ChallengesLayout(
        surfaceWidth,
        surfaceHeight,
        surfaceWidth - 231,
        LIST_X,
        listWidth,
        detailX,
        detailWidth,
        panelY,
        panelHeight,
        GROUP_X,
        GROUP_Y,
        groupWidth,
        GROUP_HEIGHT,
        groupGap,
        pagePreviousX,
        pageCounterX,
        pageNextX,
        PAGE_Y,
        ROW_Y,
        rowHeight,
        visibleRows,
        panelY + panelHeight - actionHeight - 4,
        actionHeight,
        compact
      );
    }

    private static int bounded(int value, int minimum, int maximum) {
      return Math.max(minimum, Math.min(maximum, value));
    }
  }


  /**
   * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
   * not. Adjacent rectangles therefore never both match the same pixel.
   */
  private static boolean inside(
    double mouseX,
    double mouseY,
    int x,
    int y,
    int width,
    int height
  ) {
    return mouseX >= x && mouseY >= y
      && mouseX < x + width
      && mouseY < y + height;
  }

  /**
   * Tracks claims requested from this screen so that a confirmation sound plays exactly once per
   * claim the server actually grants.
   */
  static final class ClaimFeedback {
    private final Set<String> pending = new HashSet<>();
    private final Set<String> confirmed = new HashSet<>();

    void request(String id) {
      // An id already seen as claimed is never marked pending again, so repeated clicks on an
      // already claimed challenge cannot trigger a celebration.
      if (!confirmed.contains(id)) {
        pending.add(id);
      }
    }

    /**
     * Returns how many ids became claimed since the last call and were requested here. Claims that
     * are already present on the first call are recorded as confirmed without a celebration.
     */
    int observe(ChallengeData data) {
      int celebrations = 0;
      for (String id : data.claimed()) {
        // Short-circuit order matters: an id is removed from `pending` only the first time it is
        // seen as claimed. Ids that never get claimed stay pending.
        if (confirmed.add(id) && pending.remove(id)) {
          celebrations++;
        }
      }
      return celebrations;
    }
  }

  private int left;
  private int top;
  /**
   * Starts with a full-size layout, 8 px larger than the design size to cover both margins.
   * `initContent` replaces it before the screen is first drawn.
   */
  private ChallengesLayout layout = ChallengesLayout.forViewport(
    SURFACE_WIDTH + 8,
    SURFACE_HEIGHT + 8
  );
  private ChallengeGroup selectedGroup = ChallengeGroup.FOUNDATIONS;
  /**
   * Rebuilt only by `refreshSnapshot`. It is null while there is no player, and every reader must
   * handle that case.
   */
  private ChallengeUiModel.@Nullable Snapshot snapshot;
  private @Nullable String selectedId;
  // Valid only for the filtered list captured in snapshot.
  private int pageIndex;
  /**
   * Pixel offset of the detail content. It is reset whenever the selection changes and clamped
   * again on every draw.
   */
  private int detailScroll;
  /**
   * Height measured by the last `drawDetails` pass. Scroll handling and the scrollbar use this
   * value until the next frame.
   */
  private int detailContentHeight;
  /**
   * The hover fields hold the last frame's hovered target, or -1 for none, so that hover ticks
   * play only when the target changes.
   */
  private int hoveredGroup = -1;
  private int hoveredRow = -1;
  private int hoveredPageControl = -1;
  /**
   * The starting value makes the first unforced refresh differ from any normal revision.
   */
  private long observedRevision = Long.MIN_VALUE;
  private int observedInventorySignature;
  /**
   * Counts ticks so that the snapshot is checked only every fifth tick.
   */
  private int refreshTicks;
  private @Nullable Button trackButton;
  private @Nullable Button claimButton;
  private final ClaimFeedback claimFeedback = new ClaimFeedback();

  public DtcChallengesScreen() {
    super(Component.translatable("screen.b7_survival.tab.challenges"));
  }

  public static ChallengesLayout layoutForViewport(int width, int height) {
    return ChallengesLayout.forViewport(width, height);
  }

  @Override
  protected void initContent() {
    // Runs again on every resize, so the layout, surface position and widgets are rebuilt. The
    // detail scroll is reset because the viewport height may have changed.
    layout = ChallengesLayout.forViewport(width, height);
    detailScroll = 0;
    left = (width - layout.surfaceWidth()) / 2;
    top = (height - layout.surfaceHeight()) / 2;
    // The tabs are positioned for the full-width surface, so the x offset moves them left by the
    // amount the surface shrank. For example, a 408 px surface gives an offset of -192.
    for (Button tab : DtcMenuTabs.createTabs(
      left + layout.surfaceWidth() - SURFACE_WIDTH,
      top,
      DtcMenuTabs.Tab.CHALLENGES
    )) addRenderableWidget(tab);
    // Two buttons share the detail width minus 22 px of padding and gap. At full size each is (352
    // - 22) / 2 = 165 px: track starts at detailX + 8, claim starts at detailX + 179 and ends 8 px
    // before the panel edge.
    int buttonWidth = (layout.detailWidth() - 22) / 2;
    trackButton = addRenderableWidget(DtcSteelButton.create(
      Component.translatable("screen.b7_survival.challenge.track"),
      left + layout.detailX() + 8,
      top + layout.actionY(),
      buttonWidth,
      layout.actionHeight(),
      ignored -> sendSelectedAction(
        isTracked(selectedEntry()) ? ChallengeAction.UNTRACK : ChallengeAction.TRACK
      )
    ));
    claimButton = addRenderableWidget(DtcSteelButton.create(
      Component.translatable("screen.b7_survival.challenge.claim"),
      left + layout.detailX() + 10 + buttonWidth + 4,
      top + layout.actionY(),
      layout.detailWidth() - 22 - buttonWidth,
      layout.actionHeight(),
      ignored -> sendSelectedAction(ChallengeAction.CLAIM)
    ));
    // Before the first snapshot, switches the filter to the group of the currently tracked
    // challenge. `refreshSnapshot` can then select that challenge and open its page.
    if (snapshot == null && minecraft.player != null) {
      TutorialChallengeCatalog.byId(
        ChallengeService.data(minecraft.player).trackedId()
      ).ifPresent(tracked -> selectedGroup = tracked.group());
    }
    // Forced, because the observed revision and inventory state may already match values from
    // before a resize.
    refreshSnapshot(true);
  }

  @Override
  public void tick() {
    super.tick();
    // Polls every 5 ticks. The refresh itself skips the rebuild unless the data or the inventory
    // changed.
    if (++refreshTicks >= 5) {
      refreshTicks = 0;
      refreshSnapshot(false);
    }
  }

  @Override
  protected void extractResponsiveBackground(
    GuiGraphicsExtractor graphics,
    int mouseX,
    int mouseY,
    float partialTick
  ) {
    // Drawn in order so that later layers cover earlier ones: the frame, then the group tabs, then
    // the list rows, then the clipped detail content.
    drawShell(graphics);
    drawGroupFilters(graphics, mouseX, mouseY);
    drawChallengeList(graphics, mouseX, mouseY);
    drawDetails(graphics);
  }

  @Override
  protected void extractResponsiveRenderState(
    GuiGraphicsExtractor graphics,
    int mouseX,
    int mouseY,
    float partialTick
  ) {
    // Widgets are drawn by the superclass first, so the green outline around an active claim
    // button is drawn on top of it.
    super.extractResponsiveRenderState(graphics, mouseX, mouseY, partialTick);
    if (claimButton != null && claimButton.active) {
      graphics.outline(
        claimButton.getX() - 1,
        claimButton.getY() - 1,
        claimButton.getWidth() + 2,
        claimButton.getHeight() + 2,
        COMPLETE_GREEN
      );
    }
    // Each hover target keeps its own index. A tick plays only when the pointer enters a target
    // different from the last frame's, and moving off a target just resets it to -1.
    ChallengeGroup currentGroup = groupAt(mouseX, mouseY);
    int currentGroupIndex = currentGroup == null
      ? -1
      : ChallengeGroup.ordered().indexOf(currentGroup);
    if (currentGroupIndex >= 0) {
      if (currentGroupIndex != hoveredGroup) {
        DtcUiSounds.playHoverTick();
      }
      graphics.setTooltipForNextFrame(
        font,
        Component.translatable(currentGroup.titleTranslationKey()),
        mouseX,
        mouseY
      );
    }
    hoveredGroup = currentGroupIndex;
    ChallengeUiModel.Entry currentEntry = rowAt(mouseX, mouseY);
    // Converts the hovered entry to its row on the current page. Rows are compared by that
    // position, so the same row on another page counts as a new hover.
    int currentEntryIndex = currentEntry == null || snapshot == null
      ? -1
      : snapshot.entries().indexOf(currentEntry);
    int currentVisibleRow = currentEntryIndex < 0
      ? -1
      : currentEntryIndex - pageStart();
    if (currentVisibleRow >= 0 && currentVisibleRow != hoveredRow) {
      DtcUiSounds.playHoverTick();
    }
    hoveredRow = currentVisibleRow;
    int currentPage = -1;
    // Page arrows count as hovered only while they can move. 0 means previous and 1 means next.
    if (pageIndex > 0 && inside(
      mouseX,
      mouseY,
      left + layout.pagePreviousX(),
      top + layout.pageY(),
      10,
      12
    )) {
      currentPage = 0;
    }
    if (pageIndex + 1 < pageCount() && inside(
      mouseX,
      mouseY,
      left + layout.pageNextX(),
      top + layout.pageY(),
      10,
      12
    )) {
      currentPage = 1;
    }
    if (currentPage >= 0 && currentPage != hoveredPageControl) {
      DtcUiSounds.playHoverTick();
    }
    hoveredPageControl = currentPage;
    // Shows the item tooltip only over the 16x16 icon area. The row's icon is centred at listX +
    // 17, so this box runs from listX + 9 to listX + 25 and is centred on the row's vertical
    // middle.
    if (currentEntry != null
      && inside(
        mouseX,
        mouseY,
        left + layout.listX() + 9,
        top + layout.rowY() + currentVisibleRow * layout.rowHeight()
          + layout.rowHeight() / 2 - 8,
        16,
        16
      )) {
      ItemStack stack = icon(currentEntry.definition().iconItemId());
      if (!stack.isEmpty()) {
        graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
      }
    }
  }

  @Override
  protected boolean responsiveMouseClicked(
    MouseButtonEvent event,
    boolean noOverlay
  ) {
    // Widgets such as the tabs and action buttons get the click first. Only left clicks (button 0)
    // reach the screen's own hit areas.
    if (super.responsiveMouseClicked(event, noOverlay)) {
      return true;
    }
    if (event.button() != 0) {
      return false;
    }
    ChallengeGroup group = groupAt(event.x(), event.y());
    if (group != null) {
      selectGroup(group);
      return true;
    }
    // The page arrows react even when disabled. `changePage` clamps the page, so at the first or
    // last page the click is swallowed without any change.
    if (inside(
      event.x(),
      event.y(),
      left + layout.pagePreviousX(),
      top + layout.pageY(),
      10,
      12
    )) {
      changePage(-1);
      return true;
    }
    if (inside(
      event.x(),
      event.y(),
      left + layout.pageNextX(),
      top + layout.pageY(),
      10,
      12
    )) {
      changePage(1);
      return true;
    }
    ChallengeUiModel.Entry entry = rowAt(event.x(), event.y());
    if (entry == null) {
      return false;
    }
    DtcUiSounds.playOpenTick();
    // Selecting a row only changes local state and the buttons. No packet is sent until track or
    // claim is pressed.
    selectedId = entry.definition().id();
    detailScroll = 0;
    updateButtons();
    return true;
  }

  @Override
  protected boolean responsiveMouseScrolled(
    double mouseX,
    double mouseY,
    double scrollX,
    double scrollY
  ) {
    // Over the detail viewport, each wheel notch moves 20 px whatever its magnitude. Scrolling up
    // (positive) lowers the offset to show earlier content.
    if (scrollY != 0.0D && inside(
      mouseX,
      mouseY,
      left + layout.detailX(),
      top + layout.detailViewportY(),
      layout.detailWidth(),
      layout.detailViewportHeight()
    )) {
      detailScroll = layout.clampDetailScroll(
        detailScroll - (int) Math.signum(scrollY) * 20,
        detailContentHeight
      );
      return true;
    }
    // Over the list, the wheel turns pages instead, but only when there is more than one page.
    // Otherwise the event falls through to the superclass.
    if (inside(
      mouseX,
      mouseY,
      left + layout.listX(),
      top + layout.panelY(),
      layout.listWidth(),
      layout.panelHeight()
    ) && pageCount() > 1 && scrollY != 0.0D) {
      changePage(scrollY > 0.0D ? -1 : 1);
      return true;
    }
    return super.responsiveMouseScrolled(
      mouseX,
      mouseY,
      scrollX,
      scrollY
    );
  }

  /**
   * Always false: this screen has no search field.
   */
  boolean isSearchFocused() {
    return false;
  }

  @Override
  public boolean isPauseScreen() {
    // Returning false keeps the game running while the menu is open.
    return false;
  }

  private void refreshSnapshot(boolean force) {
    if (minecraft.player == null) {
      snapshot = null;
      updateButtons();
      return;
    }
    long revision = ChallengeService.data(minecraft.player).revision();
    // Claims are observed on every call, even when the rebuild below is skipped. A confirmed claim
    // therefore sounds within one refresh interval.
    int celebrations = claimFeedback.observe(
      ChallengeService.data(minecraft.player)
    );
    // One pickup sound plays per newly confirmed claim.
    for (int i = 0; i < celebrations; i++) {
      minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
        SoundEvents.EXPERIENCE_ORB_PICKUP,
        1.15F,
        0.35F
      ));
    }
    int inventorySignature = inventorySignature();
    // Skips the rebuild when neither the challenge revision nor the inventory signature changed.
    // Inventory is checked too because requirement counts shown in the details depend on carried
    // items.
    if (!force
      && revision == observedRevision
      && inventorySignature == observedInventorySignature) {
      return;
    }
    observedRevision = revision;
    observedInventorySignature = inventorySignature;
    snapshot = ChallengeUiModel.snapshot(
      minecraft.player,
      selectedGroup
    );
    // When the old selection is gone from the new snapshot (or there was none), selects the
    // tracked challenge if it is listed, otherwise the first entry, otherwise nothing. The page
    // then jumps to show it. For example, with 8 visible rows, index 11 lands on page 1.
    if (selectedId == null || snapshot.entry(selectedId).isEmpty()) {
      detailScroll = 0;
      selectedId = snapshot.entry(snapshot.trackedId())
        .map(entry -> entry.definition().id())
        .orElseGet(() -> snapshot.entries().isEmpty()
          ? null
          : snapshot.entries().getFirst().definition().id());
      int selected = selectedEntryIndex();
      pageIndex = selected < 0 ? 0 : selected / layout.visibleRows();
    }
    // Clamps the page to [0, pageCount - 1] after every rebuild, because the entry count may have
    // shrunk.
    pageIndex = Math.max(
      0,
      Math.min(pageIndex, pageCount() - 1)
    );
    updateButtons();
  }

  /**
   * Folds each main inventory stack's item registry id and count into a 31-based rolling hash, so
   * any change in type, count or slot order normally changes the value. It assumes
   * `minecraft.player` is non-null, which `refreshSnapshot` checks before calling it.
   */
  private int inventorySignature() {
    int signature = 1;
    for (ItemStack stack : minecraft.player.getInventory().getNonEquipmentItems()) {
      signature = 31 * signature
        + BuiltInRegistries.ITEM.getId(stack.getItem());
      signature = 31 * signature + stack.getCount();
    }
    return signature;
  }

  private void sendSelectedAction(ChallengeAction action) {
    ChallengeUiModel.Entry entry = selectedEntry();
    if (entry == null) {
      return;
    }
    // Claims are checked locally first: the entry must be COMPLETE and not already claimed in
    // client data. Only then is the id marked pending, so that the confirmation sound can play.
    if (action == ChallengeAction.CLAIM) {
      if (entry.status() != ChallengeUiModel.Status.COMPLETE
        || minecraft.player == null
        || ChallengeService.data(minecraft.player).isClaimed(entry.definition().id())) {
        return;
      }
      claimFeedback.request(entry.definition().id());
    }
    // Track, untrack and a claim that passes the checks are all sent with the selected challenge's
    // id. Any real state change comes back through the data revision on a later refresh.
    ClientPacketDistributor.sendToServer(
      new ChallengeActionPayload(entry.definition().id(), action)
    );
  }

  private boolean isTracked(ChallengeUiModel.@Nullable Entry entry) {
    // A challenge counts as tracked when its id equals the snapshot's tracked id; there is no
    // separate per-entry flag.
    return entry != null && snapshot != null
      && entry.definition().id().equals(snapshot.trackedId());
  }

  private void updateButtons() {
    ChallengeUiModel.Entry entry = selectedEntry();
    if (trackButton != null) {
      boolean tracked = isTracked(entry);
      trackButton.setMessage(Component.translatable(
        tracked
          ? "screen.b7_survival.knowledge.stop_tracking"
          : "screen.b7_survival.challenge.track"
      ));
      // The track button stays enabled for the tracked entry so it can be untracked. Otherwise it
      // is enabled only for AVAILABLE or COMPLETE entries, so LOCKED and CLAIMED entries cannot be
      // tracked from here.
      trackButton.active = tracked
        || entry != null && (
          entry.status() == ChallengeUiModel.Status.AVAILABLE
            || entry.status() == ChallengeUiModel.Status.COMPLETE
        );
    }
    if (claimButton != null) {
      boolean ready = entry != null
        && entry.status() == ChallengeUiModel.Status.COMPLETE;
      boolean claimed = entry != null
        && entry.status() == ChallengeUiModel.Status.CLAIMED;
      // Claim is enabled only for COMPLETE entries. Its label switches to the claimed status text
      // for CLAIMED entries, and it is green only while a claim is possible.
      claimButton.active = ready;
      claimButton.setMessage(Component.translatable(
        claimed
          ? "screen.b7_survival.challenge.status.claimed"
          : "screen.b7_survival.challenge.claim"
      ).withStyle(ready ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }
  }

  private void drawShell(GuiGraphicsExtractor graphics) {
    // A translucent black rectangle offset by (4, 5) acts as a drop shadow behind the surface.
    graphics.fill(
      left + 4,
      top + 5,
      left + layout.surfaceWidth() + 5,
      top + layout.surfaceHeight() + 6,
      0x90000000
    );
    PostApocalypticUiTheme.drawMaterialPanel(
      graphics,
      left,
      top,
      layout.surfaceWidth(),
      layout.surfaceHeight(),
      true
    );
    graphics.outline(
      left,
      top,
      layout.surfaceWidth(),
      layout.surfaceHeight(),
      OUTER_BORDER
    );
    graphics.outline(
      left + 1,
      top + 1,
      layout.surfaceWidth() - 2,
      layout.surfaceHeight() - 2,
      BORDER
    );
    // Header strip 21 px tall. The 2 px band at top + 21 to 23 below it separates the header from
    // the panels that start at LIST_Y = 28.
    PostApocalypticUiTheme.drawMaterialPanel(
      graphics,
      left + 2,
      top + 2,
      layout.surfaceWidth() - 4,
      21,
      false
    );
    graphics.fill(
      left + 3,
      top + 3,
      left + layout.surfaceWidth() - 3,
      top + 4,
      EDGE_LIGHT
    );
    graphics.fill(
      left + 2,
      top + 21,
      left + layout.surfaceWidth() - 2,
      top + 23,
      PANEL_BORDER
    );
    drawModernFrameAccents(graphics);
    DtcMenuTabs.drawPageTitle(
      graphics,
      font,
      left,
      top,
      DtcMenuTabs.Tab.CHALLENGES,
      layout.navigationStartX()
    );
    drawPanel(
      graphics,
      left + layout.listX(),
      top + layout.panelY(),
      layout.listWidth(),
      layout.panelHeight()
    );
    drawPanel(
      graphics,
      left + layout.detailX(),
      top + layout.panelY(),
      layout.detailWidth(),
      layout.panelHeight(),
      true
    );
  }

  private void drawGroupFilters(
    GuiGraphicsExtractor graphics,
    int mouseX,
    int mouseY
  ) {
    List<ChallengeGroup> groups = ChallengeGroup.ordered();
    for (int i = 0; i < groups.size(); i++) {
      ChallengeGroup group = groups.get(i);
      // Tabs are laid out left to right in `ChallengeGroup.ordered()` order. `groupAt` must use
      // the same formula for clicks to match what is drawn.
      int x = left + layout.groupX()
        + i * (layout.groupWidth() + layout.groupGap());
      int y = top + layout.groupY();
      boolean selected = group == selectedGroup;
      boolean hovered = inside(
        mouseX,
        mouseY,
        x,
        y,
        layout.groupWidth(),
        layout.groupHeight()
      );
      DtcButtonSkin.draw(graphics, x, y, layout.groupWidth(), layout.groupHeight(), true, hovered, false, selected, DtcButtonSkin.Role.TAB);
      ItemStack icon = groupIcon(group);
      if (!icon.isEmpty()) {
        drawScaledItemCentered(
          graphics,
          icon,
          x + layout.groupWidth() / 2,
          y + layout.groupHeight() / 2,
          hovered ? 1.08F : 1.0F
        );
      }
    }
    // The group title is fitted into the space between the list's left padding and 8 px before the
    // previous-page arrow.
    drawFittedOneLine(
      graphics,
      Component.translatable(selectedGroup.titleTranslationKey()),
      left + layout.listX() + 8,
      top + layout.pageY() + 2,
      layout.pagePreviousX() - layout.listX() - 16,
      TEXT
    );
    int pages = pageCount();
    int pageText = pages > 1 ? TEXT : MUTED;
    boolean previousAvailable = pageIndex > 0;
    int previousX = left + layout.pagePreviousX();
    int pageY = top + layout.pageY();
    DtcButtonSkin.draw(
      graphics,
      previousX,
      pageY,
      10,
      12,
      previousAvailable,
      previousAvailable && inside(
        mouseX,
        mouseY,
        previousX,
        pageY,
        10,
        12
      ),
      false,
      false,
      DtcButtonSkin.Role.COMPACT
    );
    drawPageChevron(
      graphics,
      previousX + 5,
      pageY + 6,
      false,
      previousAvailable ? ACCENT_BRIGHT : MUTED
    );
    // The counter is 1-based for display and centred on `pageCounterX` by subtracting half its
    // rendered width.
    MutableComponent page = Component.literal((pageIndex + 1) + "/" + pages);
    graphics.text(
      font,
      page,
      left + layout.pageCounterX() - font.width(page) / 2,
      top + layout.pageY() + 2,
      pageText,
      false
    );
    boolean nextAvailable = pageIndex + 1 < pages;
    int nextX = left + layout.pageNextX();
    DtcButtonSkin.draw(
      graphics,
      nextX,
      pageY,
      10,
      12,
      nextAvailable,
      nextAvailable && inside(
        mouseX,
        mouseY,
        nextX,
        pageY,
        10,
        12
      ),
      false,
      false,
      DtcButtonSkin.Role.COMPACT
    );
    drawPageChevron(
      graphics,
      nextX + 5,
      pageY + 6,
      true,
      nextAvailable ? ACCENT_BRIGHT : MUTED
    );
    // A 1 px rule 4 px above the first row, inset 7 px on each side, separates the header controls
    // from the rows.
    graphics.fill(
      left + layout.listX() + 7,
      top + layout.rowY() - 4,
      left + layout.listX() + layout.listWidth() - 7,
      top + layout.rowY() - 3,
      PANEL_BORDER
    );
  }


  /**
   * Draws a three-segment arrow of 1x2 px fills inside a small box around the centre. It points
   * right when `next` is true and is mirrored otherwise.
   */
  private static void drawPageChevron(
    GuiGraphicsExtractor graphics,
    int centerX,
    int centerY,
    boolean next,
    int color
  ) {
    if (next) {
      graphics.fill(centerX - 1, centerY - 3, centerX, centerY - 1, color);
      graphics.fill(centerX, centerY - 1, centerX + 1, centerY + 1, color);
      graphics.fill(centerX - 1, centerY + 1, centerX, centerY + 3, color);
    } else {
      graphics.fill(centerX, centerY - 3, centerX + 1, centerY - 1, color);
      graphics.fill(centerX - 1, centerY - 1, centerX, centerY + 1, color);
      graphics.fill(centerX, centerY + 1, centerX + 1, centerY + 3, color);
    }
  }

  private void drawChallengeList(
    GuiGraphicsExtractor graphics,
    int mouseX,
    int mouseY
  ) {
    // With no snapshot, or an empty group, the list shows the synchronizing text instead of rows.
    if (snapshot == null || snapshot.entries().isEmpty()) {
      graphics.textWithWordWrap(
        font,
        Component.translatable("screen.b7_survival.challenges.synchronizing"),
        left + layout.listX() + 9,
        top + layout.rowY() + 9,
        layout.listWidth() - 18,
        MUTED,
        false
      );
      return;
    }
    List<ChallengeUiModel.Entry> entries = snapshot.entries();
    int start = pageStart();
    // Draws only the current page's slice, stopping early on a partly filled last page.
    int stop = Math.min(entries.size(), start + layout.visibleRows());
    for (int i = start; i < stop; i++) {
      ChallengeUiModel.Entry entry = entries.get(i);
      int line = i - start;
      int x = left + layout.listX() + 4;
      int y = top + layout.rowY() + line * layout.rowHeight();
      boolean selected = entry.definition().id().equals(selectedId);
      boolean complete = entry.status() == ChallengeUiModel.Status.COMPLETE;
      boolean claimed = entry.status() == ChallengeUiModel.Status.CLAIMED;
      boolean hovered = inside(
        mouseX,
        mouseY,
        x,
        y,
        layout.listWidth() - 8,
        layout.rowHeight() - 1
      );
      // Each row is 1 px shorter than the row pitch, which leaves a gap between rows. The complete
      // colours take priority over the selected colours.
      graphics.fillGradient(
        x,
        y,
        x + layout.listWidth() - 8,
        y + layout.rowHeight() - 1,
        complete
          ? COMPLETE_TOP
          : selected ? 0xFF353129 : PANEL_ALT_TOP,
        complete
          ? COMPLETE_BOTTOM
          : selected ? 0xFF191713 : PANEL_ALT_BOTTOM
      );
      graphics.outline(
        x,
        y,
        layout.listWidth() - 8,
        layout.rowHeight() - 1,
        complete
          ? COMPLETE_GREEN
          : selected || hovered ? ACCENT_BRIGHT : PANEL_BORDER
      );
      // A 2 px stripe at the row's left edge marks complete or selected rows. Complete and
      // selected rows also get an inner outline.
      if (complete || selected) {
        graphics.fill(
          x + 1,
          y + 1,
          x + 3,
          y + layout.rowHeight() - 2,
          complete ? COMPLETE_GREEN : ACCENT
        );
      }
      if (complete && selected) {
        graphics.outline(
          x + 3,
          y + 1,
          layout.listWidth() - 12,
          layout.rowHeight() - 3,
          GOOD
        );
      }
      ItemStack icon = icon(entry.definition().iconItemId());
      if (!icon.isEmpty()) {
        drawScaledItemCentered(
          graphics,
          icon,
          x + 13,
          y + layout.rowHeight() / 2,
          hovered ? 1.08F : 1.0F
        );
      }
      int textX = x + 27;
      // The text gets the row width minus the 27 px icon column and room for the mark on the
      // right: 230 - 61 = 169 px at full size.
      int textWidth = layout.listWidth() - 61;
      int titleColor = claimed || entry.status() == ChallengeUiModel.Status.LOCKED
        ? MUTED
        : TEXT;
      // Complete and claimed rows use two lines: the title 3 px from the top, and the status 11 px
      // from the bottom. Other rows centre a single 8 px line, for example (28 - 8) / 2 = 10.
      drawFittedOneLine(
        graphics,
        Component.translatable(entry.definition().titleTranslationKey()),
        textX,
        y + (complete || claimed ? 3 : (layout.rowHeight() - 8) / 2),
        textWidth,
        titleColor
      );
      if (complete || claimed) {
        drawFittedOneLine(
          graphics,
          Component.translatable(statusKey(entry.status())),
          textX,
          y + layout.rowHeight() - 11,
          textWidth,
          statusColor(entry.status())
        );
      }
      // Claimed rows get the 16 px badge, ending 12 px before the list's right edge (4 px inside
      // the row). Other statuses get the 10 px status mark.
      if (claimed) {
        drawClaimedBadge(
          graphics,
          x + layout.listWidth() - 28,
          y + (layout.rowHeight() - CLAIMED_MARK_SIZE) / 2
        );
      } else {
        drawStatusMark(
          graphics,
          x + layout.listWidth() - 23,
          y + (layout.rowHeight() - 10) / 2,
          entry.status()
        );
      }
    }
  }

  private void drawDetails(GuiGraphicsExtractor graphics) {
    ChallengeUiModel.Entry entry = selectedEntry();
    // The state is reset so that the scroll wheel and scrollbar see no content while nothing is
    // selected.
    if (entry == null) {
      detailScroll = 0;
      detailContentHeight = 0;
      graphics.textWithWordWrap(
        font,
        Component.translatable("screen.b7_survival.challenges.synchronizing"),
        left + layout.detailX() + 14,
        top + layout.panelY() + 24,
        layout.detailWidth() - 28,
        MUTED,
        false
      );
      return;
    }
    boolean complete = entry.status() == ChallengeUiModel.Status.COMPLETE;
    if (complete) {
      graphics.outline(
        left + layout.detailX(),
        top + layout.panelY(),
        layout.detailWidth(),
        layout.panelHeight(),
        COMPLETE_GREEN
      );
      graphics.fill(
        left + layout.detailX() + 1,
        top + layout.panelY() + 1,
        left + layout.detailX() + 4,
        top + layout.panelY() + layout.panelHeight() - 1,
        COMPLETE_GREEN
      );
    }
    int x = left + layout.detailX() + 10;
    int viewportY = top + layout.detailViewportY();
    // First pass with null graphics only measures. It starts at y = 4, so the returned bottom plus
    // 4 px padding is the content height in viewport coordinates, which is then used to clamp the
    // scroll.
    detailContentHeight = drawDetailContent(
      null,
      entry,
      x,
      4
    ) + 4;
    detailScroll = layout.clampDetailScroll(
      detailScroll,
      detailContentHeight
    );
    // The second pass draws offset by the scroll and clipped to the viewport between the panel's 2
    // px borders. `finally` ensures the scissor is removed even if drawing throws.
    graphics.enableScissor(
      left + layout.detailX() + 2,
      viewportY,
      left + layout.detailX() + layout.detailWidth() - 2,
      viewportY + layout.detailViewportHeight()
    );
    try {
      drawDetailContent(
        graphics,
        entry,
        x,
        viewportY + 4 - detailScroll
      );
    } finally {
      graphics.disableScissor();
    }
    drawDetailScrollbar(graphics, viewportY);
  }

  /**
   * Either draws or, when `graphics` is null, only measures. Both modes walk the same layout and
   * return the y just below the hint text, so every position step must run in both modes.
   */
  private int drawDetailContent(
    @Nullable GuiGraphicsExtractor graphics,
    ChallengeUiModel.Entry entry,
    int x,
    int y
  ) {
    TutorialChallenge challenge = entry.definition();
    boolean complete = entry.status() == ChallengeUiModel.Status.COMPLETE;
    int contentWidth = layout.detailWidth() - 20;
    int contentRight = x + contentWidth;
    // The icon plate shrinks in compact mode, and the title column shrinks with it: 16 * 1.75 = 28
    // px with a title at x + 37, or 16 * 2.25 = 36 px with a title at x + 46.
    float iconScale = layout.compact() ? 1.75F : 2.25F;
    int titleX = layout.compact() ? 37 : 46;
    if (graphics != null) {
      drawItemPlate(graphics, icon(challenge.iconItemId()), x, y, iconScale);
    }
    int nextY = drawWrapped(
      graphics,
      Component.translatable(challenge.titleTranslationKey()),
      x + titleX,
      y + 1,
      contentWidth - titleX,
      TEXT
    ) + 3;
    // A complete challenge gets a highlighted band behind its status line. The status text is then
    // shifted 13 px right to make room for the status mark.
    if (complete && graphics != null) {
      graphics.fill(
        x + titleX - 2,
        nextY - 2,
        contentRight,
        nextY + 10,
        COMPLETE_BOTTOM
      );
      drawStatusMark(
        graphics,
        x + titleX,
        nextY - 1,
        entry.status()
      );
    }
    // The content continues below whichever is lower, the status text or the icon plate. This
    // keeps a short title from letting the description overlap the icon.
    nextY = Math.max(
      drawWrapped(
        graphics,
        Component.translatable(statusKey(entry.status())),
        x + titleX + (complete ? 13 : 0),
        nextY,
        contentWidth - titleX - (complete ? 13 : 0),
        statusColor(entry.status())
      ),
      y + Math.round(16 * iconScale)
    ) + 6;
    if (graphics != null) {
      graphics.fill(
        x,
        nextY,
        contentRight,
        nextY + 1,
        PANEL_BORDER
      );
    }
    nextY = drawWrapped(
      graphics,
      Component.translatable(challenge.descriptionTranslationKey()),
      x,
      nextY + 6,
      contentWidth,
      TEXT
    ) + 5;
    nextY = drawWrapped(
      graphics,
      Component.translatable(
        challenge.objectiveTranslationKey(),
        entry.progress(),
        challenge.target()
      ),
      x,
      nextY,
      contentWidth,
      TEXT
    ) + 3;
    if (graphics != null) {
      drawProgress(
        graphics,
        x,
        nextY,
        contentWidth,
        entry.progress(),
        challenge.target()
      );
    }
    // Leaves 11 px for the 6 px progress bar plus spacing. It is added in both modes even though
    // only drawing renders the bar.
    nextY += 11;
    nextY = drawWrapped(
      graphics,
      Component.translatable(challenge.stationTranslationKey()),
      x,
      nextY,
      contentWidth,
      MUTED
    ) + 3;
    nextY = drawWrapped(
      graphics,
      Component.translatable(
        complete
          ? "screen.b7_survival.challenge.reward_ready"
          : entry.status() == ChallengeUiModel.Status.CLAIMED
            ? "screen.b7_survival.challenge.reward_claimed"
            : "screen.b7_survival.challenge.reward",
        challenge.xpReward()
      ),
      x,
      nextY,
      contentWidth,
      complete
        ? COMPLETE_GREEN
        : entry.status() == ChallengeUiModel.Status.CLAIMED ? MUTED : ACCENT_BRIGHT
    ) + 5;
    nextY = drawWrapped(
      graphics,
      Component.translatable("screen.b7_survival.challenge.requirements"),
      x,
      nextY,
      contentWidth,
      ACCENT_BRIGHT
    ) + 2;
    for (int i = 0; i < entry.requirements().size(); i++) {
      ChallengeUiModel.RequirementView requirementView =
        entry.requirements().get(i);
      TutorialRequirement requirement = requirementView.requirement();
      Component label = Component.translatable(
        requirement.labelTranslationKey()
      );
      MutableComponent count = Component.literal(
        requirementView.available() + "/" + requirement.count()
      );
      // The label wraps within the width left after the 24 px icon column, right padding and the
      // count text. The count is drawn right-aligned 6 px from the edge.
      int labelWidth = Math.max(
        1,
        contentWidth - 36 - font.width(count)
      );
      // Row height grows with the wrapped label lines and is measured the same way in both passes,
      // so the measured height matches what is drawn.
      int rowHeight = requirementRowHeight(font.split(label, labelWidth).size());
      if (graphics != null) {
        // Rows alternate between two gradient shades by index. The left stripe turns green when
        // enough of the requirement is available.
        graphics.fillGradient(
          x,
          nextY,
          contentRight,
          nextY + rowHeight - 1,
          i % 2 == 0 ? 0xB0282623 : 0xA0201F1C,
          i % 2 == 0 ? 0xB0161513 : 0xA00F0E0D
        );
        graphics.fill(
          x + 1,
          nextY + 1,
          x + 3,
          nextY + rowHeight - 2,
          requirementView.enough() ? GOOD : PANEL_BORDER
        );
        ItemStack icon = icon(requirement.displayItemId());
        if (!icon.isEmpty()) {
          graphics.pose().pushMatrix();
          graphics.pose().translate(x + 5, nextY + 2);
          graphics.pose().scale(0.875F, 0.875F);
          graphics.item(icon, 0, 0);
          graphics.pose().popMatrix();
        }
        graphics.text(
          font,
          count,
          contentRight - 6 - font.width(count),
          nextY + 4,
          requirementView.enough() ? GOOD : BAD,
          false
        );
      }
      drawWrapped(
        graphics,
        label,
        x + 24,
        nextY + 4,
        labelWidth,
        TEXT
      );
      nextY += rowHeight;
    }
    return drawWrapped(
      graphics,
      Component.translatable(challenge.hintTranslationKey()),
      x,
      nextY + 5,
      contentWidth,
      MUTED
    );
  }

  /**
   * Fade height is 10 px, or a third of the viewport if that is smaller, so that a short viewport
   * is not mostly covered by the fade.
   */
  static int moreBelowFade(int viewportHeight) {
    return Math.min(MORE_BELOW_FADE, viewportHeight / 3);
  }

  /**
   * Each label line takes 10 px plus 8 px padding, with a minimum of 18. One line gives 18 px and
   * two lines give 28 px.
   */
  static int requirementRowHeight(int labelLines) {
    return Math.max(18, labelLines * 10 + 8);
  }

  private void drawDetailScrollbar(
    GuiGraphicsExtractor graphics,
    int viewportY
  ) {
    int viewportHeight = layout.detailViewportHeight();
    // Nothing is drawn when the content fits. This also guarantees that the division by (content -
    // viewport) below is never by zero or a negative number.
    if (detailContentHeight <= viewportHeight) {
      return;
    }
    int trackX = left + layout.detailX() + layout.detailWidth() - 5;
    // The bottom fade hints at more content and is hidden once scrolled to the end.
    if (detailScroll < detailContentHeight - viewportHeight) {
      int fade = moreBelowFade(viewportHeight);
      graphics.fillGradient(
        left + layout.detailX() + 2,
        viewportY + viewportHeight - fade,
        trackX,
        viewportY + viewportHeight,
        0x00131210,
        0xFF131210
      );
    }
    // The thumb is proportional to the visible fraction, with a minimum of 12 px. For example, a
    // 257 px viewport over 514 px of content gives 257 * 257 / 514 = 128 px. At the maximum scroll
    // of 257, thumbY = (257 - 128) * 257 / 257 = 129, which puts the thumb flush with the bottom.
    int thumbHeight = Math.min(
      viewportHeight,
      Math.max(
        12,
        viewportHeight * viewportHeight / detailContentHeight
      )
    );
    int thumbY = (viewportHeight - thumbHeight)
      * detailScroll / (detailContentHeight - viewportHeight);
    graphics.fill(
      trackX,
      viewportY,
      trackX + 2,
      viewportY + viewportHeight,
      0xC0030303
    );
    graphics.fill(
      trackX,
      viewportY + thumbY,
      trackX + 2,
      viewportY + thumbY + thumbHeight,
      ACCENT
    );
  }

  private ChallengeUiModel.@Nullable Entry rowAt(
    double mouseX,
    double mouseY
  ) {
    // The hit box covers all visible row slots on the current page, including empty slots past the
    // last entry. Those slots return null through the index check below.
    if (snapshot == null || !inside(
      mouseX,
      mouseY,
      left + layout.listX() + 4,
      top + layout.rowY(),
      layout.listWidth() - 8,
      layout.rowHeight() * layout.visibleRows()
    )) {
      return null;
    }
    // The row is found by integer division of the pointer's offset by the row pitch. Adding the
    // page start converts it to an index in the whole filtered list.
    int line = ((int) mouseY - (top + layout.rowY())) / layout.rowHeight();
    int index = pageStart() + line;
    return line >= 0 && line < layout.visibleRows()
      && index < snapshot.entries().size()
      ? snapshot.entries().get(index)
      : null;
  }

  private ChallengeUiModel.@Nullable Entry selectedEntry() {
    // The entry is looked up by id in the current snapshot, so a selection that disappeared after
    // a refresh resolves to null.
    return snapshot == null || selectedId == null
      ? null
      : snapshot.entry(selectedId).orElse(null);
  }

  private int selectedEntryIndex() {
    ChallengeUiModel.Entry selected = selectedEntry();
    return selected == null || snapshot == null
      ? -1
      : snapshot.entries().indexOf(selected);
  }

  /**
   * Uses the same geometry as `drawGroupFilters` and returns the first tab containing the point,
   * or null.
   */
  private @Nullable ChallengeGroup groupAt(double mouseX, double mouseY) {
    for (int i = 0; i < ChallengeGroup.ordered().size(); i++) {
      if (inside(
        mouseX,
        mouseY,
        left + layout.groupX() + i * (layout.groupWidth() + layout.groupGap()),
        top + layout.groupY(),
        layout.groupWidth(),
        layout.groupHeight()
      )) {
        return ChallengeGroup.ordered().get(i);
      }
    }
    return null;
  }

  private void selectGroup(ChallengeGroup nextGroup) {
    // Changing the group clears the selection and page, so the forced refresh can choose the
    // tracked or first entry of the new group. Clicking the current group does nothing.
    if (nextGroup != selectedGroup) {
      selectedGroup = nextGroup;
      selectedId = null;
      detailScroll = 0;
      pageIndex = 0;
      hoveredRow = -1;
      DtcUiSounds.playOpenTick();
      refreshSnapshot(true);
    }
  }

  /**
   * Moves at most one page in the sign of `direction`, clamped to the valid range.
   */
  private void changePage(int direction) {
    int nextPage = Math.max(
      0,
      Math.min(pageCount() - 1, pageIndex + Integer.signum(direction))
    );
    // A real page change also selects the first entry on the new page, so the details always show
    // a visible row. If the page start is out of range, the old selection is kept.
    if (nextPage != pageIndex) { pageIndex = nextPage; detailScroll = 0; int start = pageStart(); selectedId = snapshot != null && start < snapshot.entries().size() ? snapshot.entries().get(start).definition().id() : selectedId; hoveredRow = -1; DtcUiSounds.playOpenTick(); updateButtons(); }
  }

  private int pageStart() { return pageIndex * layout.visibleRows(); }

  /**
   * Ceiling division with a minimum of 1. For example, 17 entries with 8 rows gives (17 + 7) / 8 =
   * 3 pages, and 0 entries still gives 1 page.
   */
  private int pageCount() { return Math.max(1, ((snapshot == null ? 0 : snapshot.entries().size()) + layout.visibleRows() - 1) / layout.visibleRows()); }

  /**
   * Returns the first group icon id that resolves to a registered item, or an empty stack if none
   * do.
   */
  private static ItemStack groupIcon(ChallengeGroup group) { for (Identifier id : group.iconItemIds()) { ItemStack stack = icon(id); if (!stack.isEmpty()) return stack; } return ItemStack.EMPTY; }

  /**
   * An unknown item id gives an empty stack, and every drawing path skips empty stacks.
   */
  private static ItemStack icon(Identifier itemId) {
    Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
    return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
  }

  private int drawWrapped(
    @Nullable GuiGraphicsExtractor graphics,
    Component text,
    int x,
    int y,
    int width,
    int color
  ) {
    // The width is kept at least 1 so that wrapping never gets a zero or negative width. Each line
    // takes 10 px, and the result is the y just below the last line in both drawing and measuring.
    List<FormattedCharSequence> lines =
      font.split(text, Math.max(1, width));
    if (graphics != null) {
      for (int i = 0; i < lines.size(); i++) {
        graphics.text(
          font,
          lines.get(i),
          x,
          y + i * 10,
          color,
          false
        );
      }
    }
    return y + lines.size() * 10;
  }

  private void drawFittedOneLine(
    GuiGraphicsExtractor graphics,
    Component text,
    int x,
    int y,
    int width,
    int color
  ) {
    DtcFrontendTypography.drawFittedText(
      graphics,
      font,
      text,
      x,
      y,
      width,
      color
    );
  }

  private static void drawProgress(
    GuiGraphicsExtractor graphics,
    int x,
    int y,
    int width,
    int value,
    int max
  ) {
    graphics.fill(x, y, x + width, y + 6, 0xFF0A0A09);
    graphics.outline(x, y, width, 6, BORDER);
    // The fill is the inner width (width - 2) scaled by the progress clamped to [0, max]. The
    // divisor is never 0. For example, width 332 with 3/8 gives round(330 * 3 / 8) = 124 px.
    int fill = Math.round(
      (float) ((width - 2) * Math.min(max, Math.max(0, value)))
        / Math.max(1, max)
    );
    if (fill > 0) {
      graphics.fill(x + 1, y + 1, x + 1 + fill, y + 5, ACCENT);
    }
  }

  private static void drawStatusMark(
    GuiGraphicsExtractor graphics,
    int x,
    int y,
    ChallengeUiModel.Status status
  ) {
    int color = statusColor(status);
    // Each status gets its own small glyph from fills inside a box about 8 px wide and 10 px tall,
    // coloured by `statusColor`. CLAIMED and COMPLETE share one shape.
    switch (status) {
      case CLAIMED, COMPLETE -> {
        graphics.fill(x, y + 4, x + 3, y + 7, color);
        graphics.fill(x + 2, y + 6, x + 4, y + 9, color);
        graphics.fill(x + 4, y + 2, x + 6, y + 8, color);
      }
      case TRACKED -> {
        graphics.fill(x, y + 4, x + 8, y + 6, color);
        graphics.fill(x + 3, y + 1, x + 5, y + 9, color);
      }
      case LOCKED -> {
        graphics.outline(x + 1, y, 6, 5, color);
        graphics.fill(x, y + 4, x + 8, y + 10, color);
      }
      case AVAILABLE -> graphics.fill(
        x + 3,
        y + 1,
        x + 5,
        y + 9,
        color
      );
    }
  }

  private static void drawClaimedBadge(
    GuiGraphicsExtractor graphics,
    int x,
    int y
  ) {
    graphics.fill(
      x,
      y,
      x + CLAIMED_MARK_SIZE,
      y + CLAIMED_MARK_SIZE,
      CLAIMED_MARK_BACKGROUND
    );
    graphics.outline(
      x,
      y,
      CLAIMED_MARK_SIZE,
      CLAIMED_MARK_SIZE,
      GOOD
    );
    // Each '#' cell becomes one pixel, offset 2 px right and 3 px down inside the 16 px badge. The
    // 12x10 pattern therefore fills columns 2 to 13 and rows 3 to 12.
    for (int row = 0; row < CLAIMED_CHECK.length; row++) {
      for (int column = 0; column < CLAIMED_CHECK[row].length(); column++) {
        if (claimedCheckPixel(column, row)) {
          graphics.fill(
            x + 2 + column,
            y + 3 + row,
            x + 3 + column,
            y + 4 + row,
            CLAIMED_MARK_COLOR
          );
        }
      }
    }
  }

  /**
   * An out-of-range row or column throws an index exception, so callers must stay within the
   * pattern's bounds.
   */
  static boolean claimedCheckPixel(int column, int row) {
    return CLAIMED_CHECK[row].charAt(column) == '#';
  }

  /**
   * Builds the key from the enum name in lowercase, for example COMPLETE becomes
   * "screen.b7_survival.challenge.status.complete". Renaming a status changes its translation key.
   */
  private static String statusKey(ChallengeUiModel.Status status) {
    return "screen.b7_survival.challenge.status."
      + status.name().toLowerCase(Locale.ROOT);
  }

  private static int statusColor(ChallengeUiModel.Status status) {
    return switch (status) {
      case CLAIMED -> CLAIMED_MARK_COLOR;
      case COMPLETE -> COMPLETE_GREEN;
      case TRACKED -> ACCENT_BRIGHT;
      case LOCKED -> BAD;
      case AVAILABLE -> TEXT;
    };
  }

  private static void drawItemPlate(
    GuiGraphicsExtractor graphics,
    ItemStack stack,
    int x,
    int y,
    float scale
  ) {
    // The plate adds a 2 px border around the scaled 16 px item. At scale 2.25 it is 36 + 4 = 40
    // px square.
    int size = Math.round(16 * scale);
    graphics.fillGradient(
      x - 2,
      y - 2,
      x + size + 2,
      y + size + 2,
      0xFF2A2825,
      0xFF0D0C0B
    );
    graphics.outline(x - 2, y - 2, size + 4, size + 4, ACCENT);
    drawScaledItem(graphics, stack, x, y, scale);
  }

  private static void drawScaledItem(
    GuiGraphicsExtractor graphics,
    ItemStack stack,
    int x,
    int y,
    float scale
  ) {
    if (stack.isEmpty()) return;
    graphics.pose().pushMatrix(); graphics.pose().translate(x, y);
    graphics.pose().scale(scale, scale); graphics.item(stack, 0, 0);
    graphics.pose().popMatrix();
  }

  private static void drawScaledItemCentered(GuiGraphicsExtractor graphics, ItemStack stack, int centerX, int centerY, float scale) {
    if (stack.isEmpty()) return;
    graphics.pose().pushMatrix(); graphics.pose().translate(centerX, centerY);
    // Drawing at (-8, -8) after the translate centres the 16 px item on the given point at any
    // scale.
    graphics.pose().scale(scale, scale); graphics.item(stack, -8, -8);
    graphics.pose().popMatrix();
  }

  private static void drawPanel(
    GuiGraphicsExtractor graphics,
    int x,
    int y,
    int width,
    int height
  ) {
    drawPanel(graphics, x, y, width, height, false);
  }

  private static void drawPanel(
    GuiGraphicsExtractor graphics,
    int x,
    int y,
    int width,
    int height,
    boolean detailPanel
  ) {
    PostApocalypticUiTheme.drawMaterialPanel(
      graphics,
      x,
      y,
      width,
      height,
      false
    );
    // The detail panel gets an extra faint translucent wash over the shared material panel, so it
    // reads slightly differently from the list.
    if (detailPanel) {
      graphics.fill(
        x + 1,
        y + 1,
        x + width - 1,
        y + height - 1,
        0x10403A30
      );
    }
    graphics.outline(x, y, width, height, PANEL_BORDER);
    graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
    graphics.fill(
      x + 1,
      y + height - 2,
      x + width - 1,
      y + height - 1,
      EDGE_SHADOW
    );
  }

  private void drawModernFrameAccents(GuiGraphicsExtractor graphics) {
    int right = left + layout.surfaceWidth();
    int bottom = top + layout.surfaceHeight();
    // The divider sits in the 6 px gap between the list and the detail panel, 3 px before the
    // detail panel's left edge.
    int rule = left + layout.detailX() - 3;
    graphics.fill(left + 3, top + 23, right - 3, top + 24, BRUSHED_STEEL_BRIGHT);
    graphics.fill(rule, top + 35, rule + 1, bottom - 9, PANEL_BORDER);
    graphics.fill(rule + 1, top + 35, rule + 2, bottom - 9, PANEL_BORDER);
    graphics.fill(left + 3, bottom - 3, right - 3, bottom - 2, PANEL_BORDER);
  }
}
