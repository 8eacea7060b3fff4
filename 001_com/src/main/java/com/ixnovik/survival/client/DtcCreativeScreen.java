/*
 * Runs a client-only creative item picker: a category sidebar, a searchable catalogue grid, and
 * the player's own inventory slots, all on a fixed 608 by 328 logical canvas that a viewport
 * scales onto the real window. Categories come from the vanilla creative tabs, rebuilt when their
 * contents change and filtered into a list that fills a fixed block of catalogue slots from the
 * current row scroll. Clicks on catalogue slots make creative stacks on the cursor. Clicks on
 * inventory slots go to the player's inventory menu with the cursor stack swapped in. Every input
 * handler first converts screen coordinates to logical ones.
 */
package com.ixnovik.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeInventoryListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import de.calsator.neofab.neoforge.client.ClientTooltipFlag;
import de.calsator.neofab.neoforge.client.CreativeModeTabSearchRegistry;

import org.jspecify.annotations.Nullable;

public final class DtcCreativeScreen extends AbstractContainerScreen<DtcCreativeScreen.CreativeMenu> {
    /**
     * Logical canvas that all layout and hit tests use; the viewport maps it onto the window. The
     * surface is centred in it, so leftPos is (608 - 600) / 2 = 4 and topPos is (328 - 240) / 2 =
     * 44.
     */
    private static final int LOGICAL_WIDTH = 608;
    private static final int LOGICAL_HEIGHT = 328;
    public static final int SURFACE_WIDTH = 600;
    public static final int SURFACE_HEIGHT = 240;
    /**
     * Pitch of one grid cell in pixels, for both the catalogue and the inventory; slot backgrounds
     * are 18 pixels wide inside it.
     */
    private static final int CELL = 20;
    private static final int CATALOG_ROWS = 4;
    /**
     * Logical y of the catalogue grid relative to the surface top; the sidebar buttons, the search
     * box (20 above) and the sidebar panel are all placed from it.
     */
    private static final int GRID_Y = 48;
    private static final int SEARCH_HEIGHT = 15;
    private static final int CATEGORY_ROW = 24;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int BORDER = 0xFF5A5650;
    private static final int ACCENT = 0xFFD4CAB6;
    private static final int PANEL_TOP = 0xFF211F1C;
    private static final int PANEL_BOTTOM = 0xFF131210;
    private static final int BRUSHED_STEEL = 0xFF423F3A;
    private static final int BRUSHED_STEEL_BRIGHT = 0xFF77726A;

    /**
     * The player the screen was opened for; mayEdit closes the screen once the client's current
     * player is a different object.
     */
    private final LocalPlayer owner;
    private final List<Button> categoryButtons = new ArrayList<>();
    private @Nullable CreativeInventoryListener inventoryListener;
    private @Nullable EditBox search;
    private @Nullable Button recipeButton;
    /**
     * Last non-empty stack clicked in any slot, kept as a copy; the recipe button opens this item,
     * not whatever is under the mouse.
     */
    private ItemStack recipeSelection = ItemStack.EMPTY;
    private List<CreativeCatalogModel.Category> categories = List.of();
    /**
     * Current category contents after the search filter, in display order; refreshGrid reads a
     * window of it starting at rowScroll * columns.
     */
    private List<ItemStack> filtered = List.of();
    private Layout layout = Layout.forViewport(LOGICAL_WIDTH, 248);
    private DtcMenuViewport viewport = viewportForViewport(LOGICAL_WIDTH, LOGICAL_HEIGHT);
    /**
     * True while the pointer coordinates being handled are already logical, so isHovering does not
     * convert them a second time.
     */
    private boolean logicalCoordinatesActive;
    private int selectedCategory;
    private int categoryScroll;
    /**
     * First visible catalogue row, always clamped to 0..maxRowScroll() by refreshGrid.
     */
    private int rowScroll;
    private boolean draggingScrollbar;

    public DtcCreativeScreen() {
        // Fails at once with a null pointer exception when no client player exists, rather than
        // building a menu without an owner.
        this(Objects.requireNonNull(Minecraft.getInstance().player));
    }

    private DtcCreativeScreen(final LocalPlayer player) {
        super(new CreativeMenu(player), player.getInventory(), tr("title"), SURFACE_WIDTH, SURFACE_HEIGHT);
        this.owner = player;
    }

    /**
     * Ignores its arguments and always builds the layout for the fixed logical canvas; size
     * changes are handled only by the viewport's scale.
     */
    public static Layout layoutForViewport(final int width, final int height) {
        return Layout.forViewport(LOGICAL_WIDTH, LOGICAL_HEIGHT);
    }

    public static DtcMenuViewport viewportForViewport(final int width, final int height) {
        return DtcMenuViewport.fit(width, height, LOGICAL_WIDTH, LOGICAL_HEIGHT);
    }

    /**
     * The screen works only while the same player still has infinite materials, is not a
     * spectator, has a game mode and a connection, and has no other container open. Every click,
     * tick and drop checks this again, so losing creative mode closes or freezes the screen.
     */
    private boolean mayEdit() {
        return this.minecraft.player == this.owner && this.owner.hasInfiniteMaterials()
                && !this.owner.isSpectator() && this.minecraft.gameMode != null
                && this.minecraft.getConnection() != null
                && this.owner.containerMenu == this.owner.inventoryMenu;
    }

    @Override
    protected void init() {
        super.init();
        if (!this.mayEdit()) {
            this.minecraft.gui.setScreen(null);
            return;
        }

        // The search text is read before the widgets are rebuilt, because repositionElements calls
        // init again on resize; without this a resize would wipe the query.
        final String previousSearch = this.search == null ? "" : this.search.getValue();
        this.viewport = viewportForViewport(this.width, this.height);
        this.layout = layoutForViewport(this.width, this.height);
        // The surface is centred in logical space rather than screen space; the viewport
        // translation and scale put it on the window.
        this.leftPos = (LOGICAL_WIDTH - this.layout.surfaceWidth()) / 2;
        this.topPos = (LOGICAL_HEIGHT - this.layout.surfaceHeight()) / 2;
        this.draggingScrollbar = false;
        // Slots are rebuilt before any widget or catalogue refresh, because refreshGrid writes to
        // the catalogue slots that arrange creates.
        this.menu.arrange(this.layout);

        // The x offset leftPos + surfaceWidth - SURFACE_WIDTH keeps the page tabs on the right
        // edge of the surface; with the current layout the difference is zero, so they start at
        // leftPos.
        for (final Button tab : DtcMenuTabs.createTabs(this.leftPos + this.layout.surfaceWidth() - SURFACE_WIDTH,
                this.topPos, DtcMenuTabs.Tab.CREATIVE)) {
            this.addRenderableWidget(tab);
        }

        this.search = new EditBox(this.font, this.leftPos + this.layout.searchX() + 5,
                this.topPos + this.layout.searchY() + 3, this.layout.searchWidth() - 10, 10,
                tr("search"));
        this.search.setMaxLength(100);
        this.search.setBordered(false);
        this.search.setTextColor(TEXT);
        this.search.setHint(tr("search_hint"));
        // The old text is restored before the responder is attached, so restoring it does not
        // reset the scroll or run the filter before refreshCatalog has loaded the categories.
        this.search.setValue(previousSearch);
        this.search.setResponder(ignored -> {
            // Any change to the query jumps back to the first row; otherwise a shorter result list
            // could leave the old scroll pointing past its end until the clamp.
            this.rowScroll = 0;
            this.applyFilter();
        });
        this.addRenderableWidget(this.search);

        this.recipeButton = this.addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.item_recipes.open"),
                this.leftPos + this.layout.searchX() + this.layout.searchWidth() + 6,
                this.topPos + this.layout.searchY(), 142, SEARCH_HEIGHT, button -> this.openSelectedRecipe(),
                Tooltip.create(Component.translatable("screen.b7_survival.item_recipes.select_hint"))));
        // Sets the button's active state and tooltip at once, instead of waiting for the first
        // tick.
        this.refreshRecipeButton();

        this.addRenderableWidget(DtcIconTabButton.create(
                DtcItemSymbol.DISCARD.painter(DtcCreativeScreen::drawTrashIcon),
                tr("delete_cursor"), false,
                this.leftPos + this.layout.contentX() + this.layout.contentWidth() - 27,
                this.topPos + this.layout.inventoryY() + 76, CELL, CELL, button -> {
                    if (this.mayEdit()) {
                        this.menu.setCarried(ItemStack.EMPTY);
                    }
                }));
        // Drops the listener left by an earlier init before adding a new one, so a resize never
        // leaves two listeners on the player's inventory menu.
        this.owner.inventoryMenu.removeSlotListener(this.inventoryListener);
        this.inventoryListener = new CreativeInventoryListener(this.minecraft);
        this.owner.inventoryMenu.addSlotListener(this.inventoryListener);
        this.refreshCatalog();
    }

    private boolean rebuildVanillaTabs() {
        return rebuildVanillaTabs(this.owner, this.minecraft);
    }

    /**
     * The operator items tab is included only when the player can use game master blocks and the
     * operator-items option is on. The return value is true only when the tab contents were
     * rebuilt, and the caller uses it to decide whether to reload the catalogue.
     */
    static boolean rebuildVanillaTabs(final LocalPlayer owner, final Minecraft minecraft) {
        final boolean rebuilt = CreativeModeTabs.tryRebuildTabContents(owner.connection.enabledFeatures(),
                owner.canUseGameMasterBlocks() && minecraft.options.operatorItemsTab().get(),
                owner.level().registryAccess());
        if (rebuilt) {
            // Refresh the name and tag search trees of every tab that has a search bar.
            for (final CreativeModeTab tab : CreativeModeTabs.allTabs()) {
                if (tab.hasSearchBar()) {
                    // Takes a copy of the tab's display items and hands that same list to both the
                    // tooltip tree and the tag tree.
                    final List<ItemStack> displayItems = List.copyOf(tab.getDisplayItems());
                    owner.connection.searchTrees().updateCreativeTooltips(owner.level().registryAccess(),
                            displayItems, CreativeModeTabSearchRegistry.getNameSearchKey(tab));
                    owner.connection.searchTrees().updateCreativeTags(displayItems,
                            CreativeModeTabSearchRegistry.getTagSearchKey(tab));
                }
            }
        }
        return rebuilt;
    }

    /**
     * Reloads the category list and keeps the user's place. The previously selected tab is matched
     * by identity in the new snapshot, and the selection falls back to the first category when
     * that tab is gone. For example, if the old selection was the third tab and it is now at index
     * 5, selectedCategory becomes 5.
     */
    private void refreshCatalog() {
        final CreativeModeTab selected = this.categories.isEmpty() ? null
                : this.categories.get(this.selectedCategory).tab();
        this.rebuildVanillaTabs();
        this.categories = CreativeCatalogModel.snapshot();
        this.selectedCategory = 0;
        for (int index = 0; index < this.categories.size(); index++) {
            if (this.categories.get(index).tab() == selected) {
                this.selectedCategory = index;
            }
        }
        this.mountCategoryButtons();
        this.applyFilter();
    }

    /**
     * Draws a small lid, handle, bin outline and two inner bars around the origin, from -6 to 5 on
     * each axis. The caller's painter supplies the position and colour.
     */
    private static void drawTrashIcon(final GuiGraphicsExtractor graphics, final int color) {
        graphics.fill(-5, -5, 5, -4, color);
        graphics.fill(-2, -6, 2, -5, color);
        graphics.outline(-4, -3, 8, 9, color);
        graphics.fill(-2, -1, -1, 4, color);
        graphics.fill(1, -1, 2, 4, color);
    }

    /**
     * Rebuilds the visible sidebar buttons from categoryScroll. The scroll is clamped to 0..size -
     * categoryRows, so with 14 categories and 6 visible rows it stays within 0..8.
     */
    private void mountCategoryButtons() {
        this.categoryButtons.forEach(this::removeWidget);
        this.categoryButtons.clear();
        this.categoryScroll = Math.clamp(this.categoryScroll, 0,
                Math.max(0, this.categories.size() - this.layout.categoryRows()));
        for (int slot = 0; slot < this.layout.categoryRows(); slot++) {
            final int categoryIndex = this.categoryScroll + slot;
            if (categoryIndex >= this.categories.size()) {
                break;
            }
            final CreativeCatalogModel.Category category = this.categories.get(categoryIndex);
            // A button's selected flag is fixed when it is made, so changing the selection must
            // rebuild every button; the press handler does that through mountCategoryButtons.
            final CategoryButton button = new CategoryButton(category, categoryIndex == this.selectedCategory,
                    this.leftPos + 10, this.topPos + GRID_Y + 1 + slot * CATEGORY_ROW,
                    this.layout.sidebarWidth() - 8, pressed -> {
                        // categoryIndex is captured per button, so each button selects its own
                        // category even after the list scrolls.
                        this.selectedCategory = categoryIndex;
                        this.rowScroll = 0;
                        this.mountCategoryButtons();
                        this.applyFilter();
                    });
            this.categoryButtons.add(this.addRenderableWidget(button));
        }
    }

    private void applyFilter() {
        // With no categories the filter is skipped and the grid shows empty slots; otherwise the
        // active category is filtered by the search text, or by an empty query before the search
        // box exists.
        this.filtered = this.categories.isEmpty() ? List.of()
                : CreativeCatalogModel.filter(this.categories.get(this.selectedCategory),
                        this.search == null ? "" : this.search.getValue());
        this.refreshGrid();
    }

    private int maxRowScroll() {
        // Counts whole rows rounded up and subtracts the visible rows. For example, 95 results in
        // 20 columns give (95 + 19) / 20 = 5 rows, and 5 - 4 leaves one row to scroll.
        return Math.max(0, (this.filtered.size() + this.layout.columns() - 1) / this.layout.columns()
                - this.layout.rows());
    }

    private void refreshGrid() {
        // Clamping here lets callers add or subtract from rowScroll freely, as the wheel and the
        // scrollbar do.
        this.rowScroll = Math.clamp(this.rowScroll, 0, this.maxRowScroll());
        final int firstVisible = this.rowScroll * this.layout.columns();
        for (int slot = 0; slot < this.menu.catalogSize; slot++) {
            final int filteredIndex = firstVisible + slot;
            // Each slot gets a copy, so changes made through a catalogue slot never reach the
            // lists returned by the filter. Slots past the end of the results are emptied.
            this.menu.catalog.setItem(slot, filteredIndex < this.filtered.size()
                    ? this.filtered.get(filteredIndex).copy() : ItemStack.EMPTY);
        }
    }

    @Override
    protected void containerTick() {
        if (!this.mayEdit()) {
            // When editing is no longer allowed, the listener is removed and the cursor stack
            // dropped before closing, so a creative stack cannot stay on the cursor.
            this.owner.inventoryMenu.removeSlotListener(this.inventoryListener);
            this.menu.setCarried(ItemStack.EMPTY);
            this.minecraft.gui.setScreen(null);
            return;
        }
        // Tab contents can change while the screen is open, for example when enabled features or
        // the operator option change, so the check runs every tick.
        if (this.rebuildVanillaTabs()) {
            this.refreshCatalog();
        }
        // Runs every tick because the cursor stack can change without a slot click passing through
        // slotClicked.
        this.refreshRecipeButton();
    }

    /**
     * True only after init has created the search box and it holds focus.
     */
    public boolean isSearchFocused() {
        return this.search != null && this.search.isFocused();
    }

    @Override
    public int getImageWidth() {
        // Reports the layout size, not the size given to the constructor, so base-class code that
        // asks for the image size sees the current surface.
        return this.layout.surfaceWidth();
    }

    @Override
    public int getImageHeight() {
        return this.layout.surfaceHeight();
    }

    @Override
    public boolean keyPressed(final KeyEvent keyEvent) {
        // While the search box has focus it takes every key, so typing the inventory key does not
        // close the screen. Escape removes focus instead of closing, and a second Escape then
        // reaches the screen.
        if (this.isSearchFocused()) {
            if (keyEvent.isEscape()) {
                this.search.setFocused(false);
                return true;
            }
            this.search.keyPressed(keyEvent);
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean focused) {
        // Converts the click to logical coordinates once; everything in the base class then sees
        // logical positions, which is why the flag is raised for isHovering.
        final MouseButtonEvent logical = this.logicalEvent(event);
        this.logicalCoordinatesActive = true;
        try {
            // Clicks are swallowed unhandled once editing is no longer allowed, so no slot logic
            // runs.
            if (!this.mayEdit()) {
                return false;
            }
            // A left click anywhere in the 10-pixel-wide rail strip, which is as tall as the grid,
            // starts a drag and jumps the thumb to the pointer at once.
            if (logical.button() == 0 && this.inside(logical.x(), logical.y(), this.layout.scrollbarX(),
                    this.layout.gridY() - 2, 10, this.layout.rows() * CELL)) {
                this.draggingScrollbar = true;
                this.moveScrollbar(logical.y());
                return true;
            }
            return super.mouseClicked(logical, focused);
        } finally {
            this.logicalCoordinatesActive = false;
        }
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        final MouseButtonEvent logical = this.logicalEvent(event);
        this.logicalCoordinatesActive = true;
        try {
            if (this.draggingScrollbar) {
                this.moveScrollbar(logical.y());
                return true;
            }
            // Drag deltas are divided by the viewport scale so that they are in the same logical
            // units as the converted position.
            return super.mouseDragged(logical, dragX / this.viewport.scale(), dragY / this.viewport.scale());
        } finally {
            this.logicalCoordinatesActive = false;
        }
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        final MouseButtonEvent logical = this.logicalEvent(event);
        this.logicalCoordinatesActive = true;
        try {
            // Ends a scrollbar drag and keeps the release from the base class, so it cannot be
            // taken as the end of a slot drag.
            if (this.draggingScrollbar) {
                this.draggingScrollbar = false;
                return true;
            }
            return super.mouseReleased(logical);
        } finally {
            this.logicalCoordinatesActive = false;
        }
    }

    /**
     * Maps the pointer to a scroll row through the thumb's travel, which is the rail height minus
     * the 14-pixel thumb: 4 * 20 - 14 = 66. The pointer is offset by 7 so it grabs the thumb's
     * centre. For example, a pointer 33 pixels down that travel gives ratio 0.5, and with
     * maxRowScroll 3 the scroll becomes round(1.5) = 2.
     */
    private void moveScrollbar(final double y) {
        // Math.max keeps the divisor at least 1, so a very short rail cannot divide by zero.
        final double thumbTravel = Math.max(1, this.layout.rows() * CELL - 14);
        final double ratio = Math.clamp((y - this.topPos - (this.layout.gridY() - 2) - 7) / thumbTravel, 0.0, 1.0);
        this.rowScroll = (int) Math.round(ratio * this.maxRowScroll());
        this.refreshGrid();
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        final double logicalX = this.viewport.logicalX(mouseX);
        final double logicalY = this.viewport.logicalY(mouseY);
        // Any positive wheel amount moves one step back and any negative one moves one step
        // forward, whatever its size.
        final int direction = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        // Over the sidebar panel the wheel pages categories; mountCategoryButtons clamps the new
        // value.
        if (this.inside(logicalX, logicalY, 6, GRID_Y - 20,
                this.layout.sidebarWidth(), this.layout.surfaceHeight() - 34)) {
            this.categoryScroll += direction;
            this.mountCategoryButtons();
            return true;
        }
        // Over the catalogue panel the wheel moves rows; refreshGrid clamps the new value.
        if (this.inside(logicalX, logicalY, this.layout.contentX(), this.layout.gridY() - 3,
                this.layout.contentWidth(), this.layout.rows() * CELL + 2)) {
            this.rowScroll += direction;
            this.refreshGrid();
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasClickedOutside(final double mouseX, final double mouseY, final int left, final int top) {
        // Gets logical coordinates here because mouseClicked passes a converted event. A true
        // result makes the base class report slot id -999, which slotClicked treats as a drop of
        // the cursor stack.
        return !this.inside(mouseX, mouseY, 0, 0, this.layout.surfaceWidth(), this.layout.surfaceHeight());
    }

    @Override
    protected void slotClicked(@Nullable final Slot slot, final int slotId, final int button,
            final ContainerInput clickType) {
        if (!this.mayEdit()) {
            return;
        }
        // Any click on a filled slot, in the catalogue or the inventory, makes that item the
        // recipe selection.
        if (slot != null && slot.hasItem()) {
            this.recipeSelection = slot.getItem().copy();
            this.refreshRecipeButton();
        }
        // A right click on a catalogue item with an empty cursor opens its recipes instead of
        // handing out a stack.
        if (slot instanceof CatalogSlot && slot.hasItem() && button == 1
                && clickType == ContainerInput.PICKUP && this.menu.getCarried().isEmpty()) {
            this.openSelectedRecipe();
            return;
        }
        // Catalogue slots never reach the inventory menu: either pickCatalogItem builds a cursor
        // stack or nothing happens.
        if (slot instanceof CatalogSlot) {
            if (slot.mayPickup(this.owner)) {
                this.pickCatalogItem(slot.getItem(), button, clickType);
            }
            return;
        }
        // Handles drops: the throw key over a slot, or a plain click outside the surface.
        if (clickType == ContainerInput.THROW || (slot == null && slotId == -999
                && clickType == ContainerInput.PICKUP)) {
            if (this.owner.canDropItems()) {
                final ItemStack dropped;
                if (slot == null) {
                    final ItemStack carried = this.menu.getCarried();
                    // A right click outside drops one item split from the cursor and leaves the
                    // rest. Any other outside click drops a copy of the whole cursor stack and
                    // clears the cursor.
                    dropped = button == 1 && clickType == ContainerInput.PICKUP ? carried.split(1) : carried.copy();
                    if (button != 1 || clickType != ContainerInput.PICKUP) {
                        this.menu.setCarried(ItemStack.EMPTY);
                    }
                } else {
                    // The throw key over an inventory slot removes one item with button 0 and up
                    // to a full stack otherwise, through the wrapped slot, so it comes out of the
                    // real inventory.
                    dropped = slot.remove(button == 0 ? 1 : slot.getItem().getMaxStackSize());
                }
                this.dropCreativeStack(dropped);
                this.owner.inventoryMenu.broadcastChanges();
            }
            return;
        }
        // Inventory slots are addressed by their index in the player's inventory menu, not by
        // their position in this menu, so the click lands on the real slot.
        final int inventoryIndex = slot instanceof InventorySlot inventorySlot
                ? inventorySlot.target.index : slotId;
        // The inventory menu's own cursor is saved, replaced by this screen's cursor for the
        // click, and copied back afterwards. This lets the vanilla click rules run against the
        // stack the player is holding here.
        final ItemStack originalCarried = this.owner.inventoryMenu.getCarried();
        this.owner.inventoryMenu.setCarried(this.menu.getCarried());
        try {
            this.owner.inventoryMenu.clicked(inventoryIndex, button, clickType, this.owner);
            this.menu.setCarried(this.owner.inventoryMenu.getCarried());
        } finally {
            // Restored in finally so the inventory menu never keeps this screen's cursor stack,
            // even when the click throws.
            this.owner.inventoryMenu.setCarried(originalCarried);
        }
        // Pushes the changed slots to the listeners, including the creative listener added in
        // init.
        this.owner.inventoryMenu.broadcastChanges();
    }

    /**
     * Turns a click on a catalogue item into a creative stack. Nothing is taken from the
     * catalogue, and each stack is a new copy with the count set.
     */
    private void pickCatalogItem(final ItemStack source, final int button, final ContainerInput clickType) {
        final ItemStack carried = this.menu.getCarried();
        if (clickType == ContainerInput.SWAP) {
            // Number keys 0 to 8 map to hotbar slots 36 to 44 of the inventory menu, and button
            // 40, the offhand key, maps to slot 45. The slot is filled with a full stack.
            if (!source.isEmpty() && (button >= 0 && button < 9 || button == 40)) {
                final int inventorySlot = button == 40 ? 45 : 36 + button;
                this.owner.inventoryMenu.getSlot(inventorySlot).setByPlayer(source.copyWithCount(source.getMaxStackSize()));
                this.owner.inventoryMenu.broadcastChanges();
            }
        } else if (clickType == ContainerInput.THROW) {
            if (!source.isEmpty()) {
                // The throw key drops one item with button 0 and a full stack with any other
                // button.
                this.dropCreativeStack(source.copyWithCount(button == 0 ? 1 : source.getMaxStackSize()));
            }
        } else if (clickType == ContainerInput.CLONE) {
            // Middle-click cloning gives a full stack, but only when the cursor is empty.
            if (carried.isEmpty() && !source.isEmpty()) {
                this.menu.setCarried(source.copyWithCount(source.getMaxStackSize()));
            }
        } else if (clickType == ContainerInput.PICKUP || clickType == ContainerInput.QUICK_MOVE) {
            // With an empty cursor, a click takes one item and a shift-click takes a full stack.
            if (!source.isEmpty() && carried.isEmpty()) {
                this.menu.setCarried(source.copyWithCount(
                        clickType == ContainerInput.QUICK_MOVE ? source.getMaxStackSize() : 1));
            } else if (!source.isEmpty() && ItemStack.isSameItemSameComponents(carried, source)) {
                if (button == 0) {
                    carried.setCount(clickType == ContainerInput.QUICK_MOVE ? carried.getMaxStackSize()
                            : Math.min(carried.getMaxStackSize(), carried.getCount() + 1));
                } else {
                    carried.shrink(1);
                }
            } else if (button == 0) {
                this.menu.setCarried(ItemStack.EMPTY);
            } else if (!carried.isEmpty()) {
                carried.shrink(1);
            }
        }
    }

    private void openSelectedRecipe() {
        // Opens recipes only when something is selected, editing is allowed and the cursor is
        // empty. The callback reopens this same screen instance, and init then restores its search
        // text.
        if (!this.recipeSelection.isEmpty() && this.mayEdit() && this.menu.getCarried().isEmpty()) {
            this.minecraft.gui.setScreen(new DtcItemRecipesScreen(this.recipeSelection.copy(),
                    () -> this.minecraft.gui.setScreen(this)));
        }
    }

    private void refreshRecipeButton() {
        if (this.recipeButton == null) {
            return;
        }
        // The button stays disabled while a stack is on the cursor, and its tooltip changes to ask
        // the player to put the stack down first.
        final boolean clear = this.menu.getCarried().isEmpty();
        this.recipeButton.active = !this.recipeSelection.isEmpty() && clear;
        this.recipeButton.setTooltip(Tooltip.create(Component.translatable(clear
                ? "screen.b7_survival.item_recipes.select_hint"
                : "screen.b7_survival.item_recipes.place_first")));
    }

    private void dropCreativeStack(final ItemStack stack) {
        // The stack is spawned in the world through the player, then reported to the game mode
        // with slot -1, and the drop-spam throttler is counted up once per drop.
        if (!stack.isEmpty() && this.mayEdit() && this.owner.canDropItems()) {
            this.owner.drop(stack, true);
            this.minecraft.gameMode.handleCreativeModeItemAdd(stack, -1);
            this.owner.getDropSpamThrottler().increment();
        }
    }

    @Override
    protected List<Component> getTooltipFromContainerItem(final ItemStack stack) {
        final TooltipFlag.Default base = this.minecraft.options.advancedItemTooltips
                ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL;
        // Catalogue items get the creative form of the tooltip flag; inventory items keep the
        // player's normal or advanced setting.
        final TooltipFlag.Default flag = this.hoveredSlot instanceof CatalogSlot
                ? base.asCreative() : base;
        final ArrayList<Component> lines = new ArrayList<>(stack.getTooltipLines(
                Item.TooltipContext.of(this.owner.level(), this.owner), this.owner,
                ClientTooltipFlag.of(flag)));
        // Only catalogue items get the extra hint line about right-clicking for recipes.
        if (this.hoveredSlot instanceof CatalogSlot) {
            lines.add(Component.translatable("screen.b7_survival.item_recipes.right_click")
                    .withStyle(ChatFormatting.AQUA));
        }
        return lines;
    }

    @Override
    public void removed() {
        // Removes the listener and clears the cursor before the base class runs, so a creative
        // stack on the cursor is discarded rather than kept.
        this.owner.inventoryMenu.removeSlotListener(this.inventoryListener);
        this.menu.setCarried(ItemStack.EMPTY);
        super.removed();
    }

    /**
     * Left empty so the base class draws no title or inventory labels; drawCreativeSurface draws
     * its own text.
     */
    @Override
    protected void extractLabels(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY) {
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
            final float partialTick) {
        // The base background is drawn in screen space first; only the surface itself goes through
        // the viewport transform.
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        // The active viewport is swapped in for the draw and the previous one is restored in
        // finally, along with the pose matrix, so a failed draw cannot leave either changed.
        final DtcMenuViewport previous = DtcMenuViewport.activate(this.viewport);
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(this.viewport.left(), this.viewport.top());
        guiGraphics.pose().scale(this.viewport.scale(), this.viewport.scale());
        try {
            this.drawCreativeSurface(guiGraphics);
        } finally {
            guiGraphics.pose().popMatrix();
            DtcMenuViewport.activate(previous);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY,
            final float partialTick) {
        // The mouse is converted to logical pixels and floored so slot and widget hover checks
        // match the scaled drawing.
        final int logicalMouseX = (int) Math.floor(this.viewport.logicalX(mouseX));
        final int logicalMouseY = (int) Math.floor(this.viewport.logicalY(mouseY));
        final DtcMenuViewport previous = DtcMenuViewport.activate(this.viewport);
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(this.viewport.left(), this.viewport.top());
        guiGraphics.pose().scale(this.viewport.scale(), this.viewport.scale());
        this.logicalCoordinatesActive = true;
        try {
            // Contents and the carried item are drawn inside the transform with logical mouse
            // coordinates, and the flag stops isHovering from converting them again.
            super.extractContents(guiGraphics, logicalMouseX, logicalMouseY, partialTick);
            super.extractCarriedItem(guiGraphics, logicalMouseX, logicalMouseY);
        } finally {
            this.logicalCoordinatesActive = false;
            guiGraphics.pose().popMatrix();
            DtcMenuViewport.activate(previous);
        }
        // The tooltip is drawn after the transform is popped, using raw screen coordinates, so it
        // appears at normal scale beside the real pointer.
        super.extractTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void repositionElements() {
        // A resize rebuilds every widget through init, which also updates the viewport and
        // restores the search text.
        this.rebuildWidgets();
    }

    @Override
    public void mouseMoved(final double mouseX, final double mouseY) {
        this.logicalCoordinatesActive = true;
        try {
            super.mouseMoved(this.viewport.logicalX(mouseX), this.viewport.logicalY(mouseY));
        } finally {
            this.logicalCoordinatesActive = false;
        }
    }

    @Override
    protected boolean isHovering(final int x, final int y, final int width, final int height,
            final double mouseX, final double mouseY) {
        // Converts only when the caller passed screen coordinates; calls made inside the logical
        // sections already carry logical values.
        final double logicalX = this.logicalCoordinatesActive ? mouseX : this.viewport.logicalX(mouseX);
        final double logicalY = this.logicalCoordinatesActive ? mouseY : this.viewport.logicalY(mouseY);
        return super.isHovering(x, y, width, height, logicalX, logicalY);
    }

    /**
     * Builds a copy of the event with logical coordinates and the same button info.
     */
    private MouseButtonEvent logicalEvent(final MouseButtonEvent event) {
        return new MouseButtonEvent(this.viewport.logicalX(event.x()), this.viewport.logicalY(event.y()),
                event.buttonInfo());
    }

    private void drawCreativeSurface(final GuiGraphicsExtractor graphics) {
        final int width = this.layout.surfaceWidth();
        final int height = this.layout.surfaceHeight();
        // Draws the outer panel, two outline rings and a header strip 21 pixels tall, then the
        // inner panels, all relative to leftPos and topPos in logical space.
        PostApocalypticUiTheme.drawMaterialPanel(graphics, this.leftPos, this.topPos, width, height, true);
        graphics.outline(this.leftPos, this.topPos, width, height, 0xFF090908);
        graphics.outline(this.leftPos + 1, this.topPos + 1, width - 2, height - 2, BORDER);
        PostApocalypticUiTheme.drawMaterialPanel(graphics, this.leftPos + 2, this.topPos + 2, width - 4, 21, false);
        graphics.fill(this.leftPos + 3, this.topPos + 3, this.leftPos + width - 3, this.topPos + 4, 0x806C675C);
        graphics.fill(this.leftPos + 2, this.topPos + 21, this.leftPos + width - 2, this.topPos + 23, BORDER);
        DtcMenuTabs.drawPageTitle(graphics, this.font, this.leftPos, this.topPos,
                DtcMenuTabs.Tab.CREATIVE, width - SURFACE_WIDTH + 369);
        this.drawModernFrameAccents(graphics);
        this.panel(graphics, 6, GRID_Y - 20, this.layout.sidebarWidth(), height - 34);
        this.panel(graphics, this.layout.searchX(), this.layout.searchY(), this.layout.searchWidth(), SEARCH_HEIGHT);
        this.panel(graphics, this.layout.contentX(), this.layout.gridY() - 3, this.layout.contentWidth(),
                this.layout.inventoryY() - this.layout.gridY() - 2);
        this.panel(graphics, this.layout.contentX(), this.layout.inventoryY(), this.layout.contentWidth(),
                height - this.layout.inventoryY() - 6);

        this.text(graphics, tr("categories"), 13, GRID_Y - 13, this.layout.sidebarWidth() - 14, MUTED);
        final Component results = tr("result_count", this.filtered.size());
        final int resultWidth = this.font.width(results);
        this.text(graphics, results, this.layout.contentX() + this.layout.contentWidth() - resultWidth - 8,
                this.layout.searchY() + 4, resultWidth, MUTED);
        this.text(graphics, tr("inventory"), this.layout.contentX() + 7, this.layout.inventoryY() + 7,
                this.layout.contentWidth() - 12, TEXT);
        // With the default content width of 432 the hint gets 432 - 248 = 184 pixels. It is drawn
        // only when the content area is at least 360 wide, which leaves at least 112 pixels for
        // the wrapped text.
        final int takeHintWidth = this.layout.contentWidth() - 248;
        if (this.layout.contentWidth() >= 360) {
            graphics.textWithWordWrap(this.font, tr("take_hint"),
                    this.leftPos + this.layout.contentX() + 238, this.topPos + this.layout.inventoryY() + 29,
                    takeHintWidth, MUTED, false);
        }

        if (this.search != null && this.search.isFocused()) {
            graphics.outline(this.leftPos + this.layout.searchX(), this.topPos + this.layout.searchY(),
                    this.layout.searchWidth(), SEARCH_HEIGHT, ACCENT);
        }
        // Draws the slot backgrounds. Each is 18 pixels square, starting one pixel up and left of
        // the slot position. Inventory-menu slots 36 to 44, the hotbar, get a different outline
        // colour.
        for (final Slot slot : this.menu.slots) {
            final int x = this.leftPos + slot.x - 1;
            final int y = this.topPos + slot.y - 1;
            final boolean hotbar = slot instanceof InventorySlot inventorySlot
                    && inventorySlot.target.index >= 36 && inventorySlot.target.index <= 44;
            graphics.fillGradient(x, y, x + 18, y + 18, 0xFF1A1917, 0xFF0D0C0B);
            graphics.outline(x, y, 18, 18, hotbar ? 0xFF968E7E : BORDER);
            graphics.fill(x + 2, y + 1, x + 16, y + 2, 0x706C675C);
        }
        if (this.filtered.isEmpty()) {
            this.text(graphics, tr("no_results"), this.layout.contentX() + 10, this.layout.gridY() + 9,
                    this.layout.contentWidth() - 28, MUTED);
        }

        final int railX = this.leftPos + this.layout.scrollbarX();
        final int railY = this.topPos + this.layout.gridY() - 2;
        final int railHeight = this.layout.rows() * CELL;
        graphics.fill(railX, railY, railX + 6, railY + railHeight, 0xFF0A0A09);
        final int maxRows = this.maxRowScroll();
        // The thumb is placed in proportion to the scroll within 80 - 14 = 66 pixels of travel.
        // With nothing to scroll it stays at the top in the border colour.
        final int knobY = railY + (maxRows == 0 ? 0 : this.rowScroll * (railHeight - 14) / maxRows);
        graphics.fillGradient(railX, knobY, railX + 6, knobY + 14, maxRows == 0 ? BORDER : ACCENT, 0xFF4A4741);
        // The range label appears only when the categories do not all fit. For example, scroll 2
        // with 6 rows out of 14 categories reads "3–8 / 14".
        if (this.categories.size() > this.layout.categoryRows()) {
            this.text(graphics, Component.literal(String.valueOf(this.categoryScroll + 1) + "\u2013"
                    + Math.min(this.categories.size(), this.categoryScroll + this.layout.categoryRows())
                    + " / " + this.categories.size()), 13, height - 17, this.layout.sidebarWidth() - 14, MUTED);
        }
    }

    private void drawModernFrameAccents(final GuiGraphicsExtractor graphics) {
        final int right = this.leftPos + this.layout.surfaceWidth();
        final int bottom = this.topPos + this.layout.surfaceHeight();
        // The vertical separator is placed five pixels left of the content area, between the
        // sidebar and the content.
        final int separatorX = this.leftPos + this.layout.contentX() - 5;

        graphics.fill(this.leftPos + 3, this.topPos + 23, right - 3, this.topPos + 24, BRUSHED_STEEL_BRIGHT);
        graphics.fill(separatorX, this.topPos + 31, separatorX + 1,
                bottom - 5, BRUSHED_STEEL);
        graphics.fill(separatorX + 1, this.topPos + 31, separatorX + 2,
                bottom - 5, BORDER);

        graphics.fill(this.leftPos + 3, bottom - 3, right - 3, bottom - 2, BRUSHED_STEEL);
    }

    /**
     * Panel coordinates are relative to the surface; leftPos and topPos are added here.
     */
    private void panel(final GuiGraphicsExtractor graphics, final int x, final int y, final int width,
            final int height) {
        PostApocalypticUiTheme.drawMaterialPanel(graphics, this.leftPos + x, this.topPos + y, width, height, false);
        graphics.outline(this.leftPos + x, this.topPos + y, width, height, BORDER);
        graphics.fill(this.leftPos + x + 2, this.topPos + y + 1, this.leftPos + x + width - 2,
                this.topPos + y + 2, 0x606C675C);
    }

    private void text(final GuiGraphicsExtractor graphics, final Component message, final int x, final int y,
            final int maxWidth, final int color) {
        // Text positions are relative to the surface, and the text is fitted to maxWidth.
        DtcFrontendTypography.drawFittedText(graphics, this.font, message, this.leftPos + x, this.topPos + y,
                maxWidth, color);
    }

    private boolean inside(final double mouseX, final double mouseY, final int x, final int y, final int width,
            final int height) {
        // Hit test on a half-open rectangle relative to the surface; the pointer must already be
        // in logical coordinates.
        return mouseX >= this.leftPos + x && mouseX < this.leftPos + x + width
                && mouseY >= this.topPos + y && mouseY < this.topPos + y + height;
    }

    private static Component tr(final String suffix, final Object... arguments) {
        // Every screen string shares the creative key prefix, and the arguments fill placeholders
        // such as the result count.
        return Component.translatable("screen.b7_survival.creative." + suffix, arguments);
    }

    /**
     * Fixed geometry of the surface. With the constants used, sidebarWidth is clamp(150, 92, 150)
     * = 150, contentX 162, contentWidth 432, inventoryY 131 and columns max(9, 408 / 20) = 20.
     * That gives an 80-slot catalogue in 4 rows and (240 - 75) / 24 = 6 visible category rows.
     */
    public record Layout(int surfaceWidth, int surfaceHeight, int sidebarWidth, int contentX,
            int contentWidth, int columns, int rows, int inventoryY, int categoryRows) {
        /**
         * The arguments are ignored; the record is always computed from SURFACE_WIDTH and
         * SURFACE_HEIGHT.
         */
        static Layout forViewport(final int width, final int height) {
            final int surfaceWidth = SURFACE_WIDTH;
            final int surfaceHeight = SURFACE_HEIGHT;
            final int sidebarWidth = Math.clamp(surfaceWidth / 4, 92, 150);
            final int contentX = sidebarWidth + 12;
            final int contentWidth = surfaceWidth - contentX - 6;
            final int inventoryY = surfaceHeight - 109;
            final int columns = Math.max(9, (contentWidth - 24) / CELL);
            return new Layout(surfaceWidth, surfaceHeight, sidebarWidth, contentX, contentWidth, columns,
                    CATALOG_ROWS, inventoryY, Math.max(1, (surfaceHeight - 75) / CATEGORY_ROW));
        }

        int scrollbarX() {
            return this.contentX + this.contentWidth - 10;
        }

        int gridX() {
            return this.contentX + 8;
        }

        int gridY() {
            return GRID_Y;
        }

        int searchX() {
            return this.contentX;
        }

        int searchY() {
            return GRID_Y - 20;
        }

        int searchWidth() {
            // The search box is at most 180 wide and leaves 90 pixels of content width for the
            // result count beside it.
            return Math.min(180, this.contentWidth - 90);
        }

        int searchHeight() {
            return SEARCH_HEIGHT;
        }

        /**
         * Lists every slot position in menu order: first the catalogue cells, so that the first
         * catalogue-size menu slots match the container indices, then main inventory 9 to 35,
         * hotbar 36 to 44, armour 5 to 8 in a column, and offhand 45. The count is columns * rows
         * + 41, which is the capacity reserved.
         */
        List<SlotPlacement> slotPlacements() {
            final ArrayList<SlotPlacement> placements = new ArrayList<>(this.columns * this.rows + 41);
            for (int index = 0; index < this.columns * this.rows; index++) {
                placements.add(new SlotPlacement(true, index,
                        this.gridX() + index % this.columns * CELL,
                        this.gridY() + index / this.columns * CELL));
            }
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 9; column++) {
                    placements.add(new SlotPlacement(false, 9 + row * 9 + column,
                            this.gridX() + column * CELL, this.inventoryY + 23 + row * CELL));
                }
            }
            for (int column = 0; column < 9; column++) {
                placements.add(new SlotPlacement(false, 36 + column, this.gridX() + column * CELL,
                        this.inventoryY + 83));
            }
            for (int armorIndex = 0; armorIndex < 4; armorIndex++) {
                placements.add(new SlotPlacement(false, 5 + armorIndex, this.gridX() + 184,
                        this.inventoryY + 23 + armorIndex * CELL));
            }
            placements.add(new SlotPlacement(false, 45, this.gridX() + 206, this.inventoryY + 83));
            return List.copyOf(placements);
        }
    }

    /**
     * Where one menu slot goes: a catalogue index or an inventory-menu slot index, with its
     * position relative to the surface.
     */
    record SlotPlacement(boolean catalog, int target, int x, int y) {
    }

    /**
     * A sidebar entry that shows the category icon and its fitted title; the button is rebuilt
     * whenever the selection or scroll changes.
     */
    private static final class CategoryButton extends Button {
        private final CreativeCatalogModel.Category category;
        private final boolean selected;
        /**
         * Tracks the hover state of the previous frame, so the hover tick sounds once when the
         * pointer enters, not on every frame.
         */
        private boolean previouslyHovered;

        CategoryButton(final CreativeCatalogModel.Category category, final boolean selected, final int x,
                final int y, final int width, final OnPress onPress) {
            // The height is SURFACE_WIDTH - 578 = 22, which leaves a two-pixel gap inside each
            // 24-pixel category row.
            super(Button.builder(category.title(), onPress).bounds(x, y, width, SURFACE_WIDTH - 578)
                    .tooltip(Tooltip.create(category.title())));
            this.category = category;
            this.selected = selected;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                final float partialTick) {
            final boolean hovered = this.isHovered() && this.active;
            if (hovered && !this.previouslyHovered) {
                DtcUiSounds.playHoverTick();
            }
            this.previouslyHovered = hovered;
            DtcButtonSkin.draw(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.active,
                    hovered, this.isFocused(), this.selected, DtcButtonSkin.Role.TAB);
            // The pose is moved to the icon's centre before scaling, so the 16-pixel item drawn at
            // -8, -8 grows by 8 percent about its middle when hovered.
            final float scale = hovered ? 1.08F : 1.0F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(this.getX() + 11.0F, this.getY() + this.getHeight() / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.item(this.category.icon(), -8, -8);
            graphics.pose().popMatrix();
            DtcFrontendTypography.drawFittedText(graphics,
                    net.minecraft.client.Minecraft.getInstance().font, this.category.title(), this.getX() + 23,
                    this.getY() + 7, this.getWidth() - 29,
                    DtcButtonSkin.textColor(this.active, this.selected || hovered));
        }

        @Override
        public void playDownSound(final SoundManager soundManager) {
            // Replaces the default press sound with this UI's own tick.
            DtcUiSounds.playOpenTick();
        }
    }

    /**
     * A display-only slot in the catalogue container; clicks on it are handled by pickCatalogItem,
     * never by moving its stack.
     */
    private static final class CatalogSlot extends Slot {
        CatalogSlot(final SimpleContainer container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(final Player player) {
            // Blocks items with a creative slot lock and items whose features are disabled in the
            // player's level, and requires infinite materials.
            return player.hasInfiniteMaterials()
                    && !this.getItem().has(DataComponents.CREATIVE_SLOT_LOCK)
                    && this.getItem().isItemEnabled(player.level().enabledFeatures());
        }
    }

    /** Client-side menu showing catalogue slots next to slots mirrored from the player's inventory menu. */
    static final class CreativeMenu extends AbstractContainerMenu {
        /**
         * Source of the inventory menu whose slots are mirrored; arrange reads it each time the
         * layout is applied.
         */
        private final Player player;
        /**
         * Sized for up to 30 columns of catalogue rows; the layout uses only columns * rows of it,
         * 80 by default.
         */
        private final SimpleContainer catalog = new SimpleContainer(30 * CATALOG_ROWS);
        /**
         * Number of slots refreshGrid fills; set by arrange from the layout.
         */
        private int catalogSize;

        CreativeMenu(final Player player) {
            super(null, 0);
            this.player = player;
        }

        /**
         * Replaces all slots, so it can run again on every init without leaving old slots behind.
         */
        void arrange(final Layout layout) {
            this.slots.clear();
            this.catalogSize = layout.columns() * layout.rows();
            for (final SlotPlacement placement : layout.slotPlacements()) {
                final Slot slot = placement.catalog()
                        ? new CatalogSlot(this.catalog, placement.target(), placement.x(), placement.y())
                        : new InventorySlot(this.player.inventoryMenu.getSlot(placement.target()),
                                placement.x(), placement.y());
                // Uses its own add so each slot's index is its position in this menu, which is the
                // slot id the screen's click handling receives.
                this.addVisualSlot(slot);
            }
        }

        private void addVisualSlot(final Slot slot) {
            slot.index = this.slots.size();
            this.slots.add(slot);
        }

        @Override
        public boolean stillValid(final Player player) {
            // The menu stays valid only while the player has infinite materials.
            return player.hasInfiniteMaterials();
        }

        @Override
        public boolean canDragTo(final Slot slot) {
            // Drag-spreading a stack is limited to the mirrored inventory slots.
            return slot instanceof InventorySlot;
        }

        @Override
        public boolean canTakeItemForPickAll(final ItemStack carried, final Slot source) {
            // Double-click gathering only collects from inventory slots, so it cannot pull stacks
            // out of the catalogue.
            return source instanceof InventorySlot;
        }

        @Override
        public ItemStack quickMoveStack(final Player player, final int slotIndex) {
            // This menu never moves stacks itself on shift-click; shift-clicks on inventory slots
            // go to the player's inventory menu through slotClicked.
            return ItemStack.EMPTY;
        }

        @Override
        public void removed(final Player player) {
            // Closing the menu discards its cursor stack.
            this.setCarried(ItemStack.EMPTY);
        }
    }

    /**
     * Shows a slot of the player's inventory menu at a new position. Reads, placement rules, stack
     * limits, the empty-slot icon and removals all go to the wrapped slot, so armour and offhand
     * rules still apply and changes reach the real inventory.
     */
    private static final class InventorySlot extends Slot {
        private final Slot target;

        InventorySlot(final Slot target, final int x, final int y) {
            // Built on the wrapped slot's container and container index, so the base Slot refers
            // to the same inventory position.
            super(target.container, target.getContainerSlot(), x, y);
            this.target = target;
        }

        @Override
        public ItemStack getItem() {
            return this.target.getItem();
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return this.target.mayPlace(stack);
        }

        @Override
        public boolean mayPickup(final Player player) {
            return this.target.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            return this.target.getMaxStackSize();
        }

        @Override
        public int getMaxStackSize(final ItemStack stack) {
            return this.target.getMaxStackSize(stack);
        }

        @Override
        public @Nullable Identifier getNoItemIcon() {
            return this.target.getNoItemIcon();
        }

        @Override
        public ItemStack remove(final int amount) {
            return this.target.remove(amount);
        }
    }
}
