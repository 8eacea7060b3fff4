/*
 * Builds and shows a browsable list of craftable outputs, and lets the player filter, inspect and
 * jump to related screens. Entries are merged from three sources: knowledge gates for every
 * series, the player's synchronized recipe-book collections, and a catalog of items made of the
 * creative entries followed by every enabled registry item. initContent sizes a CraftingLayout to
 * the window, places the widgets, then either rebuilds every entry or only re-filters; tick
 * rebuilds whenever the catalog generation or the recipe-collection list object changes.
 * rebuildRecipes fills allRecipes, and rebuildFilter derives visibleRecipes and keeps selectedKey
 * on a visible entry. Drawing and every hit test read the same visibleRecipes, listScroll and
 * layout, so the row geometry (listY + 4 + row * rowHeight) must stay identical in drawRecipeList,
 * responsiveMouseClicked, lockedRecipeAt and hoveredStack.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeMaterialRequirement;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.jspecify.annotations.Nullable;

public final class DtcCraftingScreen extends DtcResponsiveScreen {
    /**
     * Largest surface size; forViewport never returns a wider or taller panel than these, however
     * big the window is.
     */
    public static final int SURFACE_WIDTH = 600;
    public static final int SURFACE_HEIGHT = 320;
    /**
     * Smallest surface size; forViewport never goes below these, even when the window is smaller,
     * so the panel can then extend past the window edges.
     */
    static final int MIN_SURFACE_WIDTH = 408;
    static final int MIN_SURFACE_HEIGHT = 224;
    /**
     * Gap kept on each side of the surface when the window lies between the minimum and maximum
     * sizes; it is subtracted twice from each dimension.
     */
    static final int VIEWPORT_MARGIN = 4;

    /**
     * Every x/y in this record is an offset from the surface's top-left corner, which the screen
     * stores in left and top, so callers always add left or top before drawing or hit testing.
     * compact switches the detail header to its smaller scale and offsets.
     */
    public record CraftingLayout(
            int surfaceWidth,
            int surfaceHeight,
            int navigationStartX,
            int listX,
            int listY,
            int listWidth,
            int listHeight,
            int detailX,
            int detailY,
            int detailWidth,
            int detailHeight,
            int categoryX,
            int categoryY,
            int categorySize,
            int categoryGap,
            int searchX,
            int searchY,
            int searchWidth,
            int rowHeight,
            int visibleRows,
            int materialViewTop,
            int materialViewBottom,
            int actionY,
            int actionHeight,
            boolean compact
    ) {
        private static CraftingLayout forViewport(int viewWidth, int viewHeight) {
            int width = Math.min(SURFACE_WIDTH, Math.max(MIN_SURFACE_WIDTH, viewWidth - VIEWPORT_MARGIN * 2));
            int height = Math.min(SURFACE_HEIGHT, Math.max(MIN_SURFACE_HEIGHT, viewHeight - VIEWPORT_MARGIN * 2));
            // Compact mode is chosen when either dimension falls below its threshold, so a short
            // but wide window is also compact.
            boolean compact = width < 540 || height < 300;
            int listX = LIST_X;
            int listY = LIST_Y;
            // The list takes about 38.5% of the width left after the three LIST_X margins, clamped
            // to 148..224; the detail panel then receives everything else.
            int listWidth = bounded(Math.round((width - LIST_X * 3) * 0.385F), 148, LIST_WIDTH);
            int detailX = listX + listWidth + 6;
            int detailWidth = width - detailX - 6;
            int detailY = DETAIL_Y;
            int listHeight = height - listY - 6;
            int detailHeight = height - detailY - 6;
            int rowHeight = ROW_HEIGHT;
            int rowsFirstY = 4;
            // The list loses 4 pixels at the top where rows start and 3 at the bottom, and only
            // whole rows count; at least one row is always kept so the loops below always run.
            int visibleRows = Math.max(1, (listHeight - rowsFirstY - 3) / rowHeight);
            int categoryGap = CATEGORY_GAP;
            // The five tabs share listWidth minus 16 pixels of padding and the gaps between them,
            // with each tab held between 23 and 32 pixels wide.
            int categorySize = Math.min(CATEGORY_SIZE, Math.max(23,
                    (listWidth - 16 - categoryGap * (VISIBLE_CATEGORIES.size() - 1)) / VISIBLE_CATEGORIES.size()));
            int categoryX = 8;
            int searchX = 5;
            int searchWidth = listWidth;
            int actionHeight = 15;
            // Action buttons sit 4 pixels above the bottom of the detail panel, and the material
            // viewport ends 4 pixels above them.
            int actionY = detailY + detailHeight - actionHeight - 4;
            // These tops equal where drawRecipeDetails finishes its header: y + 43 or 50, then
            // +12, +33, +5 and +12 for the column headings, giving 139 in compact mode and 145
            // otherwise.
            int materialViewTop = compact ? 139 : 145;
            int materialViewBottom = actionY - 4;
            return new CraftingLayout(
                    width,
                    height,
                    width - 231,
                    listX,
                    listY,
                    listWidth,
                    listHeight,
                    detailX,
                    detailY,
                    detailWidth,
                    detailHeight,
                    categoryX,
                    CATEGORY_Y,
                    categorySize,
                    categoryGap,
                    searchX,
                    SEARCH_Y,
                    searchWidth,
                    rowHeight,
                    visibleRows,
                    materialViewTop,
                    materialViewBottom,
                    actionY,
                    actionHeight,
                    compact
            );
        }

        /**
         * Held at 1 or more so the scroll clamps and the scrollbar math never get a zero or
         * negative viewport.
         */
        int materialViewportHeight() {
            return Math.max(1, materialViewBottom - materialViewTop);
        }

        /**
         * Follows drawRecipeDetails' header math: the header starts at detailY + 7, the station
         * line is drawn 43 or 50 pixels lower, and the knowledge status line is 12 below that; the
         * button goes a further 11 pixels down, inside the 33-pixel gap before the divider.
         * Example, non-compact: 26 + 7 + 50 + 12 + 11 = 106.
         */
        int knowledgeActionY() {
            return detailY + 7 + (compact ? 43 : 50) + 12 + 11;
        }

        /**
         * Applies min first and then max, so when min exceeds max the result is min.
         */
        private static int bounded(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Offsets and sizes for a full-size surface; forViewport reuses LIST_X, LIST_Y, DETAIL_Y and
     * ROW_HEIGHT directly and, for a 600x320 surface, reproduces the others.
     */
    static final int LIST_X = 6;
    static final int LIST_Y = 76;
    static final int LIST_WIDTH = 224;
    static final int LIST_HEIGHT = 238;
    static final int DETAIL_X = 236;
    static final int DETAIL_Y = 26;
    static final int DETAIL_WIDTH = 358;
    static final int DETAIL_HEIGHT = 288;
    static final int VISIBLE_ROWS = 11;
    static final int ROW_HEIGHT = 21;
    private static final int CATEGORY_Y = 28;
    private static final int CATEGORY_SIZE = 32;
    private static final int CATEGORY_GAP = 4;
    private static final int SEARCH_Y = 57;
    private static final int MATERIAL_VIEW_TOP = 126;
    private static final int MATERIAL_VIEW_BOTTOM = 291;
    /**
     * Pixel height of one material row; materialContentHeight is the row count times this value.
     */
    private static final int MATERIAL_ROW_HEIGHT = 22;

    /**
     * Tab order sets each tab's index for layout, drawing, hover tracking and clicks; OTHER, which
     * classifyOutput can return, has no tab of its own.
     */
    private static final List<CraftingBrowserModel.Category> VISIBLE_CATEGORIES = List.of(
            CraftingBrowserModel.Category.ALL,
            CraftingBrowserModel.Category.BUILDING,
            CraftingBrowserModel.Category.WEAPONS,
            CraftingBrowserModel.Category.MEDICINE,
            CraftingBrowserModel.Category.SUPPLIES
    );

    /**
     * Colors are packed ARGB ints, in the form the fill, outline and text calls take.
     */
    private static final int SURFACE_TOP = 0xFA1C1B18;
    private static final int SURFACE_BOTTOM = 0xFA0E0D0C;
    private static final int HEADER_TOP = 0xFF24221F;
    private static final int HEADER_BOTTOM = 0xFF100F0E;
    private static final int PANEL_TOP = 0xFF211F1C;
    private static final int PANEL_BOTTOM = 0xFF131210;
    private static final int PANEL_ALT = 0xFF181715;
    private static final int BORDER = 0xFF5A5650;
    private static final int OUTER_BORDER = 0xFF090908;
    private static final int ACCENT = 0xFFD4CAB6;
    private static final int ACCENT_BRIGHT = 0xFFE2DACA;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int GOOD = 0xFF73A683;
    private static final int BAD = 0xFFC8645D;
    private static final int EDGE_LIGHT = 0x806C675C;
    private static final int EDGE_SHADOW = 0xB0060606;

    /**
     * allRecipes is the full ordered result of the last rebuildRecipes; visibleRecipes is the
     * subset that passed the current category and search filter, and every list index refers to
     * it.
     */
    private List<RecipeView> allRecipes = List.of();
    private List<RecipeView> visibleRecipes = List.of();
    private CraftingBrowserModel.Category category = CraftingBrowserModel.Category.ALL;
    /**
     * The selection is stored by RecipeView key rather than by index, so it survives refiltering
     * and rebuilds; rebuildFilter moves it to the first visible entry when the key is no longer
     * visible.
     */
    private @Nullable String selectedKey;
    /**
     * listScroll counts rows from the top of visibleRecipes, while materialScroll counts pixels.
     */
    private int listScroll;
    private int materialScroll;
    /**
     * Written while drawing the details and read by the scroll handler, so a scroll event is
     * clamped against the height from the last frame drawn.
     */
    private int materialContentHeight;
    /**
     * Index of the tab under the mouse in the previous frame, or -1 when there is none; comparing
     * against it plays the hover tick once when the mouse enters a tab.
     */
    private int hoveredCategory = -1;
    /**
     * Starts at Long.MIN_VALUE so the first generation check sees a change unless the catalog
     * reports that same value.
     */
    private long observedCatalogGeneration = Long.MIN_VALUE;
    /**
     * Compared by reference, so a rebuild happens when the recipe book hands back a different list
     * object; changes made in place inside the same list are not detected here.
     */
    private List<RecipeCollection> observedRecipeCollections = List.of();
    private @Nullable EditBox search;
    /**
     * Holds the query across initContent calls, because the EditBox is recreated each time the
     * screen is re-initialized, for example after a resize.
     */
    private String searchQuery = "";
    private int left;
    private int top;
    /**
     * Starts from a viewport exactly the full surface plus both margins, which yields the
     * full-size layout until initContent replaces it with one for the real window.
     */
    private CraftingLayout layout = CraftingLayout.forViewport(SURFACE_WIDTH + 8, SURFACE_HEIGHT + 8);
    private @Nullable DtcSteelButton knowledgeButton;
    private @Nullable DtcSteelButton recipeButton;

    public DtcCraftingScreen() {
        super(Component.translatable("screen.b7_survival.crafting.title"));
    }

    /**
     * Exposes the same layout computation without needing a screen instance.
     */
    public static CraftingLayout layoutForViewport(int viewWidth, int viewHeight) {
        return CraftingLayout.forViewport(viewWidth, viewHeight);
    }

    @Override
    protected void initContent() {
        // Recomputed on every init so the layout follows the current window size; left and top
        // then center the surface and become negative when the surface is larger than the window.
        layout = CraftingLayout.forViewport(width, height);
        left = (width - layout.surfaceWidth) / 2;
        top = (height - layout.surfaceHeight) / 2;
        // Tabs are placed as if the surface were 600 wide and right-aligned with it, so on a
        // narrower surface they start left of the surface edge.
        for (var button : DtcMenuTabs.createTabs(
                left + layout.surfaceWidth - 600, top, DtcMenuTabs.Tab.CRAFTING
        )) {
            addRenderableWidget(button);
        }
        // The text field starts 19 pixels into the search frame to leave room for the mark drawn
        // at searchX + 2; its width is reduced by 26 to match.
        search = new EditBox(font, left + layout.searchX + 19, top + layout.searchY + 2,
                layout.searchWidth - 26, 12, Component.translatable("screen.b7_survival.crafting.search"));
        search.setBordered(false);
        search.setMaxLength(80);
        search.setTextColor(TEXT);
        search.setHint(Component.translatable("screen.b7_survival.crafting.search_hint"));
        // The value is restored before the responder is attached, so restoring it does not trigger
        // a filter pass on a half-built screen.
        search.setValue(searchQuery);
        search.setResponder(query -> rebuildFilter());
        addRenderableWidget(search);
        knowledgeButton = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.crafting.open_knowledge"),
                left + layout.detailX + 8, top + layout.knowledgeActionY(), layout.detailWidth - 16, 16,
                button -> openKnowledge(selectedRecipe())
        ));
        // The two bottom buttons split detailWidth - 20 evenly. Example with detailWidth 358: each
        // button is 169 wide, at offsets 8 and 181, which leaves 8 pixels on the right.
        int buttonWidth = (layout.detailWidth - 20) / 2;
        recipeButton = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.item_recipes.open"),
                left + layout.detailX + 8, top + layout.actionY, buttonWidth, layout.actionHeight,
                button -> openSelectedRecipe()
        ));
        addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.crafting.open_inventory"),
                left + layout.detailX + 12 + buttonWidth, top + layout.actionY, buttonWidth, layout.actionHeight,
                button -> DtcMenuTabs.openCharacter()
        ));
        // A full rebuild runs when no entries exist yet or when either source changed while the
        // screen was away; otherwise the cached allRecipes is only re-filtered with the restored
        // query.
        if (allRecipes.isEmpty()
                || ClientKnowledgeCatalogState.generation() != observedCatalogGeneration
                || synchronizedRecipeCollections() != observedRecipeCollections) {
            rebuildRecipes();
        } else {
            rebuildFilter();
        }
        // Needed because rebuildRecipes returns without calling rebuildFilter when there is no
        // level or player, and the buttons exist only from this point on.
        updateKnowledgeButton();
    }

    @Override
    public void tick() {
        super.tick();
        // Polled every tick, so catalog or recipe-book updates that arrive while the screen is
        // open replace the list without reopening it.
        long generation = ClientKnowledgeCatalogState.generation();
        var synchronizedCollections = synchronizedRecipeCollections();
        if (generation != observedCatalogGeneration || synchronizedCollections != observedRecipeCollections) {
            rebuildRecipes();
        }
        // Runs every tick even without a rebuild, because sync state and knowledge points can
        // change and alter the button's visibility and tooltip.
        updateKnowledgeButton();
    }

    @Override
    protected void extractResponsiveBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Layers are drawn back to front: the shell and insets first, then the tabs, the list rows
        // and the details on top of them.
        drawShell(graphics);
        drawCategories(graphics, mouseX, mouseY);
        drawRecipeList(graphics, mouseX, mouseY);
        drawRecipeDetails(graphics);
    }

    @Override
    protected void extractResponsiveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractResponsiveRenderState(graphics, mouseX, mouseY, partialTick);

        // Stays -1; it is what hoveredCategory is reset to when no tab is under the mouse.
        int hovered = -1;
        for (int index = 0; index < VISIBLE_CATEGORIES.size(); index++) {
            int categoryX = left + layout.categoryX + index * (layout.categorySize + layout.categoryGap);
            int categoryY = top + layout.categoryY;
            // A tab hover wins over every other tooltip and returns early; hoveredCategory is
            // updated only after the sound check, so the tick plays once per tab entered.
            if (inside(mouseX, mouseY, categoryX, categoryY, layout.categorySize, 20)) {
                if (hoveredCategory != index) {
                    DtcUiSounds.playHoverTick();
                }
                graphics.setTooltipForNextFrame(font, Component.translatable(VISIBLE_CATEGORIES.get(index).translationKey()), mouseX, mouseY);
                hoveredCategory = index;
                return;
            }
        }
        hoveredCategory = hovered;
        // A locked entry shows its name plus the knowledge hint instead of the item tooltip; every
        // other case falls back to the stack under the mouse, if there is one.
        RecipeView locked = lockedRecipeAt(mouseX, mouseY);
        if (locked != null) {
            graphics.setTooltipForNextFrame(font, List.of(locked.name(), knowledgeHint(locked)), Optional.empty(), mouseX, mouseY);
        } else {
            ItemStack stack = hoveredStack(mouseX, mouseY);
            if (!stack.isEmpty()) {
                graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
        }
    }

    @Override
    protected boolean responsiveMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.responsiveMouseClicked(event, doubleClick)) {
            return true;
        }
        // Only events with button value 0 reach the hit tests below; every other button returns
        // false once the superclass has declined the event.
        if (event.button() != 0) {
            return false;
        }
        // Flooring the double coordinates matches the integer rectangles used when drawing, so a
        // click on an edge pixel lands in the same box it was drawn in.
        int mouseX = (int) Math.floor(event.x());
        int mouseY = (int) Math.floor(event.y());
        if (inside(mouseX, mouseY, left + layout.searchX, top + layout.searchY, layout.searchWidth, 15)
                && search != null) {
            search.setFocused(true);
            return true;
        }

        for (int index = 0; index < VISIBLE_CATEGORIES.size(); index++) {
            int categoryX = left + layout.categoryX + index * (layout.categorySize + layout.categoryGap);
            if (inside(mouseX, mouseY, categoryX, top + layout.categoryY, layout.categorySize, 20)) {
                DtcUiSounds.playOpenTick();
                category = VISIBLE_CATEGORIES.get(index);
                // The list goes back to the top on a category change because the old row offset
                // may lie past the end of the new, shorter list.
                listScroll = 0;
                rebuildFilter();
                return true;
            }
        }

        // Row hit test. A hit selects the entry and resets the material scroll. On a locked entry,
        // the 20-pixel strip at the right end of the row, where drawLock places the lock, opens
        // the knowledge screen; anywhere else on any row opens the item recipes screen.
        for (int row = 0; row < layout.visibleRows; row++) {
            int recipeIndex = listScroll + row;
            if (recipeIndex >= visibleRecipes.size()) {
                break;
            }
            int rowY = top + layout.listY + 4 + row * layout.rowHeight;
            if (inside(mouseX, mouseY, left + layout.listX + 4, rowY, layout.listWidth - 8, layout.rowHeight - 1)) {
                RecipeView selected = visibleRecipes.get(recipeIndex);
                selectedKey = selected.key();
                materialScroll = 0;
                updateKnowledgeButton();
                if (selected.knowledgeLocked(knowledgeData()) && mouseX >= left + layout.listX + layout.listWidth - 20) {
                    openKnowledge(selected);
                } else {
                    openSelectedRecipe();
                }
                return true;
            }
        }
        // List rows were already handled above, so in practice this branch catches a click on the
        // locked entry's large header icon in the detail panel.
        RecipeView locked = lockedRecipeAt(mouseX, mouseY);
        if (locked != null) {
            openKnowledge(locked);
            return true;
        }
        return false;
    }

    private void openKnowledge(@Nullable RecipeView recipe) {
        // Does nothing until the catalog has synchronized with the server or when the entry has no
        // gate, so only gated entries reach the unlock screen.
        if (recipe == null || recipe.gate() == null || !ClientKnowledgeCatalogState.synchronizedWithServer()) {
            return;
        }
        KnowledgeRecipeGate gate = recipe.gate();
        // This screen is passed as the parent, so the unlock screen can return here.
        minecraft.gui.setScreen(new DtcKnowledgeUnlockScreen(
                this, gate.series(), gate.requiredTier(), gate.recipeId()
        ));
    }

    private void openSelectedRecipe() {
        RecipeView recipe = selectedRecipe();
        // Catalog-only entries always carry an output, but an empty output is still rejected
        // before building the recipe screen.
        if (recipe == null || recipe.output().isEmpty()) {
            return;
        }
        // A copy of the output is handed over, and the callback reopens this same instance; its
        // fields persist, so initContent can skip the rebuild when nothing changed.
        minecraft.gui.setScreen(new DtcItemRecipesScreen(recipe.output().copy(), () -> minecraft.gui.setScreen(this)));
    }

    private void updateKnowledgeButton() {
        // A null button means initContent has not run yet, so there is nothing to update.
        if (knowledgeButton == null) {
            return;
        }
        RecipeView selected = selectedRecipe();
        if (recipeButton != null) {
            recipeButton.active = selected != null && !selected.output().isEmpty();
        }
        // The knowledge button is both shown and clickable only for a gated entry after sync; the
        // tooltip is refreshed only while visible and keeps its last text while hidden.
        boolean visible = ClientKnowledgeCatalogState.synchronizedWithServer()
                && selected != null && selected.gate() != null;
        knowledgeButton.visible = visible;
        knowledgeButton.active = visible;
        if (visible) {
            knowledgeButton.setTooltip(Tooltip.create(knowledgeHint(selected)));
        }
    }

    /**
     * Format arguments, in order: the series name, the tier number, the points required, and the
     * points still missing given the player's current points in that series.
     */
    private Component knowledgeHint(RecipeView recipe) {
        KnowledgeRecipeGate gate = recipe.gate();
        if (gate == null) {
            return Component.empty();
        }
        return Component.translatable(
                "screen.b7_survival.crafting.knowledge_hint",
                Component.translatable(gate.series().translationKey()),
                gate.requiredTier().number(),
                gate.requiredPoints(),
                gate.missingPoints(knowledgeData().points(gate.series()))
        );
    }

    /**
     * Returns null before sync, which suppresses lock tooltips and lock clicks. The visible rows
     * are tested first, then the detail header icon box, which is 40 or 48 pixels square to match
     * the item drawn at 2.5 or 3.0 times 16 pixels.
     */
    private @Nullable RecipeView lockedRecipeAt(int mouseX, int mouseY) {
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
            return null;
        }
        for (int row = 0; row < layout.visibleRows; row++) {
            int recipeIndex = listScroll + row;
            if (recipeIndex >= visibleRecipes.size()) {
                break;
            }
            RecipeView recipe = visibleRecipes.get(recipeIndex);
            int rowY = top + layout.listY + 4 + row * layout.rowHeight;
            if (recipe.knowledgeLocked(knowledgeData())
                    && inside(mouseX, mouseY, left + layout.listX + 4, rowY, layout.listWidth - 8, layout.rowHeight - 1)) {
                return recipe;
            }
        }
        RecipeView selected = selectedRecipe();
        int headerSize = layout.compact ? 40 : 48;
        return selected != null && selected.knowledgeLocked(knowledgeData())
                && inside(mouseX, mouseY, left + layout.detailX + 8, top + layout.detailY + 7, headerSize, headerSize)
                ? selected : null;
    }

    @Override
    protected boolean responsiveMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the sign of scrollY is used: a positive value moves up one step, a negative value
        // moves down, and zero leaves the position unchanged, however large the wheel delta is.
        int direction = scrollY > 0.0 ? -1 : scrollY < 0.0 ? 1 : 0;
        if (inside(mouseX, mouseY, left + layout.listX, top + layout.listY, layout.listWidth, layout.listHeight)) {
            // The list moves one row per step, clamped to the number of visible entries.
            listScroll = CraftingBrowserModel.clampRowScroll(
                    listScroll + direction, visibleRecipes.size(), layout.visibleRows
            );
            return true;
        }
        // The material region is hit-tested against layout.materialViewTop; a step moves 18
        // pixels, clamped against the content height from the last frame drawn.
        if (inside(mouseX, mouseY, left + layout.detailX, top + layout.materialViewTop,
                layout.detailWidth, layout.materialViewportHeight())) {
            materialScroll = CraftingBrowserModel.clampPixelScroll(
                    materialScroll + direction * 18,
                    materialContentHeight,
                    layout.materialViewportHeight()
            );
            return true;
        }
        return super.responsiveMouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Escape while typing only drops focus from the search field instead of closing the
        // screen; every other key goes to the superclass in both cases.
        if (search != null && search.isFocused()) {
            if (input.isEscape()) {
                search.setFocused(false);
                return true;
            }
            return super.keyPressed(input);
        }
        return super.keyPressed(input);
    }

    /**
     * Read-only accessors that report screen state to callers outside the class.
     */
    public boolean isSearchFocused() {
        return search != null && search.isFocused();
    }

    public CraftingBrowserModel.Category selectedCategory() {
        return category;
    }

    public String searchValue() {
        return search == null ? "" : search.getValue();
    }

    public int visibleRecipeCount() {
        return visibleRecipes.size();
    }

    /**
     * Normalizes the query by stripping it and lower-casing it with Locale.ROOT, then checks that
     * every visible entry's search text contains it. An empty visible list always yields false,
     * even for an empty query.
     */
    public boolean visibleRecipesMatch(String query) {
        String normalized = query.strip().toLowerCase(Locale.ROOT);
        return !visibleRecipes.isEmpty()
                && visibleRecipes.stream().allMatch(recipe -> recipe.searchText()
                .toLowerCase(Locale.ROOT)
                .contains(normalized));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void drawShell(GuiGraphicsExtractor graphics) {
        // The shell is layered: a full material panel, a dark outer outline, an accent inner
        // outline, and then a 21-pixel header panel closed by a 2-pixel border line at y 21 to 23.
        PostApocalypticUiTheme.drawMaterialPanel(graphics, left, top, layout.surfaceWidth, layout.surfaceHeight, true);
        graphics.outline(left, top, layout.surfaceWidth, layout.surfaceHeight, OUTER_BORDER);
        graphics.outline(left + 1, top + 1, layout.surfaceWidth - 2, layout.surfaceHeight - 2, ACCENT);
        PostApocalypticUiTheme.drawMaterialPanel(graphics, left + 2, top + 2, layout.surfaceWidth - 4, 21, false);
        graphics.fill(left + 3, top + 3, left + layout.surfaceWidth - 3, top + 4, EDGE_LIGHT);
        graphics.fill(left + 2, top + 21, left + layout.surfaceWidth - 2, top + 23, BORDER);

        DtcMenuTabs.drawPageTitle(
                graphics,
                font,
                left,
                top,
                DtcMenuTabs.Tab.CRAFTING,
                layout.navigationStartX
        );

        // Both insets take offsets from the surface corner; drawInset adds left and top itself.
        drawInset(graphics, layout.listX, layout.listY, layout.listWidth, layout.listHeight);
        drawInset(graphics, layout.detailX, layout.detailY, layout.detailWidth, layout.detailHeight);

        // The search frame is drawn behind the borderless EditBox, and its outline brightens while
        // the field has focus.
        int searchBorder = search != null && search.isFocused() ? ACCENT_BRIGHT : BORDER;
        graphics.fill(left + layout.searchX, top + layout.searchY,
                left + layout.searchX + layout.searchWidth, top + layout.searchY + 15, PANEL_ALT);
        graphics.outline(left + layout.searchX, top + layout.searchY, layout.searchWidth, 15, searchBorder);
        drawSearchMark(graphics, left + layout.searchX + 2, top + layout.searchY + 4);
    }

    private void drawCategories(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (int index = 0; index < VISIBLE_CATEGORIES.size(); index++) {
            CraftingBrowserModel.Category entry = VISIBLE_CATEGORIES.get(index);
            int x = left + layout.categoryX + index * (layout.categorySize + layout.categoryGap);
            int y = top + layout.categoryY;
            boolean selected = category == entry;
            boolean hovered = inside(mouseX, mouseY, x, y, layout.categorySize, 20);
            // Each tab draws its skin with the shared TAB role, marked selected when it matches
            // the current category.
            DtcButtonSkin.draw(graphics, x, y, layout.categorySize, 20, true, hovered, false,
                    selected, DtcButtonSkin.Role.TAB);

            DtcIconTabButton.IconPainter icon = categoryIcon(entry);
            float iconScale = categoryIconScale(layout.categorySize, hovered);
            int clip = 3;
            // The icon is clipped to a 3-pixel inset of the tab and drawn under a scaled,
            // translated pose.
            graphics.enableScissor(x + clip, y + clip, x + layout.categorySize - clip, y + 20 - clip);
            graphics.pose().pushMatrix();
            // The finally block pops the matrix and the scissor even if the icon painter throws,
            // so later drawing is not left clipped or transformed.
            try {
                graphics.pose().translate(
                        DtcIconTabButton.iconOrigin(x, layout.categorySize, icon.nominalWidth(), iconScale),
                        DtcIconTabButton.iconOrigin(y, 20, icon.nominalHeight(), iconScale)
                );
                graphics.pose().scale(iconScale, iconScale);
                icon.draw(graphics, selected || hovered ? ACCENT_BRIGHT : TEXT);
            } finally {
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
        }

        Component resultCount = Component.translatable(
                "screen.b7_survival.crafting.result_count", visibleRecipes.size()
        );
        // The result count is right-aligned to 8 pixels inside the list's right edge, just above
        // the search field.
        graphics.text(font, resultCount,
                left + layout.listX + layout.listWidth - 8 - font.width(resultCount), top + 47,
                MUTED, false);
    }

    private void drawRecipeList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Clamped again on every frame because visibleRecipes can shrink between frames through a
        // rebuild or a filter change.
        listScroll = CraftingBrowserModel.clampRowScroll(listScroll, visibleRecipes.size(), layout.visibleRows);
        int listLeft = left + layout.listX + 2;
        int listTop = top + layout.listY + 2;
        int listRight = left + layout.listX + layout.listWidth - 2;
        int listBottom = top + layout.listY + layout.listHeight - 2;
        // Clips to 2 pixels inside the list inset so the rows and the empty-state text never spill
        // onto the border.
        graphics.enableScissor(listLeft, listTop, listRight, listBottom);
        if (visibleRecipes.isEmpty()) {
            // The empty-state text separates "nothing matched" from "still waiting for the server
            // catalog".
            graphics.textWithWordWrap(
                    font,
                    Component.translatable(ClientKnowledgeCatalogState.synchronizedWithServer()
                            ? "screen.b7_survival.crafting.no_results"
                            : "screen.b7_survival.crafting.synchronizing"),
                    left + layout.listX + 9,
                    top + layout.listY + 12,
                    layout.listWidth - 18,
                    MUTED,
                    false
            );
        }
        // Only the rows from listScroll up to the visible row count are drawn, with the same
        // geometry the click and hover tests use.
        for (int row = 0; row < layout.visibleRows; row++) {
            int recipeIndex = listScroll + row;
            if (recipeIndex >= visibleRecipes.size()) {
                break;
            }
            RecipeView recipe = visibleRecipes.get(recipeIndex);
            int x = left + layout.listX + 4;
            int y = top + layout.listY + 4 + row * layout.rowHeight;
            boolean selected = recipe.key().equals(selectedKey);
            boolean hovered = inside(mouseX, mouseY, x, y, layout.listWidth - 8, layout.rowHeight - 1);
            graphics.fillGradient(x, y, x + layout.listWidth - 8, y + layout.rowHeight - 1,
                    selected ? 0xFF353129 : 0xFF211F1C, selected ? 0xFF191713 : 0xFF131210);
            graphics.outline(x, y, layout.listWidth - 8, layout.rowHeight - 1,
                    selected || hovered ? ACCENT : BORDER);
            if (selected) {
                graphics.fill(x + 1, y + 1, x + 3, y + layout.rowHeight - 2, ACCENT_BRIGHT);
            }
            graphics.item(recipe.output(), x + 5, y + 2);
            // The name is fitted into the row width minus 40 pixels, which leaves room for the
            // icon on the left and the lock on the right.
            drawOneLine(graphics, recipe.name(), x + 25, y + 6, layout.listWidth - 40,
                    recipe.knowledgeLocked(knowledgeData()) ? MUTED : TEXT);
            if (recipe.knowledgeLocked(knowledgeData())) {
                drawLock(graphics, x + layout.listWidth - 19, y + 5, BAD);
            }
        }
        graphics.disableScissor();
        // The scrollbar runs down the last 4 pixels of the list and is drawn after the scissor is
        // released so it is not clipped.
        drawRowScrollbar(graphics, left + layout.listX + layout.listWidth - 4, top + layout.listY + 4,
                layout.listHeight - 8, listScroll, visibleRecipes.size(), layout.visibleRows);
    }

    private void drawRecipeDetails(GuiGraphicsExtractor graphics) {
        RecipeView selected = selectedRecipe();
        int x = left + layout.detailX + 8;
        int y = top + layout.detailY + 7;
        // With nothing selected the content height is set to 0, so the next scroll clamp brings
        // materialScroll back to 0.
        if (selected == null) {
            graphics.textWithWordWrap(font, Component.translatable("screen.b7_survival.crafting.select_recipe"),
                    x + 4, y + 15, layout.detailWidth - 24, MUTED, false);
            materialContentHeight = 0;
            return;
        }

        float outputScale = layout.compact ? 2.5F : 3.0F;
        int titleX = x + (layout.compact ? 49 : 58);
        drawScaledItem(graphics, selected.output(), x, y, outputScale);
        drawWrappedLimited(graphics, selected.name(), titleX, y + 2,
                left + layout.detailX + layout.detailWidth - 16 - titleX, TEXT, 2);
        // Entries with no gate and no synchronized recipe, which are the catalog-only items, show
        // the lookup hint instead of station and material details.
        if (selected.catalogVariants() == 0 && selected.synchronizedVariants() == 0) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("screen.b7_survival.item_recipes.lookup_hint"),
                    x + 4,
                    y + 57,
                    layout.detailWidth - 24,
                    MUTED,
                    false
            );
            materialContentHeight = 0;
            return;
        }
        if (selected.variantCount() > 1) {
            drawOneLine(graphics,
                    Component.translatable("screen.b7_survival.crafting.variants",
                            selected.variantCount()),
                    titleX, y + 25, left + layout.detailX + layout.detailWidth - 16 - titleX, MUTED);
        }

        // The header flows down from here: the station line, then the knowledge status 12 pixels
        // lower, then a 33-pixel gap that holds the knowledge button, a 1-pixel divider, and 5
        // pixels further the column headings.
        int metadataY = y + (layout.compact ? 43 : 50);
        drawLabelValue(graphics, "screen.b7_survival.crafting.station", selected.station(), x, metadataY);
        metadataY += 12;
        drawKnowledgeStatus(graphics, selected, x, metadataY);
        metadataY += 33;
        graphics.fill(x, metadataY, left + layout.detailX + layout.detailWidth - 8,
                metadataY + 1, BORDER);

        metadataY += 5;
        MaterialColumns columns = materialColumns();
        drawOneLine(graphics, Component.translatable("screen.b7_survival.crafting.ingredients"),
                x, metadataY, Math.max(1, columns.nameRight - x), TEXT);
        drawCenteredFittedOneLine(graphics,
                Component.translatable("screen.b7_survival.crafting.need"),
                columns.needX, metadataY, columns.columnWidth, MUTED);
        drawCenteredFittedOneLine(graphics,
                Component.translatable("screen.b7_survival.crafting.have"),
                columns.haveX, metadataY, columns.columnWidth, MUTED);
        // The rows start at whichever is lower, the headings plus 12 or the layout's viewport top;
        // with both layouts these come out equal (145 full size, 139 compact).
        int listTop = Math.max(metadataY + 12, top + layout.materialViewTop);
        int listBottom = top + layout.materialViewBottom;
        // contentY moves up as materialScroll grows, and the scissor hides the rows above listTop.
        int contentY = listTop - materialScroll;
        List<MaterialView> materials = selected.materials();
        graphics.enableScissor(left + layout.detailX + 3, listTop,
                left + layout.detailX + layout.detailWidth - 3, listBottom);
        if (materials.isEmpty()) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("screen.b7_survival.crafting.ingredients_unavailable"),
                    x + 2,
                    contentY + 4,
                    layout.detailWidth - 22,
                    MUTED,
                    false
            );
            // The unavailable message counts as 32 pixels of content for the scroll clamp.
            materialContentHeight = 32;
        } else {
            for (int index = 0; index < materials.size(); index++) {
                MaterialView material = materials.get(index);
                int rowY = contentY + index * MATERIAL_ROW_HEIGHT;
                // Availability is recomputed every frame by scanning the player's main inventory
                // through the material's matcher.
                int available = material.available(inventoryStacks());
                graphics.fill(left + layout.detailX + 5, rowY, left + layout.detailX + layout.detailWidth - 5,
                        rowY + MATERIAL_ROW_HEIGHT - 1, index % 2 == 0 ? 0x5A2B2925 : 0x38151412);
                if (!material.icon().isEmpty()) {
                    graphics.item(material.icon(), x, rowY);
                }
                drawOneLine(graphics, material.name(), x + 19, rowY + 4,
                        Math.max(1, columns.nameRight - (x + 19)), TEXT);
                drawCenteredFittedOneLine(graphics,
                        Component.literal(Integer.toString(material.count())),
                        columns.needX, rowY + 4, columns.columnWidth, MUTED);
                // The "have" count turns GOOD once the inventory holds at least the required
                // count, and BAD otherwise.
                drawCenteredFittedOneLine(graphics,
                        Component.literal(Integer.toString(available)),
                        columns.haveX, rowY + 4, columns.columnWidth,
                        available >= material.count() ? GOOD : BAD);
            }
            materialContentHeight = materials.size() * MATERIAL_ROW_HEIGHT;
        }
        graphics.disableScissor();
        // The scroll is clamped after drawing, with the real row count and viewport, so the next
        // frame starts from a valid offset.
        int viewportHeight = Math.max(1, listBottom - listTop);
        materialScroll = CraftingBrowserModel.clampPixelScroll(
                materialScroll, materialContentHeight, viewportHeight
        );
        drawPixelScrollbar(graphics, left + layout.detailX + layout.detailWidth - 5,
                listTop, viewportHeight, materialScroll, materialContentHeight, viewportHeight);
    }

    private void drawKnowledgeStatus(GuiGraphicsExtractor graphics, RecipeView selected, int x, int y) {
        KnowledgeRecipeGate gate = selected.gate();
        Component status;
        int color;
        // Three outcomes: before sync the text is neutral; with no gate the entry needs no
        // knowledge; with a gate the player's points in that series are compared with the required
        // points.
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
            status = Component.translatable("screen.b7_survival.crafting.synchronizing");
            color = ACCENT;
        } else if (gate == null) {
            status = Component.translatable("screen.b7_survival.crafting.no_knowledge_gate");
            color = GOOD;
        } else {
            int points = knowledgeData().points(gate.series());
            boolean unlocked = gate.isUnlocked(points);
            status = Component.translatable(
                    unlocked ? "screen.b7_survival.crafting.knowledge_ready"
                            : "screen.b7_survival.crafting.knowledge_locked",
                    Component.translatable(gate.series().translationKey()),
                    gate.requiredPoints(),
                    points
            );
            color = unlocked ? GOOD : BAD;
        }
        drawOneLine(graphics, status, x, y, layout.detailWidth - 16, color);
    }

    private void drawLabelValue(GuiGraphicsExtractor graphics, String labelKey, Component value, int x, int y) {
        Component label = Component.translatable(labelKey);
        graphics.text(font, label, x, y, MUTED, false);
        // The value starts 4 pixels after the label, and its width budget is the panel width minus
        // the label and 24 pixels of padding.
        int valueX = x + font.width(label) + 4;
        drawOneLine(graphics, value, valueX, y, layout.detailWidth - font.width(label) - 24, TEXT);
    }

    private void rebuildRecipes() {
        // The observed state is recorded before the early return, so a screen without a level or
        // player does not try to rebuild again on every tick.
        observedCatalogGeneration = ClientKnowledgeCatalogState.generation();
        observedRecipeCollections = synchronizedRecipeCollections();
        if (minecraft.level == null || minecraft.player == null) {
            allRecipes = List.of();
            visibleRecipes = List.of();
            return;
        }
        ContextMap context = SlotDisplayContext.fromLevel(minecraft.level);
        // A LinkedHashMap keyed by RecipeView.key; entries with equal keys are combined through
        // RecipeView.merge, which receives the earlier entry as this.
        Map<String, RecipeView> recipes = new LinkedHashMap<>();
        for (KnowledgeSeries series : KnowledgeSeries.values()) {
            for (KnowledgeRecipeGate gate : ClientKnowledgeCatalogState.gates(series)) {
                RecipeView recipe = fromGate(gate);
                recipes.merge(recipe.key(), recipe, RecipeView::merge);
            }
        }
        // The same display entry can appear in more than one collection, so its index is
        // remembered and any repeat is skipped.
        Set<Integer> visitedDisplays = new LinkedHashSet<>();
        for (RecipeCollection collection : observedRecipeCollections) {
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                if (!visitedDisplays.add(entry.id().index())) {
                    continue;
                }
                RecipeView recipe = fromSynchronizedDisplay(entry, context);
                if (recipe != null) {
                    recipes.merge(recipe.key(), recipe, RecipeView::merge);
                }
            }
        }
        // The creative tabs are rebuilt before CreativeCatalogModel.allEntries is read below.
        DtcCreativeScreen.rebuildVanillaTabs(minecraft.player, minecraft);
        // Stacks are compared by item and components, so any output already listed stops an
        // identical catalog stack from being added again.
        Set<ItemStack> visitedStacks = ItemStackLinkedSet.createTypeAndComponentsSet();
        Set<Item> representedItems = new HashSet<>();
        for (RecipeView recipe : recipes.values()) {
            visitedStacks.add(recipe.output());
        }
        // fallback gives each catalog-only entry a unique "item:N" key within this rebuild, so put
        // never overwrites another entry.
        int fallback = 0;
        for (var entry : CreativeCatalogModel.allEntries()) {
            ItemStack stack = entry.stack();
            representedItems.add(stack.getItem());
            if (visitedStacks.add(stack)) {
                RecipeView recipe = catalogItem(stack, "item:" + fallback++);
                recipes.put(recipe.key(), recipe);
            }
        }
        // The registry pass adds only items that had no creative entry at all and are enabled by
        // the connection's feature flags.
        for (Item item : BuiltInRegistries.ITEM) {
            if (representedItems.contains(item)
                    || !item.isEnabled(minecraft.player.connection.enabledFeatures())) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            if (stack.isEmpty() || !visitedStacks.add(stack)) {
                continue;
            }
            RecipeView recipe = catalogItem(stack, "item:" + fallback++);
            recipes.put(recipe.key(), recipe);
        }
        // Entries are sorted by their CraftingRecipeOrder key, then the current filter and
        // selection are applied.
        allRecipes = CraftingBrowserModel.order(recipes.values().stream().toList(), RecipeView::orderKey);
        rebuildFilter();
    }

    /**
     * Catalog entries have no materials, no gate and zero counts in both variant fields, which
     * makes drawRecipeDetails show the lookup hint for them. The components patch is added to the
     * search text and to the order key so component variants of one item stay distinct.
     */
    private RecipeView catalogItem(ItemStack output, String key) {
        Identifier itemId = BuiltInRegistries.ITEM.getKey(output.getItem());
        Component station = Component.translatable("screen.b7_survival.crafting.station_unknown");
        return new RecipeView(
                key,
                output,
                output.getHoverName(),
                classifyOutput(output, itemId),
                station,
                List.of(),
                null,
                0,
                0,
                searchableText(output.getHoverName(), Component.empty(), itemId)
                        + " " + output.getComponentsPatch(),
                CraftingRecipeOrder.key(
                        itemId.toString(), output.getComponentsPatch().toString(), false, false, 0, 0
                )
        );
    }

    private void rebuildFilter() {
        // Reads the live field when it exists, otherwise the stored query; the result is stored
        // back so the next initContent can restore it.
        String query = search == null ? searchQuery : search.getValue();
        searchQuery = query;
        visibleRecipes = CraftingBrowserModel.filter(
                allRecipes, category, query, RecipeView::category, RecipeView::searchText
        );
        listScroll = CraftingBrowserModel.clampRowScroll(listScroll, visibleRecipes.size(), layout.visibleRows);
        // When the selection is no longer visible it moves to the first visible entry, or to null
        // when the list is empty; the material scroll is reset only when the selection changes.
        if (selectedKey == null || visibleRecipes.stream().noneMatch(recipe -> recipe.key().equals(selectedKey))) {
            selectedKey = visibleRecipes.isEmpty() ? null : visibleRecipes.getFirst().key();
            materialScroll = 0;
        }
        updateKnowledgeButton();
    }

    /**
     * Gate entries are keyed by modelId, count as one catalog variant, take their category from
     * the gate's series, and flag the order key as gated.
     */
    private RecipeView fromGate(KnowledgeRecipeGate gate) {
        ItemStack output = RecipeItemPresentation.output(gate);
        Component name = RecipeItemPresentation.outputName(gate, output);
        List<MaterialView> materials = gate.materials().stream()
                .map(this::fromGateMaterial)
                .toList();
        Component station = Component.translatable(gate.stationTranslationKey());
        String key = gate.modelId().toString();
        return new RecipeView(
                key,
                output,
                name,
                CraftingBrowserModel.categoryFor(gate.series()),
                station,
                materials,
                gate,
                1,
                0,
                searchableText(name, station, gate.recipeId(), gate.modelId()),
                CraftingRecipeOrder.key(
                        gate.resultItemId().toString(),
                        gate.modelId().toString(),
                        true,
                        false,
                        gate.requiredPoints(),
                        stationPoints(gate.stationTranslationKey())
                )
        );
    }

    /**
     * Uses the first non-empty result stack; a display that resolves to nothing returns null and
     * is skipped by the caller.
     */
    private @Nullable RecipeView fromSynchronizedDisplay(RecipeDisplayEntry entry, ContextMap context) {
        ItemStack output = entry.resultItems(context).stream()
                .filter(stack -> !stack.isEmpty())
                .findFirst()
                .orElse(ItemStack.EMPTY);
        if (output.isEmpty()) {
            return null;
        }
        ItemStack station = entry.display().craftingStation().resolveForFirstStack(context);
        Component stationName = station.isEmpty()
                ? Component.translatable("screen.b7_survival.crafting.station_unknown")
                : station.getHoverName();
        List<MaterialView> materials = fromSyncedIngredients(
                entry.craftingRequirements().orElse(List.of()), context
        );
        Identifier outputId = BuiltInRegistries.ITEM.getKey(output.getItem());
        CraftingBrowserModel.Category category = classifyOutput(output, outputId);
        String searchText = searchableText(output.getHoverName(), stationName, outputId);
        // The key is the output item's id, so every synchronized recipe for the same item merges
        // into one entry and adds to synchronizedVariants.
        return new RecipeView(
                outputId.toString(),
                output,
                output.getHoverName(),
                category,
                stationName,
                materials,
                null,
                0,
                1,
                searchText,
                CraftingRecipeOrder.key(
                        outputId.toString(),
                        output.getComponentsPatch().toString(),
                        false,
                        true,
                        0,
                        station.isEmpty()
                                ? 0
                                : stationPoints(BuiltInRegistries.ITEM.getKey(station.getItem()))
                )
        );
    }

    /**
     * Maps a station translation key to the station's id, then looks up that station's required
     * points. Any other key starting with "block." becomes an id by dropping the prefix and
     * turning the first remaining dot into a colon, for example "block.minecraft.furnace" becomes
     * "minecraft:furnace".
     */
    private int stationPoints(String stationTranslationKey) {
        Identifier stationId = switch (stationTranslationKey) {
            case "knowledge.station.b7_survival.crafting" -> Identifier.parse("minecraft:crafting_table");
            case "knowledge.station.b7_survival.smithing_table" -> Identifier.parse("minecraft:smithing_table");
            case "knowledge.station.b7_survival.forge" -> Identifier.parse("b7_survival:forge");
            case "knowledge.station.b7_survival.chemistry_bench" -> Identifier.parse("b7_survival:chemistry_bench");
            case "knowledge.station.b7_survival.gun_workbench" -> Identifier.parse("b7_arsenal:gun_workbench");
            default -> stationTranslationKey.startsWith("block.")
                    ? Identifier.tryParse(stationTranslationKey.substring(6).replaceFirst("\\.", ":"))
                    : null;
        };
        // An unknown key, or one that does not parse, yields 0 points.
        return stationId == null ? 0 : stationPoints(stationId);
    }

    private int stationPoints(Identifier stationId) {
        // The required points of the gate registered for the station id, or 0 when there is no
        // such gate.
        return ClientKnowledgeCatalogState.gate(stationId).map(KnowledgeRecipeGate::requiredPoints).orElse(0);
    }

    /**
     * Groups the ingredients by the item id of each one's first display stack and counts repeats.
     * Example: three slots that all show oak planks become one row with count 3. An ingredient
     * with no display stack gets its own "unresolved:N" key, so such ingredients are never grouped
     * together.
     */
    private List<MaterialView> fromSyncedIngredients(List<Ingredient> ingredients, ContextMap context) {
        Map<String, MutableMaterial> grouped = new LinkedHashMap<>();
        int unresolved = 0;
        for (Ingredient ingredient : ingredients) {
            ItemStack icon = ingredient.display().resolveForFirstStack(context);
            String key;
            Component name;
            if (icon.isEmpty()) {
                key = "unresolved:" + unresolved++;
                name = Component.translatable("screen.b7_survival.crafting.ingredient_alternative");
            } else {
                key = BuiltInRegistries.ITEM.getKey(icon.getItem()).toString();
                name = icon.getHoverName();
            }
            MutableMaterial material = grouped.get(key);
            if (material == null) {
                grouped.put(key, new MutableMaterial(icon, name, 1, ingredient));
            } else {
                material.count++;
                material.ingredients.add(ingredient);
            }
        }
        // Insertion order is kept, so rows appear in the order their first ingredient appeared.
        return grouped.values().stream().map(MutableMaterial::freeze).toList();
    }

    /**
     * The requirement's own matches method decides which inventory stacks count toward the "have"
     * column.
     */
    private MaterialView fromGateMaterial(KnowledgeMaterialRequirement requirement) {
        RecipeItemPresentation.Material material = RecipeItemPresentation.material(requirement);
        return new MaterialView(
                        material.icon(),
                        material.name(),
                        requirement.count(),
                        requirement::matches
        );
    }

    /**
     * Checks run in a fixed order and the first match wins, so a potion is MEDICINE even when its
     * id also names a tool. The name checks are plain substring tests on the lower-cased id path,
     * for example "iron_pickaxe" is WEAPONS; a block item that matched nothing earlier is BUILDING
     * ("oak_planks"); food or consumables are SUPPLIES ("bread").
     */
    private CraftingBrowserModel.Category classifyOutput(ItemStack output, Identifier outputId) {
        String path = outputId.getPath().toLowerCase(Locale.ROOT);
        if (output.has(DataComponents.POTION_CONTENTS)
                || containsAny(path, "bandage", "medkit", "medical", "first_aid", "antibiotic", "splint")) {
            return CraftingBrowserModel.Category.MEDICINE;
        }
        if (output.is(ItemTags.PICKAXES)
                || output.is(ItemTags.AXES)
                || output.is(ItemTags.SHOVELS)
                || output.is(ItemTags.HOES)
                || output.is(ItemTags.WEAPON_ENCHANTABLE)
                || output.is(ItemTags.BOW_ENCHANTABLE)
                || output.is(ItemTags.CROSSBOW_ENCHANTABLE)
                || output.has(DataComponents.WEAPON)
                || containsAny(path, "tool", "pickaxe", "axe", "shovel", "hoe", "hammer",
                "wrench", "gun", "rifle", "pistol", "shotgun", "smg", "bow", "crossbow", "sword")) {
            return CraftingBrowserModel.Category.WEAPONS;
        }
        if (output.getItem() instanceof BlockItem) {
            return CraftingBrowserModel.Category.BUILDING;
        }
        if (output.has(DataComponents.FOOD)
                || output.has(DataComponents.CONSUMABLE)
                || containsAny(path, "water", "drink", "ration")) {
            return CraftingBrowserModel.Category.SUPPLIES;
        }
        return CraftingBrowserModel.Category.OTHER;
    }

    /**
     * Returns the recipe book's list object itself, because change detection compares it by
     * reference.
     */
    private List<RecipeCollection> synchronizedRecipeCollections() {
        return minecraft.player == null
                ? List.of()
                : minecraft.player.getRecipeBook().getCollections();
    }

    /**
     * Gives empty knowledge data when there is no player, so every gate reads as having 0 points.
     */
    private KnowledgeData knowledgeData() {
        return minecraft.player == null
                ? KnowledgeData.empty()
                : minecraft.player.getData(ModAttachments.KNOWLEDGE.get());
    }

    /**
     * Only the non-equipment slots count toward the "have" column.
     */
    private List<ItemStack> inventoryStacks() {
        return minecraft.player == null ? List.of() : minecraft.player.getInventory().getNonEquipmentItems();
    }

    /**
     * Searches visibleRecipes only, so an entry hidden by the filter is never the selection; each
     * call is a linear scan.
     */
    private @Nullable RecipeView selectedRecipe() {
        return selectedKey == null ? null : visibleRecipes.stream()
                .filter(recipe -> recipe.key().equals(selectedKey))
                .findFirst()
                .orElse(null);
    }

    private ItemStack hoveredStack(int mouseX, int mouseY) {
        // Row icons are hit-tested as 16x16 boxes at the start of each visible row.
        for (int row = 0; row < layout.visibleRows; row++) {
            int recipeIndex = listScroll + row;
            if (recipeIndex >= visibleRecipes.size()) {
                break;
            }
            int y = top + layout.listY + 4 + row * layout.rowHeight;
            if (inside(mouseX, mouseY, left + layout.listX + 9, y + 2, 16, 16)) {
                return visibleRecipes.get(recipeIndex).output();
            }
        }
        RecipeView selected = selectedRecipe();
        if (selected == null) {
            return ItemStack.EMPTY;
        }
        // The header box is always 48 pixels square here, in both compact and full layouts.
        if (inside(mouseX, mouseY, left + layout.detailX + 8, top + layout.detailY + 7, 48, 48)) {
            return selected.output();
        }
        // Material rows are located from layout.materialViewTop minus the scroll; a row still
        // counts when up to 16 pixels of it sit above the viewport top, so partly clipped rows
        // still show tooltips.
        int rowsY = top + layout.materialViewTop - materialScroll;
        for (int index = 0; index < selected.materials().size(); index++) {
            int y = rowsY + index * MATERIAL_ROW_HEIGHT;
            if (y >= top + layout.materialViewTop - 16
                    && y < top + layout.materialViewBottom
                    && inside(mouseX, mouseY, left + layout.detailX + 8, y, 16, 16)) {
                return selected.materials().get(index).icon();
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Joins the name, the station and each id with single spaces, in that order.
     */
    private static String searchableText(Component name, Component station, Identifier... ids) {
        StringBuilder value = new StringBuilder(name.getString())
                .append(' ').append(station.getString());
        for (Identifier id : ids) {
            value.append(' ').append(id);
        }
        return value.toString();
    }

    /**
     * Plain substring containment, returning true at the first needle found.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offsets are relative to the surface; the panel gets a border plus a 1-pixel light line along
     * the top and a shadow line along the bottom.
     */
    private void drawInset(GuiGraphicsExtractor graphics, int offsetX, int offsetY, int width, int height) {
        int x = left + offsetX;
        int y = top + offsetY;
        PostApocalypticUiTheme.drawMaterialPanel(graphics, x, y, width, height, false);
        graphics.outline(x, y, width, height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, EDGE_LIGHT);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, EDGE_SHADOW);
    }

    private static void drawSearchMark(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.outline(x, y, 5, 5, ACCENT);
        graphics.fill(x + 4, y + 4, x + 7, y + 6, ACCENT);
    }

    static DtcIconTabButton.IconPainter categoryIcon(CraftingBrowserModel.Category category) {
        return DtcItemSymbol.craftingCategory(category);
    }

    /**
     * A tab never uses more than 20 pixels for its icon: (min(size, 20) - 6) / 13 is 14/13, about
     * 1.077, for any tab 20 or wider, and hovering can raise the scale to at most 1.08, so a
     * hovered tab uses about 1.077 and an unhovered one 1.0.
     */
    static float categoryIconScale(int size, boolean hovered) {
        return Math.min(hovered ? 1.08F : 1.0F, (Math.min(size, 20) - 6) / 13.0F);
    }

    /**
     * Draws a shackle outline, a filled body under it, and a keyhole in the panel color.
     */
    private static void drawLock(GuiGraphicsExtractor graphics, int x, int y, int color) {
        graphics.outline(x + 1, y, 6, 5, color);
        graphics.fill(x, y + 4, x + 8, y + 10, color);
        graphics.fill(x + 3, y + 6, x + 5, y + 9, PANEL_BOTTOM);
    }

    private void drawOneLine(GuiGraphicsExtractor graphics, Component value, int x, int y, int width, int color) {
        DtcFrontendTypography.drawFittedText(graphics, font, value, x, y, width, color);
    }

    /**
     * Shrinks the text to fit the width but never enlarges it, then centers it on both axes.
     * Example: 60-pixel text in a 48-pixel column scales to 0.8, sits flush in the column, and
     * moves down by a tenth of the line height to stay vertically centered.
     */
    private void drawCenteredFittedOneLine(GuiGraphicsExtractor graphics, Component value,
                                           int left, int y, int width, int color) {
        int valueWidth = Math.max(1, font.width(value));
        float scale = Math.min(1.0F, (float) width / valueWidth);
        float scaledWidth = valueWidth * scale;
        float scaledHeight = font.lineHeight * scale;
        // Push and pop wrap the translate and scale so later drawing is not transformed.
        graphics.pose().pushMatrix();
        graphics.pose().translate(
                left + (width - scaledWidth) * 0.5F,
                y + (font.lineHeight - scaledHeight) * 0.5F
        );
        graphics.pose().scale(scale, scale);
        graphics.text(font, value, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    /**
     * Columns are laid out right to left from 8 pixels inside the panel. Example with detailWidth
     * 358: columnWidth = min(64, max(48, 123)) = 64; "have" starts 64 pixels before the right
     * edge, "need" 68 pixels before that, and names stop 6 pixels before "need". Only panels
     * narrower than 240 get columns below 64.
     */
    private MaterialColumns materialColumns() {
        int right = left + layout.detailX + layout.detailWidth - 8;
        int columnWidth = Math.min(64, Math.max(48, (layout.detailWidth - 112) / 2));
        int haveX = right - columnWidth;
        int needX = haveX - 4 - columnWidth;
        return new MaterialColumns(needX - 6, needX, haveX, columnWidth);
    }

    private void drawWrappedLimited(GuiGraphicsExtractor graphics, Component text, int x, int y,
                                    int width, int color, int maxLines) {
        // Wraps to at least 1 pixel of width and draws at most maxLines lines, 10 pixels apart;
        // any further text is dropped.
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        for (int index = 0; index < Math.min(maxLines, lines.size()); index++) {
            graphics.text(font, lines.get(index), x, y + index * 10, color, false);
        }
    }

    /**
     * Scales the normal 16-pixel item render from the given corner; an empty stack draws nothing.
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

    private static void drawRowScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height,
                                         int scroll, int total, int visible) {
        // Hidden when every row fits. Example: height 230, 11 visible, 44 total gives a thumb of
        // 57 pixels and 173 pixels of travel, and the last scroll position (33) puts the thumb at
        // y + 173.
        if (total <= visible) {
            return;
        }
        graphics.fill(x, y, x + 2, y + height, EDGE_SHADOW);
        // The thumb keeps at least 10 pixels so it stays visible on very long lists.
        int thumbHeight = Math.max(10, height * visible / total);
        int travel = height - thumbHeight;
        int thumbY = y + Math.round((float) (travel * scroll) / Math.max(1, total - visible));
        graphics.fill(x, thumbY, x + 2, thumbY + thumbHeight, ACCENT);
    }

    private static void drawPixelScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height,
                                           int scroll, int contentHeight, int viewportHeight) {
        // Same thumb math as drawRowScrollbar, measured in pixels of content instead of rows.
        if (contentHeight <= viewportHeight) {
            return;
        }
        graphics.fill(x, y, x + 2, y + height, EDGE_SHADOW);
        int thumbHeight = Math.max(10, height * viewportHeight / contentHeight);
        int travel = height - thumbHeight;
        int thumbY = y + Math.round((float) (travel * scroll) / Math.max(1, contentHeight - viewportHeight));
        graphics.fill(x, thumbY, x + 2, thumbY + thumbHeight, ACCENT);
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }


    /**
     * nameRight limits how wide names may draw; needX and haveX are the left edges of the two
     * count columns.
     */
    private record MaterialColumns(int nameRight, int needX, int haveX, int columnWidth) {}

    /**
     * One material row: its icon, name, required count and the test that decides which inventory
     * stacks count toward it.
     */
    private record MaterialView(
            ItemStack icon,
            Component name,
            int count,
            Predicate<ItemStack> matcher
    ) {
        MaterialView {
            // The icon is copied on construction, so the row does not share the stack it was built
            // from.
            icon = icon.copy();
        }

        /**
         * Adds up the full count of every matching stack, so several partial stacks together can
         * meet the requirement.
         */
        int available(List<ItemStack> stacks) {
            int total = 0;
            for (ItemStack stack : stacks) {
                if (matcher.test(stack)) {
                    total += stack.getCount();
                }
            }
            return total;
        }
    }

    /**
     * Accumulator used only while grouping synchronized ingredients; freeze turns it into a
     * MaterialView.
     */
    private static final class MutableMaterial {
        private final ItemStack icon;
        private final Component name;
        private int count;
        private final List<Ingredient> ingredients = new ArrayList<>();

        private MutableMaterial(ItemStack icon, Component name, int count, Ingredient ingredient) {
            this.icon = icon;
            this.name = name;
            this.count = count;
            this.ingredients.add(ingredient);
        }

        /**
         * The matcher accepts a stack if any grouped ingredient accepts it; it holds on to this
         * accumulator's list, which the shown code no longer changes once grouping has finished.
         */
        private MaterialView freeze() {
            return new MaterialView(
                    icon,
                    name,
                    count,
                    stack -> ingredients.stream().anyMatch(ingredient -> ingredient.test(stack))
            );
        }
    }

    /**
     * One browser entry, identified by key. It can combine a knowledge gate, any number of
     * synchronized recipes and catalog data through merge.
     */
    private record RecipeView(
            String key,
            ItemStack output,
            Component name,
            CraftingBrowserModel.Category category,
            Component station,
            List<MaterialView> materials,
            @Nullable KnowledgeRecipeGate gate,
            int catalogVariants,
            int synchronizedVariants,
            String searchText,
            CraftingRecipeOrder.Key orderKey
    ) {
        RecipeView {
            // The output is copied and the materials list is copied, so values passed in are not
            // shared with the entry.
            output = output.copy();
            materials = List.copyOf(materials);
        }

        /**
         * An entry without a gate is never locked; otherwise the gate decides from the player's
         * points in its series.
         */
        boolean knowledgeLocked(KnowledgeData data) {
            return gate != null && !gate.isUnlocked(data.points(gate.series()));
        }

        /**
         * The larger of the two counts, since gate variants and synchronized variants are counted
         * separately.
         */
        int variantCount() {
            return Math.max(catalogVariants, synchronizedVariants);
        }

        /**
         * Called by Map.merge with the entry already in the map as this. Each field keeps this
         * side unless it is missing: the first non-null gate, the first non-empty materials and
         * output, the station from whichever side has the gate, and the first category other than
         * OTHER. Variant counts add up and search texts are joined, so either source's words still
         * match the filter.
         */
        RecipeView merge(RecipeView other) {
            KnowledgeRecipeGate mergedGate = gate == null ? other.gate : gate;
            List<MaterialView> mergedMaterials = materials.isEmpty() ? other.materials : materials;
            ItemStack mergedOutput = output.isEmpty() ? other.output : output;
            Component mergedName = output.isEmpty() && !other.output.isEmpty() ? other.name : name;
            Component mergedStation = gate == null && other.gate != null ? other.station : station;
            CraftingBrowserModel.Category mergedCategory =
                    category == CraftingBrowserModel.Category.OTHER ? other.category : category;
            // The order key of the gated side wins; when both or neither are gated, the smaller
            // key wins.
            CraftingRecipeOrder.Key mergedOrderKey = gate != null && other.gate == null
                    ? orderKey
                    : gate == null && other.gate != null
                    ? other.orderKey
                    : orderKey.compareTo(other.orderKey) <= 0
                    ? orderKey
                    : other.orderKey;
            return new RecipeView(
                    key,
                    mergedOutput,
                    mergedName,
                    mergedCategory,
                    mergedStation,
                    mergedMaterials,
                    mergedGate,
                    catalogVariants + other.catalogVariants,
                    synchronizedVariants + other.synchronizedVariants,
                    searchText + " " + other.searchText,
                    mergedOrderKey
            );
        }
    }
}
