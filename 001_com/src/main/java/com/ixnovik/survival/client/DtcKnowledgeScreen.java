/*
 * Draws a two-page knowledge archive. The manufacturing page has a series list, a progress panel
 * with the series' recipes and a recipe detail panel; the special-books page has a series list, a
 * rail of volume cards ending in a bonus card, and a detail panel. Selections, queries, filters,
 * sorts and scroll offsets live in the static MEMORY object, so they outlast the screen until
 * resetSessionState. tick polls revision counters and rebuilds the filtered lists. Each draw pass
 * clamps its scroll offsets, records the content heights and hitboxes it produced, and the click,
 * scroll, key and tooltip handlers read these on the next input. ArchiveLayout turns the viewport
 * size into every surface-relative coordinate, and SpecialPageLayout reuses its columns for the
 * special page.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeCategory;
import com.ixnovik.survival.knowledge.KnowledgeCraftingQualityView;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeMaterialRequirement;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;

import de.calsator.neofab.AdapterK;
import de.ixvenia.dtccore.api.ItemSearchApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class DtcKnowledgeScreen extends DtcResponsiveScreen {
	/**
	 * Largest surface size; forViewport never lays the archive out wider or taller than this.
	 */
	static final int SURFACE_WIDTH = 600;
	static final int SURFACE_HEIGHT = 320;
	/**
	 * Smallest surface size; forViewport keeps the surface at least this big even when the window
	 * is smaller. For example, a 300-px-wide window still gets a 408-px surface.
	 */
	static final int MIN_SURFACE_WIDTH = 408;
	static final int MIN_SURFACE_HEIGHT = 224;
	/**
	 * Space kept on each side of the surface. forViewport subtracts twice this from the viewport,
	 * so a 608x328 viewport gives exactly the 600x320 surface.
	 */
	static final int VIEWPORT_MARGIN = 4;
	/**
	 * Number of regular volumes per special series. Entry index 7, one past the last volume,
	 * stands for the completion bonus everywhere in this class, and clampCardScroll scrolls over
	 * these seven cards only.
	 */
	static final int SPECIAL_VOLUME_COUNT = 7;
	private static final int SURFACE_TOP = 0xfa1c1b18;
	private static final int SURFACE_BOTTOM = 0xfc0a0a09;
	private static final int HEADER_TOP = 0xff32302b;
	private static final int HEADER_BOTTOM = 0xff181614;
	private static final int PANEL_TOP = 0xee292723;
	private static final int PANEL_BOTTOM = 0xf210100e;
	private static final int PANEL_ALT_TOP = 0xee2d2b26;
	private static final int PANEL_ALT_BOTTOM = 0xf2191715;
	private static final int OUTER_BORDER = 0xff050504;
	private static final int BORDER = 0xff625f57;
	private static final int PANEL_BORDER = 0xff534f49;
	private static final int EDGE_LIGHT = 0x806f6b62;
	private static final int EDGE_SHADOW = 0xc0060605;
	private static final int TEXT = 0xffe8e2d6;
	private static final int MUTED = 0xffa49e93;
	private static final int SIGNAL_BLUE = 0xffd4cab6;
	private static final int SIGNAL_BLUE_BRIGHT = 0xffd4cab6;
	private static final int HEALTHY = 0xff819c79;
	private static final int LOCKED = 0xffc27670;
	private static final int WEAPONS = 0xffa08e80;
	private static final int EQUIPMENT = 0xff748a7a;
	private static final int TECHNOLOGY = 0xff8c9390;
	private static final int SUPPLIES = 0xff868177;
	private static final int BRUSHED_STEEL = 0xff545148;
	private static final int BRUSHED_STEEL_BRIGHT = 0xff8c877c;
	/**
	 * Upper limit on the height of the fade drawPixelScrollbar paints at the bottom while more
	 * content lies below; it is further capped at a third of the viewport.
	 */
	private static final int MORE_BELOW_FADE = 10;
	// Key codes as delivered by KeyEvent.key()
	private static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
	private static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
	private static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
	private static final int KEY_UP = GLFW.GLFW_KEY_UP;
	/**
	 * Static, so every instance of the screen reads and writes the same navigation state. The
	 * SpecialBookId constructor fills it in before initContent runs, and resetSessionState puts it
	 * back to its defaults.
	 */
	private static final ArchiveMemory MEMORY = new ArchiveMemory();

	private int left;
	private int top;
	/**
	 * Placeholder that forViewport turns into the full 600x320 layout. initContent replaces it
	 * with the layout for the real screen size before anything is drawn.
	 */
	private ArchiveLayout layout = ArchiveLayout.forViewport(SURFACE_WIDTH + VIEWPORT_MARGIN * 2, SURFACE_HEIGHT + VIEWPORT_MARGIN * 2);
	private @Nullable EditBox search;
	private @Nullable ArchiveButton manufacturingPageButton;
	private @Nullable ArchiveButton specialPageButton;
	private @Nullable ArchiveButton trackButton;
	private @Nullable ArchiveButton recipeButton;
	private @Nullable ArchiveButton sortButton;
	/**
	 * Manufacturing series left after category, text and progress filtering, in the chosen sort
	 * order. Row indices from clicks, keys and scrolling are offsets into this list.
	 */
	private List<KnowledgeSeries> visibleSeries = List.of();
	/**
	 * Every recipe gate of the selected series, sorted by required points and then by recipe id.
	 * selectedRecipes filters it on demand, and selectedGate resolves the selected recipe id
	 * against it.
	 */
	private List<KnowledgeRecipeGate> allSelectedRecipes = List.of();
	private List<SpecialBookUiCatalog.SeriesView> allSpecialSeries = List.of();
	private List<SpecialBookUiCatalog.SeriesView> visibleSpecialSeries = List.of();
	/**
	 * The three hitbox lists are rebuilt by the draw methods on every frame and read by the click
	 * handlers and tooltips. Before the first frame they are empty, so no click hits anything.
	 */
	private List<RecipeHitbox> recipeHitboxes = List.of();
	private List<SpecialEntryHitbox> specialEntryHitboxes = List.of();
	private List<SpecialSeriesHitbox> specialSeriesHitboxes = List.of();
	/**
	 * The three content heights are measured at the end of the draw that uses them, always at
	 * least the viewport height. The scroll handlers clamp against the value from the last frame.
	 */
	private int manufacturingContentHeight;
	private int recipeContentHeight;
	private int specialDetailContentHeight;
	/**
	 * Index of the hovered page-filter chip, or -1. Manufacturing uses 0 to 3 for categories and 4
	 * for the filter chip; the special page uses 10 plus the filter index, so the two pages never
	 * share an index.
	 */
	private int hoveredPageControl = -1;
	private int hoveredCardNavigation = -1;
	/**
	 * Set while the search box text is replaced from code, so searchChanged ignores the echo and
	 * does not touch queries or selections.
	 */
	private boolean changingPage;
	/**
	 * The four observed revisions start at Long.MIN_VALUE, so the first tick rebuilds both pages
	 * unless a source reports exactly that value.
	 */
	private long observedKnowledgeRevision = Long.MIN_VALUE;
	private long observedCatalogGeneration = Long.MIN_VALUE;
	private long observedSpecialRevision = Long.MIN_VALUE;
	private long observedClientBookAvailabilityRevision = Long.MIN_VALUE;

	public DtcKnowledgeScreen() {
		super(Component.translatable("screen.b7_survival.tab.knowledge"));
	}

	/**
	 * Opens straight onto one special book. Bands are 1-based and entry indices 0-based, so band 3
	 * selects index 2. The query and filter are cleared so the series stays visible, and
	 * initContent scrolls the card rail to reveal the entry.
	 */
	public DtcKnowledgeScreen(SpecialBookId bookId) {
		this();
		MEMORY.page = KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS;
		MEMORY.specialSeriesId = bookId.series().id();
		MEMORY.specialEntryIndex = bookId.band() - 1;
		MEMORY.specialSeriesPage = true;
		MEMORY.specialQuery = "";
		MEMORY.specialFilter = KnowledgeUiModel.SpecialFilter.ALL;
		MEMORY.specialCardScroll = 0;
		MEMORY.specialDetailScroll = 0;
	}

	static void resetSessionState() {
		MEMORY.reset();
	}

	public static ArchiveLayout layoutForViewport(int viewWidth, int viewHeight) {
		return ArchiveLayout.forViewport(viewWidth, viewHeight);
	}

	/**
	 * Screen y of a visible series row. For example, top 50, listContentY 97 and row height 21 put
	 * row 2 at 50 + 97 + 42 = 189.
	 */
	static int seriesRowTop(ArchiveLayout layout, int top, int row) {
		return top + layout.listContentY() + row * layout.seriesRowHeight();
	}

	/**
	 * Maps a mouse y to a visible row index, or -1 above the list, below the last visible row, or
	 * on the last pixel of a row. With row height 21, an offset of 40 is row 1 (40 % 21 = 19 <
	 * 20), but 41 falls on row 1's bottom pixel and gives -1.
	 */
	static int seriesRowAt(ArchiveLayout layout, int top, int mouseY) {
		int offset = mouseY - seriesRowTop(layout, top, 0);
		if (offset < 0) {
			return -1;
		}
		int row = offset / layout.seriesRowHeight();
		if (row >= layout.seriesVisibleRows()) {
			return -1;
		}
		return offset % layout.seriesRowHeight() < layout.seriesRowHeight() - 1 ? row : -1;
	}

	@Override
	protected void initContent() {
		// Rebuilds the layout from the current screen size on every init, so a resize moves all
		// widgets and panels with it.
		layout = ArchiveLayout.forViewport(width, height, MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS);
		// Centres the surface; a window narrower than the minimum surface gives a negative left
		// and the surface runs past both edges.
		left = (width - layout.surfaceWidth()) / 2;
		top = (height - layout.surfaceHeight()) / 2;
		// Shifts the tabs left by the difference between the actual and full surface width. At a
		// 500-px surface they start 100 px left of the surface.
		int tabLeft = left + layout.surfaceWidth() - SURFACE_WIDTH;
		for (Button tab : DtcMenuTabs.createTabs(tabLeft, top, DtcMenuTabs.Tab.KNOWLEDGE)) {
			addRenderableWidget(tab);
		}

		manufacturingPageButton = addRenderableWidget(ArchiveButton.create(
				Component.translatable("screen.b7_survival.knowledge.page.manufacturing"),
				button -> switchPage(KnowledgeUiModel.ArchivePage.MANUFACTURING),
				left + layout.manufacturingButtonX(),
				top + layout.toolbarY(),
				layout.manufacturingButtonWidth(),
				layout.toolbarHeight(),
				true));
		specialPageButton = addRenderableWidget(ArchiveButton.create(
				Component.translatable("screen.b7_survival.knowledge.page.special_books"),
				button -> switchPage(KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS),
				left + layout.specialButtonX(),
				top + layout.toolbarY(),
				layout.specialButtonWidth(),
				layout.toolbarHeight(),
				true));

		// The edit box starts 24 px into the search frame so the magnifier glyph drawSearchSurface
		// paints at +7 to +16 stays clear. It is 30 px narrower than the frame and 4 px below its
		// top.
		search = new EditBox(
				font,
				left + layout.searchX() + 24,
				top + layout.toolbarY() + 4,
				layout.searchWidth() - 30,
				12,
				Component.translatable("screen.b7_survival.knowledge.search"));
		// The frame, outline and glyph come from drawSearchSurface, so the box's own border is
		// turned off.
		search.setBordered(false);
		search.setMaxLength(80);
		search.setTextColor(TEXT);
		// Called on every edit; searchChanged stores the text as the query of the current page and
		// re-filters that page.
		search.setResponder(this::searchChanged);
		addRenderableWidget(search);

		// The track and recipe buttons sit at the bottom of their columns and stay invisible on
		// the special page; refreshWidgets sets their labels, visibility and active state.
		trackButton = addRenderableWidget(ArchiveButton.create(
				Component.empty(),
				button -> toggleTracking(),
				left + layout.detailPanelX() + 5,
				top + layout.actionButtonY(),
				layout.detailPanelWidth() - 10,
				layout.actionButtonHeight(),
				false));
		recipeButton = addRenderableWidget(ArchiveButton.create(
				Component.empty(),
				button -> toggleRecipeDetails(),
				left + layout.recipePanelX() + 5,
				top + layout.actionButtonY(),
				layout.recipePanelWidth() - 10,
				layout.actionButtonHeight(),
				false));
		// The sort button sits in the series panel header, 57 px from its right edge.
		// drawPanelCaption narrows the series caption by 74 px so the two don't overlap.
		sortButton = addRenderableWidget(ArchiveButton.create(
				Component.empty(),
				button -> cycleSort(),
				left + layout.seriesPanelX() + layout.seriesPanelWidth() - 57,
				top + layout.panelY() + 3,
				51,
				14,
				true));

		// The special catalog is loaded before the query is restored. changingPage is raised so
		// restoring the text does not run searchChanged, which on the special page would clear the
		// remembered series. Both pages are then filtered and their selections repaired before the
		// widgets are labelled.
		allSpecialSeries = SpecialBookUiCatalog.series(minecraft);
		changingPage = true;
		search.setValue(currentQuery());
		changingPage = false;
		rebuildManufacturingFilter();
		refreshManufacturingSelection();
		rebuildSpecialFilter();
		refreshSpecialSelection();
		refreshWidgets();
		// When the screen opens on a special entry (the SpecialBookId constructor), the card rail
		// scrolls so that entry is inside the visible window.
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS && MEMORY.specialSeriesPage) {
			MEMORY.specialCardScroll = specialPageLayout().revealCard(MEMORY.specialCardScroll, MEMORY.specialEntryIndex);
		}
	}

	@Override
	public void tick() {
		super.tick();
		KnowledgeData data = knowledgeData();
		long generation = ClientKnowledgeCatalogState.generation();
		long specialRevision = SpecialBookUiCatalog.revision(minecraft);
		long availabilityRevision = SpecialBookRuntimeStatus.clientRevision();
		// Taken before the first block stores the new generation; comparing afterwards would hide
		// a catalog change from the special-books check.
		boolean catalogChanged = generation != observedCatalogGeneration;
		// A change in the player's knowledge data or the catalog generation re-filters the
		// manufacturing list and repairs its selection.
		if (data.revision() != observedKnowledgeRevision || generation != observedCatalogGeneration) {
			observedKnowledgeRevision = data.revision();
			observedCatalogGeneration = generation;
			rebuildManufacturingFilter();
			refreshManufacturingSelection();
		}
		// A new special catalog revision, a catalog change or a new book-availability revision
		// reloads all special series, then re-filters them and repairs the selection.
		if (specialRevision != observedSpecialRevision
				|| catalogChanged
				|| availabilityRevision != observedClientBookAvailabilityRevision) {
			observedSpecialRevision = specialRevision;
			observedClientBookAvailabilityRevision = availabilityRevision;
			allSpecialSeries = SpecialBookUiCatalog.series(minecraft);
			rebuildSpecialFilter();
			refreshSpecialSelection();
		}
	}

	@Override
	protected void extractResponsiveBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		drawShell(graphics);
		drawSearchSurface(graphics);
		drawPageControls(graphics, mouseX, mouseY);

		// Only the active page's panels are drawn; each of these draw methods also rebuilds the
		// hitboxes and content heights its input handlers use.
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			drawManufacturingSeries(graphics, mouseX, mouseY);
			drawManufacturingDetails(graphics, mouseX, mouseY);
			drawRecipeDetails(graphics);
		} else {
			drawSpecialSeries(graphics, mouseX, mouseY);
			drawSpecialVolumes(graphics, mouseX, mouseY);
			drawSpecialDetails(graphics);
		}
	}

	@Override
	protected void extractResponsiveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractResponsiveRenderState(graphics, mouseX, mouseY, partialTick);
		// Tooltip priority: a special card under the mouse first, then the quality breakdown over
		// the recipe icon, then a plain item tooltip. Each branch returns, so at most one tooltip
		// is set per frame.
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS && MEMORY.specialSeriesPage) {
			SpecialBookUiCatalog.SeriesView selected = selectedSpecialSeries();
			if (selected != null) {
				for (SpecialEntryHitbox hitbox : specialEntryHitboxes) {
					if (hitbox.contains(mouseX, mouseY)) {
						// Hitbox index 7 is the bonus card, which shows the series' completion
						// entry; indices 0 to 6 are volumes.
						SpecialBookUiCatalog.EntryView entry = hitbox.index() == 7
								? selected.completion()
								: selected.volumes().get(hitbox.index());
						graphics.setTooltipForNextFrame(font, List.of(
								entry.ability(),
								Component.translatable(entry.learned()
										? "screen.b7_survival.knowledge.special.card_read"
										: "screen.b7_survival.knowledge.special.card_missing")), Optional.empty(), mouseX, mouseY);
						return;
					}
				}
			}
		}
		KnowledgeRecipeGate gate = hoveredRecipePreview(mouseX, mouseY);
		// Recipes whose output supports the crafting-quality view get a tooltip of the output name
		// followed by the quality lines for the player's points in the gate's series.
		if (KnowledgeCraftingQualityView.supports(gate)) {
			ArrayList<Component> lines = new ArrayList<>();
			lines.add(outputName(gate, preview(gate)));
			lines.addAll(KnowledgeCraftingQualityPresentation.lines(
					gate, knowledgeData().points(gate.series())));
			graphics.setTooltipForNextFrame(font, lines, Optional.empty(), mouseX, mouseY);
			return;
		}
		ItemStack stack = hoveredItem(mouseX, mouseY);
		if (!stack.isEmpty()) {
			Component name = stack.getHoverName();
			// Item names that contain the brand token matched by containsLegacyBrand get a plain
			// one-line tooltip with that token removed. All other items get the full item tooltip.
			if (containsLegacyBrand(name.getString())) {
				graphics.setTooltipForNextFrame(font, archiveDisplayName(name), mouseX, mouseY);
			} else {
				graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
			}
		}
	}

	@Override
	protected boolean responsiveMouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Widgets such as tabs, buttons and the search box get the click first; only clicks they
		// ignore reach the archive's own hit tests.
		if (super.responsiveMouseClicked(event, doubleClick)) {
			return true;
		}
		// Floors the event coordinates so they match the integer pixel rectangles the hitboxes
		// use.
		int mouseX = (int) Math.floor(event.x());
		int mouseY = (int) Math.floor(event.y());
		if (event.button() != 0) {
			return false;
		}

		// The whole search frame is clickable, including the magnifier area and the margins around
		// the narrower edit box.
		if (inside(mouseX, mouseY, left + layout.searchX(), top + layout.toolbarY(), layout.searchWidth(), layout.toolbarHeight())
				&& search != null) {
			search.setFocused(true);
			return true;
		}

		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			if (clickManufacturingControl(mouseX, mouseY)) {
				return true;
			}
			// seriesRowAt only checks y; the row must also be a real list entry and fall within
			// the row's x range, which excludes the scrollbar strip.
			int row = seriesRowAt(layout, top, mouseY);
			if (row >= 0) {
				int seriesIndex = MEMORY.manufacturingListScroll + row;
				int rowTop = seriesRowTop(layout, top, row);
				if (seriesIndex < visibleSeries.size() && inside(mouseX, mouseY,
						left + layout.seriesPanelX() + 4, rowTop, layout.seriesPanelWidth() - 9, layout.seriesRowHeight() - 1)) {
					DtcUiSounds.playOpenTick();
					selectSeries(visibleSeries.get(seriesIndex));
					return true;
				}
			}
			// Recipe hitboxes come from the last frame and only cover visible rows. Picking a
			// recipe collapses its details and scrolls the recipe panel back to the top.
			for (RecipeHitbox hitbox : recipeHitboxes) {
				if (hitbox.contains(mouseX, mouseY)) {
					DtcUiSounds.playOpenTick();
					MEMORY.selectedRecipeId = hitbox.gate().recipeId();
					MEMORY.recipeDetails = false;
					MEMORY.recipeDetailScroll = 0;
					refreshWidgets();
					return true;
				}
			}
			return false;
		}

		// Filter chips are checked first, then series rows, then the volume rail and bonus card.
		if (clickSpecialControl(mouseX, mouseY)) {
			return true;
		}
		for (SpecialSeriesHitbox hitbox : specialSeriesHitboxes) {
			if (hitbox.contains(mouseX, mouseY)) {
				DtcUiSounds.playOpenTick();
				selectSpecialSeries(hitbox.series());
				return true;
			}
		}
		return clickSpecialSeriesPage(mouseX, mouseY);
	}

	@Override
	protected boolean responsiveMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// The special page has three scroll regions: the series list scrolls by rows, the card
		// rail by whole cards, and the detail panel by pixels.
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS) {
			if (inside(mouseX, mouseY, left + layout.seriesPanelX(), top + layout.listContentY(),
					layout.seriesPanelWidth(), layout.listViewportHeight())) {
				MEMORY.specialListScroll = KnowledgeUiModel.clampScroll(
						MEMORY.specialListScroll + scrollStep(verticalAmount),
						visibleSpecialSeries.size(),
						layout.seriesVisibleRows());
				return true;
			}
			SpecialPageLayout specialLayout = specialPageLayout();
			if (inside(mouseX, mouseY, left + specialLayout.cardsX(), top + specialLayout.cardsY(), specialLayout.cardsWidth(), specialLayout.cardsHeight())) {
				// With no vertical movement, the horizontal amount drives the rail, so sideways
				// scrolling also pages through the cards.
				MEMORY.specialCardScroll = specialLayout.clampCardScroll(
						MEMORY.specialCardScroll + scrollStep(verticalAmount == 0.0D
								? horizontalAmount
								: verticalAmount));
				return true;
			}
			if (inside(mouseX, mouseY, left + specialLayout.detailX(), top + specialLayout.detailY(),
					specialLayout.detailWidth(), specialLayout.detailHeight())) {
				MEMORY.specialDetailScroll = KnowledgeUiModel.clampPixelScroll(
						MEMORY.specialDetailScroll + pixelScrollStep(verticalAmount),
						specialDetailContentHeight,
						specialLayout.detailViewportHeight());
				return true;
			}
			return false;
		}

		// The manufacturing series region includes the panel caption, so scrolling over the header
		// also moves the list.
		if (inside(mouseX, mouseY, left + layout.seriesPanelX(), top + layout.panelY(),
				layout.seriesPanelWidth(), layout.panelHeight())) {
			if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
				MEMORY.manufacturingListScroll = KnowledgeUiModel.clampScroll(
						MEMORY.manufacturingListScroll + scrollStep(verticalAmount), visibleSeries.size(), layout.seriesVisibleRows());
			} else {
				MEMORY.specialListScroll = KnowledgeUiModel.clampScroll(
						MEMORY.specialListScroll + scrollStep(verticalAmount), visibleSpecialSeries.size(), layout.seriesVisibleRows());
			}
			return true;
		}
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING
				&& inside(mouseX, mouseY, left + layout.detailPanelX(), top + layout.panelContentY(),
					layout.detailPanelWidth(), layout.contentViewportHeight())) {
			// Uses the content height measured in the last draw, so content that has grown or
			// shrunk since then is clamped on the next frame.
			int viewportHeight = layout.contentViewportHeight();
			MEMORY.manufacturingDetailScroll = KnowledgeUiModel.clampPixelScroll(
					MEMORY.manufacturingDetailScroll + pixelScrollStep(verticalAmount), manufacturingContentHeight, viewportHeight);
			return true;
		}
		int recipeHeight = MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING
				? layout.contentViewportHeight()
				: layout.panelHeight();
		int recipeTop = MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING
				? layout.panelContentY()
				: layout.panelY();
		if (inside(mouseX, mouseY, left + layout.recipePanelX(), top + recipeTop, layout.recipePanelWidth(), recipeHeight)) {
			if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
				int viewportHeight = layout.contentViewportHeight();
				MEMORY.recipeDetailScroll = KnowledgeUiModel.clampPixelScroll(
						MEMORY.recipeDetailScroll + pixelScrollStep(verticalAmount), recipeContentHeight, viewportHeight);
			} else {
				int detailViewportHeight = layout.specialDetailViewportHeight();
				MEMORY.specialDetailScroll = KnowledgeUiModel.clampPixelScroll(
						MEMORY.specialDetailScroll + pixelScrollStep(verticalAmount), specialDetailContentHeight, detailViewportHeight);
			}
			return true;
		}
		// Scrolls outside every region go to the base class.
		return super.responsiveMouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While the search box has focus, Escape only removes focus instead of closing the screen,
		// and all other keys go to the base class so typing reaches the box.
		if (search != null && search.isFocused()) {
			if (event.isEscape()) {
				search.setFocused(false);
				return true;
			}
			return super.keyPressed(event);
		}
		// On the special page, up and down move through the series list, and left and right step
		// through entries 0 to 7, with 7 being the bonus card.
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS && MEMORY.specialSeriesPage) {
			if (event.key() == KEY_UP || event.key() == KEY_DOWN) {
				return moveSpecialSelection(event.key() == KEY_DOWN ? 1 : -1);
			}
			if (event.key() == KEY_LEFT || event.key() == KEY_RIGHT) {
				selectSpecialEntry(Math.max(0, Math.min(7, MEMORY.specialEntryIndex
						+ (event.key() == KEY_LEFT ? -1 : 1))));
				return true;
			}
		}
		// On the manufacturing page the arrow keys are handled first; unhandled keys and the
		// special page fall through to the base class.
		return MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING && moveManufacturingSelection(event.key())
				? true : super.keyPressed(event);
	}

	/**
	 * Up and down move the series selection and scroll the list just enough to keep it visible.
	 * For example, with 10 visible rows, scroll 0 and a target index of 10, scroll becomes 1. With
	 * no current selection (index -1), down selects index 0 and up also clamps to 0. At either end
	 * the key is still consumed.
	 */
	private boolean moveManufacturingSelection(int keyCode) {
		if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
			if (visibleSeries.isEmpty()) {
				return false;
			}
			int currentIndex = MEMORY.selectedSeries == null ? -1 : visibleSeries.indexOf(MEMORY.selectedSeries);
			int targetIndex = Math.max(0, Math.min(visibleSeries.size() - 1,
					currentIndex + (keyCode == KEY_DOWN ? 1 : -1)));
			if (targetIndex == currentIndex) {
				return true;
			}
			selectSeries(visibleSeries.get(targetIndex));
			int rows = layout.seriesVisibleRows();
			if (targetIndex < MEMORY.manufacturingListScroll) {
				MEMORY.manufacturingListScroll = targetIndex;
			} else if (targetIndex >= MEMORY.manufacturingListScroll + rows) {
				MEMORY.manufacturingListScroll = targetIndex - rows + 1;
			}
			MEMORY.manufacturingListScroll = KnowledgeUiModel.clampScroll(
					MEMORY.manufacturingListScroll, visibleSeries.size(), rows);
			DtcUiSounds.playOpenTick();
			refreshWidgets();
			return true;
		}
		if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
			// Left and right step through the recipes the current filter shows. If the selected
			// recipe is not among them, the current index stays -1 and both directions land on the
			// first recipe.
			List<KnowledgeRecipeGate> recipes = selectedRecipes();
			if (recipes.isEmpty()) {
				return false;
			}
			int currentIndex = -1;
			for (int i = 0; i < recipes.size(); i++) {
				if (recipes.get(i).recipeId().equals(MEMORY.selectedRecipeId)) {
					currentIndex = i;
				}
			}
			int targetIndex = Math.max(0, Math.min(recipes.size() - 1,
					currentIndex + (keyCode == KEY_RIGHT ? 1 : -1)));
			if (targetIndex == currentIndex) {
				return true;
			}
			MEMORY.selectedRecipeId = recipes.get(targetIndex).recipeId();
			MEMORY.recipeDetails = false;
			MEMORY.recipeDetailScroll = 0;
			DtcUiSounds.playOpenTick();
			refreshWidgets();
			return true;
		}
		return false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	boolean isSearchFocused() {
		return search != null && search.isFocused();
	}

	/**
	 * True only on the manufacturing page when the selected recipe id still resolves to a gate of
	 * the selected series.
	 */
	public boolean manufacturingRecipeAvailable() {
		return MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING && selectedGate() != null;
	}

	public boolean manufacturingRecipeDetailsVisible() {
		return manufacturingRecipeAvailable() && MEMORY.recipeDetails;
	}

	/**
	 * Returns null unless the special page is showing a known series. selectedBand is 1-based, and
	 * 0 when the bonus entry is selected. visibleBands comes from the last frame's card hitboxes
	 * without the bonus card, also 1-based, so it shows what the rail actually displayed.
	 */
	public @Nullable SpecialPageSnapshot specialPageSnapshot() {
		SpecialBookUiCatalog.SeriesView series = selectedSpecialSeries();
		return MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS && series != null
				? new SpecialPageSnapshot(
						series.id(),
						MEMORY.specialEntryIndex == 7 ? 0 : MEMORY.specialEntryIndex + 1,
						MEMORY.specialEntryIndex == 7,
						series.completion().learned(),
						series.readCount(),
						series.volumes().stream()
								.map(volume -> new SpecialBandSnapshot(volume.band(), volume.learned(),
										volume.ability().getString()))
								.toList(),
						specialEntryHitboxes.stream().filter(hitbox -> hitbox.index() < 7)
								.map(hitbox -> hitbox.index() + 1).toList())
				: null;
	}

	/**
	 * Paints a drop shadow offset 4 to 5 px, the material surface with a double border, a 21-px
	 * header strip, the toolbar and filter bands, and the panels. The special page draws only the
	 * series and rail panels; drawSpecialDetails paints the third column itself.
	 */
	private void drawShell(GuiGraphicsExtractor graphics) {
		graphics.fill(left + 4, top + 5, left + layout.surfaceWidth() + 5, top + layout.surfaceHeight() + 6, 0x90000000);
		PostApocalypticUiTheme.drawMaterialPanel(graphics, left, top, layout.surfaceWidth(), layout.surfaceHeight(), true);
		graphics.outline(left, top, layout.surfaceWidth(), layout.surfaceHeight(), OUTER_BORDER);
		graphics.outline(left + 1, top + 1, layout.surfaceWidth() - 2, layout.surfaceHeight() - 2, BORDER);
		PostApocalypticUiTheme.drawMaterialPanel(graphics, left + 2, top + 2, layout.surfaceWidth() - 4, 21, false);
		graphics.fill(left + 3, top + 3, left + layout.surfaceWidth() - 3, top + 4, EDGE_LIGHT);
		graphics.fill(left + 2, top + 21, left + layout.surfaceWidth() - 2, top + 23, PANEL_BORDER);

		DtcMenuTabs.drawPageTitle(graphics, font, left, top, DtcMenuTabs.Tab.KNOWLEDGE);

		graphics.fillGradient(left + 4, top + 24, left + layout.surfaceWidth() - 4,
				top + layout.toolbarY() + layout.toolbarHeight() + 2, PANEL_ALT_TOP, PANEL_ALT_BOTTOM);
		graphics.fillGradient(left + 4, top + layout.filterY() - 2, left + layout.surfaceWidth() - 4,
				top + layout.panelY() - 4, 0xe5211f1c, 0xf0121210);
		graphics.fill(left + 4, top + layout.toolbarY() + layout.toolbarHeight() + 1,
				left + layout.surfaceWidth() - 4, top + layout.toolbarY() + layout.toolbarHeight() + 2, PANEL_BORDER);

		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS) {
			drawInsetPanel(graphics, layout.seriesPanelX(), layout.panelY(), layout.seriesPanelWidth(), layout.panelHeight(), false);
			drawInsetPanel(graphics, layout.detailPanelX(), layout.panelY(), layout.detailPanelWidth(), layout.panelHeight(), false);
			drawPanelCaption(graphics, layout.seriesPanelX(), layout.seriesPanelWidth(), "screen.b7_survival.knowledge.column.series");
		} else {
			drawInsetPanel(graphics, layout.seriesPanelX(), layout.panelY(), layout.seriesPanelWidth(), layout.panelHeight(), false);
			drawInsetPanel(graphics, layout.detailPanelX(), layout.panelY(), layout.detailPanelWidth(), layout.panelHeight(), false);
			drawInsetPanel(graphics, layout.recipePanelX(), layout.panelY(), layout.recipePanelWidth(), layout.panelHeight(), true);
			drawPanelCaption(graphics, layout.seriesPanelX(), layout.seriesPanelWidth(), "screen.b7_survival.knowledge.column.series");
			drawPanelCaption(graphics, layout.detailPanelX(), layout.detailPanelWidth(), "screen.b7_survival.knowledge.column.progress");
			drawPanelCaption(graphics, layout.recipePanelX(), layout.recipePanelWidth(), "screen.b7_survival.knowledge.column.recipe");
		}
		drawModernFrameAccents(graphics);
	}

	/**
	 * The magnifier glyph is a 6-px outlined square with a 4x2 handle below and to its right. The
	 * frame outline switches to the accent colour while the box has focus.
	 */
	private void drawSearchSurface(GuiGraphicsExtractor graphics) {
		int searchX = left + layout.searchX();
		int searchY = top + layout.toolbarY();
		int outlineColor = search != null && search.isFocused() ? SIGNAL_BLUE : PANEL_BORDER;
		graphics.fillGradient(searchX, searchY, searchX + layout.searchWidth(), searchY + layout.toolbarHeight(),
				PANEL_ALT_TOP, PANEL_ALT_BOTTOM);
		graphics.outline(searchX, searchY, layout.searchWidth(), layout.toolbarHeight(), outlineColor);
		graphics.outline(searchX + 7, searchY + 6, 6, 6, SIGNAL_BLUE);
		graphics.fill(searchX + 12, searchY + 11, searchX + 16, searchY + 13, SIGNAL_BLUE);
	}

	/**
	 * The manufacturing chip row is split into five equal slots: the four categories and a cycling
	 * filter chip in slot 4. The special page splits the row among its filter values. The hovered
	 * chip index goes to updatePageControlHover.
	 */
	private void drawPageControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		int filterY = top + layout.filterY();
		int hoveredIndex = -1;
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			for (int i = 0; i < KnowledgeCategory.values().length; i++) {
				// categoryColor's exhaustive switch has four cases, so this loop fills slots 0 to
				// 3 and never reaches the filter chip's slot 4.
				KnowledgeCategory category = KnowledgeCategory.values()[i];
				int chipX = left + layout.filterX(i, 5);
				int chipWidth = layout.filterWidth(i, 5);
				int color = categoryColor(category);
				boolean hovered = inside(mouseX, mouseY, chipX, filterY, chipWidth, layout.filterHeight());
				if (hovered) {
					hoveredIndex = i;
				}
				drawChip(graphics, Component.translatable(category.translationKey()), chipX, filterY, chipWidth,
						layout.filterHeight(), MEMORY.category == category, hovered, color);
			}
			int filterChipX = left + layout.filterX(4, 5);
			int filterChipWidth = layout.filterWidth(4, 5);
			boolean hovered = inside(mouseX, mouseY, filterChipX, filterY, filterChipWidth, layout.filterHeight());
			if (hovered) {
				hoveredIndex = 4;
			}
			// The filter chip is always drawn as selected; its label names the active
			// ManufacturingFilter.
			drawChip(graphics, Component.translatable(manufacturingFilterKey()), filterChipX, filterY,
					filterChipWidth, layout.filterHeight(), true, hovered, SIGNAL_BLUE);
		} else {
			KnowledgeUiModel.SpecialFilter[] specialFilters = KnowledgeUiModel.SpecialFilter.values();
			for (int i = 0; i < specialFilters.length; i++) {
				int chipX = left + layout.filterX(i, specialFilters.length);
				int chipWidth = layout.filterWidth(i, specialFilters.length);
				boolean hovered = inside(mouseX, mouseY, chipX, filterY, chipWidth, layout.filterHeight());
				if (hovered) {
					hoveredIndex = 10 + i;
				}
				drawChip(graphics, Component.translatable(specialFilterKey(specialFilters[i])),
						chipX, filterY, chipWidth, layout.filterHeight(),
						MEMORY.specialFilter == specialFilters[i], hovered, SIGNAL_BLUE);
			}
		}
		updatePageControlHover(hoveredIndex);
	}

	/**
	 * The hover tick plays only when the pointer enters a different chip. Leaving all chips stores
	 * -1 silently, so going back to the same chip plays the tick again.
	 */
	private void updatePageControlHover(int hoveredIndex) {
		if (hoveredIndex >= 0 && hoveredIndex != hoveredPageControl) {
			DtcUiSounds.playHoverTick();
		}
		hoveredPageControl = hoveredIndex;
	}

	private void drawManufacturingSeries(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Clamped at draw time because visibleSeries can shrink between frames, for example after
		// tick re-filters the list.
		MEMORY.manufacturingListScroll = KnowledgeUiModel.clampScroll(
				MEMORY.manufacturingListScroll, visibleSeries.size(), layout.seriesVisibleRows());
		int listX = left + layout.seriesPanelX() + 4;
		int firstRowTop = seriesRowTop(layout, top, 0);
		// The scissor clips rows to the list area inside the panel border, so partly visible rows
		// don't spill over the frame.
		graphics.enableScissor(left + layout.seriesPanelX() + 2, firstRowTop - 2,
				left + layout.seriesPanelX() + layout.seriesPanelWidth() - 2,
				top + layout.panelY() + layout.panelHeight() - 2);
		if (visibleSeries.isEmpty()) {
			drawNoResults(graphics, listX, firstRowTop);
		}
		KnowledgeData data = knowledgeData();
		for (int i = 0; i < layout.seriesVisibleRows(); i++) {
			int seriesIndex = MEMORY.manufacturingListScroll + i;
			if (seriesIndex >= visibleSeries.size()) {
				break;
			}
			KnowledgeSeries series = visibleSeries.get(seriesIndex);
			int rowTop = seriesRowTop(layout, top, i);
			boolean selected = series == MEMORY.selectedSeries;
			boolean hovered = inside(mouseX, mouseY, listX, rowTop, layout.seriesPanelWidth() - 9, layout.seriesRowHeight() - 1);
			int accent = categoryColor(series.category());
			drawListRow(graphics, listX, rowTop, selected, hovered, accent);

			// Row icons are scaled up in the full layout; the text column moves from 23 to 25 px
			// to make room.
			float coverScale = layout.compact() ? 1.0F : 1.125F;
			drawScaledItem(graphics, cover(series), listX + 4, rowTop + 2, coverScale);
			int textX = listX + (layout.compact() ? 23 : 25);
			drawFittedOneLine(graphics, Component.translatable(series.translationKey()), textX, rowTop + 3,
					layout.seriesPanelWidth() - (textX - listX) - 9, selected ? TEXT : MUTED);
			MutableComponent progressText = Component.translatable(
					"screen.b7_survival.knowledge.series_progress",
					data.points(series), 100, data.tier(series).number());
			drawFittedOneLine(graphics, progressText, textX, rowTop + layout.seriesRowHeight() - 9,
					layout.seriesPanelWidth() - (textX - listX) - 9,
					data.points(series) == 100 ? HEALTHY : MUTED);
		}
		graphics.disableScissor();
		drawRowScrollbar(graphics, left + layout.seriesPanelX() + layout.seriesPanelWidth() - 5, firstRowTop,
				layout.listViewportHeight(), MEMORY.manufacturingListScroll, visibleSeries.size(), layout.seriesVisibleRows());
	}

	/**
	 * Clears the recipe hitboxes first, so no recipe can be clicked while no series is selected.
	 * The content is drawn shifted up by the scroll offset and clipped to the area above the
	 * action buttons.
	 */
	private void drawManufacturingDetails(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		KnowledgeSeries series = MEMORY.selectedSeries;
		recipeHitboxes = List.of();
		if (series == null) {
			return;
		}
		int panelX = left + layout.detailPanelX();
		int contentTop = top + layout.panelContentY();
		int actionTop = top + layout.actionButtonY() - 3;
		int viewportHeight = actionTop - contentTop;
		MEMORY.manufacturingDetailScroll =
				KnowledgeUiModel.clampPixelScroll(MEMORY.manufacturingDetailScroll, manufacturingContentHeight, viewportHeight);
		int scrolledTop = contentTop - MEMORY.manufacturingDetailScroll;
		int y = scrolledTop + 1;
		int accent = categoryColor(series.category());
		ArrayList<RecipeHitbox> hitboxes = new ArrayList<>();
		graphics.enableScissor(panelX + 2, contentTop, panelX + layout.detailPanelWidth() - 2, actionTop);
		drawFittedOneLine(graphics, Component.translatable(series.translationKey()), panelX + 7, y,
				layout.detailPanelWidth() - 14, TEXT);
		y += 13;
		graphics.fill(panelX + 6, y, panelX + layout.detailPanelWidth() - 6, y + 1, accent);
		y += 7;

		float coverScale = layout.compact() ? 1.65F : 2.35F;
		// Cover plate side in pixels: 16 x 2.35 = 37.6 rounds to 38 in the full layout, and 16 x
		// 1.65 = 26.4 rounds to 26 in the compact one. hoveredItem uses the same scales for the
		// cover's hover area.
		int coverSize = Math.round(16.0F * coverScale);
		drawCoverPlate(graphics, cover(series), panelX + 7, y, coverScale, accent);

		KnowledgeUiModel.ThresholdView threshold = KnowledgeUiModel.threshold(knowledgeData().points(series));
		int barX = panelX + 13 + coverSize;
		int barWidth = layout.detailPanelWidth() - (barX - panelX) - 7;
		drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.expertise",
				threshold.points(), 100), barX, y + 1, barWidth, TEXT);
		graphics.fill(barX, y + 14, barX + barWidth, y + 20, EDGE_SHADOW);
		graphics.fill(barX + 1, y + 15, barX + barWidth - 1, y + 19, 0xff282723);
		// Fills a share of the bar's inner width proportional to points out of 100. A 102-px bar
		// at 50 points fills round(100 x 50 / 100) = 50 px.
		graphics.fill(barX + 1, y + 15, barX + 1 + Math.round(((float) (barWidth - 2) * threshold.points()) / 100.0F),
				y + 19, accent);
		drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.current_tier",
				threshold.tier().number()), barX, y + 24, barWidth, SIGNAL_BLUE);
		if (threshold.complete()) {
			drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.complete"),
					barX, y + 35, barWidth, HEALTHY);
		} else {
			drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.next_compact",
					threshold.nextTier().number(), threshold.nextTier().minimumPoints(),
					threshold.remainingPoints()), barX, y + 35, barWidth, MUTED);
		}

		// Moves past the cover and bar block by at least 48 px, so the four text lines beside a
		// small compact cover still fit.
		y += Math.max(coverSize + 5, 48);
		y = drawMilestones(graphics, panelX + 7, y, layout.detailPanelWidth() - 14) + 7;
		y = drawNextUnlocks(graphics, panelX, y, series) + 7;
		graphics.fill(panelX + 6, y, panelX + layout.detailPanelWidth() - 6, y + 1, PANEL_BORDER);
		y += 7;
		y = drawSectionLabel(graphics, Component.translatable("screen.b7_survival.knowledge.recipes"),
				panelX + 7, y, layout.detailPanelWidth() - 14) + 4;
		List<KnowledgeRecipeGate> recipes = selectedRecipes();
		// Before the catalog is synchronized with the server the recipe list can't be trusted, so
		// a waiting message is shown in place of the "no recipes" note.
		if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.awaiting_catalog"),
					panelX + 7, y, layout.detailPanelWidth() - 14, MUTED);
		} else if (recipes.isEmpty()) {
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.no_recipes"),
					panelX + 7, y, layout.detailPanelWidth() - 14, MUTED);
		}

		int rowHeight = layout.compact() ? 17 : 22;
		for (KnowledgeRecipeGate gate : recipes) {
			boolean selected = gate.recipeId().equals(MEMORY.selectedRecipeId);
			boolean hovered = inside(mouseX, mouseY, panelX + 5, y, layout.detailPanelWidth() - 10, rowHeight);
			graphics.fillGradient(panelX + 5, y, panelX + layout.detailPanelWidth() - 5, y + rowHeight,
					selected ? 0xff413e37 : PANEL_ALT_TOP, selected ? 0xff252420 : PANEL_ALT_BOTTOM);
			graphics.outline(panelX + 5, y, layout.detailPanelWidth() - 10, rowHeight,
					selected || hovered ? SIGNAL_BLUE : PANEL_BORDER);
			ItemStack preview = preview(gate);
			drawScaledItem(graphics, preview, panelX + 8, y + (layout.compact() ? 1 : 3), layout.compact() ? 0.8F : 1.0F);
			int textX = panelX + (layout.compact() ? 23 : 28);
			// Gates that support the quality view show a quality badge; others show "T" followed
			// by the required tier number. The badge is green when the tier is reached and red
			// when it isn't.
			Component badge = KnowledgeCraftingQualityView.supports(gate)
					? KnowledgeCraftingQualityPresentation.badge(
							gate, knowledgeData().points(gate.series()))
					: Component.literal("T" + gate.requiredTier().number());
			// The badge is right-aligned 8 px from the panel edge, and the output name gets
			// whatever is left, but never less than 12 px.
			int badgeX = panelX + layout.detailPanelWidth() - 8 - font.width(badge);
			drawFittedOneLine(graphics, outputName(gate, preview), textX, y + (rowHeight - 8) / 2,
					Math.max(12, badgeX - textX - 5), selected ? TEXT : MUTED);
			graphics.text(font, badge, badgeX,
					y + (rowHeight - 8) / 2, tierAvailable(gate) ? HEALTHY : LOCKED, false);
			// Only rows that overlap the viewport get a hitbox. The clip bounds are stored with
			// it, so a half-hidden row responds only in its visible part.
			if (y + rowHeight > contentTop && y < actionTop) {
				hitboxes.add(new RecipeHitbox(gate, panelX + 5, y, layout.detailPanelWidth() - 10, rowHeight, contentTop, actionTop));
			}
			y += rowHeight + 3;
		}
		y += 3;
		graphics.fill(panelX + 6, y, panelX + layout.detailPanelWidth() - 6, y + 1, PANEL_BORDER);
		y += 7;
		y = drawSectionLabel(graphics, Component.translatable("screen.b7_survival.knowledge.field_notes"),
				panelX + 7, y, layout.detailPanelWidth() - 14) + 3;
		y = drawWrapped(graphics, Component.translatable(series.descriptionTranslationKey()),
				panelX + 7, y, layout.detailPanelWidth() - 14, MUTED) + 3;
		// Total drawn height plus 2, but at least the viewport height, so clampPixelScroll on the
		// next frame or scroll allows no overscroll.
		manufacturingContentHeight = Math.max(viewportHeight, y - scrolledTop + 2);
		recipeHitboxes = List.copyOf(hitboxes);
		graphics.disableScissor();
		drawPixelScrollbar(graphics, panelX + 2, panelX + layout.detailPanelWidth() - 4, contentTop,
				viewportHeight, MEMORY.manufacturingDetailScroll, manufacturingContentHeight, viewportHeight);
	}

	/**
	 * Lists the next unlocks of the selected series taken from every gate of the series, ignoring
	 * the list filter. It returns the y below the last line drawn.
	 */
	private int drawNextUnlocks(GuiGraphicsExtractor graphics, int panelX, int y, KnowledgeSeries series) {
		y = drawSectionLabel(graphics, Component.translatable("screen.b7_survival.knowledge.next_unlocks"),
				panelX + 7, y, layout.detailPanelWidth() - 14) + 2;
		if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
			return drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.awaiting_catalog"),
					panelX + 7, y, layout.detailPanelWidth() - 14, MUTED);
		}
		int points = knowledgeData().points(series);
		List<KnowledgeRecipeGate> unlocks = KnowledgeArchivePresentation.nextUnlocks(
				allSelectedRecipes, points, KnowledgeRecipeGate::requiredPoints);
		if (unlocks.isEmpty()) {
			return drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.no_next_unlocks"),
					panelX + 7, y, layout.detailPanelWidth() - 14, MUTED);
		}
		// The first unlock's requirement is the target shown; the remaining points are floored at
		// 0.
		int nextRequired = unlocks.getFirst().requiredPoints();
		y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.next_unlock_points",
				nextRequired, Math.max(0, nextRequired - points)), panelX + 7, y,
				layout.detailPanelWidth() - 14, MUTED) + 3;
		for (KnowledgeRecipeGate gate : unlocks) {
			y = drawWrapped(graphics, outputName(gate, preview(gate)), panelX + 10, y,
					layout.detailPanelWidth() - 17, TEXT) + 3;
		}
		return y;
	}

	/**
	 * With no selected gate it only prints a prompt and still records the content height and
	 * scrollbar. Otherwise it draws the output, tier, quality lines, station, materials, a
	 * readiness line and, when expanded, the technical details.
	 */
	private void drawRecipeDetails(GuiGraphicsExtractor graphics) {
		KnowledgeRecipeGate gate = selectedGate();
		int panelX = left + layout.recipePanelX();
		int contentTop = top + layout.panelContentY();
		int actionTop = top + layout.actionButtonY() - 3;
		int viewportHeight = actionTop - contentTop;
		MEMORY.recipeDetailScroll = KnowledgeUiModel.clampPixelScroll(
				MEMORY.recipeDetailScroll, recipeContentHeight, viewportHeight);
		int scrolledTop = contentTop - MEMORY.recipeDetailScroll;
		int y = scrolledTop + 2;
		graphics.enableScissor(panelX + 2, contentTop, panelX + layout.recipePanelWidth() - 2, actionTop);
		if (gate == null) {
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.select_recipe"),
					panelX + 8, y + 4, layout.recipePanelWidth() - 16, MUTED);
			recipeContentHeight = Math.max(viewportHeight, y - scrolledTop + 2);
			graphics.disableScissor();
			drawPixelScrollbar(graphics, panelX + 2, panelX + layout.recipePanelWidth() - 4, contentTop,
					viewportHeight, MEMORY.recipeDetailScroll, recipeContentHeight, viewportHeight);
			return;
		}

		ItemStack preview = preview(gate);
		// These scales and the +8/+2 offsets must match hoveredRecipePreview, which rebuilds the
		// icon's hover rectangle without drawing it.
		float iconScale = layout.compact() ? 1.55F : 2.35F;
		int iconSize = preview.isEmpty() ? 0 : Math.round(16.0F * iconScale);
		if (!preview.isEmpty()) {
			drawCoverPlate(graphics, preview, panelX + 8, y, iconScale, SIGNAL_BLUE);
		}
		int textX = preview.isEmpty() ? panelX + 8 : panelX + 14 + iconSize;
		int textWidth = layout.recipePanelWidth() - (textX - panelX) - 8;
		int nameBottom = drawWrapped(graphics, outputName(gate, preview), textX, y + 1, textWidth, TEXT);
		int tierBottom = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.required_tier",
				gate.requiredTier().number(), gate.requiredPoints()), textX, nameBottom + 2, textWidth,
				tierAvailable(gate) ? HEALTHY : LOCKED);
		// Without a preview the text runs from the left edge. With one, y moves past whichever is
		// taller: the icon plus 5 px, or the name and tier text.
		y = preview.isEmpty() ? tierBottom : Math.max(y + iconSize + 5, tierBottom);

		for (Component line : KnowledgeCraftingQualityPresentation.lines(
				gate, knowledgeData().points(gate.series()))) {
			y = drawWrapped(graphics, line, panelX + 8, y + 2, layout.recipePanelWidth() - 16, SIGNAL_BLUE) + 2;
		}

		graphics.fill(panelX + 7, y, panelX + layout.recipePanelWidth() - 7, y + 1, PANEL_BORDER);
		y += 7;
		y = drawSectionLabel(graphics, Component.translatable("screen.b7_survival.knowledge.station_label"),
				panelX + 8, y, layout.recipePanelWidth() - 16) + 1;
		y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.required_tier",
				gate.requiredTier().number(), gate.requiredPoints()), panelX + 8, y, layout.recipePanelWidth() - 16,
				tierAvailable(gate) ? HEALTHY : LOCKED) + 2;
		y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.station",
				Component.translatable(gate.stationTranslationKey())), panelX + 8, y,
				layout.recipePanelWidth() - 16, MUTED) + 6;

		if (gate.materials().isEmpty()) {
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.materials_not_catalogued"),
					panelX + 8, y, layout.recipePanelWidth() - 16, SIGNAL_BLUE) + 3;
		} else {
			y = drawSectionLabel(graphics, Component.translatable("screen.b7_survival.knowledge.materials"),
					panelX + 8, y, layout.recipePanelWidth() - 16) + 2;
			for (KnowledgeMaterialRequirement material : gate.materials()) {
				// Each material line shows the required count and how many the player's inventory
				// holds; it turns green once the held count reaches the requirement.
				int available = availableMaterialCount(material);
				MutableComponent materialText = Component.translatable(
						"screen.b7_survival.knowledge.material_entry", material.count(),
						materialName(material), available, material.count());
				y = drawWrapped(graphics, materialText, panelX + 10, y, layout.recipePanelWidth() - 20,
						available >= material.count() ? HEALTHY : LOCKED) + 3;
			}
			y += 2;
		}

		boolean tierOk = tierAvailable(gate);
		boolean hasMaterials = !gate.materials().isEmpty();
		boolean materialsOk = hasMaterials && materialsAvailable(gate);
		// Picks one of four readiness messages: tier missing; tier reached but no material list;
		// materials ready; or materials short. Both material messages leave the station unchecked.
		MutableComponent requirementText = Component.translatable(
				!tierOk ? "screen.b7_survival.knowledge.requirements_missing"
						: !hasMaterials ? "screen.b7_survival.knowledge.requirements_unverified"
						: materialsOk ? "screen.b7_survival.knowledge.materials_ready_station_unknown" :
						"screen.b7_survival.knowledge.materials_missing_station_unknown");
		y = drawWrapped(graphics, requirementText, panelX + 8, y, layout.recipePanelWidth() - 16,
				tierOk && (!hasMaterials || materialsOk) ? hasMaterials ? HEALTHY : SIGNAL_BLUE : LOCKED) + 6;

		if (MEMORY.recipeDetails) {
			graphics.fill(panelX + 7, y, panelX + layout.recipePanelWidth() - 7, y + 1, PANEL_BORDER);
			y += 7;
			y = drawSectionLabel(graphics, Component.translatable("screen.b7_survival.knowledge.requirements"),
					panelX + 8, y, layout.recipePanelWidth() - 16) + 2;
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.recipe_id",
					gate.recipeId().toString()), panelX + 8, y, layout.recipePanelWidth() - 16, MUTED) + 3;
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.model_id",
					gate.modelId().toString()), panelX + 8, y, layout.recipePanelWidth() - 16, MUTED) + 3;
			if (!hasDirectPreview(gate)) {
				y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.variant_preview_unavailable"),
						panelX + 8, y, layout.recipePanelWidth() - 16, SIGNAL_BLUE) + 3;
			}
			// Points are read from the selected series here, whereas tierAvailable reads them from
			// the gate's own series.
			int knowledge = MEMORY.selectedSeries == null ? 0 : knowledgeData().points(MEMORY.selectedSeries);
			int missing = gate.missingPoints(knowledge);
			MutableComponent knowledgeText = missing == 0
					? Component.translatable("screen.b7_survival.knowledge.knowledge_met", gate.requiredPoints())
					: Component.translatable("screen.b7_survival.knowledge.knowledge_missing", missing, gate.requiredPoints());
			y = drawWrapped(graphics, knowledgeText, panelX + 8, y, layout.recipePanelWidth() - 16,
					missing == 0 ? HEALTHY : LOCKED) + 3;
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.recipe_station_material_note"),
					panelX + 8, y, layout.recipePanelWidth() - 16, MUTED);
		} else {
			y = drawWrapped(graphics, Component.translatable("screen.b7_survival.knowledge.open_details_hint"),
					panelX + 8, y, layout.recipePanelWidth() - 16, MUTED);
		}
		recipeContentHeight = Math.max(viewportHeight, y - scrolledTop + 2);
		graphics.disableScissor();
		drawPixelScrollbar(graphics, panelX + 2, panelX + layout.recipePanelWidth() - 4, contentTop,
				viewportHeight, MEMORY.recipeDetailScroll, recipeContentHeight, viewportHeight);
	}

	/**
	 * Same row geometry as the manufacturing list, but each drawn row also gets a hitbox that the
	 * next click uses to select the series.
	 */
	private void drawSpecialSeries(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		ArrayList<SpecialSeriesHitbox> hitboxes = new ArrayList<>();
		MEMORY.specialListScroll = KnowledgeUiModel.clampScroll(
				MEMORY.specialListScroll, visibleSpecialSeries.size(), layout.seriesVisibleRows());
		int listX = left + layout.seriesPanelX() + 4;
		int firstRowTop = seriesRowTop(layout, top, 0);
		graphics.enableScissor(left + layout.seriesPanelX() + 2, firstRowTop - 2,
				left + layout.seriesPanelX() + layout.seriesPanelWidth() - 2,
				top + layout.panelY() + layout.panelHeight() - 2);
		if (visibleSpecialSeries.isEmpty()) {
			drawNoResults(graphics, listX, firstRowTop);
		}
		for (int i = 0; i < layout.seriesVisibleRows(); i++) {
			int seriesIndex = MEMORY.specialListScroll + i;
			if (seriesIndex >= visibleSpecialSeries.size()) {
				break;
			}
			SpecialBookUiCatalog.SeriesView series = visibleSpecialSeries.get(seriesIndex);
			int rowTop = seriesRowTop(layout, top, i);
			boolean selected = series.id().equals(MEMORY.specialSeriesId);
			boolean hovered = inside(mouseX, mouseY, listX, rowTop, layout.seriesPanelWidth() - 9, layout.seriesRowHeight() - 1);
			drawListRow(graphics, listX, rowTop, selected, hovered, SIGNAL_BLUE);
			drawScaledItem(graphics, series.cover(), listX + 4, rowTop + 2, 1.0F);
			drawFittedOneLine(graphics, series.name(), listX + 23, rowTop + 2, layout.seriesPanelWidth() - 35,
					selected ? TEXT : MUTED);
			drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.special.series_progress",
					series.readCount(), 7), listX + 23, rowTop + layout.seriesRowHeight() - 9,
					layout.seriesPanelWidth() - 35, series.readCount() == 7 ? HEALTHY : MUTED);
			hitboxes.add(new SpecialSeriesHitbox(series, listX, rowTop, layout.seriesPanelWidth() - 9, layout.seriesRowHeight() - 1));
		}
		graphics.disableScissor();
		specialSeriesHitboxes = List.copyOf(hitboxes);
		drawRowScrollbar(graphics, left + layout.seriesPanelX() + layout.seriesPanelWidth() - 5,
				firstRowTop, layout.listViewportHeight(), MEMORY.specialListScroll, visibleSpecialSeries.size(),
				layout.seriesVisibleRows());
	}

	/**
	 * Built again from the current layout on each call, so it always follows the latest resize.
	 */
	private SpecialPageLayout specialPageLayout() {
		return SpecialPageLayout.from(layout);
	}

	public static SpecialPageLayout specialLayoutForViewport(int viewWidth, int viewHeight) {
		return SpecialPageLayout.from(ArchiveLayout.forViewport(viewWidth, viewHeight, true));
	}

	/**
	 * Draws the visible window of volume cards, then the bonus card below them with hitbox index
	 * 7, then the prev/next chevrons when fewer than seven cards fit. With no selected series it
	 * returns after clearing the hitboxes, so no card is clickable.
	 */
	private void drawSpecialVolumes(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		SpecialBookUiCatalog.SeriesView series = selectedSpecialSeries();
		specialEntryHitboxes = List.of();
		if (series == null) {
			return;
		}
		SpecialPageLayout specialLayout = specialPageLayout();
		drawFittedOneLine(graphics, series.name(), left + specialLayout.cardsX() + 6,
				top + layout.panelY() + 5, specialLayout.cardsWidth() - 12, TEXT);
		drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.special.series_progress",
				series.readCount(), 7), left + specialLayout.cardsX() + 6, top + layout.panelY() + 16,
				specialLayout.cardsWidth() - 12, series.readCount() == 7 ? HEALTHY : MUTED);
		MEMORY.specialCardScroll = specialLayout.clampCardScroll(MEMORY.specialCardScroll);
		ArrayList<SpecialEntryHitbox> hitboxes = new ArrayList<>();
		for (int i = 0; i < specialLayout.visibleCards(); i++) {
			int volumeIndex = MEMORY.specialCardScroll + i;
			if (volumeIndex >= series.volumes().size()) {
				break;
			}
			SpecialBookUiCatalog.EntryView entry = series.volumes().get(volumeIndex);
			int cardX = left + specialLayout.cardX(i);
			int cardY = top + specialLayout.cardY(i);
			drawSpecialCard(graphics, entry, volumeIndex, cardX, cardY,
					specialLayout.cardWidth(), specialLayout.cardHeight(), mouseX, mouseY);
			hitboxes.add(new SpecialEntryHitbox(volumeIndex, cardX, cardY,
					specialLayout.cardWidth(), specialLayout.cardHeight()));
		}
		int bonusX = left + specialLayout.cardsX();
		int bonusY = top + specialLayout.bonusY();
		boolean bonusSelected = MEMORY.specialEntryIndex == 7;
		boolean bonusHovered = inside(mouseX, mouseY, bonusX, bonusY, specialLayout.cardsWidth(), specialLayout.bonusHeight());
		graphics.fillGradient(bonusX, bonusY, bonusX + specialLayout.cardsWidth(), bonusY + specialLayout.bonusHeight(),
				series.completion().learned() ? 0xff23362c : PANEL_ALT_TOP, PANEL_ALT_BOTTOM);
		graphics.outline(bonusX, bonusY, specialLayout.cardsWidth(), specialLayout.bonusHeight(),
				bonusSelected || bonusHovered ? SIGNAL_BLUE : series.completion().learned()
				? HEALTHY : PANEL_BORDER);
		// When chevrons are drawn inside the bonus card, its text is inset 18 px on both sides so
		// it stays clear of the 14-px buttons at +3 and width - 17.
		int textInset = specialLayout.visibleCards() < 7 ? 18 : 0;
		drawFittedOneLine(graphics,
				Component.translatable("screen.b7_survival.knowledge.special.collection_card",
						series.completion().ability()), bonusX + 6 + textInset, bonusY + 3,
				specialLayout.cardsWidth() - 12 - textInset * 2, TEXT);
		drawFittedOneLine(graphics, Component.translatable(series.completion().learned()
				? "screen.b7_survival.knowledge.special.bonus_unlocked"
				: "screen.b7_survival.knowledge.special.bonus_needs_all"),
				bonusX + 6 + textInset, bonusY + 14,
				specialLayout.cardsWidth() - 12 - textInset * 2, series.completion().learned() ? HEALTHY : LOCKED);
		hitboxes.add(new SpecialEntryHitbox(7, bonusX, bonusY, specialLayout.cardsWidth(), specialLayout.bonusHeight()));
		int navigationY = top + specialLayout.navigationY();
		if (specialLayout.visibleCards() < 7) {
			int previousX = left + specialLayout.cardsX() + 3;
			boolean previousHovered = inside(mouseX, mouseY, previousX, navigationY, 14, 14);
			boolean previousEnabled = MEMORY.specialCardScroll > 0;
			drawChip(graphics, Component.empty(), previousX, navigationY, 14, 14, false,
					previousHovered, previousEnabled ? SIGNAL_BLUE : PANEL_BORDER);
			drawCardChevron(graphics, previousX + 7, navigationY + 7, false,
					previousEnabled ? SIGNAL_BLUE : MUTED);
			int nextX = left + specialLayout.cardsX() + specialLayout.cardsWidth() - 17;
			boolean nextHovered = inside(mouseX, mouseY, nextX, navigationY, 14, 14);
			// The rail can go forward while fewer than seven minus the visible number of cards lie
			// above the window. With 4 visible cards the highest scroll is 3.
			boolean nextEnabled = MEMORY.specialCardScroll < SPECIAL_VOLUME_COUNT - specialLayout.visibleCards();
			drawChip(graphics, Component.empty(), nextX, navigationY, 14, 14, false,
					nextHovered, nextEnabled ? SIGNAL_BLUE : PANEL_BORDER);
			drawCardChevron(graphics, nextX + 7, navigationY + 7, true,
					nextEnabled ? SIGNAL_BLUE : MUTED);
			// Index 0 is the previous chevron and 1 the next; disabled chevrons never count as
			// hovered, so they play no hover tick.
			int hoverIndex = previousEnabled && previousHovered ? 0
					: nextEnabled && nextHovered ? 1 : -1;
			if (hoverIndex >= 0 && hoverIndex != hoveredCardNavigation) {
				DtcUiSounds.playHoverTick();
			}
			hoveredCardNavigation = hoverIndex;
		} else {
			hoveredCardNavigation = -1;
		}
		specialEntryHitboxes = List.copyOf(hitboxes);
	}

	/**
	 * Draws a small arrowhead from three 2-px-wide rectangles around the centre point; forward
	 * points right, otherwise left.
	 */
	private static void drawCardChevron(GuiGraphicsExtractor graphics, int centerX, int centerY,
			boolean forward, int color) {
		if (forward) {
			graphics.fill(centerX - 1, centerY - 4, centerX + 1, centerY - 2, color);
			graphics.fill(centerX, centerY - 2, centerX + 2, centerY + 2, color);
			graphics.fill(centerX - 1, centerY + 2, centerX + 1, centerY + 4, color);
		} else {
			graphics.fill(centerX - 1, centerY - 2, centerX + 1, centerY + 2, color);
			graphics.fill(centerX, centerY - 4, centerX + 2, centerY - 2, color);
			graphics.fill(centerX, centerY + 2, centerX + 2, centerY + 4, color);
		}
	}

	/**
	 * The card background is tinted when the volume is read, and a status strip along the bottom
	 * edge shows read or missing. A second inner outline marks the selected card.
	 */
	private void drawSpecialCard(GuiGraphicsExtractor graphics, SpecialBookUiCatalog.EntryView entry,
			int index, int x, int y, int width, int height, int mouseX, int mouseY) {
		boolean selected = MEMORY.specialEntryIndex == index;
		boolean hovered = inside(mouseX, mouseY, x, y, width, height);
		int statusColor = entry.learned() ? HEALTHY : LOCKED;
		graphics.fillGradient(x, y, x + width, y + height, entry.learned() ? 0xff26392e : 0xff2a2925, PANEL_ALT_BOTTOM);
		graphics.outline(x, y, width, height, selected || hovered ? SIGNAL_BLUE : PANEL_BORDER);
		if (selected) {
			graphics.outline(x + 1, y + 1, width - 2, height - 2, SIGNAL_BLUE);
		}
		graphics.fill(x + 3, y + height - 3, x + width - 3, y + height - 1, statusColor);
		// Icons grow to 20 px on cards at least 25 px tall. The status label is capped at 55 px
		// and the band label gets what remains.
		float iconScale = height >= 25 ? 1.25F : 1.0F;
		int iconSize = Math.round(16.0F * iconScale);
		drawScaledItem(graphics, entry.cover(), x + 4, y + Math.max(2, (height - iconSize) / 2), iconScale);
		MutableComponent statusText = Component.translatable(entry.learned()
				? "screen.b7_survival.knowledge.special.card_read"
				: "screen.b7_survival.knowledge.special.card_missing");
		int statusWidth = Math.min(55, font.width(statusText));
		drawFittedOneLine(graphics, Component.translatable("screen.b7_survival.knowledge.special.band_card",
				entry.band()), x + iconSize + 9, y + (height < 25 ? 2 : 3),
				width - iconSize - statusWidth - 20, MUTED);
		drawFittedOneLine(graphics, statusText, x + width - statusWidth - 6,
				y + (height < 25 ? 2 : 3), statusWidth, statusColor);
		drawFittedOneLine(graphics, entry.ability(), x + iconSize + 9,
				y + (height < 25 ? 11 : 14), width - iconSize - 15, TEXT);
	}

	/**
	 * The chevrons lie inside the bonus card's area, since navigationY is centred in it. They are
	 * therefore tested before the entry hitboxes, so a chevron click pages the rail instead of
	 * selecting the bonus. Disabled chevrons don't catch clicks.
	 */
	private boolean clickSpecialSeriesPage(int mouseX, int mouseY) {
		SpecialPageLayout specialLayout = specialPageLayout();
		int navigationY = top + specialLayout.navigationY();
		if (specialLayout.visibleCards() < 7) {
			if (MEMORY.specialCardScroll > 0 && inside(mouseX, mouseY,
					left + specialLayout.cardsX() + 3, navigationY, 14, 14)) {
				DtcUiSounds.playOpenTick();
				MEMORY.specialCardScroll = specialLayout.clampCardScroll(MEMORY.specialCardScroll - 1);
				return true;
			}
			int nextX = left + specialLayout.cardsX() + specialLayout.cardsWidth() - 17;
			if (MEMORY.specialCardScroll < SPECIAL_VOLUME_COUNT - specialLayout.visibleCards()
					&& inside(mouseX, mouseY, nextX, navigationY, 14, 14)) {
				DtcUiSounds.playOpenTick();
				MEMORY.specialCardScroll = specialLayout.clampCardScroll(MEMORY.specialCardScroll + 1);
				return true;
			}
		}
		for (SpecialEntryHitbox hitbox : specialEntryHitboxes) {
			if (hitbox.contains(mouseX, mouseY)) {
				DtcUiSounds.playOpenTick();
				selectSpecialEntry(hitbox.index());
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops focus from the search box and the screen, so the following arrow keys reach keyPressed
	 * instead of a widget. The index is clamped to 0..7, the detail panel scrolls back to the top,
	 * and the rail moves to reveal a volume card; the bonus index only re-clamps the rail.
	 */
	private void selectSpecialEntry(int index) {
		if (search != null) {
			search.setFocused(false);
		}
		setFocused(null);
		MEMORY.specialEntryIndex = Math.max(0, Math.min(7, index));
		MEMORY.specialDetailScroll = 0;
		MEMORY.specialCardScroll = specialPageLayout().revealCard(MEMORY.specialCardScroll, MEMORY.specialEntryIndex);
	}

	/**
	 * The detail panel occupies the recipe column. Title and status stay fixed at the top; the
	 * fields below start 33 px down and scroll inside a scissor. Timing and server values are left
	 * out when they are blank.
	 */
	private void drawSpecialDetails(GuiGraphicsExtractor graphics) {
		SpecialBookUiCatalog.SeriesView series = selectedSpecialSeries();
		SpecialBookUiCatalog.EntryView entry = selectedSpecialEntry(series);
		if (series == null || entry == null) {
			return;
		}
		SpecialPageLayout specialLayout = specialPageLayout();
		int panelX = left + specialLayout.detailX();
		int panelY = top + specialLayout.detailY();
		int panelBottom = panelY + specialLayout.detailHeight();
		drawInsetPanel(graphics, specialLayout.detailX(), specialLayout.detailY(),
				specialLayout.detailWidth(), specialLayout.detailHeight(), true);
		drawFittedOneLine(graphics, entry.title(), panelX + 8, panelY + 6, specialLayout.detailWidth() - 16, TEXT);
		drawFittedOneLine(graphics, Component.translatable(entry.learned()
				? entry.completion() ? "screen.b7_survival.knowledge.special.bonus_unlocked"
				: "screen.b7_survival.knowledge.special.card_read"
				: "screen.b7_survival.knowledge.special.card_missing"),
				panelX + 8, panelY + 17, specialLayout.detailWidth() - 16,
				entry.learned() ? HEALTHY : LOCKED);
		graphics.fill(panelX + 5, panelY + 29, panelX + specialLayout.detailWidth() - 5,
				panelY + 30, PANEL_BORDER);
		int contentTop = panelY + 33;
		int viewportHeight = specialLayout.detailViewportHeight();
		MEMORY.specialDetailScroll = KnowledgeUiModel.clampPixelScroll(
				MEMORY.specialDetailScroll, specialDetailContentHeight, viewportHeight);
		int scrolledTop = contentTop - MEMORY.specialDetailScroll;
		int y = scrolledTop + 1;
		graphics.enableScissor(panelX + 3, contentTop, panelX + specialLayout.detailWidth() - 3, panelBottom - 3);
		y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.ability", entry.ability(), panelX, y, SIGNAL_BLUE);
		y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.effect", entry.effect(), panelX, y, TEXT);
		y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.applies_to", entry.appliesTo(), panelX, y, MUTED);
		y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.prerequisite", entry.prerequisite(), panelX, y, MUTED);
		if (!entry.timing().getString().isBlank()) {
			y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.timing", entry.timing(), panelX, y, MUTED);
		}
		if (!entry.serverValues().getString().isBlank()) {
			y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.server_values",
					entry.serverValues(), panelX, y, MUTED);
		}
		// Three runtime states: unread; read and integrated (green); read but not integrated
		// (red).
		MutableComponent runtimeText = Component.translatable(!entry.learned()
				? "screen.b7_survival.knowledge.special.runtime_unread"
				: entry.integrated() ? "screen.b7_survival.knowledge.special.runtime_active"
				: "screen.b7_survival.knowledge.special.runtime_blocked");
		y = drawSpecialField(graphics, "screen.b7_survival.knowledge.special.runtime", runtimeText, panelX, y,
				entry.learned() && entry.integrated() ? HEALTHY : LOCKED);
		y = drawCallout(graphics, entry.worldText(), panelX + 8, y + 2, specialLayout.detailWidth() - 20) + 4;
		specialDetailContentHeight = Math.max(viewportHeight, y - scrolledTop + 2);
		graphics.disableScissor();
		drawPixelScrollbar(graphics, panelX + 3, panelX + specialLayout.detailWidth() - 5, contentTop,
				viewportHeight, MEMORY.specialDetailScroll, specialDetailContentHeight, viewportHeight);
	}

	/**
	 * Draws a marker bar, the field caption, and the value wrapped to the detail panel width minus
	 * 24 px, then returns the y 7 px below the value. x is the panel's left edge, not the text
	 * position.
	 */
	private int drawSpecialField(GuiGraphicsExtractor graphics, String key, Component value, int x, int y, int color) {
		int valueWidth = specialPageLayout().detailWidth();
		graphics.fill(x + 8, y + 1, x + 10, y + 9, SIGNAL_BLUE);
		drawFittedOneLine(graphics, Component.translatable(key), x + 14, y, valueWidth - 24, SIGNAL_BLUE);
		y += 12;
		y = drawWrapped(graphics, value, x + 14, y, valueWidth - 24, color) + 7;
		return y;
	}

	/**
	 * Clicking the selected category clears it (null shows every category). The slot-4 chip steps
	 * through ManufacturingFilter values in declaration order and wraps from the last back to the
	 * first.
	 */
	private boolean clickManufacturingControl(int mouseX, int mouseY) {
		int filterY = top + layout.filterY();
		for (int i = 0; i < KnowledgeCategory.values().length; i++) {
			int chipX = left + layout.filterX(i, 5);
			int chipWidth = layout.filterWidth(i, 5);
			if (inside(mouseX, mouseY, chipX, filterY, chipWidth, layout.filterHeight())) {
				DtcUiSounds.playOpenTick();
				KnowledgeCategory category = KnowledgeCategory.values()[i];
				MEMORY.category = MEMORY.category == category ? null : category;
				filterChanged();
				return true;
			}
		}
		int chipX = left + layout.filterX(4, 5);
		int chipWidth = layout.filterWidth(4, 5);
		if (inside(mouseX, mouseY, chipX, filterY, chipWidth, layout.filterHeight())) {
			DtcUiSounds.playOpenTick();
			KnowledgeUiModel.ManufacturingFilter[] filters = KnowledgeUiModel.ManufacturingFilter.values();
			MEMORY.manufacturingFilter =
					filters[(MEMORY.manufacturingFilter.ordinal() + 1) % filters.length];
			filterChanged();
			return true;
		}
		return false;
	}

	/**
	 * Special filters are chosen directly, one chip per value; picking the current one again still
	 * resets the list.
	 */
	private boolean clickSpecialControl(int mouseX, int mouseY) {
		KnowledgeUiModel.SpecialFilter[] filters = KnowledgeUiModel.SpecialFilter.values();
		for (int i = 0; i < filters.length; i++) {
			int chipX = left + layout.filterX(i, filters.length);
			int chipWidth = layout.filterWidth(i, filters.length);
			if (inside(mouseX, mouseY, chipX, top + layout.filterY(), chipWidth, layout.filterHeight())) {
				DtcUiSounds.playOpenTick();
				MEMORY.specialFilter = filters[i];
				filterChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * The query is saved before the page flag changes, because saveCurrentQuery files the box text
	 * under the current page. The box then shows the new page's query with changingPage raised,
	 * and the new page is re-filtered. When the screen is narrower than the minimum surface plus
	 * margins, the widgets are rebuilt and initContent runs again for the new page.
	 */
	private void switchPage(KnowledgeUiModel.ArchivePage page) {
		if (MEMORY.page == page) {
			return;
		}
		saveCurrentQuery();
		MEMORY.page = page;
		changingPage = true;
		if (search != null) {
			search.setValue(currentQuery());
		}
		changingPage = false;
		if (page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			rebuildManufacturingFilter();
			refreshManufacturingSelection();
		} else {
			allSpecialSeries = SpecialBookUiCatalog.series(minecraft);
			rebuildSpecialFilter();
			refreshSpecialSelection();
		}
		refreshWidgets();
		if (width < MIN_SURFACE_WIDTH + VIEWPORT_MARGIN * 2) {
			rebuildWidgets();
		}
	}

	/**
	 * On the special page a new query also resets the stored series id, so refreshSpecialSelection
	 * picks the selection again from the newly filtered list.
	 */
	private void searchChanged(String text) {
		if (changingPage) {
			return;
		}
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			MEMORY.manufacturingQuery = text;
			rebuildManufacturingFilter();
			refreshManufacturingSelection();
		} else {
			MEMORY.specialQuery = text;
			MEMORY.specialSeriesId = "";
			rebuildSpecialFilter();
			refreshSpecialSelection();
		}
	}

	/**
	 * A filter change scrolls the active list back to the top. On the special page the series
	 * selection is also reset and chosen again from the new results.
	 */
	private void filterChanged() {
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			MEMORY.manufacturingListScroll = 0;
			MEMORY.manufacturingDetailScroll = 0;
			rebuildManufacturingFilter();
			refreshManufacturingSelection();
		} else {
			MEMORY.specialListScroll = 0;
			MEMORY.specialSeriesId = "";
			rebuildSpecialFilter();
			refreshSpecialSelection();
		}
	}

	/**
	 * The category filter goes through KnowledgeUiModel with an empty query; text matching happens
	 * here. A series stays if its id, name or description contains the trimmed, lower-cased query,
	 * or if any of its gates matches the query. For example " Rifle " is searched as "rifle".
	 */
	private void rebuildManufacturingFilter() {
		String query = MEMORY.manufacturingQuery.strip().toLowerCase(Locale.ROOT);
		List<KnowledgeSeries> seriesInCategory = KnowledgeUiModel.filterSeries(
				MEMORY.category, "", this::seriesName, this::categoryName);
		ArrayList<KnowledgeSeries> matches = new ArrayList<>();
		for (KnowledgeSeries series : seriesInCategory) {
			boolean nameMatch = query.isEmpty() || manufacturingSearchText(series).contains(query);
			boolean recipeMatch = !query.isEmpty() && ClientKnowledgeCatalogState.gates(series).stream()
					.anyMatch(gate -> recipeMatches(gate, query));
			if (!nameMatch && !recipeMatch) {
				continue;
			}
			matches.add(series);
		}
		// Before the catalog is synchronized the gates are not known, so the unlocked and
		// next-target filters are skipped and all text matches stay.
		if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
			visibleSeries = List.copyOf(matches);
		} else if (MEMORY.manufacturingFilter == KnowledgeUiModel.ManufacturingFilter.ALL) {
			visibleSeries = List.copyOf(matches);
		} else {
			KnowledgeData data = knowledgeData();
			visibleSeries = KnowledgeUiModel.filterManufacturingEntries(
					matches,
					MEMORY.manufacturingFilter,
					entry -> ClientKnowledgeCatalogState.gates(entry).stream()
							.anyMatch(gate -> gate.isUnlocked(data.points(entry))),
					entry -> ClientKnowledgeCatalogState.gates(entry).stream()
							.anyMatch(gate -> !gate.isUnlocked(data.points(entry))));
		}
		// Sorting runs last, so the stored scroll and row indices always refer to the sorted
		// order.
		visibleSeries = KnowledgeArchivePresentation.ordered(
				visibleSeries, MEMORY.manufacturingSort, this::seriesName, KnowledgeSeries::id,
				knowledgeData()::points);
	}

	/**
	 * Filters the full special catalog by read-state filter and query, then sorts by name or read
	 * count.
	 */
	private void rebuildSpecialFilter() {
		visibleSpecialSeries = KnowledgeArchivePresentation.ordered(KnowledgeUiModel.filterSpecialSeries(
				allSpecialSeries, MEMORY.specialFilter, MEMORY.specialQuery,
				SpecialBookUiCatalog.SeriesView::searchableText,
				SpecialBookUiCatalog.SeriesView::readCount),
				MEMORY.specialSort, view -> view.name().getString(),
				SpecialBookUiCatalog.SeriesView::id, SpecialBookUiCatalog.SeriesView::readCount);
	}

	/**
	 * A new sort order re-orders the list, so its scroll resets to the top; the selection is kept
	 * if it is still listed.
	 */
	private void cycleSort() {
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
			MEMORY.manufacturingSort = MEMORY.manufacturingSort.next();
			MEMORY.manufacturingListScroll = 0;
			rebuildManufacturingFilter();
			refreshManufacturingSelection();
		} else {
			MEMORY.specialSort = MEMORY.specialSort.next();
			MEMORY.specialListScroll = 0;
			rebuildSpecialFilter();
			refreshSpecialSelection();
		}
		refreshWidgets();
	}

	/**
	 * Moves the special series selection by delta and scrolls just enough to keep it in view. With
	 * no current selection, index -1 plus delta is clamped, so both up and down start at the first
	 * series.
	 */
	private boolean moveSpecialSelection(int delta) {
		if (visibleSpecialSeries.isEmpty()) {
			return false;
		}
		int currentIndex = -1;
		for (int i = 0; i < visibleSpecialSeries.size(); i++) {
			if (visibleSpecialSeries.get(i).id().equals(MEMORY.specialSeriesId)) {
				currentIndex = i;
			}
		}
		int targetIndex = Math.clamp(currentIndex + delta, 0, visibleSpecialSeries.size() - 1);
		selectSpecialSeries(visibleSpecialSeries.get(targetIndex));
		if (targetIndex < MEMORY.specialListScroll) {
			MEMORY.specialListScroll = targetIndex;
		}
		if (targetIndex >= MEMORY.specialListScroll + layout.seriesVisibleRows()) {
			MEMORY.specialListScroll = targetIndex - layout.seriesVisibleRows() + 1;
		}
		MEMORY.specialListScroll = KnowledgeUiModel.clampScroll(
				MEMORY.specialListScroll, visibleSpecialSeries.size(), layout.seriesVisibleRows());
		DtcUiSounds.playOpenTick();
		return true;
	}

	/**
	 * If the selected series is no longer listed, selects the first visible one (or none) and
	 * resets the recipe state. It then rebuilds the sorted gate list, selects the first filtered
	 * recipe if the previous one is gone, clamps the list scroll and refreshes the widgets.
	 */
	private void refreshManufacturingSelection() {
		if (MEMORY.selectedSeries == null || !visibleSeries.contains(MEMORY.selectedSeries)) {
			MEMORY.selectedSeries = visibleSeries.isEmpty() ? null : visibleSeries.getFirst();
			MEMORY.selectedRecipeId = null;
			MEMORY.recipeDetails = false;
			MEMORY.manufacturingDetailScroll = 0;
			MEMORY.recipeDetailScroll = 0;
		}
		allSelectedRecipes = MEMORY.selectedSeries == null
				? List.of()
				: ClientKnowledgeCatalogState.gates(MEMORY.selectedSeries).stream()
						.sorted(Comparator.comparingInt(KnowledgeRecipeGate::requiredPoints)
								.thenComparing(gate -> gate.recipeId().toString()))
						.toList();
		List<KnowledgeRecipeGate> recipes = selectedRecipes();
		if (MEMORY.selectedRecipeId == null
				|| recipes.stream().noneMatch(gate -> gate.recipeId().equals(MEMORY.selectedRecipeId))) {
			MEMORY.selectedRecipeId = recipes.isEmpty() ? null : recipes.getFirst().recipeId();
			MEMORY.recipeDetails = false;
			MEMORY.recipeDetailScroll = 0;
		}
		MEMORY.manufacturingListScroll = KnowledgeUiModel.clampScroll(
				MEMORY.manufacturingListScroll, visibleSeries.size(), layout.seriesVisibleRows());
		refreshWidgets();
	}

	/**
	 * The selection is checked against every special series, not only the visible ones, so a
	 * filter that hides the selected series keeps it open. Only an unknown id falls back to the
	 * first visible series at entry 0.
	 */
	private void refreshSpecialSelection() {
		boolean hasSelection = allSpecialSeries.stream()
				.anyMatch(view -> view.id().equals(MEMORY.specialSeriesId));
		if (!hasSelection) {
			MEMORY.specialSeriesId = visibleSpecialSeries.isEmpty() ? "" : visibleSpecialSeries.getFirst().id();
			MEMORY.specialEntryIndex = 0;
			MEMORY.specialDetailScroll = 0;
		}
		MEMORY.specialEntryIndex = Math.max(0, Math.min(7, MEMORY.specialEntryIndex));
		MEMORY.specialSeriesPage = true;
		MEMORY.specialListScroll = KnowledgeUiModel.clampScroll(
				MEMORY.specialListScroll, visibleSpecialSeries.size(), layout.seriesVisibleRows());
	}

	/**
	 * Clearing the recipe id before refreshing makes refreshManufacturingSelection select the
	 * first recipe the current filter shows for the new series.
	 */
	private void selectSeries(KnowledgeSeries series) {
		MEMORY.selectedSeries = series;
		MEMORY.selectedRecipeId = null;
		MEMORY.recipeDetails = false;
		MEMORY.manufacturingDetailScroll = 0;
		MEMORY.recipeDetailScroll = 0;
		refreshManufacturingSelection();
	}

	/**
	 * Like selectSpecialEntry, drops widget focus so the arrow keys work at once, and starts the
	 * new series at its first volume.
	 */
	private void selectSpecialSeries(SpecialBookUiCatalog.SeriesView view) {
		if (search != null) {
			search.setFocused(false);
		}
		setFocused(null);
		MEMORY.specialSeriesId = view.id();
		MEMORY.specialSeriesPage = true;
		MEMORY.specialEntryIndex = 0;
		MEMORY.specialCardScroll = 0;
		MEMORY.specialDetailScroll = 0;
	}

	/**
	 * If the selected recipe is already tracked, the tracker is cleared; otherwise the recipe is
	 * tracked with its preview stack and output name. The track button label is refreshed either
	 * way.
	 */
	private void toggleTracking() {
		KnowledgeRecipeGate gate = selectedGate();
		KnowledgeSeries series = MEMORY.selectedSeries;
		if (gate == null || series == null) {
			return;
		}
		if (ClientKnowledgeTracker.tracks(series, gate.recipeId())) {
			ClientKnowledgeTracker.clear();
		} else {
			ItemStack stack = preview(gate);
			ClientKnowledgeTracker.track(series, gate.recipeId(), stack, outputName(gate, stack));
		}
		refreshWidgets();
	}

	private void toggleRecipeDetails() {
		if (selectedGate() != null) {
			MEMORY.recipeDetails = !MEMORY.recipeDetails;
			MEMORY.recipeDetailScroll = 0;
			refreshWidgets();
		}
	}

	/**
	 * Syncs labels and states with MEMORY: page buttons show the active page, the sort button
	 * shows that page's sort order, and the track and recipe buttons are shown only on the
	 * manufacturing page and work only with a selected recipe.
	 */
	private void refreshWidgets() {
		if (manufacturingPageButton != null) {
			manufacturingPageButton.setSelected(MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING);
		}
		if (specialPageButton != null) {
			specialPageButton.setSelected(MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS);
		}
		if (sortButton != null) {
			KnowledgeArchivePresentation.Sort sort = MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING
					? MEMORY.manufacturingSort
					: MEMORY.specialSort;
			sortButton.setMessage(Component.translatable(sort == KnowledgeArchivePresentation.Sort.NAME
					? "screen.b7_survival.knowledge.sort.name"
					: "screen.b7_survival.knowledge.sort.progress"));
		}
		if (search != null) {
			MutableComponent hint = Component.translatable(MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING
					? "screen.b7_survival.knowledge.search_hint"
					: "screen.b7_survival.knowledge.special.search_hint");
			// A hint wider than the box is shortened to fit with an ellipsis, keeping 2 px spare;
			// the full hint remains in the tooltip.
			int hintWidth = Math.max(0, search.getWidth() - 2);
			String hintText = hint.getString();
			if (font.width(hintText) > hintWidth) {
				hintText = font.plainSubstrByWidth(hintText,
					Math.max(0, hintWidth - font.width("\u2026"))) + "\u2026";
			}
			search.setHint(Component.literal(hintText));
			search.setTooltip(Tooltip.create(hint));
		}
		KnowledgeRecipeGate gate = selectedGate();
		boolean manufacturing = MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING;
		if (trackButton != null) {
			trackButton.setVisible(manufacturing);
			trackButton.active = manufacturing && gate != null;
			boolean tracked = gate != null && MEMORY.selectedSeries != null
					&& ClientKnowledgeTracker.tracks(MEMORY.selectedSeries, gate.recipeId());
			trackButton.setSelected(tracked);
			trackButton.setMessage(Component.translatable(tracked
					? "screen.b7_survival.knowledge.stop_tracking"
					: "screen.b7_survival.knowledge.track"));
		}
		if (recipeButton != null) {
			recipeButton.setVisible(manufacturing);
			recipeButton.active = manufacturing && gate != null;
			recipeButton.setSelected(MEMORY.recipeDetails);
			recipeButton.setMessage(Component.translatable(MEMORY.recipeDetails
					? "screen.b7_survival.knowledge.recipe_summary"
					: "screen.b7_survival.knowledge.view_recipe"));
		}
	}

	/**
	 * Applies the manufacturing filter to the selected series' gates. NEXT_TARGET keeps every gate
	 * at the smallest requirement above the player's points: with 30 points and requirements 10,
	 * 40, 40 and 70 it keeps both 40-point gates. If nothing lies above, the target becomes
	 * Integer.MAX_VALUE and normally nothing is kept.
	 */
	private List<KnowledgeRecipeGate> selectedRecipes() {
		if (MEMORY.selectedSeries == null) {
			return List.of();
		}
		int points = knowledgeData().points(MEMORY.selectedSeries);
		List<KnowledgeRecipeGate> selected = switch (MEMORY.manufacturingFilter) {
			case ALL -> allSelectedRecipes;
			case UNLOCKED -> allSelectedRecipes.stream()
					.filter(gate -> gate.isUnlocked(points))
					.toList();
			case NEXT_TARGET -> {
				int nextTarget = allSelectedRecipes.stream()
						.mapToInt(KnowledgeRecipeGate::requiredPoints)
						.filter(required -> required > points)
						.min()
						.orElse(Integer.MAX_VALUE);
				yield allSelectedRecipes.stream()
						.filter(gate -> gate.requiredPoints() == nextTarget)
						.toList();
			}
		};
		return selected;
	}

	/**
	 * Looks the id up among all gates of the series, not the filtered ones;
	 * refreshManufacturingSelection keeps the id inside the filtered list.
	 */
	private @Nullable KnowledgeRecipeGate selectedGate() {
		return MEMORY.selectedSeries == null || MEMORY.selectedRecipeId == null
				? null
				: allSelectedRecipes.stream()
						.filter(gate -> gate.recipeId().equals(MEMORY.selectedRecipeId))
						.findFirst()
						.orElse(null);
	}

	private SpecialBookUiCatalog.SeriesView selectedSpecialSeries() {
		return allSpecialSeries.stream()
				.filter(view -> view.id().equals(MEMORY.specialSeriesId))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Index 7 is the completion entry; any other index outside the volume list gives null, and
	 * drawSpecialDetails then draws nothing.
	 */
	private static SpecialBookUiCatalog.EntryView selectedSpecialEntry(SpecialBookUiCatalog.SeriesView series) {
		if (series == null) {
			return null;
		}
		if (MEMORY.specialEntryIndex == 7) {
			return series.completion();
		}
		return MEMORY.specialEntryIndex >= 0 && MEMORY.specialEntryIndex < series.volumes().size()
				? series.volumes().get(MEMORY.specialEntryIndex) : null;
	}

	/**
	 * Without a player, for example while the world is still loading, empty knowledge data stands
	 * in, so drawing and filtering still work.
	 */
	private KnowledgeData knowledgeData() {
		return minecraft.player == null
				? KnowledgeData.empty()
				: minecraft.player.getData(ModAttachments.KNOWLEDGE.get());
	}

	/**
	 * Checks the points of the gate's own series, but returns false whenever no manufacturing
	 * series is selected.
	 */
	private boolean tierAvailable(KnowledgeRecipeGate gate) {
		return MEMORY.selectedSeries != null
				&& gate.isUnlocked(knowledgeData().points(gate.series()));
	}

	private boolean materialsAvailable(KnowledgeRecipeGate gate) {
		return gate.materials().stream()
				.allMatch(requirement -> availableMaterialCount(requirement) >= requirement.count());
	}

	/**
	 * Sums the stack counts of every matching stack in the non-equipment inventory, so a
	 * requirement can be met across several stacks. Without a player the count is 0.
	 */
	private int availableMaterialCount(KnowledgeMaterialRequirement requirement) {
		if (minecraft.player == null) {
			return 0;
		}
		int count = 0;
		for (ItemStack stack : minecraft.player.getInventory().getNonEquipmentItems()) {
			if (requirement.matches(stack)) {
				count += stack.getCount();
			}
		}
		return count;
	}

	private Component materialName(KnowledgeMaterialRequirement requirement) {
		return RecipeItemPresentation.material(requirement).name();
	}

	private ItemStack cover(KnowledgeSeries series) {
		return new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.get(series).get());
	}

	private static ItemStack result(KnowledgeRecipeGate gate) {
		return RecipeItemPresentation.output(gate);
	}

	private static boolean hasDirectPreview(KnowledgeRecipeGate gate) {
		return !preview(gate).isEmpty();
	}

	private static ItemStack preview(KnowledgeRecipeGate gate) {
		return result(gate);
	}

	private static Component outputName(KnowledgeRecipeGate gate, ItemStack stack) {
		return RecipeItemPresentation.outputName(gate, stack);
	}

	/**
	 * Removes each whole-word, case-insensitive match of the brand token together with the spaces
	 * and one optional hyphen, en dash, em dash or colon after it. If nothing is left, the
	 * original component is kept.
	 */
	private static Component archiveDisplayName(Component text) {
		String plain = text.getString()
				.replaceAll("(?i)\\bDTC\\b\\s*[\\-\u2013\u2014:]?\\s*", "")
				.strip();
		return plain.isEmpty() ? text : Component.literal(plain);
	}

	private static boolean containsLegacyBrand(String text) {
		// The s flag lets . match line breaks, so names that span several lines are still
		// detected.
		return text.matches("(?is).*\\bDTC\\b.*");
	}

	/**
	 * The recipe icon's hover area is only valid while the recipe panel is unscrolled, because it
	 * is rebuilt at the icon's unscrolled position.
	 */
	private @Nullable KnowledgeRecipeGate hoveredRecipePreview(int mouseX, int mouseY) {
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS) {
			return null;
		}
		KnowledgeRecipeGate gate = selectedGate();
		int size = Math.round(16.0F * (layout.compact() ? 1.55F : 2.35F));
		return gate == null || MEMORY.recipeDetailScroll != 0 || !inside(mouseX, mouseY,
				left + layout.recipePanelX() + 8, top + layout.panelContentY() + 2, size, size)
				? null
				: gate;
	}

	/**
	 * Checks the detail cover, the recipe icon, then the series row icons. The cover sits 21 px
	 * below the content top (1 + 13 + 7 from drawManufacturingDetails) and is only hit while the
	 * detail panel is unscrolled.
	 */
	private ItemStack hoveredItem(int mouseX, int mouseY) {
		if (MEMORY.page == KnowledgeUiModel.ArchivePage.SPECIAL_BOOKS) {
			return ItemStack.EMPTY;
		}
		KnowledgeSeries series = MEMORY.selectedSeries;
		int size = Math.round(16.0F * (layout.compact() ? 1.65F : 2.35F));
		if (series != null && MEMORY.manufacturingDetailScroll == 0
				&& inside(mouseX, mouseY, left + layout.detailPanelX() + 7, top + layout.panelContentY() + 21, size, size)) {
			return cover(series);
		}
		KnowledgeRecipeGate gate = hoveredRecipePreview(mouseX, mouseY);
		if (gate != null) {
			return preview(gate);
		}
		for (int i = 0; i < layout.seriesVisibleRows(); i++) {
			int seriesIndex = MEMORY.manufacturingListScroll + i;
			if (seriesIndex >= visibleSeries.size()) {
				break;
			}
			// Row icon hit areas start 2 px into each visible row, and are 20 px square in the
			// full layout, 16 px in the compact one.
			int rowTop = top + layout.listContentY() + 2 + i * layout.seriesRowHeight();
			int iconSize = layout.compact() ? 16 : 20;
			if (inside(mouseX, mouseY, left + layout.seriesPanelX() + 7, rowTop, iconSize, iconSize)) {
				return cover(visibleSeries.get(seriesIndex));
			}
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Lower-cased id, translated name and translated description joined by spaces;
	 * rebuildManufacturingFilter checks it for the query as a plain substring.
	 */
	private String manufacturingSearchText(KnowledgeSeries series) {
		return (series.id() + " " + seriesName(series)
				+ " " + Component.translatable(series.descriptionTranslationKey()).getString())
				.toLowerCase(Locale.ROOT);
	}

	/**
	 * Tries the recipe, result and model ids first, and only builds the output stack and its name
	 * when none of them match.
	 */
	private boolean recipeMatches(KnowledgeRecipeGate gate, String query) {
		String recipeId = gate.recipeId().toString();
		String resultId = gate.resultItemId().toString();
		String modelId = gate.modelId().toString();
		if (ItemSearchApi.matches(query, new String[]{recipeId, resultId, modelId})) {
			return true;
		}
		ItemStack stack = result(gate);
		return ItemSearchApi.matches(query, new String[]{recipeId, resultId, modelId, outputName(gate, stack).getString()});
	}

	private String seriesName(KnowledgeSeries series) {
		return Component.translatable(series.translationKey()).getString();
	}

	private String categoryName(KnowledgeCategory category) {
		return Component.translatable(category.translationKey()).getString();
	}

	/**
	 * Each page keeps its own query; the search box shows the active page's one.
	 */
	private String currentQuery() {
		return MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING
				? MEMORY.manufacturingQuery : MEMORY.specialQuery;
	}

	private void saveCurrentQuery() {
		if (search != null) {
			if (MEMORY.page == KnowledgeUiModel.ArchivePage.MANUFACTURING) {
				MEMORY.manufacturingQuery = search.getValue();
			} else {
				MEMORY.specialQuery = search.getValue();
			}
		}
	}

	private String manufacturingFilterKey() {
		return switch (MEMORY.manufacturingFilter) {
			case ALL -> "screen.b7_survival.knowledge.filter.all";
			case UNLOCKED -> "screen.b7_survival.knowledge.filter.unlocked";
			case NEXT_TARGET -> "screen.b7_survival.knowledge.filter.next_target";
		};
	}

	private static String specialFilterKey(KnowledgeUiModel.SpecialFilter filter) {
		return switch (filter) {
			case ALL -> "screen.b7_survival.knowledge.filter.all";
			case UNREAD -> "screen.b7_survival.knowledge.special.filter.unread";
			case COMPLETE -> "screen.b7_survival.knowledge.special.filter.complete";
		};
	}

	/**
	 * Lays tier chips out in three columns, 12 px per row; a chip is filled once the selected
	 * series' points reach the tier's minimum. The returned y reserves two rows. For example, tier
	 * index 4 sits in column 1 of row 1.
	 */
	private int drawMilestones(GuiGraphicsExtractor graphics, int x, int y, int width) {
		int columnWidth = width / 3;
		for (int i = 0; i < KnowledgeTier.values().length; i++) {
			KnowledgeTier tier = KnowledgeTier.values()[i];
			int chipX = x + i % 3 * columnWidth;
			int chipY = y + i / 3 * 12;
			boolean reached = MEMORY.selectedSeries != null
					&& knowledgeData().points(MEMORY.selectedSeries) >= tier.minimumPoints();
			MutableComponent label = Component.literal("T" + tier.number() + " \u00b7 " + tier.minimumPoints());
			drawChip(graphics, label, chipX, chipY, columnWidth - 2, 10, reached, false,
					reached ? HEALTHY : PANEL_BORDER);
		}
		return y + 24;
	}

	/**
	 * The series caption leaves 74 px on the right for the 51-px sort button; the other captions
	 * only leave their padding.
	 */
	private void drawPanelCaption(GuiGraphicsExtractor graphics, int panelX, int width, String key) {
		int x = left + panelX;
		int y = top + layout.panelY();
		graphics.fill(x + 6, y + 5, x + 8, y + 14, SIGNAL_BLUE);
		drawFittedOneLine(graphics, Component.translatable(key), x + 12, y + 5,
				width - (panelX == layout.seriesPanelX() ? 74 : 18), SIGNAL_BLUE);
		graphics.fill(x + 6, y + 18, x + width - 6, y + 19, PANEL_BORDER);
	}

	private void drawModernFrameAccents(GuiGraphicsExtractor graphics) {
		int right = left + layout.surfaceWidth();
		int bottom = top + layout.surfaceHeight();
		graphics.fill(left + 3, top + 23, right - 3, top + 24, BRUSHED_STEEL_BRIGHT);
		graphics.fill(left + 3, bottom - 3, right - 3, bottom - 2, BRUSHED_STEEL);
	}

	private void drawInsetPanel(GuiGraphicsExtractor graphics, int panelX, int panelY, int width, int height,
			boolean tinted) {
		int x = left + panelX;
		int y = top + panelY;
		PostApocalypticUiTheme.drawMaterialPanel(graphics, x, y, width, height, false);
		if (tinted) {
			graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x1047443d);
		}
		graphics.outline(x, y, width, height, PANEL_BORDER);
		graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
		graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
	}

	/**
	 * Passing PANEL_BORDER as accent draws the plain, non-highlighted style, which disabled
	 * chevrons and unreached milestones rely on. Labels are centred but never start closer than 4
	 * px to the left edge.
	 */
	private void drawChip(GuiGraphicsExtractor graphics, Component label, int x, int y, int width, int height,
			boolean selected, boolean hovered, int accent) {
		boolean highlighted = accent != PANEL_BORDER;
		DtcButtonSkin.draw(graphics, x, y, width, height, highlighted, highlighted && hovered,
				false, selected, DtcButtonSkin.Role.TAB);
		int textX = x + Math.max(4, (width - font.width(label)) / 2);
		drawOneLine(graphics, label, textX, y + Math.max(1, (height - 8) / 2), width - 7,
				DtcButtonSkin.textColor(highlighted, selected || hovered));
	}

	/**
	 * A selected row gets a gradient that starts from a darkened accent; the 2-px accent bar on
	 * the left is always drawn.
	 */
	private void drawListRow(GuiGraphicsExtractor graphics, int x, int y, boolean selected, boolean hovered, int accent) {
		graphics.fillGradient(x, y, x + layout.seriesPanelWidth() - 9, y + layout.seriesRowHeight() - 1,
				selected ? darkSelection(accent) : PANEL_ALT_TOP,
				selected ? 0xff1c1b18 : PANEL_ALT_BOTTOM);
		graphics.outline(x, y, layout.seriesPanelWidth() - 9, layout.seriesRowHeight() - 1, selected || hovered ? accent : PANEL_BORDER);
		graphics.fill(x + 1, y + 1, x + 3, y + layout.seriesRowHeight() - 2, accent);
	}

	private void drawNoResults(GuiGraphicsExtractor graphics, int x, int y) {
		graphics.textWithWordWrap(font, Component.translatable("screen.b7_survival.knowledge.no_results"), x + 4, y + 6,
				layout.seriesPanelWidth() - 15, MUTED, false);
	}

	private void drawCoverPlate(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale, int outlineColor) {
		int size = Math.round(16.0F * scale);
		graphics.fillGradient(x - 2, y - 2, x + size + 2, y + size + 2, 0xff33312c, 0xff10100e);
		graphics.outline(x - 2, y - 2, size + 4, size + 4, outlineColor);
		drawScaledItem(graphics, stack, x, y, scale);
	}

	/**
	 * Box height is 10 px per wrapped line plus 8 px padding, at least 18 px; three lines give 38.
	 * Returns the y below the box.
	 */
	private int drawCallout(GuiGraphicsExtractor graphics, Component text, int x, int y, int width) {
		List<FormattedCharSequence> lines = font.split(text, Math.max(1, width - 12));
		int height = Math.max(18, lines.size() * 10 + 8);
		graphics.fillGradient(x, y, x + width, y + height, 0xb92e2c27, 0xc5181715);
		graphics.outline(x, y, width, height, PANEL_BORDER);
		graphics.fill(x + 2, y + 3, x + 4, y + height - 3, SIGNAL_BLUE);
		int lineY = y + 4;
		for (FormattedCharSequence line : lines) {
			graphics.text(font, line, x + 8, lineY, MUTED, false);
			lineY += 10;
		}
		return y + height;
	}

	/**
	 * Wraps to the width (at least 1 px) at 10 px per line and returns the y below the last line,
	 * which callers chain into the next element.
	 */
	private int drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
		for (FormattedCharSequence line : font.split(text, Math.max(1, width))) {
			graphics.text(font, line, x, y, color, false);
			y += 10;
		}
		return y;
	}

	private int drawSectionLabel(GuiGraphicsExtractor graphics, Component text, int x, int y, int width) {
		return drawWrapped(graphics, text, x, y, width, SIGNAL_BLUE);
	}

	private void drawWrappedLimited(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color, int maxLines) {
		List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
		for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
			graphics.text(font, lines.get(i), x, y + i * 10, color, false);
		}
	}

	private void drawOneLine(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
		DtcFrontendTypography.drawFittedText(graphics, font, text, x, y, width, color);
	}

	private void drawFittedOneLine(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
		DtcFrontendTypography.drawFittedText(graphics, font, text, x, y, width, color);
	}

	/**
	 * The thumb is proportional to the visible share but at least 10 px. For height 200, 9 visible
	 * of 30 rows: thumb 60, track 140, and scroll 7 of 21 puts it round(140 x 7 / 21) = 47 px
	 * down. Nothing is drawn when everything fits.
	 */
	private void drawRowScrollbar(GuiGraphicsExtractor graphics, int x, int top, int height, int scroll, int total, int visible) {
		if (total <= visible) {
			return;
		}
		graphics.fill(x, top, x + 2, top + height, EDGE_SHADOW);
		int thumbHeight = Math.max(10, height * visible / total);
		int trackHeight = height - thumbHeight;
		int maxScroll = Math.max(1, total - visible);
		int thumbY = top + Math.round((float) (trackHeight * scroll) / maxScroll);
		graphics.fill(x, thumbY, x + 2, thumbY + thumbHeight, SIGNAL_BLUE);
	}

	private void drawPixelScrollbar(GuiGraphicsExtractor graphics, int x, int right, int top, int height,
			int scroll, int total, int visible) {
		if (total <= visible) {
			return;
		}
		// While content remains below, a fade at most MORE_BELOW_FADE px high (and at most a third
		// of the viewport) darkens the bottom edge.
		if (scroll < total - visible) {
			int fadeHeight = Math.min(MORE_BELOW_FADE, height / 3);
			graphics.fillGradient(x, top + height - fadeHeight, right, top + height, 0x0010100e,
					0xff10100e);
		}
		graphics.fill(right, top, right + 2, top + height, EDGE_SHADOW);
		int thumbHeight = Math.max(10, height * visible / total);
		int trackHeight = height - thumbHeight;
		int maxScroll = Math.max(1, total - visible);
		int thumbY = top + Math.round((float) (trackHeight * scroll) / maxScroll);
		graphics.fill(right, thumbY, right + 2, thumbY + thumbHeight, SIGNAL_BLUE);
	}

	/**
	 * Empty stacks draw nothing, which leaves the icon spot blank when a recipe has no preview.
	 */
	private static void drawScaledItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale) {
		if (stack.isEmpty()) {
			return;
		}
		graphics.pose().pushMatrix();
		graphics.pose().translate(x, y);
		graphics.pose().scale(scale, scale);
		graphics.item(stack, 0, 0);
		graphics.pose().popMatrix();
	}

	private static int categoryColor(KnowledgeCategory category) {
		return switch (category) {
			case WEAPONS -> WEAPONS;
			case EQUIPMENT -> EQUIPMENT;
			case TECHNOLOGY -> TECHNOLOGY;
			case SUPPLIES -> SUPPLIES;
		};
	}

	private static int lighten(int color) {
		int red = Math.min(255, ((color >>> 16) & 0xff) + 30);
		int green = Math.min(255, ((color >>> 8) & 0xff) + 30);
		int blue = Math.min(255, (color & 0xff) + 30);
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Darkens each channel by its own amount, floored at 0, and forces full opacity. For
	 * 0xff748a7a: 116-48=68, 138-42=96, 122-38=84, which gives 0xff446054.
	 */
	private static int darkSelection(int color) {
		int red = Math.max(0, ((color >>> 16) & 0xff) - 48);
		int green = Math.max(0, ((color >>> 8) & 0xff) - 42);
		int blue = Math.max(0, (color & 0xff) - 38);
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Only the sign of the wheel delta counts: scrolling up moves the list up by one row, whatever
	 * the amount.
	 */
	private static int scrollStep(double delta) {
		if (delta == 0.0) {
			return 0;
		}
		return delta > 0.0 ? -1 : 1;
	}

	/**
	 * Pixel panels move 12 px per wheel event in the direction of the delta's sign.
	 */
	private static int pixelScrollStep(double delta) {
		if (delta == 0.0) {
			return 0;
		}
		return delta > 0.0 ? -12 : 12;
	}

	/**
	 * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
	 * not.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/**
	 * All coordinates are relative to the surface's top-left corner; the screen adds left and top
	 * when drawing.
	 */
	public record ArchiveLayout(
			int surfaceWidth,
			int surfaceHeight,
			int toolbarY,
			int toolbarHeight,
			int manufacturingButtonX,
			int manufacturingButtonWidth,
			int specialButtonX,
			int specialButtonWidth,
			int searchX,
			int searchWidth,
			int filterY,
			int filterHeight,
			int seriesPanelX,
			int seriesPanelWidth,
			int detailPanelX,
			int detailPanelWidth,
			int recipePanelX,
			int recipePanelWidth,
			int panelY,
			int panelHeight,
			int panelContentY,
			int listContentY,
			int listViewportHeight,
			int contentViewportHeight,
			int actionButtonY,
			int actionButtonHeight,
			int seriesRowHeight,
			int seriesVisibleRows,
			int specialEntryRowHeight,
			int specialDetailViewportHeight,
			boolean compact) {
		private static ArchiveLayout forViewport(int width, int height) {
			return forViewport(width, height, false);
		}

		/**
		 * For a 608x328 viewport: surface 600x320, search 204 px at x 389, page buttons 142 and
		 * 164 px wide, panels at y 74 and 238 px tall, columns 150/196/230 px, list from y 97 with
		 * 10 rows of 21 px, and action buttons at y 291. A surface under 540 px wide or 300 px
		 * tall is compact.
		 */
		private static ArchiveLayout forViewport(int width, int height, boolean specialPage) {
			int surfaceWidth = Math.min(SURFACE_WIDTH, Math.max(MIN_SURFACE_WIDTH,
					width - VIEWPORT_MARGIN * 2));
			int surfaceHeight = Math.min(SURFACE_HEIGHT, Math.max(MIN_SURFACE_HEIGHT,
					height - VIEWPORT_MARGIN * 2));
			boolean compact = surfaceWidth < 540 || surfaceHeight < 300;
			int toolbarTop = 26;
			int toolbarHeight = 20;
			int searchWidth = bounded(Math.round(surfaceWidth * 0.34F), 140, 204);
			int searchX = surfaceWidth - 7 - searchWidth;
			int controlsWidth = searchX - 16;
			int manufacturingButtonWidth = Math.min(142,
					Math.max(88, (controlsWidth - 4) * 46 / 100));
			int specialButtonWidth = Math.min(164,
					Math.max(96, controlsWidth - manufacturingButtonWidth - 4));
			int manufacturingButtonX = 8;
			int specialButtonX = manufacturingButtonX + manufacturingButtonWidth + 4;
			int filterY = 51;
			int filterHeight = 18;
			int panelY = compact ? 72 : 74;
			int panelHeight = surfaceHeight - panelY - 8;
			int panelSpace = surfaceWidth - 24;
			int seriesPanelWidth = bounded(Math.round(panelSpace * 0.26F), 124, 190);
			int detailPanelWidth = bounded(Math.round(panelSpace * 0.34F), 134, 240);
			int recipePanelWidth = panelSpace - seriesPanelWidth - detailPanelWidth;
			// Keeps the recipe column at least 126 px wide: the detail column first gives up width
			// down to 128 px, then the series column down to 116 px.
			if (recipePanelWidth < 126) {
				int deficit = 126 - recipePanelWidth;
				int shift = Math.min(deficit, detailPanelWidth - 128);
				detailPanelWidth -= shift;
				deficit -= shift;
				seriesPanelWidth -= Math.min(deficit, seriesPanelWidth - 116);
				recipePanelWidth = panelSpace - seriesPanelWidth - detailPanelWidth;
			}
			int seriesPanelX = 6;
			int detailPanelX = seriesPanelX + seriesPanelWidth + 6;
			int recipePanelX = detailPanelX + detailPanelWidth + 6;
			int listContentY = panelY + 23;
			int listViewportHeight = Math.max(1, panelHeight - 26);
			int actionButtonHeight = compact ? 15 : 16;
			int actionButtonY = panelY + panelHeight - actionButtonHeight - 5;
			// panelContentY receives the same value as listContentY in the constructor call below,
			// so detail and recipe content start level with the first list row.
			int contentViewportHeight = Math.max(1, actionButtonY - 3 - listContentY);
			int seriesRowHeight = 21;
			int seriesVisibleRows = Math.max(1, listViewportHeight / seriesRowHeight);
			int specialEntryRowHeight = compact ? 11 : 17;
			int specialHeroHeight = compact ? Math.round(28.0F) : Math.round(44.0F);
			int specialGridTop = listContentY + Math.max(specialHeroHeight + 10, compact ? 53 : 58);
			int specialDetailBottom = panelY + panelHeight - 3;
			// The special detail budget runs from under the special-page header area to 3 px above
			// the panel bottom; the constructor stores it as specialDetailViewportHeight.
			int specialDetailBudget = Math.max(1, specialDetailBottom - specialGridTop);
			return new ArchiveLayout(
					surfaceWidth, surfaceHeight, toolbarTop, toolbarHeight,
					manufacturingButtonX, manufacturingButtonWidth, specialButtonX, specialButtonWidth,
					searchX, searchWidth, filterY, filterHeight, seriesPanelX,
					seriesPanelWidth, detailPanelX, detailPanelWidth, recipePanelX,
					recipePanelWidth, panelY, panelHeight, listContentY, listContentY,
					listViewportHeight, contentViewportHeight, actionButtonY, actionButtonHeight,
					seriesRowHeight, seriesVisibleRows, specialEntryRowHeight,
					specialDetailBudget, compact);
		}

		/**
		 * Splits the filter row, minus 6-px side margins, into equal chips with 4-px gaps. At
		 * width 600 with 5 chips, each chip is 572 / 5 = 114 px and chip 2 starts at 6 + 2 x 118 =
		 * 242.
		 */
		int filterX(int index, int count) {
			int gap = 4;
			int available = surfaceWidth - 12 - gap * (count - 1);
			int chipWidth = available / count;
			return 6 + index * (chipWidth + gap);
		}

		/**
		 * The last chip reaches the right margin and takes up the rounding remainder: at width 600
		 * with 5 chips it starts at 478 and is 116 px wide instead of 114.
		 */
		int filterWidth(int index, int count) {
			int x = filterX(index, count);
			return index == count - 1
					? surfaceWidth - 6 - x
					: (surfaceWidth - 12 - 4 * (count - 1)) / count;
		}

		private static int bounded(int value, int min, int max) {
			return Math.max(min, Math.min(max, value));
		}
	}

	public record SpecialPageLayout(int surfaceWidth, int surfaceHeight, int cardsX, int cardsY, int cardsWidth,
			int cardWidth, int cardHeight, int visibleCards, int bonusY, int bonusHeight, int detailX, int detailY,
			int detailWidth, int detailHeight) {
		/**
		 * The volume rail takes over the manufacturing detail column and the special detail panel
		 * takes over the recipe column; cardWidth equals the rail width because cards stack in one
		 * column.
		 */
		private static SpecialPageLayout from(ArchiveLayout layout) {
			KnowledgeArchivePresentation.VolumeRail rail = KnowledgeArchivePresentation.volumeRail(
					layout.detailPanelX(), layout.panelY(), layout.detailPanelWidth(),
					layout.panelHeight(), layout.compact());
			return new SpecialPageLayout(layout.surfaceWidth(), layout.surfaceHeight(),
					rail.x(), rail.y(), rail.width(), rail.width(), rail.cardHeight(),
					rail.visibleCards(), rail.bonusY(), rail.bonusHeight(), layout.recipePanelX(),
					layout.panelY(), layout.recipePanelWidth(), layout.panelHeight());
		}

		/**
		 * Cards share one x, so the index is ignored; cardY stacks them with 2-px gaps.
		 */
		public int cardX(int index) {
			return cardsX;
		}

		public int cardY(int index) {
			return cardsY + index * (cardHeight + 2);
		}

		public int cardsHeight() {
			return visibleCards * cardHeight + Math.max(0, visibleCards - 1) * 2;
		}

		/**
		 * Centres the 14-px chevrons vertically inside the bonus card; a card shorter than 14 px
		 * puts them at its top.
		 */
		public int navigationY() {
			return bonusY + Math.max(0, (bonusHeight - 14) / 2);
		}

		/**
		 * Adds the 8 px of margins back, so forViewport rebuilds a layout for this same surface
		 * size and gives the matching series column width.
		 */
		public int seriesCardWidth() {
			return ArchiveLayout.forViewport(surfaceWidth + 8, surfaceHeight + 8, true)
					.seriesPanelWidth() - 9;
		}

		public int seriesCardHeight() {
			return 20;
		}

		public int seriesRowGap() {
			return 1;
		}

		public int seriesCardX(int index) {
			return 10;
		}

		public int seriesCardY(int index) {
			ArchiveLayout listLayout = ArchiveLayout.forViewport(surfaceWidth + 8, surfaceHeight + 8, true);
			return listLayout.listContentY() + index * listLayout.seriesRowHeight();
		}

		/**
		 * Subtracts the fixed 36-px header area of the detail panel (title, status and divider
		 * above the 33-px content start), never returning less than 1.
		 */
		public int detailViewportHeight() {
			return Math.max(1, detailHeight - 36);
		}

		private static int bounded(int value, int min, int max) {
			return Math.max(min, Math.min(max, value));
		}

		public int clampCardScroll(int scroll) {
			return KnowledgeUiModel.clampScroll(scroll, SPECIAL_VOLUME_COUNT, visibleCards);
		}

		/**
		 * Returns a clamped scroll that puts the card at index inside the window. With 4 visible
		 * cards, scroll 0 and index 5 it returns 5 - 4 + 1 = 2. The bonus index (7 and above) only
		 * clamps the current scroll.
		 */
		public int revealCard(int scroll, int index) {
			if (index >= SPECIAL_VOLUME_COUNT) {
				return clampCardScroll(scroll);
			}
			int clamped = clampCardScroll(scroll);
			if (index < clamped) {
				return clampCardScroll(index);
			}
			return index >= clamped + visibleCards ? clampCardScroll(index - visibleCards + 1) : clamped;
		}
	}

	private static final class ArchiveButton extends Button {
		private final boolean pageStyle;
		private boolean selected;
		private boolean hoveredLastFrame;
		private Component lastLabelSource;
		private Component headingLabel;

		/**
		 * Passes the builder's values, read through the AdapterK accessors, to Button's full
		 * constructor; pageStyle selects the tab skin instead of the action skin.
		 */
		private ArchiveButton(Button.Builder builder, boolean page) {
			super(AdapterK.knopfX(builder), AdapterK.knopfY(builder), AdapterK.knopfB(builder), AdapterK.knopfH(builder),
					AdapterK.knopfText(builder), AdapterK.knopfDruck(builder),
					(Button.CreateNarration) AdapterK.knopfErzaehl(builder));
			pageStyle = page;
		}

		private static ArchiveButton create(Component label, OnPress onPress, int x, int y, int width, int height,
				boolean pageStyle) {
			return new ArchiveButton(Button.builder(label, onPress).bounds(x, y, width, height), pageStyle);
		}

		private void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics) {
			// The hover tick plays once per hover entry and only on active buttons.
			boolean hovered = isHovered() && this.active;
			if (hovered && !hoveredLastFrame) {
				DtcUiSounds.playHoverTick();
			}
			hoveredLastFrame = hovered;
			DtcButtonSkin.draw(graphics, getX(), getY(), getWidth(), getHeight(), this.active,
					hovered, isFocused(), selected, pageStyle ? DtcButtonSkin.Role.TAB : DtcButtonSkin.Role.ACTION);
			Minecraft minecraft = Minecraft.getInstance();
			Font font = minecraft.font;
			int maxTextWidth = Math.max(1, getWidth() - 12);
			Component message = getMessage();
			// The styled heading label is built again only when the message stops being equal to
			// the cached one, not on every frame.
			if (!message.equals(lastLabelSource)) {
				lastLabelSource = message.copy();
				headingLabel = DtcFrontendTypography.heading(message);
			}
			Component label = headingLabel;
			int labelWidth = Math.min(maxTextWidth, font.width(label));
			int labelX = getX() + (getWidth() - labelWidth) / 2;
			int labelY = getY() + Math.max(2, (getHeight() - 8) / 2);
			DtcFrontendTypography.drawFittedText(graphics, font, label, labelX, labelY,
					maxTextWidth, DtcButtonSkin.textColor(active, selected || hovered));
		}

		/**
		 * Replaces the default click sound with the archive's open tick.
		 */
		@Override
		public void playDownSound(SoundManager soundManager) {
			DtcUiSounds.playOpenTick();
		}
	}

	/**
	 * clipTop and clipBottom hold the detail viewport edges, so a row scrolled partly out of view
	 * only reacts inside the visible part.
	 */
	private record RecipeHitbox(KnowledgeRecipeGate gate, int x, int y, int width, int height,
			int clipTop, int clipBottom) {
		boolean contains(int mouseX, int mouseY) {
			return mouseY >= clipTop
					&& mouseY < clipBottom
					&& DtcKnowledgeScreen.inside(mouseX, mouseY, x, y, width, height);
		}
	}

	public record SpecialPageSnapshot(String seriesId, int selectedBand, boolean bonusSelected,
			boolean bonusLearned, int readCount, List<SpecialBandSnapshot> bands,
			List<Integer> visibleBands) {
		/**
		 * Copies both lists with List.copyOf, so the snapshot doesn't change when the caller's
		 * lists do.
		 */
		public SpecialPageSnapshot {
			bands = List.copyOf(bands);
			visibleBands = List.copyOf(visibleBands);
		}
	}

	public record SpecialBandSnapshot(int band, boolean learned, String ability) {
	}

	private record SpecialEntryHitbox(int index, int x, int y, int width, int height) {
		boolean contains(int mouseX, int mouseY) {
			return DtcKnowledgeScreen.inside(mouseX, mouseY, x, y, width, height);
		}
	}

	private record SpecialSeriesHitbox(SpecialBookUiCatalog.SeriesView series, int x, int y,
			int width, int height) {
		boolean contains(int mouseX, int mouseY) {
			return DtcKnowledgeScreen.inside(mouseX, mouseY, x, y, width, height);
		}
	}

	/**
	 * Session state shared by every instance of the screen. Its defaults select the first
	 * KnowledgeSeries constant on the manufacturing page with every filter on ALL, name sorting
	 * and nothing scrolled.
	 */
	private static final class ArchiveMemory {
		private KnowledgeUiModel.ArchivePage page = KnowledgeUiModel.ArchivePage.MANUFACTURING;
		private KnowledgeUiModel.ManufacturingFilter manufacturingFilter =
				KnowledgeUiModel.ManufacturingFilter.ALL;
		private KnowledgeUiModel.SpecialFilter specialFilter = KnowledgeUiModel.SpecialFilter.ALL;
		private @Nullable KnowledgeCategory category;
		private @Nullable KnowledgeSeries selectedSeries = KnowledgeSeries.values()[0];
		private @Nullable Identifier selectedRecipeId;
		private String specialSeriesId = "";
		private int specialEntryIndex;
		private boolean specialSeriesPage;
		private int specialCardScroll;
		private String manufacturingQuery = "";
		private String specialQuery = "";
		private KnowledgeArchivePresentation.Sort manufacturingSort =
				KnowledgeArchivePresentation.Sort.NAME;
		private KnowledgeArchivePresentation.Sort specialSort = KnowledgeArchivePresentation.Sort.NAME;
		private int manufacturingListScroll;
		private int manufacturingDetailScroll;
		private int recipeDetailScroll;
		private int specialListScroll;
		private int specialDetailScroll;
		private boolean recipeDetails;

		/**
		 * Puts every field back to its starting value; specialSeriesPage is set back to false, as
		 * at construction.
		 */
		private void reset() {
			page = KnowledgeUiModel.ArchivePage.MANUFACTURING;
			manufacturingFilter = KnowledgeUiModel.ManufacturingFilter.ALL;
			specialFilter = KnowledgeUiModel.SpecialFilter.ALL;
			category = null;
			selectedSeries = KnowledgeSeries.values()[0];
			selectedRecipeId = null;
			specialSeriesId = "";
			specialEntryIndex = 0;
			specialSeriesPage = false;
			specialCardScroll = 0;
			manufacturingQuery = "";
			specialQuery = "";
			manufacturingSort = KnowledgeArchivePresentation.Sort.NAME;
			specialSort = KnowledgeArchivePresentation.Sort.NAME;
			manufacturingListScroll = 0;
			manufacturingDetailScroll = 0;
			recipeDetailScroll = 0;
			specialListScroll = 0;
			specialDetailScroll = 0;
			recipeDetails = false;
		}
	}
}
