/*
 * Draws the player's character sheet on one fixed 624×344 logical surface that CharacterLayout
 * scales and centers in the window. When the title carries the crafting key, it draws a crafting
 * browser on that surface instead. Every draw and input path converts screen positions to logical
 * ones; logicalCoordinatesActive marks when the inherited handlers already get converted values,
 * so isHovering does not convert twice. The click handlers, containerTick and the draw methods
 * share the selection fields, the weapon rail binding, the open mod picker and the search query.
 * Armor mod, selected item and weapon requests go to the server as payloads carrying copies of the
 * stacks the client saw.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.data.GearModProfile;
import com.ixnovik.survival.data.WaterContainerData;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.EquipmentTier;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.inventory.SelectedItemActionService;
import com.ixnovik.survival.item.KnowledgeMagazineItem;
import com.ixnovik.survival.item.SpecialBookItem;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.ArmorModActionPayload;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.weaponmod.WeaponModActionPayload;
import com.ixnovik.survival.weaponmod.WeaponModRules;
import com.ixnovik.survival.xp.client.B7MenueThema;

import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.client.ClientDangerState;
import de.ixvenia.dtccore.client.ProtectionIcons;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.equipment.Equippable;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class DtcCharacterScreen extends AbstractContainerScreen<DTCCharacterMenu> {
    /**
     * All layout constants are logical pixels on the unscaled surface. Because init pins leftPos
     * and topPos to 0, adding them changes nothing, and constants used without them in the label
     * pass land in the same place.
     */
    static final int SURFACE_WIDTH = 624;
    static final int SURFACE_HEIGHT = 344;
    static final int VIEWPORT_MARGIN = 4;
    static final int CHARACTER_PANEL_X = 6;
    static final int STATUS_PANEL_X = 184;
    static final int MOD_PANEL_X = 440;
    static final int TOP_PANEL_Y = 28;
    static final int CHARACTER_PANEL_WIDTH = 172;
    static final int CHARACTER_PANEL_HEIGHT = 310;
    static final int STATUS_PANEL_WIDTH = 250;
    static final int STATUS_PANEL_HEIGHT = 135;
    static final int MOD_PANEL_WIDTH = 178;
    static final int MOD_PANEL_HEIGHT = 310;
    static final int BACKPACK_PANEL_X = 184;
    static final int BACKPACK_PANEL_Y = 169;
    static final int BACKPACK_PANEL_WIDTH = 250;
    static final int BACKPACK_PANEL_HEIGHT = 169;
    /**
     * View tabs run left to right: tab i starts at 14 + i × 31, so the five views start at 14, 45,
     * 76, 107 and 138. The last one ends at 167, inside the backdrop drawn from 12 to 169.
     */
    static final int SUBTAB_START_X = 14;
    static final int SUBTAB_Y = 309;
    static final int SUBTAB_WIDTH = 29;
    static final int SUBTAB_HEIGHT = 22;
    static final int SUBTAB_GAP = 2;
    /**
     * Status cards form a two-column grid. Column 1 sits 120 to the right at 311, which with a 116
     * wide card leaves the 4 pixel STATUS_CARD_GAP. Rows are STATUS_CARD_HEIGHT apart, at 48, 74
     * and 100.
     */
    static final int STATUS_CARD_X = 191;
    static final int STATUS_CARD_Y = 48;
    static final int STATUS_CARD_WIDTH = 116;
    static final int STATUS_CARD_HEIGHT = 26;
    static final int STATUS_CARD_GAP = 4;
    /**
     * Armor rows start at 57 and step 21, giving HEAD 57, CHEST 78, LEGS 99 and FEET 120. With an
     * 18 pixel row height each row leaves a 3 pixel gap, and the mod picker opens 2 pixels below
     * its row.
     */
    static final int MOD_ROW_START_Y = 57;
    static final int MOD_ROW_STEP = 21;
    static final int MOD_ROW_HEIGHT = 18;
    static final int MOD_CRAFTING_DIVIDER_Y = 144;
    static final int TOOLBELT_DIVIDER_Y = 299;
    static final int TOOLBELT_LABEL_Y = 304;
    static final int CRAFT_INFO_X = 448;
    static final int CRAFT_INFO_Y = 226;
    static final int CRAFT_INFO_WIDTH = 162;
    static final int CRAFT_INFO_HEIGHT = 103;
    /**
     * The row band spans 448 to 610; the picker, at 444 with width 170, overhangs it by 4 on each
     * side.
     */
    static final int MOD_ROW_LEFT = 448;
    static final int MOD_ROW_RIGHT = 610;
    /**
     * The remove button sits 22 to the right of install. Both are 18 wide, so together they span
     * 565 to 605 with a 4 pixel gap.
     */
    static final int MOD_REMOVE_X = 587;
    static final int MOD_INSTALL_X = 565;
    private static final int MOD_ICON_CENTER_X = 459;
    private static final int MOD_LABEL_X = 470;
    /**
     * Right edge for the right-aligned count text. It is also the right limit of the armor row
     * hover area, so the buttons starting at 565 keep their own tooltips.
     */
    static final int MOD_COUNT_RIGHT = 560;
    /**
     * Anchor of the crafting arrow; the LEFT to BOTTOM constants bound the drawn shape around it
     * (538 − 13 = 525, 538 + 14 = 552, 199 − 7 = 192, 199 + 8 = 207).
     */
    static final int CRAFTING_ARROW_X = 538;
    static final int CRAFTING_ARROW_Y = 199;
    static final int CRAFTING_ARROW_LEFT = 525;
    static final int CRAFTING_ARROW_RIGHT = 552;
    static final int CRAFTING_ARROW_TOP = 192;
    static final int CRAFTING_ARROW_BOTTOM = 207;
    /**
     * The order fixes the row index of each armor slot; mod rows, picker placement and the hover
     * lookup all index this array.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Colors are packed ARGB ints; a top byte below full alpha draws translucent over the material
     * panels.
     */
    private static final int SURFACE_TOP = 0xfc1c1b18;
    private static final int SURFACE_BOTTOM = 0xfc0e0d0c;
    private static final int HEADER_TOP = 0xff24221f;
    private static final int HEADER_BOTTOM = 0xff100f0e;
    private static final int PANEL_TOP = 0xf0211f1c;
    private static final int PANEL_BOTTOM = 0xf0131210;
    private static final int PANEL_ALT_TOP = 0xf0282623;
    private static final int PANEL_ALT_BOTTOM = 0xf0161513;
    private static final int OUTER_BORDER = 0xff090908;
    private static final int BORDER = 0xff5a5650;
    private static final int PANEL_BORDER = 0xff423f3a;
    private static final int PANEL_FOCUS = 0xffd4cab6;
    private static final int EDGE_LIGHT = 0x806c675c;
    private static final int EDGE_SHADOW = 0xc0030303;
    private static final int ACCENT = 0xffd4cab6;
    private static final int ACCENT_BRIGHT = 0xffe2daca;
    private static final int TEXT = 0xffe8e2d6;
    private static final int MUTED = 0xffa49e93;
    private static final int SLOT_TOP = 0xff1a1917;
    private static final int SLOT_BOTTOM = 0xff0d0c0b;
    private static final int SLOT_BORDER = 0xff4a4741;
    private static final int GEAR_BORDER = 0xff6c675c;
    private static final int CRAFT_BORDER = 0xff968e7e;
    private static final int TOOLBELT_TOP = 0xff1e1d1a;
    private static final int TOOLBELT_BOTTOM = 0xff0d0c0b;
    private static final int TOOLBELT_BORDER = 0xff968e7e;
    private static final int POCKET_TOP = 0xff1d1e17;
    private static final int POCKET_BOTTOM = 0xff0e0f0b;
    private static final int POCKET_BORDER = 0xff7c8a5c;
    private static final int LOCKED_TOP = 0xff161513;
    private static final int LOCKED_BOTTOM = 0xff0a0a09;
    private static final int LOCKED_BORDER = 0xff4a4741;
    private static final int RESERVED_BORDER = 0xff34322e;
    private static final int INVALID_BORDER = 0xffba5442;
    private static final int LOCK = 0xff8c867a;
    private static final int SLOT_INNER_LIGHT = 0x706c675c;
    private static final int SLOT_INNER_SHADOW = 0xc0040404;
    private static final int HEALTHY = 0xff8da870;
    private static final int WARNING = 0xffc08a78;
    private static final int DANGER = 0xffba5442;
    private static final int COLD = 0xff78969c;
    private static final int HOT = 0xffc2665a;
    static final int WEAPON_MOD_FOCUS = 0xffe2daca;
    /**
     * Frame of the search field. The EditBox itself is inset 15 pixels to leave room for the
     * magnifier icon drawn at +8, +8.
     */
    static final int SEARCH_X = 302;
    static final int SEARCH_Y = 173;
    static final int SEARCH_WIDTH = 100;
    static final int SEARCH_HEIGHT = 15;
    /**
     * Mod picker popup geometry: a 15 pixel title header, up to six 20 pixel rows and 3 pixels of
     * bottom padding, so six rows make it 138 tall.
     */
    static final int PICKER_X = 444;
    static final int PICKER_WIDTH = 170;
    static final int PICKER_HEADER = 15;
    static final int PICKER_ROW_HEIGHT = 20;
    static final int PICKER_MAX_ROWS = 6;
    /**
     * Shield icons are 16 wide on a 22 pixel step, leaving 6 pixels between them. The row sits at
     * 130, below the third row of status cards, which ends at 124.
     */
    static final int PROTECTION_ROW_Y = 130;
    static final int PROTECTION_ICON_SIZE = 16;
    static final int PROTECTION_ICON_STEP = 22;
    /**
     * Top of the first compact stat row in the left panel; row i sits at 56 + i × statRowStep.
     */
    static final int STAT_LIST_Y = 56;
    /**
     * Mod tabs: armor at 448 and weapon at 448 + 80 + 2 = 530, so the weapon tab ends at 610, the
     * same right edge as the armor rows.
     */
    static final int MOD_TAB_Y = 31;
    static final int MOD_TAB_WIDTH = 80;
    static final int MOD_TAB_HEIGHT = 14;
    static final int MOD_TAB_GAP = 2;
    /**
     * Install and remove buttons per armor slot; they are refilled on every init so they always
     * reference the current widgets.
     */
    private final Map<EquipmentSlot, Button> installButtons = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Button> removeButtons = new EnumMap<>(EquipmentSlot.class);
    /**
     * One tab per character view, used to move the selected highlight when the view changes.
     */
    private final Map<DTCCharacterMenu.CharacterView, DtcIconTabButton> characterSubTabs = new EnumMap<>(DTCCharacterMenu.CharacterView.class);
    /**
     * Held in a field, so the chosen view survives the widget rebuild on a window resize and is
     * pushed to the menu again in init.
     */
    private DTCCharacterMenu.CharacterView characterView = DTCCharacterMenu.CharacterView.ARMOR;
    /**
     * Created only on the character sheet. The crafting browser never builds them, so every use
     * checks for null.
     */
    private @Nullable Button useActionButton;
    private @Nullable Button equipActionButton;
    private @Nullable Button repairActionButton;
    private @Nullable Button viewSeriesActionButton;
    private @Nullable Button recipeActionButton;
    private @Nullable Button clearSelectionButton;
    /**
     * The item picked for the action buttons: a copy of the stack taken at click time plus its
     * menu slot index, or -1 for none. selectedReference compares both against live state.
     */
    private ItemStack selectedSnapshot = ItemStack.EMPTY;
    private int selectedMenuSlot = -1;
    /**
     * Cache for decimal(); the formatter is rebuilt only when the game language's locale changes.
     */
    private @Nullable Locale decimalLocale;
    private @Nullable NumberFormat decimalFormat;
    /**
     * Placeholder layout for a viewport 8 pixels larger than the surface; init replaces it with
     * one fitted to the real window size.
     */
    private CharacterLayout responsiveLayout = CharacterLayout.forViewport(
            SURFACE_WIDTH + 8, SURFACE_HEIGHT + 8);
    /**
     * True only while an inherited handler runs with coordinates this class has already converted,
     * so isHovering skips a second conversion. It is always reset in a finally block.
     */
    private boolean logicalCoordinatesActive;
    private @Nullable EditBox search;
    /**
     * Survives rebuilds; initBackpackSearch restores it into the new EditBox.
     */
    private String searchQuery = "";
    /**
     * -1 while the query is blank, otherwise the number of matching searchable slots. A value of 0
     * with a non-blank query turns the field frame red.
     */
    private int searchHits = -1;
    /**
     * The open install/remove popup, or null. While it is open it takes every click and Escape.
     */
    private @Nullable ModPicker modPicker;
    /**
     * Last tooltip text per button. refreshModificationButtons runs each tick, so a Tooltip is
     * only recreated when this text differs.
     */
    private final Map<Button, String> tooltipCache = new HashMap<>();
    /**
     * Key of the highlighted stat row; an unknown or empty key falls back to the first row of the
     * current list.
     */
    private String selectedStatKey = "";
    /**
     * Armor and weapon toggle tabs in the mod panel; their selected state mirrors weaponModsShown.
     */
    private @Nullable DtcSteelButton armorModsTab;
    private @Nullable DtcSteelButton weaponModsTab;
    /**
     * When true, the mod panel shows the weapon rail instead of the armor rows, and the armor
     * install/remove buttons are hidden.
     */
    private boolean weaponModsShown;
    /**
     * The weapon bound to the rail: the menu slot it was last seen in and its item type.
     * weaponModTarget only trusts the slot while it still holds that item; -1 and null mean
     * nothing is bound.
     */
    private int weaponModSlot = -1;
    private @Nullable Item weaponModItem;
    /**
     * Set when the weapon panel consumed a mouse press, so mouseReleased swallows the matching
     * release instead of passing it to slot handling.
     */
    private boolean weaponPlacePressed;
    /**
     * Non-null exactly in crafting browser mode. It is decided once in the constructor and never
     * changed, so the mode stays fixed for the screen's lifetime.
     */
    private final @Nullable DtcInventoryCraftingPanel inventoryCrafting;
    /**
     * Prefix for stat translation keys. The keys built from it also identify stat rows, and the
     * detail text uses key + .range and key + .info.
     */
    private static final String STAT = "screen.b7_survival.character.stat.";

    public DtcCharacterScreen(DTCCharacterMenu menu, Inventory inventory, Component title) {
        // Passes the surface size as the image size, so imageWidth and imageHeight are 624 and
        // 344.
        super(menu, inventory, title, SURFACE_WIDTH, SURFACE_HEIGHT);
        // The mode depends on the title. Only a translatable title with the crafting key gives the
        // crafting browser; any other title, including a literal one, gives the character sheet.
        inventoryCrafting = title.getContents() instanceof TranslatableContents text
                && text.getKey().equals("screen.b7_survival.crafting.title")
                ? new DtcInventoryCraftingPanel()
                : null;
        // Label positions are logical coordinates; inventoryLabelY is also the y of the backpack
        // heading.
        titleLabelY = 7;
        inventoryLabelX = 194;
        inventoryLabelY = 176;
    }

    /**
     * True in crafting browser mode; many draw and input paths branch on it.
     */
    boolean showsCraftingBrowser() {
        return inventoryCrafting != null;
    }

    /**
     * Static entry to the same fit calculation, used by portraitForViewport, which has no
     * instance.
     */
    static CharacterLayout layoutForViewport(int screenWidth, int screenHeight) {
        return CharacterLayout.forViewport(screenWidth, screenHeight);
    }

    @Override
    protected void init() {
        // super.init sets leftPos and topPos for a centered image. Both are overwritten with 0
        // below because the viewport transform does the placing.
        super.init();
        // Recomputed on every init, which also runs after a resize through repositionElements, so
        // the scale always fits the current window.
        responsiveLayout = CharacterLayout.forViewport(width, height);
        // Positions are logical; the viewport transform places the surface.
        leftPos = 0;
        topPos = 0;
        // Tells the menu which mode the screen uses before any widgets are created.
        menu.setCraftingBrowser(showsCraftingBrowser());
        if (inventoryCrafting != null) {
            // Crafting mode gets only the search field, the panel widgets and the catalog button,
            // then returns. None of the character widgets or mod buttons exist in this mode.
            initBackpackSearch();
            inventoryCrafting.init(minecraft, font, menu, leftPos, topPos, this::addRenderableWidget);
            addRenderableWidget(DtcSteelButton.create(
                    Component.translatable("screen.b7_survival.crafting.direct.catalog"),
                    CRAFT_INFO_X, 38, CRAFT_INFO_WIDTH, 18,
                    button -> DtcMenuTabs.openRecipeCatalog()));
            return;
        }
        // init can run again on a rebuild; clearing the maps drops references to widgets that are
        // no longer on screen.
        characterSubTabs.clear();
        // Re-syncs the view to the menu so a rebuilt screen keeps showing the same slots.
        menu.setClientView(characterView);
        addCharacterSubTabs();
        installButtons.clear();
        removeButtons.clear();
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            EquipmentSlot slot = ARMOR_SLOTS[index];
            // Row y for this slot; for example index 2 (LEGS) gives 57 + 42 = 99. The 16 high
            // buttons sit one pixel inside the 18 high row.
            int y = topPos + MOD_ROW_START_Y + index * MOD_ROW_STEP;
            Component slotName = Component.translatable(modificationSlotTranslation(slot));
            // Both buttons open the picker; openModPicker applies a single offer directly instead
            // of showing the popup.
            DtcSteelButton install = DtcSteelButton.compact(Component.literal("+"),
                    leftPos + MOD_INSTALL_X, y + 1, 18, 16, button -> openModPicker(slot, true),
                    Tooltip.create(Component.translatable("screen.b7_survival.mod.install", slotName)));
            DtcSteelButton remove = DtcSteelButton.compact(Component.literal("−"),
                    leftPos + MOD_REMOVE_X, y + 1, 18, 16, button -> openModPicker(slot, false),
                    Tooltip.create(Component.translatable("screen.b7_survival.mod.remove", slotName)));
            // addRenderableWidget returns the widget it adds, so the map holds the same instance
            // that is drawn and clicked.
            installButtons.put(slot, addRenderableWidget(install));
            removeButtons.put(slot, addRenderableWidget(remove));
        }

        // The tabs sit in the module panel's top band, above the modification rows.
        armorModsTab = addRenderableWidget(DtcSteelButton.compact(
                Component.translatable("screen.b7_survival.mod.tab.armor"),
                leftPos + MOD_ROW_LEFT, topPos + MOD_TAB_Y,
                MOD_TAB_WIDTH, MOD_TAB_HEIGHT,
                button -> showWeaponMods(false),
                Tooltip.create(Component.translatable("screen.b7_survival.mod.tab.armor.tooltip"))));
        weaponModsTab = addRenderableWidget(DtcSteelButton.compact(
                Component.translatable("screen.b7_survival.mod.tab.weapon"),
                leftPos + MOD_ROW_LEFT + MOD_TAB_WIDTH + MOD_TAB_GAP, topPos + MOD_TAB_Y,
                MOD_TAB_WIDTH, MOD_TAB_HEIGHT,
                button -> showWeaponMods(true),
                Tooltip.create(Component.translatable("screen.b7_survival.mod.tab.weapon.tooltip"))));

        // Use and equip share the action row; refreshSelectedActions lays them out.
        useActionButton = addRenderableWidget(DtcSteelButton.create(Component.empty(),
                leftPos + 193, topPos + 126, 232, 18,
                button -> requestSelectedAction(SelectedItemActionPayload.Action.USE)));
        equipActionButton = addRenderableWidget(DtcSteelButton.create(Component.empty(),
                leftPos + 193, topPos + 126, 232, 18,
                button -> requestSelectedAction(SelectedItemActionPayload.Action.EQUIP)));
        // Repair uses the same action row coordinates and starts hidden; refreshSelectedActions
        // shows it and splits the row.
        repairActionButton = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.selected.repair"),
                leftPos + 193, topPos + 126, 232, 18,
                button -> requestSelectedAction(SelectedItemActionPayload.Action.REPAIR),
                Tooltip.create(Component.translatable("screen.b7_survival.selected.repair.tooltip"))));
        repairActionButton.visible = false;
        viewSeriesActionButton = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.selected.view_series"),
                leftPos + 309, topPos + 126, 116, 18, button -> viewSelectedBookSeries(),
                Tooltip.create(Component.translatable("screen.b7_survival.selected.view_series.tooltip"))));
        recipeActionButton = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.item_recipes.open"),
                leftPos + 193, topPos + 104, 232, 18, button -> viewSelectedRecipe()));
        // Clear button at the top right of the status panel, shown only while something is
        // selected.
        clearSelectionButton = addRenderableWidget(DtcSteelButton.danger(Component.literal("×"),
                leftPos + 412, topPos + 33, 16, 16, button -> clearSelection(),
                Tooltip.create(Component.translatable("screen.b7_survival.selected.clear"))));
        // The old picker and the cached tooltip texts belong to the previous widgets. Dropping
        // them makes setTooltipIfChanged attach tooltips to the new buttons.
        modPicker = null;
        tooltipCache.clear();
        initBackpackSearch();
        // Initial refresh, so button visibility and labels are correct before the first tick.
        refreshModificationButtons();
        refreshSelectedActions();
    }

    private void initBackpackSearch() {
        // The box is offset 15 right and 4 down inside the frame and has no border of its own;
        // drawSearchField paints the frame and the icon.
        search = new EditBox(font, leftPos + SEARCH_X + 15, topPos + SEARCH_Y + 4, 81, 10,
                Component.translatable("screen.b7_survival.character.search"));
        search.setBordered(false);
        // Queries are capped at 40 characters.
        search.setMaxLength(40);
        search.setTextColor(TEXT);
        search.setHint(Component.translatable("screen.b7_survival.character.search_hint"));
        // Restores the previous query after a rebuild. The responder is set afterwards, so this
        // restore does not trigger it, and the hit count updates on the next tick.
        search.setValue(searchQuery);
        // Every edit recounts hits at once, so the frame color reacts before the next tick.
        search.setResponder(value -> {
            searchQuery = value;
            searchHits = countSearchHits();
        });
        search.setTooltip(Tooltip.create(
                Component.translatable("screen.b7_survival.character.search.tooltip")));
        addRenderableWidget(search);
    }

    public boolean isSearchFocused() {
        // && binds tighter than ||, so this reads: the backpack search is focused, or the crafting
        // panel reports its own search as focused.
        return search != null && search.isFocused()
                || inventoryCrafting != null && inventoryCrafting.searchFocused();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // An open picker takes Escape first, closing only the picker and keeping the screen open.
        if (modPicker != null && event.isEscape()) {
            modPicker = null;
            return true;
        }
        if (search != null && search.isFocused()) {
            // Escape while typing drops focus instead of closing the screen.
            if (event.isEscape()) {
                search.setFocused(false);
                setFocused(null);
                return true;
            }
            // The focused box consumes every key, navigation keys included.
            search.keyPressed(event);
            return true;
        }
        // Arrow keys move the stat highlight only in the two stat list views of the character
        // sheet; the move wraps around at either end.
        if (!showsCraftingBrowser() && showsStatList()
                && (event.key() == GLFW.GLFW_KEY_UP || event.key() == GLFW.GLFW_KEY_DOWN)) {
            moveStatSelection(event.key() == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        // Everything else, including Escape with nothing focused, goes to the default container
        // handling.
        return super.keyPressed(event);
    }

    @Override
    protected void containerTick() {
        // The armor mod buttons and the selected item actions are recomputed from live inventory
        // state each tick, because that state can change without any click on this screen.
        super.containerTick();
        if (inventoryCrafting != null) {
            inventoryCrafting.tick();
        } else {
            refreshModificationButtons();
            refreshSelectedActions();
        }
        // Recounted every tick in both modes, since slot contents can change while the query stays
        // the same.
        searchHits = countSearchHits();
    }

    private void addCharacterSubTabs() {
        DTCCharacterMenu.CharacterView[] views = DTCCharacterMenu.CharacterView.values();
        for (int index = 0; index < views.length; index++) {
            DTCCharacterMenu.CharacterView view = views[index];
            // The enum order sets the tab order from left to right.
            int x = leftPos + SUBTAB_START_X + index * (SUBTAB_WIDTH + SUBTAB_GAP);
            Component label = Component.translatable(characterViewTranslation(view));
            // Only the tab of the current view starts selected; selectCharacterView moves the
            // highlight later.
            DtcIconTabButton tab = DtcIconTabButton.create(characterViewIcon(view), label,
                    view == characterView, x, topPos + SUBTAB_Y, SUBTAB_WIDTH, SUBTAB_HEIGHT,
                    button -> selectCharacterView(view));
            characterSubTabs.put(view, addRenderableWidget(tab));
        }
    }

    private void selectCharacterView(DTCCharacterMenu.CharacterView view) {
        // Clicking the active tab does nothing, so the current selection is kept.
        if (view == characterView) {
            return;
        }
        characterView = view;
        // The menu is told first so it shows the slots for the new view. The item selection is
        // cleared on every view change.
        menu.setClientView(view);
        clearSelection();
        // Exactly one tab ends up selected.
        characterSubTabs.forEach((entry, tab) -> tab.setSelected(entry == view));
        refreshSelectedActions();
    }

    private static String characterViewTranslation(DTCCharacterMenu.CharacterView view) {
        // The switch covers every view and has no default, so adding a view fails to compile until
        // a key is added here.
        return "screen.b7_survival.character.tab." + switch (view) {
            case ARMOR -> "armor";
            case CLOTHING -> "clothing";
            case SURVIVAL_GEAR -> "survival_gear";
            case BASIC_VALUES -> "basic_values";
            case DETAILS -> "details";
        };
    }

    private static DtcIconTabButton.IconPainter characterViewIcon(DTCCharacterMenu.CharacterView view) {
        // Paired with characterViewTranslation: every view needs both a key and an icon, enforced
        // the same way by the exhaustive switch.
        return switch (view) {
            case ARMOR -> DtcItemSymbol.ARMOR.painter(DtcInventoryIcon.VIEW_ARMOR);
            case CLOTHING -> DtcItemSymbol.CLOTHING.painter(DtcInventoryIcon.VIEW_CLOTHING);
            case SURVIVAL_GEAR -> DtcItemSymbol.GEAR.painter(DtcInventoryIcon.VIEW_GEAR);
            case BASIC_VALUES -> DtcItemSymbol.VALUES.painter(DtcInventoryIcon.VIEW_VALUES);
            case DETAILS -> DtcItemSymbol.DETAILS.painter(DtcInventoryIcon.VIEW_DETAILS);
        };
    }

    private static String modificationSlotTranslation(EquipmentSlot slot) {
        // Uses the slot's serialized name; for example HEAD gives
        // screen.b7_survival.mod.slot.head.
        return "screen.b7_survival.mod.slot." + slot.getName();
    }

    private static void drawModificationSlotIcon(
            GuiGraphicsExtractor graphics,
            EquipmentSlot slot,
            int centerX,
            int centerY,
            int color) {
        // Only the four armor slots have icons; any other slot draws nothing.
        switch (slot) {
            case HEAD -> DtcInventoryIcon.SLOT_HEAD.drawAt(graphics, centerX, centerY, color);
            case CHEST -> DtcInventoryIcon.SLOT_CHEST.drawAt(graphics, centerX, centerY, color);
            case LEGS -> DtcInventoryIcon.SLOT_LEGS.drawAt(graphics, centerX, centerY, color);
            case FEET -> DtcInventoryIcon.SLOT_FEET.drawAt(graphics, centerX, centerY, color);
            default -> {
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // The inherited background pass runs first, in screen coordinates, before the transform is
        // pushed.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // activate makes this layout's viewport current and returns the previous one, which the
        // finally block restores even if drawing throws.
        DtcMenuViewport viewport = DtcMenuViewport.activate(responsiveLayout.viewport());
        graphics.pose().pushMatrix();
        // Translate, then scale: a logical point (x, y) lands at left + x × scale, top + y ×
        // scale. This is the inverse of logicalMouseX and logicalMouseY.
        graphics.pose().translate(responsiveLayout.left(), responsiveLayout.top());
        graphics.pose().scale(responsiveLayout.scale(), responsiveLayout.scale());
        try {
            // The surface is drawn in logical coordinates.
            drawCharacterSurface(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY));
        } finally {
            graphics.pose().popMatrix();
            DtcMenuViewport.activate(viewport);
        }
        // The portrait is drawn after the matrix is popped because portraitForViewport already
        // yields screen coordinates. It is skipped in crafting mode.
        if (!showsCraftingBrowser()) {
            drawCharacterPortrait(graphics, mouseX, mouseY);
        }
    }

    private void drawCharacterSurface(GuiGraphicsExtractor graphics, int mouseX,
            int mouseY) {
        // leftPos and topPos are 0 here, so the outer material panel fills the logical surface
        // exactly.
        PostApocalypticUiTheme.drawMaterialPanel(graphics, leftPos, topPos, imageWidth, imageHeight, true);
        graphics.outline(leftPos, topPos, imageWidth, imageHeight, OUTER_BORDER);
        graphics.outline(leftPos + 1, topPos + 1, imageWidth - 2, imageHeight - 2, BORDER);
        // Title band.
        PostApocalypticUiTheme.drawMaterialPanel(graphics, leftPos + 2, topPos + 2,
                imageWidth - 4, 20, false);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth - 3, topPos + 4, EDGE_LIGHT);
        graphics.fill(leftPos + 2, topPos + 21, leftPos + imageWidth - 2, topPos + 23, PANEL_BORDER);
        drawModernShellDetails(graphics);
        DtcMenuTabs.drawPageTitle(graphics, font, leftPos, topPos,
                showsCraftingBrowser() ? DtcMenuTabs.Tab.CRAFTING : DtcMenuTabs.Tab.CHARACTER);
        // Each panel gets its focus border while the logical cursor is over it.
        drawInsetPanel(graphics, CHARACTER_PANEL_X, TOP_PANEL_Y,
                CHARACTER_PANEL_WIDTH, CHARACTER_PANEL_HEIGHT, false,
                isOverPanel(mouseX, mouseY, CHARACTER_PANEL_X, TOP_PANEL_Y,
                        CHARACTER_PANEL_WIDTH, CHARACTER_PANEL_HEIGHT));
        drawInsetPanel(graphics, STATUS_PANEL_X, TOP_PANEL_Y, STATUS_PANEL_WIDTH,
                STATUS_PANEL_HEIGHT, false,
                isOverPanel(mouseX, mouseY, STATUS_PANEL_X, TOP_PANEL_Y,
                        STATUS_PANEL_WIDTH, STATUS_PANEL_HEIGHT));
        drawInsetPanel(graphics, MOD_PANEL_X, TOP_PANEL_Y, MOD_PANEL_WIDTH,
                MOD_PANEL_HEIGHT, true,
                isOverPanel(mouseX, mouseY, MOD_PANEL_X, TOP_PANEL_Y,
                        MOD_PANEL_WIDTH, MOD_PANEL_HEIGHT));
        drawInsetPanel(graphics, BACKPACK_PANEL_X, BACKPACK_PANEL_Y,
                BACKPACK_PANEL_WIDTH, BACKPACK_PANEL_HEIGHT, false,
                isOverPanel(mouseX, mouseY, BACKPACK_PANEL_X,
                        BACKPACK_PANEL_Y, BACKPACK_PANEL_WIDTH,
                        BACKPACK_PANEL_HEIGHT));
        // The search field frame is drawn in both modes, matching the EditBox that init adds in
        // both.
        drawSearchField(graphics);
        // Mod row backgrounds and the tab backdrop exist only on the character sheet, and the rows
        // are hidden while the weapon rail is open.
        if (!showsCraftingBrowser()) {
            if (!weaponModsShown) {
                drawModificationRows(graphics);
            }
            // Backdrop behind the view tabs.
            graphics.fillGradient(leftPos + 12, topPos + 307,
                    leftPos + 169, topPos + 333,
                    PANEL_ALT_TOP, PANEL_ALT_BOTTOM);
            graphics.outline(leftPos + 12, topPos + 307, 157, 26, PANEL_BORDER);
        }
        // Drawn in both modes; drawCraftingInfo puts its text on top in the label pass.
        drawCraftingSection(graphics);
        drawToolbeltDivider(graphics);
    }

    /** Screen rectangle and scale of the character model preview. */
    record PortraitLayout(int left, int top, int right, int bottom, int modelScale) {
    }

    static PortraitLayout portraitForViewport(int screenWidth, int screenHeight) {
        // Builds a fresh layout from the given size instead of reading responsiveLayout, so it can
        // be called statically.
        DtcMenuViewport viewport = layoutForViewport(screenWidth, screenHeight).viewport();
        // The logical rectangle 48,58 to 141,278 is mapped to screen pixels. The model scale
        // follows the viewport: a viewport scale of 0.5 gives 46, and it never falls below 1.
        return new PortraitLayout(
                viewport.screenX(48.0), viewport.screenY(58.0),
                viewport.screenX(141.0), viewport.screenY(278.0),
                Math.max(1, Math.round(92.0F * viewport.scale())));
    }

    private void drawCharacterPortrait(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        var player = minecraft.player;
        // No model is drawn without a player or in the stat list views.
        if (player == null || !showsCharacterModel()) return;
        DtcMenuViewport viewport = responsiveLayout.viewport();
        // The rectangle comes from the viewport's own size, so it matches the transform used for
        // the rest of the surface.
        PortraitLayout portrait = portraitForViewport(viewport.width(), viewport.height());
        // The model turns towards the cursor, measured from a point inside
        // the portrait in logical coordinates.
        float yaw = (float) Math.clamp(Math.atan((92.0 - viewport.logicalX(mouseX)) / 140.0), -0.4, 0.4);
        // Yaw example: a cursor at logical x 232 gives atan(−140 / 140) ≈ −0.785, clamped to −0.4,
        // while x 92 gives 0 and faces forward. Pitch works the same way around logical y 168 with
        // a 180 divisor, clamped to ±0.25.
        float pitch = (float) Math.clamp(Math.atan((168.0 - viewport.logicalY(mouseY)) / 180.0), -0.25, 0.25);
        // The scissor keeps the model inside the portrait rectangle; the finally block always
        // disables it again.
        graphics.enableScissor(portrait.left(), portrait.top(), portrait.right(), portrait.bottom());
        try {
            InventoryScreen.renderEntityInInventoryFollowsAngle(graphics, portrait.left(),
                    portrait.top(), portrait.right(), portrait.bottom(), portrait.modelScale(),
                    0.0F, yaw, pitch, player);
        } finally {
            graphics.disableScissor();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Contents, overlays and the carried item render in logical
        // coordinates; tooltips use screen coordinates.
        DtcMenuViewport viewport = DtcMenuViewport.activate(responsiveLayout.viewport());
        // Same translate and scale as in extractBackground, so the contents line up with the
        // surface drawn there.
        graphics.pose().pushMatrix();
        graphics.pose().translate(responsiveLayout.left(), responsiveLayout.top());
        graphics.pose().scale(responsiveLayout.scale(), responsiveLayout.scale());
        // The inherited content pass receives logical mouse values, so isHovering must not convert
        // them again.
        logicalCoordinatesActive = true;
        try {
            // Order matters. Slots and widgets come first, then the search fog and lock marks over
            // the items, then the picker popup. The carried item comes last so it stays above the
            // popup.
            super.extractContents(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY), partialTick);
            drawSearchResults(graphics);
            drawOccupiedCarryLocks(graphics);
            drawModPicker(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY));
            super.extractCarriedItem(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY));
        } finally {
            logicalCoordinatesActive = false;
            graphics.pose().popMatrix();
            DtcMenuViewport.activate(viewport);
        }
        // Tooltips get the raw screen position. extractTooltip converts it itself where it needs
        // logical values, and the tooltip box is placed in screen space.
        extractTooltip(graphics, mouseX, mouseY);
    }

    protected void repositionElements() {
        // Rebuilding runs init again, which recomputes responsiveLayout for the new window size
        // and re-creates every widget.
        rebuildWidgets();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Logical coordinates for this screen's own hit tests. Without scaling, the screen
        // position is already logical, since leftPos and topPos are 0.
        double mouseX = responsiveLayout.scaled()
                ? responsiveLayout.viewport().logicalX(event.x()) : event.x();
        double mouseY = responsiveLayout.scaled()
                ? responsiveLayout.viewport().logicalY(event.y()) : event.y();
        // Cleared on every press; only a press consumed by the weapon panel sets it again.
        weaponPlacePressed = false;
        // The crafting panel sees clicks only while the cursor holds nothing, so a carried stack
        // can still be dropped into the slots under it.
        if (inventoryCrafting != null && menu.getCarried().isEmpty()
                && inventoryCrafting.mouseClicked(
                responsiveLayout.scaled() ? logicalEvent(event) : event)) {
            return true;
        }
        // The picker is modal: any click goes to it, and clickModPicker decides whether to apply a
        // row, stay open or close.
        if (modPicker != null) {
            clickModPicker(mouseX, mouseY);
            return true;
        }
        // Clicking anywhere outside the search box drops its focus.
        if (search != null && search.isFocused() && !insideSearch(mouseX, mouseY)) {
            // The click still continues below, so clicking a slot both drops the search focus and
            // acts on the slot.
            search.setFocused(false);
            setFocused(null);
        }
        // The weapon panel takes the click before any slot underneath.
        if (weaponModsShown && WeaponModPanel.overWeapon(mouseX, mouseY)) {
            // Empty hand: move the weapon out of its pocket; otherwise place
            // the carried weapon into a free weapon cell.
            weaponPlacePressed = true;
            // Only a left click acts, and only while this menu is still the player's open
            // container; other buttons are swallowed without effect.
            if (event.button() == 0
                    && minecraft.player != null && minecraft.player.containerMenu == menu) {
                if (menu.getCarried().isEmpty()) {
                    moveWeaponOutOfPocket();
                } else {
                    placeWeaponIntoRail();
                }
            }
            return true;
        }
        // placeAt returns a place index, or a negative value when the point is on no rail place.
        if (weaponModsShown && WeaponModPanel.placeAt(mouseX, mouseY) >= 0) {
            // Clicks on a rail place go to the weapon panel.
            weaponPlacePressed = true;
            if (event.button() == 0
                    && minecraft.player != null && minecraft.player.containerMenu == menu) {
                WeaponModPanel.click(menu.containerId, weaponModTarget(), menu.getCarried(),
                        event.hasShiftDown(), mouseX, mouseY);
            }
            return true;
        }
        // The stat list is clickable only on the character sheet and only while no item is
        // selected.
        if (!showsCraftingBrowser() && selectedReference() == null
                && clickStatList(mouseX, mouseY)) {
            return true;
        }
        // Unscaled, the raw event is already logical. Scaled, the inherited slot and widget
        // handling gets a converted event with the flag set for its hover checks.
        if (!responsiveLayout.scaled()) return super.mouseClicked(event, doubleClick);
        logicalCoordinatesActive = true;
        try {
            return super.mouseClicked(logicalEvent(event), doubleClick);
        } finally {
            logicalCoordinatesActive = false;
        }
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A press consumed by the weapon panel also consumes its release.
        if (weaponPlacePressed) {
            // Reset here, so only the one release after the consumed press is swallowed.
            weaponPlacePressed = false;
            return true;
        }
        if (!responsiveLayout.scaled()) return super.mouseReleased(event);
        logicalCoordinatesActive = true;
        try {
            return super.mouseReleased(logicalEvent(event));
        } finally {
            logicalCoordinatesActive = false;
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Without scaling the event passes through unchanged. With scaling, at scale 2 a 10 pixel
        // screen drag becomes a 5 pixel logical drag.
        if (!responsiveLayout.scaled()) return super.mouseDragged(event, deltaX, deltaY);
        logicalCoordinatesActive = true;
        try {
            // Deltas scale with the viewport as well.
            return super.mouseDragged(logicalEvent(event), deltaX / responsiveLayout.scale(),
                    deltaY / responsiveLayout.scale());
        } finally {
            logicalCoordinatesActive = false;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX,
            double scrollY) {
        // The crafting panel gets the scroll first, in logical coordinates; the inherited handling
        // only sees it if the panel declines.
        if (inventoryCrafting != null) {
            double browserX = responsiveLayout.scaled()
                    ? responsiveLayout.viewport().logicalX(mouseX) : mouseX;
            double browserY = responsiveLayout.scaled()
                    ? responsiveLayout.viewport().logicalY(mouseY) : mouseY;
            if (inventoryCrafting.mouseScrolled(browserX, browserY, scrollY)) return true;
        }
        if (!responsiveLayout.scaled()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        logicalCoordinatesActive = true;
        try {
            // Only the position is converted; the scroll amounts pass through as they are.
            return super.mouseScrolled(responsiveLayout.viewport().logicalX(mouseX),
                    responsiveLayout.viewport().logicalY(mouseY), scrollX, scrollY);
        } finally {
            logicalCoordinatesActive = false;
        }
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Hover tracking in the inherited code gets logical positions too, so focus and hover
        // agree with the drawn surface.
        if (!responsiveLayout.scaled()) {
            super.mouseMoved(mouseX, mouseY);
            return;
        }
        logicalCoordinatesActive = true;
        try {
            super.mouseMoved(responsiveLayout.viewport().logicalX(mouseX),
                    responsiveLayout.viewport().logicalY(mouseY));
        } finally {
            logicalCoordinatesActive = false;
        }
    }

    @Override
    protected boolean isHovering(int x, int y, int width, int height,
            double mouseX, double mouseY) {
        // Inherited code calls this from inside the wrapped handlers with logical values, and from
        // tooltip paths with screen values, such as the selected item check in extractTooltip. The
        // flag tells the two apart.
        if (responsiveLayout.scaled() && !logicalCoordinatesActive) {
            mouseX = logicalMouseX(mouseX);
            mouseY = logicalMouseY(mouseY);
        }
        return super.isHovering(x, y, width, height, mouseX, mouseY);
    }

    private MouseButtonEvent logicalEvent(MouseButtonEvent event) {
        // Keeps the button and modifier info and replaces only the position.
        return new MouseButtonEvent(responsiveLayout.viewport().logicalX(event.x()),
                responsiveLayout.viewport().logicalY(event.y()), event.buttonInfo());
    }

    private int logicalMouseX(double mouseX) {
        // floor keeps points left of the surface negative and rounds them down. With left 40 and
        // scale 1.5, screen x 100 gives 40, and screen x 30 gives floor(−6.67) = −7 rather than
        // −6.
        return (int) Math.floor((mouseX - responsiveLayout.left()) / responsiveLayout.scale());
    }

    private int logicalMouseY(double mouseY) {
        return (int) Math.floor((mouseY - responsiveLayout.top()) / responsiveLayout.scale());
    }

    private boolean showsCharacterModel() {
        // The three equipment views show the player model; the stat views use the left panel for
        // the stat list instead.
        return characterView == DTCCharacterMenu.CharacterView.ARMOR
                || characterView == DTCCharacterMenu.CharacterView.CLOTHING
                || characterView == DTCCharacterMenu.CharacterView.SURVIVAL_GEAR;
    }

    private void drawCenteredHeading(GuiGraphicsExtractor graphics, Component text,
            int left, int y, int width, int color) {
        // The backdrop reaches 2 pixels past each side, and from 3 pixels above y to 12 below it.
        graphics.fill(left - 2, y - 3, left + width + 2, y + 12, 0xdc151412);
        drawCenteredText(graphics, DtcFrontendTypography.heading(text), left, y, width, color);
    }

    private void drawCenteredText(GuiGraphicsExtractor graphics, Component text,
            int left, int y, int width, int color) {
        // The text width is clamped to 1..width, so overlong text starts at left and is fitted,
        // and the centering offset never goes negative. For example, width 150 and text 60 wide
        // start at left + 45.
        int textWidth = Math.min(width, Math.max(1, font.width(text)));
        DtcFrontendTypography.drawFittedText(graphics, font, text,
                left + (width - textWidth) / 2, y, width, color);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Crafting mode never shows a selection; outside it, selectedReference may itself clear a
        // stale selection.
        SelectedReference selection = showsCraftingBrowser() ? null : selectedReference();
        // Slot frames are drawn in this pass, before any heading or status text.
        drawSlotSurfaces(graphics, mouseX, mouseY, selection);
        // Crafting mode draws its panel, the backpack and toolbelt headings, the catalog hint and
        // the crafting summary, then stops.
        if (inventoryCrafting != null) {
            inventoryCrafting.render(graphics, mouseX, mouseY);
            drawBackpackHeading(graphics);
            drawCenteredHeading(graphics,
                    Component.translatable("screen.b7_survival.character.section.toolbelt"),
                    192, TOOLBELT_LABEL_Y, 234, TEXT);
            // CRAFT_INFO_Y − 161 puts the wrapped hint at y 65, below the catalog button placed at
            // y 38 with height 18.
            graphics.textWithWordWrap(font, Component.translatable(
                            "screen.b7_survival.crafting.direct.catalog_hint"),
                    CRAFT_INFO_X + 8, CRAFT_INFO_Y - 161,
                    CRAFT_INFO_WIDTH - 16, MUTED, false);
            drawCraftingInfo(graphics);
            return;
        }
        var player = minecraft.player;
        if (player != null) {
            // The name is clipped to 108 pixels (panel width 172 minus 64) to leave room for the
            // right-aligned level.
            String name = font.plainSubstrByWidth(
                    player.getName().getString(), CHARACTER_PANEL_WIDTH - 64);
            graphics.text(font, Component.literal(name), CHARACTER_PANEL_X + 6, TOP_PANEL_Y + 7,
                    TEXT, false);
            Component level = Component.translatable("screen.b7_survival.level_short",
                    CharacterLevelDisplay.of(player).level());
            // Right-aligned so the level text ends at x 169.
            graphics.text(font, level, CHARACTER_PANEL_X + CHARACTER_PANEL_WIDTH - 9
                    - font.width(level), TOP_PANEL_Y + 7, MUTED, false);
            drawCharacterLeftContent(graphics, ClientSurvivalState.view());
        }
        drawBackpackHeading(graphics);
        // A selected item replaces the status cards of the current view.
        if (selection != null) {
            drawSelectedItem(graphics, selection.stack(), mouseX, mouseY);
        } else {
            drawCharacterStatus(graphics, ClientSurvivalState.view());
        }
        drawCenteredHeading(graphics, Component.translatable("screen.b7_survival.character.section.toolbelt"),
                192, TOOLBELT_LABEL_Y, 234, TEXT);
        // The weapon rail draws its places and texts, a focus around the bound weapon's cell and
        // marks on fitting parts; otherwise only a hint line is shown.
        if (weaponModsShown) {
            WeaponModPanel.Target target = weaponModTarget();
            WeaponModPanel.drawPlaces(graphics, font, target, menu.getCarried(), mouseX, mouseY);
            WeaponModPanel.drawTexts(graphics, font, target);
            drawWeaponModFocus(graphics, target);
            drawModPartMarks(graphics, target);
        } else {
            drawCenteredText(graphics, Component.translatable("screen.b7_survival.mod.hint"),
                    CRAFT_INFO_X, 47, CRAFT_INFO_WIDTH, MUTED);
        }
        // Armor row texts are drawn in the label pass, on top of the backgrounds from
        // drawModificationRows.
        if (minecraft.player != null && !weaponModsShown) {
            for (int index = 0; index < ARMOR_SLOTS.length; index++) {
                EquipmentSlot slot = ARMOR_SLOTS[index];
                ItemStack stack = minecraft.player.getItemBySlot(slot);
                ArmorProfile profile = stack.typeHolder().getData(DtcDataMaps.ARMOR);
                ArmorModificationData modifications = stack.get(
                        ModDataComponents.ARMOR_MODIFICATIONS.get());
                // Unresolved entries count as used slots, so a row can read full even when some
                // installed mods cannot be listed for removal.
                int installed = modifications == null ? 0 : modifications.installedMods().size()
                        + modifications.unresolvedMods().size();
                // Empty armor, or an item without an armor profile, has zero capacity and reads 0
                // after the slash.
                int slots = stack.isEmpty() || profile == null
                        ? 0 : EquipmentTier.armorModCapacity(stack, profile);
                int y = MOD_ROW_START_Y + index * MOD_ROW_STEP;
                int slotColor = modificationColor(stack, installed, slots);
                String usage = installed + "/" + slots;
                // The count is right-aligned to 560, and the name gets the space between 470 and 3
                // pixels before the count. For example, a 20 pixel wide count starts at 540, so
                // the name may be 67 pixels wide.
                int countRight = MOD_COUNT_RIGHT - font.width(usage);
                // Shorten long names so they end before the count.
                Component name = stack.isEmpty()
                        ? Component.translatable("screen.b7_survival.mod.row.empty",
                                Component.translatable(modificationSlotTranslation(slot)))
                        : stack.getHoverName();
                int nameWidth = Math.max(1, countRight - MOD_LABEL_X - 3);
                Component fittedName = font.width(name) <= nameWidth
                        ? name : DtcSteelButton.shorten(font, name, nameWidth);
                if (stack.isEmpty()) {
                    drawModificationSlotIcon(graphics, slot, MOD_ICON_CENTER_X, y + 9, MUTED);
                } else {
                    graphics.item(stack, MOD_ROW_LEFT + 3, y + 1);
                    graphics.itemDecorations(font, stack, MOD_ROW_LEFT + 3, y + 1);
                }
                graphics.text(font, fittedName, MOD_LABEL_X, y + 4,
                        stack.isEmpty() ? MUTED : TEXT, false);
                graphics.text(font, Component.literal(usage), countRight, y + 4,
                        slotColor, false);
            }
        }
        drawCraftingInfo(graphics);
    }

    private void drawBackpackHeading(GuiGraphicsExtractor graphics) {
        // The carry count adds the unlocked pocket cells to 27. With 5 unlocked cells the heading
        // receives 32, 45 and the number of occupied locked cells.
        int unlocked = unlockedPocketSlots();
        boolean pending = minecraft.player != null
                && BackpackStorage.hasLegacyContents(minecraft.player);
        MutableComponent heading = Component.translatable("screen.b7_survival.backpack.carry",
                27 + unlocked,
                45,
                occupiedLockedPocketSlots());
        // The asterisk and the warning color flag pending legacy backpack contents. The color
        // order is: pending first, then any unlocked cell, then plain text.
        if (pending) heading.append(" *");
        drawCenteredHeading(graphics, heading, 192, inventoryLabelY, 104,
                pending ? WARNING : unlocked > 0 ? HEALTHY : TEXT);
    }

    private void drawCharacterLeftContent(
            GuiGraphicsExtractor graphics, ClientSurvivalState.@Nullable View view) {
        // Equipment views draw only a caption band under the model; the model itself comes from
        // drawCharacterPortrait.
        if (showsCharacterModel()) {
            String label = Component.translatable(characterViewTranslation(characterView)).getString();
            graphics.fillGradient(10, 282, 174, 304,
                    PANEL_ALT_TOP, PANEL_ALT_BOTTOM);
            graphics.outline(10, 282, 164, 22, PANEL_BORDER);
            drawCenteredHeading(graphics, Component.literal(label), 17, 289, 150, TEXT);
            return;
        }
        List<StatRow> rows = statRows(view);
        // If selectedStatKey is not in this list, the first row is highlighted without changing
        // the stored key.
        String selected = selectedStatRow(rows).key();
        // Row spacing shrinks to 23 once the list has more than 8 rows, so every row still fits in
        // the panel.
        int step = statRowStep(rows.size());
        for (int index = 0; index < rows.size(); index++) {
            StatRow stat = rows.get(index);
            compactStat(graphics, stat.key(), stat.value(),
                    STAT_LIST_Y + index * step, stat.color(), stat.key().equals(selected));
        }
    }

    private void drawCharacterStatus(GuiGraphicsExtractor graphics, ClientSurvivalState.@Nullable View view) {
        // The heading shows the active view's name.
        drawCenteredHeading(graphics,
                Component.translatable(characterViewTranslation(characterView)), 192, 35, 234, TEXT);
        // Without a player nothing below can be read; the count helpers below read the player
        // directly, so this return must stay first.
        if (minecraft.player == null) {
            graphics.text(font, Component.translatable("screen.b7_survival.awaiting_server"),
                    192, 55, MUTED, false);
            return;
        }
        // Each case fills cards 0 to 5 of the two by three grid. A null survival view shows a dash
        // in the muted color.
        switch (characterView) {
            case ARMOR -> {
                // Counts occupied armor slots out of four.
                statusCard(graphics, STAT + "armor_pieces",
                        armorPieceCount() + "/" + ARMOR_SLOTS.length, 0, TEXT);
                statusCard(graphics, STAT + "armor",
                        view == null ? "—" : percent(view.armor()), 1, view == null ? MUTED : TEXT);
                statusCard(graphics, STAT + "weight",
                        view == null ? "—" : decimal(view.weight()) + " kg", 2,
                        view == null ? MUTED : TEXT);
                // Installed and unresolved mods across all four armor pieces, against their summed
                // capacity.
                statusCard(graphics, STAT + "mod_slots",
                        installedArmorMods() + "/" + armorModCapacity(), 3, ACCENT_BRIGHT);
                statusCard(graphics, STAT + "heat",
                        view == null ? "—" : percent(view.heatProtection()), 4,
                        view == null ? MUTED : HOT);
                statusCard(graphics, STAT + "cold",
                        view == null ? "—" : percent(view.coldProtection()), 5,
                        view == null ? MUTED : COLD);
            }
            case CLOTHING -> {
                // Filled climate supplemental slots, shown out of 4.
                statusCard(graphics, STAT + "clothing_layers",
                        filledSupplemental(true) + "/4", 0, TEXT);
                statusCard(graphics, STAT + "body_temperature",
                        view == null ? "—" : decimal(view.bodyTemperature()) + " °C", 1,
                        view == null ? MUTED : temperatureColor(view.bodyTemperature()));
                statusCard(graphics, STAT + "ambient_temperature",
                        view == null ? "—" : decimal(view.environmentTemperature()) + " °C", 2,
                        view == null ? MUTED : TEXT);
                statusCard(graphics, STAT + "heat",
                        view == null ? "—" : percent(view.heatProtection()), 3,
                        view == null ? MUTED : HOT);
                statusCard(graphics, STAT + "cold",
                        view == null ? "—" : percent(view.coldProtection()), 4,
                        view == null ? MUTED : COLD);
                statusCard(graphics, STAT + "wetness",
                        view == null ? "—" : percent(view.wetness()), 5,
                        view == null ? MUTED : inverseConditionColor(view.wetness()));
            }
            case SURVIVAL_GEAR -> {
                // Filled non-climate supplemental slots plus the offhand, shown out of 2.
                statusCard(graphics, STAT + "survival_items",
                        filledSupplemental(false) + (menu.slots.get(DTCCharacterMenu.OFFHAND_SLOT)
                                .hasItem() ? 1 : 0) + "/2", 0, TEXT);
                // Same 27-based count as the backpack heading; for example, 3 unlocked pockets
                // show 30/45.
                statusCard(graphics, STAT + "backpack_slots",
                        27 + unlockedPocketSlots() + "/45",
                        1, HEALTHY);
                statusCard(graphics, STAT + "weight",
                        view == null ? "—" : decimal(view.weight()) + " kg", 2,
                        view == null ? MUTED : TEXT);
                statusCard(graphics, STAT + "healing_reserve",
                        view == null ? "—" : decimal(DtcHealthDisplay.points(view.healReserve())), 3,
                        view == null ? MUTED : HEALTHY);
                // Radiation and smell are divided by 100 before coloring, so 70 gives 0.7, which
                // is at or above 0.65 and colors as danger.
                statusCard(graphics, STAT + "radiation",
                        view == null ? "—" : Integer.toString(Math.round(view.radiation())), 4,
                        view == null ? MUTED : inverseConditionColor(view.radiation() / 100.0F));
                statusCard(graphics, STAT + "smell",
                        view == null ? "—" : Integer.toString(Math.round(view.smell())), 5,
                        view == null ? MUTED : inverseConditionColor(view.smell() / 100.0F));
            }
            // The stat views show the detail card of the highlighted stat row instead of six
            // cards.
            case BASIC_VALUES, DETAILS -> drawStatDetail(graphics, view);
        }
        // The protection row appears only under the survival gear cards.
        if (characterView == DTCCharacterMenu.CharacterView.SURVIVAL_GEAR) {
            drawProtectionRow(graphics);
        }
    }

    private void statusCard(GuiGraphicsExtractor graphics, String key, String value, int index, int color) {
        // Even indices go to the left column and odd ones to the right; index >> 1 is the row. For
        // example, index 5 is column 1, row 2, at x 311, y 100.
        int column = index & 1;
        int row = index >> 1;
        int x = STATUS_CARD_X + column * 120;
        int y = STATUS_CARD_Y + row * STATUS_CARD_HEIGHT;
        // The fill stops 2 pixels short of the card height to leave a gap between rows. + binds
        // tighter than &, so (row + column) & 1 alternates the shade in a checker pattern.
        graphics.fill(x, y, x + STATUS_CARD_WIDTH, y + STATUS_CARD_HEIGHT - 2,
                (row + column & 1) == 0 ? 0x70282623 : 0x70201f1c);
        // A 2 pixel bar in the value color marks the card's left edge.
        graphics.fill(x, y, x + 2, y + STATUS_CARD_HEIGHT - 2, color);
        // Stat banks are dense; clip long localized labels instead of
        // letting one value squeeze the adjacent column.
        Component label = DtcFrontendTypography.body(Component.translatable(key));
        // The value is clipped to 106 pixels and right-aligned 5 pixels inside the card edge.
        String displayedValue = font.plainSubstrByWidth(
                value, STATUS_CARD_WIDTH - 10);
        DtcFrontendTypography.drawFittedText(graphics, font, label, x + 6, y + 3,
                STATUS_CARD_WIDTH - 12, TEXT);
        graphics.text(font, Component.literal(displayedValue),
                x + STATUS_CARD_WIDTH - 5 - font.width(displayedValue), y + 14, color, false);
    }

    private void compactStat(GuiGraphicsExtractor graphics, String key, String value, int y,
            int color, boolean selected) {
        // The row box runs from 2 above y to 21 below it, the same band clickStatList hits. The
        // unselected shade alternates on y / 25, which follows each row at the 25 pixel step.
        graphics.fill(10, y - 2, 174, y + 21,
                selected ? 0xa0353129 : (y / 25 & 1) == 0 ? 0x64282623 : 0x64201f1c);
        // The color bar is 3 pixels wide when selected and 2 otherwise.
        graphics.fill(10, y - 2, selected ? 13 : 12, y + 21, color);
        if (selected) graphics.outline(10, y - 2, 164, 23, PANEL_FOCUS);
        // Key and value are clipped to the panel width; the value is right-aligned on the second
        // line, at y + 10.
        String keyText = font.plainSubstrByWidth(
                Component.translatable(key).getString(), CHARACTER_PANEL_WIDTH - 22);
        String valueText = font.plainSubstrByWidth(value, CHARACTER_PANEL_WIDTH - 24);
        graphics.text(font, Component.literal(keyText), 16, y, MUTED, false);
        graphics.text(font, Component.literal(valueText),
                CHARACTER_PANEL_X + CHARACTER_PANEL_WIDTH - 9 - font.width(valueText), y + 10, color, false);
    }

    private int armorPieceCount() {
        // Only called from drawCharacterStatus after its player check, like the two counters
        // below.
        int count = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!minecraft.player.getItemBySlot(slot).isEmpty()) count++;
        }
        return count;
    }

    private int installedArmorMods() {
        int count = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // Each piece counts both installed and unresolved entries, matching the per-row count.
            ArmorModificationData saved = minecraft.player.getItemBySlot(slot).get(
                    ModDataComponents.ARMOR_MODIFICATIONS.get());
            if (saved != null) {
                count += saved.installedMods().size() + saved.unresolvedMods().size();
            }
        }
        return count;
    }

    private int armorModCapacity() {
        int slots = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = minecraft.player.getItemBySlot(slot);
            // Pieces without an armor profile add no capacity.
            ArmorProfile profile = stack.typeHolder().getData(DtcDataMaps.ARMOR);
            if (!stack.isEmpty() && profile != null) {
                slots += EquipmentTier.armorModCapacity(stack, profile);
            }
        }
        return slots;
    }

    private int filledSupplemental(boolean clothing) {
        int count = 0;
        // Scans menu slots from 9 up to SUPPLEMENTAL_END. Only SupplementalSlot instances count,
        // split by whether their equipment slot is a climate slot.
        for (int index = 9; index < DTCCharacterMenu.SUPPLEMENTAL_END; index++) {
            Slot slot = menu.slots.get(index);
            if (slot instanceof DTCCharacterMenu.SupplementalSlot supplemental
                    && supplemental.equipmentSlot().isClimate() == clothing && slot.hasItem()) {
                count++;
            }
        }
        return count;
    }

    private static String pair(float value, float max) {
        // Each side is rounded on its own: 17.6 and 20 give 18/20.
        return Math.round(value) + "/" + Math.round(max);
    }

    private static String percent(float value) {
        // Takes a 0..1 fraction: 0.456 gives 46%.
        return Math.round(value * 100.0F) + "%";
    }

    private void drawModernShellDetails(GuiGraphicsExtractor graphics) {
        graphics.fill(leftPos + 3, topPos + imageHeight - 3,
                leftPos + imageWidth - 3, topPos + imageHeight - 2, PANEL_BORDER);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The picker is part of the menu's own hover model.  Do not also let
        // Minecraft choose tooltips from occupied widgets or slots behind it.
        ModPicker picker = modPicker;
        // While the picker is open, its hovered row shows its item tooltip. Any point inside the
        // popup, header included, blocks every tooltip behind it.
        if (picker != null) {
            int logicalX = logicalMouseX(mouseX);
            int logicalY = logicalMouseY(mouseY);
            // pickerRowAt works in logical coordinates, hence the conversion from screen values.
            int row = pickerRowAt(picker, logicalX, logicalY);
            if (row >= 0) {
                graphics.setTooltipForNextFrame(font, picker.choices().get(row).icon(), mouseX, mouseY);
            }
            if (insidePicker(picker, logicalX, logicalY)) return;
        }

        // Priority after the picker: armor row item, weapon rail, protection icons, selected item
        // icon, empty pocket explanation, and only then the default slot tooltip.
        ItemStack modificationHover = showsCraftingBrowser() || modPicker != null
                ? null : hoveredArmorRow(logicalMouseX(mouseX), logicalMouseY(mouseY));
        if (modificationHover != null) {
            graphics.setTooltipForNextFrame(font, modificationHover, mouseX, mouseY);
            return;
        }
        if (weaponModsShown) {
            List<Component> weaponLines = WeaponModPanel.tooltip(minecraft, weaponModTarget(),
                    menu.getCarried(), logicalMouseX(mouseX), logicalMouseY(mouseY));
            if (weaponLines != null) {
                graphics.setComponentTooltipForNextFrame(font, weaponLines, mouseX, mouseY);
                return;
            }
        }
        List<Component> protectionLines = showsCraftingBrowser()
                ? null : protectionTooltip(mouseX, mouseY);
        if (protectionLines != null) {
            graphics.setComponentTooltipForNextFrame(font, protectionLines, mouseX, mouseY);
            return;
        }
        SelectedReference selection = selectedReference();
        // isHovering converts the screen position because the logical flag is off at this point.
        if (selection != null && isHovering(195, 55, 16, 16, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, selection.stack(), mouseX, mouseY);
            return;
        }
        // Empty pocket cells explain their state.
        if (hoveredSlot instanceof DTCCharacterMenu.PocketSlot pocket && !pocket.hasItem()) {
            List<Component> lines = new ArrayList<>();
            // An unusable pocket shows only the quarantine line; usable ones say whether they are
            // unlocked and that their contents persist.
            if (!pocket.isUsable()) {
                lines.add(Component.translatable("tooltip.b7_survival.backpack.quarantined")
                        .withStyle(ChatFormatting.RED));
            } else {
                lines.add(Component.translatable(pocket.isUnlocked()
                        ? "tooltip.b7_survival.backpack.unlocked"
                        : "tooltip.b7_survival.backpack.locked")
                        .withStyle(pocket.isUnlocked() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                lines.add(Component.translatable("tooltip.b7_survival.backpack.persistent")
                        .withStyle(ChatFormatting.GRAY));
            }
            appendLegacyCarryHint(lines);
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            return;
        }
        // Reached only when no custom tooltip applied above.
        super.extractTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        // Copies the default lines into a mutable list before appending.
        List<Component> lines = new ArrayList<>(super.getTooltipFromContainerItem(stack));
        // These hints apply only to selectable backpack and hotbar slots on the character sheet.
        if (!showsCraftingBrowser() && hoveredSlot != null
                && isSelectableBackpackSlot(hoveredSlot.index)) {
            // The modify hint appears only for weapons without their own use action, matching what
            // the use key then does.
            if (modifiable(stack)) {
                lines.add(Component.translatable("screen.b7_survival.selected.modify.hint",
                        SelectedItemActionControls.useKeyName()).withStyle(ChatFormatting.GOLD));
            }
            // A null fit line is skipped.
            Component fit = WeaponModPanel.fitLine(weaponModTarget(), stack);
            if (fit != null) lines.add(fit);
        }
        // Filled pockets also state their lock state, in either mode.
        if (hoveredSlot instanceof DTCCharacterMenu.PocketSlot pocket) {
            lines.add(Component.translatable(pocket.isUnlocked()
                    ? "tooltip.b7_survival.backpack.unlocked"
                    : "tooltip.b7_survival.backpack.locked")
                    .withStyle(pocket.isUnlocked() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            appendLegacyCarryHint(lines);
        }
        return lines;
    }

    private void appendLegacyCarryHint(List<Component> lines) {
        // Adds the pending legacy contents line only when the player has such contents.
        if (minecraft.player == null
                || !BackpackStorage.hasLegacyContents(minecraft.player)) return;
        lines.add(Component.translatable("tooltip.b7_survival.backpack.legacy_pending")
                .withStyle(ChatFormatting.YELLOW));
    }

    private void drawSearchField(GuiGraphicsExtractor graphics) {
        int searchX = leftPos + SEARCH_X;
        int searchY = topPos + SEARCH_Y;
        boolean focused = search != null && search.isFocused();
        // noMatches needs a non-blank query as well as zero hits, so a blank query never shows the
        // red frame.
        boolean noMatches = searchHits == 0 && !searchQuery.isBlank();
        // The frame turns red when the query matches nothing.
        graphics.fillGradient(searchX, searchY, searchX + SEARCH_WIDTH, searchY + SEARCH_HEIGHT,
                SLOT_TOP, SLOT_BOTTOM);
        graphics.outline(searchX, searchY, SEARCH_WIDTH, SEARCH_HEIGHT,
                noMatches ? INVALID_BORDER : focused ? ACCENT_BRIGHT : SLOT_BORDER);
        graphics.fill(searchX + 1, searchY + 1, searchX + SEARCH_WIDTH - 1, searchY + 2, SLOT_INNER_LIGHT);
        graphics.pose().pushMatrix();
        // The icon is scaled to 75% around a point 8 pixels into the field, left of the text box
        // that starts at +15.
        graphics.pose().translate(searchX + 8, searchY + 8);
        graphics.pose().scale(0.75F, 0.75F);
        DtcInventoryIcon.VIEW_DETAILS.draw(graphics, focused ? ACCENT_BRIGHT : MUTED);
        graphics.pose().popMatrix();
    }

    private boolean insideSearch(double mouseX, double mouseY) {
        // Half-open bounds: the pixel at x + 100 is outside.
        return mouseX >= leftPos + SEARCH_X && mouseX < leftPos + SEARCH_X + SEARCH_WIDTH
                && mouseY >= topPos + SEARCH_Y && mouseY < topPos + SEARCH_Y + SEARCH_HEIGHT;
    }

    /** Player grid plus hotbar: the region whose matches the search marks. */
    private boolean searchableSlot(int menuSlot) {
        // The slot list size check lets the loops that test this stop at the end of the list, even
        // if HOTBAR_END lies beyond it.
        return menuSlot >= DTCCharacterMenu.PLAYER_MAIN_START
                && menuSlot < DTCCharacterMenu.HOTBAR_END && menuSlot < menu.slots.size();
    }

    private boolean matchesSearch(ItemStack stack) {
        // A query can match the displayed name, the registry id, or the text form of the stack's
        // component changes.
        return InventorySearch.matches(searchQuery,
                stack.getHoverName().getString(),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                stack.getComponentsPatch().toString());
    }

    private int countSearchHits() {
        // Inactive and empty slots never count.
        if (searchQuery.isBlank()) return -1;
        int hits = 0;
        for (int index = DTCCharacterMenu.PLAYER_MAIN_START; searchableSlot(index); index++) {
            Slot slot = menu.slots.get(index);
            if (slot.isActive() && slot.hasItem() && matchesSearch(slot.getItem())) hits++;
        }
        return hits;
    }

    /** Per-frame search overlay: outline matches, fog the rest. */
    private void drawSearchResults(GuiGraphicsExtractor graphics) {
        if (searchQuery.isBlank()) return;
        for (int index = DTCCharacterMenu.PLAYER_MAIN_START; searchableSlot(index); index++) {
            Slot slot = menu.slots.get(index);
            // Inactive slots are neither marked nor fogged.
            if (!slot.isActive()) continue;
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            if (slot.hasItem() && matchesSearch(slot.getItem())) {
                // Matches get an 18 pixel outline around the 16 pixel item; everything else, empty
                // slots included, is covered by a dark translucent square.
                graphics.outline(x - 1, y - 1, 18, 18, ACCENT_BRIGHT);
            } else {
                graphics.fill(x, y, x + 16, y + 16, 0xc00c0b0a);
            }
        }
    }

    private void openModPicker(EquipmentSlot slot, boolean install) {
        // Nothing happens when there is no offer; the button is also inactive then.
        List<ModChoice> choices = install ? installChoices(slot) : removeChoices(slot);
        if (choices.isEmpty()) return;
        // The choices are copied into an immutable list for the record.
        ModPicker picker = new ModPicker(slot, install, List.copyOf(choices));
        // A single offer is applied straight away, without showing the popup.
        if (choices.size() == 1) {
            applyModChoice(picker, choices.get(0));
        } else {
            modPicker = picker;
        }
    }

    private @Nullable Component modDetail(ItemStack stack) {
        // The detail line names the mod's effect, and is absent for items without a gear mod
        // profile.
        GearModProfile profile = stack.typeHolder().getData(DtcDataMaps.GEAR_MOD);
        return profile == null ? null : Component.translatable(GearModEffectLabels.translationKey(profile));
    }

    /** One offer per gear mod item in the main inventory incl. the hotbar. */
    private List<ModChoice> installChoices(EquipmentSlot slot) {
        List<ModChoice> choices = new ArrayList<>();
        // Each early return leaves the list empty: no player, no armor, armor without a profile,
        // or capacity already used up.
        if (minecraft.player == null) return choices;
        ItemStack armor = minecraft.player.getItemBySlot(slot);
        if (armor.isEmpty()) return choices;
        ArmorProfile armorProfile = armor.typeHolder().getData(DtcDataMaps.ARMOR);
        if (armorProfile == null) return choices;
        ArmorModificationData installed = armor.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        int installedCount = installed == null ? 0
                : installed.installedMods().size() + installed.unresolvedMods().size();
        // installedCount includes unresolved entries, so they also block new installs.
        if (installedCount >= EquipmentTier.armorModCapacity(armor, armorProfile)) return choices;
        // seen keeps one offer per item type, so two stacks of the same mod give a single row
        // pointing at the first stack found.
        List<Identifier> seen = new ArrayList<>();
        for (int index = 0; index < 36; index++) {
            ItemStack stack = minecraft.player.getInventory().getItem(index);
            if (stack.isEmpty()) continue;
            GearModProfile profile = stack.typeHolder().getData(DtcDataMaps.GEAR_MOD);
            // The mod must list this armor slot's serialized name among its allowed slots.
            if (profile == null || !profile.allowedSlots().contains(slot.getName())) continue;
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (seen.contains(key)) continue;
            // A mod type already installed on this piece is not offered again.
            if (installed != null && installed.installedMods().contains(key.toString())) continue;
            if (installed != null && conflictsWithInstalled(profile, installed)) continue;
            seen.add(key);
            // The index is the player inventory index, not a menu slot; applyModChoice reads the
            // source stack from it again when sending.
            choices.add(new ModChoice(index, stack.copyWithCount(1), stack.getHoverName(), modDetail(stack)));
        }
        return choices;
    }

    private List<ModChoice> removeChoices(EquipmentSlot slot) {
        List<ModChoice> choices = new ArrayList<>();
        if (minecraft.player == null) return choices;
        // Only resolvable entries of installedMods are offered; unresolved entries never appear
        // here.
        ArmorModificationData installed = minecraft.player.getItemBySlot(slot)
                .get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (installed == null) return choices;
        // index is the position in installedMods. Entries whose id does not parse or is not a
        // registered item are skipped but keep their positions, so the index sent stays the list
        // position.
        for (int index = 0; index < installed.installedMods().size(); index++) {
            Identifier key = Identifier.tryParse(installed.installedMods().get(index));
            Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item);
            choices.add(new ModChoice(index, stack, stack.getHoverName(), modDetail(stack)));
        }
        return choices;
    }

    private void applyModChoice(ModPicker picker, ModChoice choice) {
        // The picker closes first, so it also closes when a check below aborts.
        modPicker = null;
        if (minecraft.player == null) return;
        // The armor is read again at send time, since the inventory may have changed after the
        // choices were built.
        ItemStack armor = minecraft.player.getItemBySlot(picker.slot());
        if (armor.isEmpty()) return;
        if (picker.install()) {
            ItemStack source = minecraft.player.getInventory().getItem(choice.index());
            // If the source inventory stack is empty by now, nothing is sent.
            if (source.isEmpty()) return;
            // Install sends the armor slot, the inventory index, and copies of the armor and
            // source stacks as the client sees them.
            ClientPacketDistributor.sendToServer(ArmorModActionPayload.install(
                    menu.containerId, picker.slot(), choice.index(), armor.copy(), source.copy()));
        } else {
            // Remove sends the installedMods position and the mod item's icon stack.
            ClientPacketDistributor.sendToServer(ArmorModActionPayload.remove(
                    menu.containerId, picker.slot(), choice.index(), armor.copy(), choice.icon().copy()));
        }
    }

    private int pickerTop(ModPicker picker) {
        // Finds the row of the picker's slot in ARMOR_SLOTS; a slot not in the array falls back to
        // row 0.
        int row = 0;
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            if (ARMOR_SLOTS[index] == picker.slot()) row = index;
        }
        // The picker opens just below its row; CHEST gives 57 + 21 + 18 + 2 = 98.
        return topPos + MOD_ROW_START_Y + row * MOD_ROW_STEP + MOD_ROW_HEIGHT + 2;
    }

    private static int pickerRows(ModPicker picker) {
        // Choices after the sixth are neither shown nor selectable.
        return Math.min(PICKER_MAX_ROWS, picker.choices().size());
    }

    private int pickerRowAt(ModPicker picker, double mouseX, double mouseY) {
        int left = leftPos + PICKER_X;
        int top = pickerTop(picker) + PICKER_HEADER;
        // The header band above top is excluded, so it yields no row.
        if (mouseX < left || mouseX >= left + PICKER_WIDTH || mouseY < top) return -1;
        // With the picker at 98, rows start at 113; a cursor at y 140 gives floor(27 / 20) = 1,
        // the second row. Rows beyond the visible count return -1.
        int row = (int) Math.floor((mouseY - top) / PICKER_ROW_HEIGHT);
        return row < pickerRows(picker) ? row : -1;
    }

    private boolean insidePicker(ModPicker picker, double mouseX, double mouseY) {
        int top = pickerTop(picker);
        // The bounds match the drawn box, including its 3 pixel bottom padding but not the 2 pixel
        // border drawn outside it.
        return mouseX >= leftPos + PICKER_X && mouseX < leftPos + PICKER_X + PICKER_WIDTH
                && mouseY >= top
                && mouseY < top + PICKER_HEADER + pickerRows(picker) * PICKER_ROW_HEIGHT + 3;
    }

    private void clickModPicker(double mouseX, double mouseY) {
        ModPicker picker = modPicker;
        if (picker == null) return;
        int row = pickerRowAt(picker, mouseX, mouseY);
        // A row applies its choice. A click on the header or padding keeps the picker open, and a
        // click outside closes it without doing anything else.
        if (row >= 0) {
            applyModChoice(picker, picker.choices().get(row));
        } else if (!insidePicker(picker, mouseX, mouseY)) {
            modPicker = null;
        }
    }

    private void drawModPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ModPicker picker = modPicker;
        if (picker == null) return;
        int left = leftPos + PICKER_X;
        int top = pickerTop(picker);
        int rows = pickerRows(picker);
        // Same height formula as insidePicker; 3 choices give 15 + 60 + 3 = 78.
        int height = PICKER_HEADER + rows * PICKER_ROW_HEIGHT + 3;
        // A solid 2 pixel border fill is drawn first, then the gradient body over it.
        graphics.fill(left - 2, top - 2, left + PICKER_WIDTH + 2, top + height + 2, OUTER_BORDER);
        graphics.fillGradient(left, top, left + PICKER_WIDTH, top + height,
                0xff282623, 0xff141311);
        graphics.outline(left, top, PICKER_WIDTH, height, PANEL_FOCUS);
        Component title = Component.translatable(picker.install()
                        ? "screen.b7_survival.mod.picker.install"
                        : "screen.b7_survival.mod.picker.remove",
                Component.translatable(modificationSlotTranslation(picker.slot())));
        DtcFrontendTypography.drawFittedText(graphics, font, title,
                left + 5, top + 4, PICKER_WIDTH - 10, ACCENT_BRIGHT);
        // The hovered row index, or -1; that row gets a highlight.
        int locked = pickerRowAt(picker, mouseX, mouseY);
        for (int row = 0; row < rows; row++) {
            ModChoice choice = picker.choices().get(row);
            int y = top + PICKER_HEADER + row * PICKER_ROW_HEIGHT;
            if (row == locked) {
                graphics.fill(left + 1, y, left + PICKER_WIDTH - 1, y + PICKER_ROW_HEIGHT, 0x5ad4cab6);
            }
            // The icon sits 3 pixels in, with the name on the first line and the optional effect
            // detail on the second, both fitted to 143 pixels.
            graphics.item(choice.icon(), left + 3, y + 2);
            DtcFrontendTypography.drawFittedText(graphics, font, choice.name(),
                    left + 23, y + 2, PICKER_WIDTH - 27, TEXT);
            if (choice.detail() != null) {
                DtcFrontendTypography.drawFittedText(graphics, font, choice.detail(),
                        left + 23, y + 11, PICKER_WIDTH - 27, MUTED);
            }
        }
    }

    /** Install button tooltip: the offer, or why there is none. */
    private Component installTooltip(EquipmentSlot slot, List<ModChoice> choices) {
        Component slotName = Component.translatable(modificationSlotTranslation(slot));
        // After the offer cases, the reasons follow the order in which installChoices rejects: no
        // armor, no armor profile, no free capacity, and finally no fitting mod in the inventory.
        if (choices.size() == 1) {
            return Component.translatable("screen.b7_survival.mod.install.one",
                    slotName, choices.get(0).name());
        }
        if (choices.size() > 1) {
            return Component.translatable("screen.b7_survival.mod.install.choose",
                    slotName, choices.size());
        }
        ItemStack armor = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getItemBySlot(slot);
        if (armor.isEmpty()) {
            return Component.translatable("screen.b7_survival.mod.reason.no_armor", slotName);
        }
        ArmorProfile profile = armor.typeHolder().getData(DtcDataMaps.ARMOR);
        if (profile == null) {
            return Component.translatable("screen.b7_survival.mod.reason.not_moddable", slotName);
        }
        ArmorModificationData installed = armor.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        int used = installed == null ? 0
                : installed.installedMods().size() + installed.unresolvedMods().size();
        int capacity = EquipmentTier.armorModCapacity(armor, profile);
        if (used >= capacity) {
            return Component.translatable("screen.b7_survival.mod.reason.full",
                    slotName, used, capacity);
        }
        // Capacity remains, but no inventory item passed the filters in installChoices.
        return Component.translatable("screen.b7_survival.mod.reason.no_candidate", slotName);
    }

    private Component removeTooltip(EquipmentSlot slot, List<ModChoice> choices) {
        Component slotName = Component.translatable(modificationSlotTranslation(slot));
        if (choices.size() == 1) {
            return Component.translatable("screen.b7_survival.mod.remove.one",
                    slotName, choices.get(0).name());
        }
        if (choices.size() > 1) {
            return Component.translatable("screen.b7_survival.mod.remove.choose",
                    slotName, choices.size());
        }
        ArmorModificationData installed = minecraft.player == null ? null
                : minecraft.player.getItemBySlot(slot).get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        // With no removable choice, a piece holding only unresolved entries says so instead of
        // reporting that no mods are installed.
        return installed != null && !installed.unresolvedMods().isEmpty()
                ? Component.translatable("screen.b7_survival.mod.reason.unknown_only", slotName)
                : Component.translatable("screen.b7_survival.mod.reason.none_installed", slotName);
    }

    private void setTooltipIfChanged(Button button, Component tooltip) {
        // Rebuild the tooltip only when its text changed.
        String text = tooltip.getString();
        // Compares the resolved string, so two components with the same text count as unchanged.
        // The first call for a button always sets the tooltip, because the cache has no entry yet.
        if (!text.equals(tooltipCache.get(button))) {
            tooltipCache.put(button, text);
            button.setTooltip(Tooltip.create(tooltip));
        }
    }

    /** Left edge of each shield (right-aligned inside the status cards). */
    private static int protectionIconX(int index) {
        // Icons are packed against the right edge: the last one ends at 184 + 250 − 10 = 424, so
        // index n − 1 starts at 408, and each earlier index sits 22 further left.
        return STATUS_PANEL_X + STATUS_PANEL_WIDTH - 10
                - (ProtectionType.values().length - index) * PROTECTION_ICON_STEP + 6;
    }

    private void drawProtectionRow(GuiGraphicsExtractor graphics) {
        ProtectionType[] types = ProtectionType.values();
        // Counts granted protections for the label and the color of the left bar.
        int unlocked = 0;
        for (ProtectionType type : types) {
            if (ClientDangerState.hasProtection(type)) unlocked++;
        }
        int top = PROTECTION_ROW_Y;
        graphics.fill(STATUS_CARD_X, top - 2, STATUS_CARD_X + 236,
                top + PROTECTION_ICON_SIZE + 4, 0x5a201f1c);
        graphics.fill(STATUS_CARD_X, top - 2, STATUS_CARD_X + 2,
                top + PROTECTION_ICON_SIZE + 4, unlocked > 0 ? HEALTHY : MUTED);
        // The label may use the width left of the first icon, minus padding, and is fitted so it
        // never overlaps an icon.
        DtcFrontendTypography.drawFittedText(graphics, font, Component.translatable(
                        "screen.b7_survival.character.protection", unlocked, types.length),
                STATUS_CARD_X + 6, top + 5, protectionIconX(0) - STATUS_CARD_X - 10, TEXT);
        for (int index = 0; index < types.length; index++) {
            boolean isUnlocked = ClientDangerState.hasProtection(types[index]);
            int x = protectionIconX(index);
            // A square one pixel larger than the icon frames it, greener when granted.
            graphics.fill(x - 1, top - 1, x + PROTECTION_ICON_SIZE + 1, top + PROTECTION_ICON_SIZE + 1,
                    isUnlocked ? 0xff5c6e4a : 0xff33312d);
            // Draws the whole icon texture, declared as 32 × 32, scaled down to 16 × 16. Locked
            // icons are tinted dark and get a lock on top.
            graphics.blit(RenderPipelines.GUI_TEXTURED,
                    ProtectionIcons.texture(types[index]), x, top, 0.0F, 0.0F,
                    PROTECTION_ICON_SIZE, PROTECTION_ICON_SIZE,
                    PROTECTION_ICON_SIZE * 2, PROTECTION_ICON_SIZE * 2,
                    PROTECTION_ICON_SIZE * 2, PROTECTION_ICON_SIZE * 2,
                    isUnlocked ? TEXT : 0xff36342f);
            if (!isUnlocked) drawLock(graphics, x, top, LOCK);
        }
    }

    private @Nullable List<Component> protectionTooltip(int mouseX, int mouseY) {
        // Only where the row is drawn: the survival gear view with no selection, since a selection
        // replaces the status cards.
        if (characterView != DTCCharacterMenu.CharacterView.SURVIVAL_GEAR
                || selectedReference() != null) return null;
        ProtectionType[] types = ProtectionType.values();
        for (int index = 0; index < types.length; index++) {
            // isHovering converts the screen position, because extractTooltip calls this outside
            // the logical pass.
            if (isHovering(protectionIconX(index), PROTECTION_ROW_Y,
                    PROTECTION_ICON_SIZE, PROTECTION_ICON_SIZE, mouseX, mouseY)) {
                boolean unlocked = ClientDangerState.hasProtection(types[index]);
                String key = types[index].serializedName();
                return List.of(
                        Component.translatable("protection.b7_core." + key)
                                .withStyle(unlocked ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                        Component.translatable("protection.b7_core." + key + ".description")
                                .withStyle(ChatFormatting.GRAY),
                        Component.translatable(unlocked
                                        ? "gui.b7_core.protection_unlocked"
                                        : "gui.b7_core.protection_locked")
                                .withStyle(unlocked ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
        }
        return null;
    }

    private boolean showsStatList() {
        return characterView == DTCCharacterMenu.CharacterView.BASIC_VALUES
                || characterView == DTCCharacterMenu.CharacterView.DETAILS;
    }

    /** Long sheets keep every value by tightening rows, not clipping the tail. */
    static int statRowStep(int rows) {
        // DETAILS has 11 rows and uses 23, so its last row sits at 56 + 10 × 23 = 286 and its box
        // ends at 307. BASIC_VALUES has 7 rows and keeps 25.
        return rows > 8 ? 23 : 25;
    }

    private List<StatRow> statRows(ClientSurvivalState.@Nullable View view) {
        // Builds fresh rows on each call from live player values and the survival view; no player
        // gives an empty list.
        List<StatRow> result = new ArrayList<>();
        var player = minecraft.player;
        if (player == null) return result;
        String dash = "—";
        if (characterView == DTCCharacterMenu.CharacterView.BASIC_VALUES) {
            // Health and air come from the player, so they show even when the survival view is
            // null.
            result.add(new StatRow(STAT + "health",
                    pair(DtcHealthDisplay.points(player.getHealth()),
                            DtcHealthDisplay.points(player.getMaxHealth())),
                    conditionColor(player.getHealth(), player.getMaxHealth())));
            result.add(new StatRow(STAT + "air",
                    player.getAirSupply() + "/" + player.getMaxAirSupply(),
                    conditionColor(player.getAirSupply(), player.getMaxAirSupply())));
            CharacterLevelDisplay.Shown level = CharacterLevelDisplay.of(player);
            result.add(new StatRow(STAT + "player_level", Long.toString(level.level()), TEXT));
            // The experience row shows the level progress fraction as a percentage.
            result.add(new StatRow(STAT + "experience", percent(level.fraction()), ACCENT_BRIGHT));
            result.add(new StatRow(STAT + "hydration",
                    view == null ? dash : pair(view.hydration(), view.maxHydration()),
                    view == null ? MUTED : conditionColor(view.hydration(), view.maxHydration())));
            result.add(new StatRow(STAT + "stamina",
                    view == null ? dash : pair(view.stamina(), view.maxStamina()),
                    view == null ? MUTED : conditionColor(view.stamina(), view.maxStamina())));
            result.add(new StatRow(STAT + "fullness",
                    view == null ? dash : pair(view.fullness(), view.maxFullness()),
                    view == null ? MUTED : conditionColor(view.fullness(), view.maxFullness())));
            // BASIC_VALUES stops here with seven rows; DETAILS gets the eleven rows below.
            return result;
        }
        result.add(new StatRow(STAT + "body_temperature",
                view == null ? dash : decimal(view.bodyTemperature()) + " °C",
                view == null ? MUTED : temperatureColor(view.bodyTemperature())));
        result.add(new StatRow(STAT + "ambient_temperature",
                view == null ? dash : decimal(view.environmentTemperature()) + " °C",
                view == null ? MUTED : TEXT));
        result.add(new StatRow(STAT + "armor",
                view == null ? dash : percent(view.armor()), view == null ? MUTED : TEXT));
        result.add(new StatRow(STAT + "weight",
                view == null ? dash : decimal(view.weight()) + " kg", view == null ? MUTED : TEXT));
        result.add(new StatRow(STAT + "heat",
                view == null ? dash : percent(view.heatProtection()), view == null ? MUTED : HOT));
        result.add(new StatRow(STAT + "cold",
                view == null ? dash : percent(view.coldProtection()), view == null ? MUTED : COLD));
        result.add(new StatRow(STAT + "wetness",
                view == null ? dash : percent(view.wetness()),
                view == null ? MUTED : inverseConditionColor(view.wetness())));
        result.add(new StatRow(STAT + "radiation",
                view == null ? dash : Integer.toString(Math.round(view.radiation())),
                view == null ? MUTED : inverseConditionColor(view.radiation() / 100.0F)));
        result.add(new StatRow(STAT + "smell",
                view == null ? dash : Integer.toString(Math.round(view.smell())),
                view == null ? MUTED : inverseConditionColor(view.smell() / 100.0F)));
        // (ticks + 1199) / 1200 rounds up to whole units of 1200 ticks: 1 and 1200 both give 1,
        // 1201 gives 2, and 0 gives 0, which also picks the healthy color.
        result.add(new StatRow(STAT + "abrasion",
                view == null ? dash : Component.translatable(STAT + "abrasion.value",
                        (view.injuryWorkTicks() + 1199) / 1200, view.injuryTreatmentRate()).getString(),
                view == null ? MUTED : view.injuryWorkTicks() == 0 ? HEALTHY : WARNING));
        // Only the count of active statuses is shown here; drawStatDetail lists them.
        result.add(new StatRow(STAT + "statuses",
                view == null ? dash : Integer.toString(view.statuses().size()),
                view == null ? MUTED : view.statuses().isEmpty() ? HEALTHY : WARNING));
        return result;
    }

    private StatRow selectedStatRow(List<StatRow> rows) {
        // Matched by key, so the highlight survives value changes between frames.
        for (StatRow row : rows) {
            if (row.key().equals(selectedStatKey)) return row;
        }
        // An empty list returns a placeholder row with a dash, so callers always get a row to
        // draw.
        return rows.isEmpty() ? new StatRow(STAT + "health", "—", MUTED) : rows.get(0);
    }

    private void moveStatSelection(int direction) {
        List<StatRow> rows = statRows(ClientSurvivalState.view());
        if (rows.isEmpty()) return;
        // indexOf finds the row returned above, which is an element of the list whenever the list
        // is non-empty.
        int index = rows.indexOf(selectedStatRow(rows));
        // floorMod wraps in both directions: moving up from row 0 gives the last row.
        index = Math.floorMod(index + direction, rows.size());
        selectedStatKey = rows.get(index).key();
    }

    private boolean clickStatList(double mouseX, double mouseY) {
        // A hit needs the cursor within the panel minus 4 pixels on each side; the rows are then
        // tested from top to bottom.
        if (!showsStatList() || mouseX < leftPos + CHARACTER_PANEL_X + 4
                || mouseX >= leftPos + CHARACTER_PANEL_X + CHARACTER_PANEL_WIDTH - 4) {
            return false;
        }
        List<StatRow> rows = statRows(ClientSurvivalState.view());
        int step = statRowStep(rows.size());
        for (int index = 0; index < rows.size(); index++) {
            int y = topPos + STAT_LIST_Y + index * step;
            // Same vertical band as the row background drawn by compactStat.
            if (mouseY >= y - 2 && mouseY < y + 21) {
                selectedStatKey = rows.get(index).key();
                return true;
            }
        }
        return false;
    }

    private void drawStatDetail(
            GuiGraphicsExtractor graphics, ClientSurvivalState.@Nullable View view) {
        // The row list is rebuilt here, so the detail matches the left list in this frame.
        StatRow row = selectedStatRow(statRows(view));
        int x = STATUS_CARD_X;
        int y = STATUS_CARD_Y;
        // Spans both card columns: 116 × 2 + 4 = 236.
        int width = STATUS_CARD_WIDTH * 2 + STATUS_CARD_GAP;
        graphics.fill(x, y, x + width, y + 22, 0x70282623);
        graphics.fill(x, y, x + 3, y + 22, row.color());
        DtcFrontendTypography.drawFittedText(graphics, font,
                DtcFrontendTypography.heading(Component.translatable(row.key())),
                x + 8, y + 7, width - 70, TEXT);
        graphics.text(font, Component.literal(row.value()),
                x + width - 6 - font.width(row.value()), y + 7, row.color(), false);
        y += 27;
        // The statuses row lists up to seven active statuses with their remaining time, instead of
        // the range and info text.
        if (row.key().equals(STAT + "statuses") && view != null && !view.statuses().isEmpty()) {
            for (int index = 0; index < Math.min(7, view.statuses().size()); index++) {
                ActiveStatus status = view.statuses().get(index);
                // Rounds up to whole seconds: 1201 ticks give 61, shown as 1:01.
                int seconds = (status.remainingTicks() + 19) / 20;
                // Locale.ROOT keeps the two-digit seconds independent of the game language.
                String time = seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
                DtcFrontendTypography.drawFittedText(graphics, font,
                        statusName(status.id(), status.amplifier()), x + 4, y, width - 44, TEXT);
                graphics.text(font, Component.literal(time),
                        x + width - 4 - font.width(time), y, MUTED, false);
                y += 11;
            }
            return;
        }
        // Other rows show a range line and up to five wrapped info lines, from key + .range and
        // key + .info.
        DtcFrontendTypography.drawFittedText(graphics, font,
                Component.translatable(row.key() + ".range"), x + 4, y, width - 8, ACCENT_BRIGHT);
        y += 13;
        List<FormattedCharSequence> lines = font.split(
                DtcFrontendTypography.body(Component.translatable(row.key() + ".info")), width - 8);
        for (int index = 0; index < Math.min(5, lines.size()); index++) {
            graphics.text(font, lines.get(index), x + 4, y + index * 10, MUTED, false);
        }
    }

    /** Identifiers without a translation fall back to their readable path. */
    static Component statusName(Identifier id, int amplifier) {
        String path = id.getPath();
        // The fallback capitalizes the first letter and turns underscores into spaces, so a path
        // heat_stroke becomes Heat stroke; an empty path stays empty.
        String fallback = path.isEmpty() ? path
                : Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
        // The key is built with the status prefix; the fallback is only used when no translation
        // exists.
        MutableComponent name = Component.translatableWithFallback(
                id.toLanguageKey("status"), fallback);
        // Amplifier 0 shows the plain name; amplifier 1 shows level 2, since the level shown is
        // amplifier + 1.
        return amplifier > 0
                ? Component.translatable("screen.b7_survival.character.status_level", name, amplifier + 1) : name;
    }

    private void drawInsetPanel(
            GuiGraphicsExtractor graphics,
            int localX,
            int localY,
            int width,
            int height,
            boolean accent,
            boolean focused) {
        // Panel coordinates are local to the surface and offset by leftPos and topPos.
        int left = leftPos + localX;
        int top = topPos + localY;
        PostApocalypticUiTheme.drawMaterialPanel(graphics, left, top, width, height, false);
        if (accent) {
            // Accent panels get a faint extra tint over the material.
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, 0x10403a30);
        }
        graphics.outline(left, top, width, height, focused ? PANEL_FOCUS : PANEL_BORDER);
        graphics.fill(left + 1, top + 1, left + width - 1, top + 2, EDGE_LIGHT);
        graphics.fill(left + 1, top + height - 2, left + width - 1, top + height - 1, EDGE_SHADOW);
        // Focus adds a short bright tick at the top left and one at the bottom right.
        if (focused) {
            graphics.fill(left, top, left + 8, top + 1, ACCENT_BRIGHT);
            graphics.fill(left + width - 6, top + height - 1, left + width, top + height, PANEL_FOCUS);
        }
    }

    private boolean isOverPanel(
            int mouseX, int mouseY, int localX, int localY, int width, int height) {
        // Half-open bounds, like the other hit tests.
        return mouseX >= leftPos + localX && mouseX < leftPos + localX + width
                && mouseY >= topPos + localY && mouseY < topPos + localY + height;
    }

    private void drawModificationRows(GuiGraphicsExtractor graphics) {
        // Alternating backgrounds for the armor modification rows.
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            // Rows alternate two shades by index parity, and each gets a one pixel shadow on its
            // last line.
            int y = topPos + MOD_ROW_START_Y + index * MOD_ROW_STEP;
            int top = index % 2 == 0 ? 0xee262420 : 0xee201f1c;
            int bottom = index % 2 == 0 ? 0xee191816 : 0xee161513;
            graphics.fillGradient(leftPos + MOD_ROW_LEFT, y, leftPos + MOD_ROW_RIGHT,
                    y + MOD_ROW_HEIGHT, top, bottom);
            graphics.fill(leftPos + MOD_ROW_LEFT, y + MOD_ROW_HEIGHT - 1,
                    leftPos + MOD_ROW_RIGHT, y + MOD_ROW_HEIGHT, EDGE_SHADOW);
        }
    }

    private void drawCraftingInfo(GuiGraphicsExtractor graphics) {
        // Counts filled ingredient slots to choose between the help text and the no-result
        // warning.
        List<Slot> ingredients = menu.getInputGridSlots();
        int filledIngredients = 0;
        for (Slot ingredient : ingredients) {
            if (ingredient.hasItem()) filledIngredients++;
        }
        ItemStack result = menu.getResultSlot().getItem();
        String phase;
        String hint;
        int phaseColor;
        // Three phases: a result is ready, the grid is empty, or the ingredients make nothing.
        // Only the last two carry a hint text.
        if (!result.isEmpty()) {
            phase = "screen.b7_survival.character.crafting.status.ready";
            hint = "";
            phaseColor = HEALTHY;
        } else if (filledIngredients == 0) {
            phase = "screen.b7_survival.character.crafting.status.help";
            hint = "screen.b7_survival.character.crafting.help.empty";
            phaseColor = ACCENT_BRIGHT;
        } else {
            phase = "screen.b7_survival.character.crafting.status.no_result";
            hint = "screen.b7_survival.character.crafting.help.no_result";
            phaseColor = WARNING;
        }
        drawCenteredHeading(graphics, Component.translatable(phase),
                CRAFT_INFO_X + 8, 232, CRAFT_INFO_WIDTH - 16, phaseColor);

        int miniSlot = 8;
        int miniStep = 3;
        graphics.text(font,
                Component.translatable("screen.b7_survival.character.crafting.ingredients"),
                CRAFT_INFO_X + 6, 250, MUTED, false);
        // Four 8 pixel squares with 3 pixel gaps make 41 pixels, right-aligned to start at 448 +
        // 162 − 6 − 41 = 563.
        int miniWidth = 4 * miniSlot + 3 * miniStep;
        int miniStartX = CRAFT_INFO_X + CRAFT_INFO_WIDTH - 6 - miniWidth;
        for (int index = 0; index < 4; index++) {
            int x = miniStartX + index * (miniSlot + miniStep);
            // Only the first four input slots are shown; missing slots count as empty.
            boolean filled = index < ingredients.size() && ingredients.get(index).hasItem();
            graphics.fillGradient(x, 249, x + miniSlot, 257,
                    filled ? POCKET_TOP : SLOT_TOP,
                    filled ? POCKET_BOTTOM : SLOT_BOTTOM);
            graphics.outline(x, 249, miniSlot, miniSlot, filled ? HEALTHY : SLOT_BORDER);
            if (filled) graphics.fill(x + 3, 252, x + 5, 254, HEALTHY);
        }

        int resultX = CRAFT_INFO_X + 6;
        graphics.text(font,
                Component.translatable("screen.b7_survival.character.crafting.result"),
                CRAFT_INFO_X + 6, 266, MUTED, false);
        // A result shows its icon, its fitted name and its amount, and skips the hint.
        if (!result.isEmpty()) {
            graphics.item(result, resultX, 279);
            int textX = resultX + 21;
            String count = Component.translatable(
                    "screen.b7_survival.character.crafting.result_amount", result.getCount()).getString();
            int textWidth = CRAFT_INFO_X + CRAFT_INFO_WIDTH - 8 - textX;
            DtcFrontendTypography.drawFittedText(graphics, font, result.getHoverName(),
                    textX, 278, textWidth, TEXT);
            graphics.text(font, Component.literal(count), textX, 290, ACCENT_BRIGHT, false);
            return;
        }
        // Otherwise up to four lines of the phase hint are wrapped to 142 pixels.
        List<FormattedCharSequence> lines = font.split(
                DtcFrontendTypography.body(Component.translatable(hint)), CRAFT_INFO_WIDTH - 20);
        for (int index = 0; index < Math.min(4, lines.size()); index++) {
            graphics.text(font, lines.get(index), CRAFT_INFO_X + 8, 279 + index * 11, TEXT, false);
        }
    }

    private void drawCraftingSection(GuiGraphicsExtractor graphics) {
        // Divider between the modification rows and field crafting.
        graphics.fill(leftPos + MOD_PANEL_X + 4, topPos + MOD_CRAFTING_DIVIDER_Y,
                leftPos + MOD_PANEL_X + MOD_PANEL_WIDTH - 4, topPos + MOD_CRAFTING_DIVIDER_Y + 2,
                PANEL_BORDER);
        // Heading and hint sit below the divider at y 144.
        drawCenteredHeading(graphics,
                Component.translatable("screen.b7_survival.character.section.field_crafting"),
                leftPos + MOD_PANEL_X + 8, topPos + 154, CRAFT_INFO_WIDTH, TEXT);
        drawCenteredText(graphics,
                Component.translatable("screen.b7_survival.character.crafting_hint"),
                leftPos + MOD_PANEL_X + 8, topPos + 167, CRAFT_INFO_WIDTH, MUTED);
        drawHorizontalCraftingArrow(graphics, leftPos + CRAFTING_ARROW_X,
                topPos + CRAFTING_ARROW_Y, ACCENT_BRIGHT);
        // The info box frame. drawCraftingInfo draws its text at matching y values in the label
        // pass, with divider lines at +20 and +36.
        graphics.fillGradient(leftPos + CRAFT_INFO_X, topPos + CRAFT_INFO_Y,
                leftPos + CRAFT_INFO_X + CRAFT_INFO_WIDTH, topPos + CRAFT_INFO_Y + CRAFT_INFO_HEIGHT,
                0xb0282623, 0xb0141311);
        graphics.outline(leftPos + CRAFT_INFO_X, topPos + CRAFT_INFO_Y,
                CRAFT_INFO_WIDTH, CRAFT_INFO_HEIGHT, PANEL_BORDER);
        graphics.fill(leftPos + CRAFT_INFO_X + 1, topPos + CRAFT_INFO_Y + 1,
                leftPos + CRAFT_INFO_X + CRAFT_INFO_WIDTH - 1, topPos + CRAFT_INFO_Y + 2, EDGE_LIGHT);
        graphics.fill(leftPos + CRAFT_INFO_X + 5, topPos + CRAFT_INFO_Y + 20,
                leftPos + CRAFT_INFO_X + CRAFT_INFO_WIDTH - 5, topPos + CRAFT_INFO_Y + 21, PANEL_BORDER);
        graphics.fill(leftPos + CRAFT_INFO_X + 5, topPos + CRAFT_INFO_Y + 36,
                leftPos + CRAFT_INFO_X + CRAFT_INFO_WIDTH - 5, topPos + CRAFT_INFO_Y + 37, PANEL_BORDER);
    }

    private static void drawHorizontalCraftingArrow(
            GuiGraphicsExtractor graphics, int x, int y, int color) {
        // The shadow shape is one pixel larger, then the arrow color goes over it, then a light
        // stroke along the shaft; this order layers them.
        graphics.fill(x - 13, y - 3, x + 5, y + 4, EDGE_SHADOW);
        graphics.fill(x + 5, y - 7, x + 8, y + 8, EDGE_SHADOW);
        graphics.fill(x + 8, y - 5, x + 11, y + 6, EDGE_SHADOW);
        graphics.fill(x + 11, y - 3, x + 14, y + 4, EDGE_SHADOW);
        graphics.fill(x - 12, y - 2, x + 5, y + 3, color);
        graphics.fill(x + 4, y - 5, x + 7, y + 6, color);
        graphics.fill(x + 7, y - 3, x + 10, y + 4, color);
        graphics.fill(x + 10, y - 1, x + 13, y + 2, color);
        graphics.fill(x - 11, y - 1, x + 3, y, TEXT);
    }

    private void drawToolbeltDivider(GuiGraphicsExtractor graphics) {
        // Line above the toolbelt heading.
        graphics.fill(leftPos + STATUS_PANEL_X + 5, topPos + TOOLBELT_DIVIDER_Y,
                leftPos + STATUS_PANEL_X + STATUS_PANEL_WIDTH - 5, topPos + TOOLBELT_DIVIDER_Y + 2,
                TOOLBELT_BORDER);
    }

    private void drawOccupiedCarryLocks(GuiGraphicsExtractor graphics) {
        // Marks only items lying in locked pockets. They are drawn after the items, so the small
        // lock at the top left corner stays visible.
        for (int index = DTCCharacterMenu.EXTRA_START; index < DTCCharacterMenu.EXTRA_END; index++) {
            if (!(menu.slots.get(index) instanceof DTCCharacterMenu.PocketSlot pocket)
                    || !pocket.hasItem() || pocket.isUnlocked()) continue;
            int x = leftPos + pocket.x;
            int y = topPos + pocket.y;
            graphics.fill(x, y, x + 7, y + 8, 0xee161513);
            graphics.outline(x + 2, y, 4, 5, LOCK);
            graphics.fill(x + 1, y + 3, x + 7, y + 8, LOCK);
        }
    }

    private void drawSlotSurfaces(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            @Nullable SelectedReference selection) {
        // Every active slot gets a frame whose colors show its role; inactive slots get none.
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            if (!slot.isActive()) {
                continue;
            }

            // Only locked pockets show a hover focus here.
            boolean hovered = isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
            // Pockets are recognized first by type. The other frames are chosen by index range:
            // hotbar, main grid, indices below 5 with the craft border, and everything else as
            // gear.
            if (slot instanceof DTCCharacterMenu.PocketSlot pocket) {
                PocketStorage.Activation activation = pocket.activation();
                // Active pockets get the pocket colors and a small corner mark. The rest show a
                // lock, red for invalid data and dimmer when reserved.
                if (activation == PocketStorage.Activation.ACTIVE) {
                    drawSlotFrame(graphics, slot, POCKET_TOP, POCKET_BOTTOM, POCKET_BORDER, false);
                    drawPocketMark(graphics, slot.x, slot.y);
                } else {
                    boolean reserved = pocket.isReserved();
                    int border = activation == PocketStorage.Activation.INVALID_DATA
                            ? INVALID_BORDER : reserved ? RESERVED_BORDER : LOCKED_BORDER;
                    int lock = activation == PocketStorage.Activation.INVALID_DATA
                            ? INVALID_BORDER : reserved ? MUTED : LOCK;
                    drawSlotFrame(graphics, slot, LOCKED_TOP, LOCKED_BOTTOM, border, hovered);
                    drawLock(graphics, slot.x, slot.y, lock);
                }
            } else if (index >= DTCCharacterMenu.HOTBAR_START && index < DTCCharacterMenu.HOTBAR_END) {
                drawSlotFrame(graphics, slot, TOOLBELT_TOP, TOOLBELT_BOTTOM, TOOLBELT_BORDER, false);
            } else if (index >= DTCCharacterMenu.PLAYER_MAIN_START
                    && index < DTCCharacterMenu.EXTRA_START) {
                drawSlotFrame(graphics, slot, SLOT_TOP, SLOT_BOTTOM, SLOT_BORDER, false);
            } else if (index < 5) {
                drawSlotFrame(graphics, slot, SLOT_TOP, SLOT_BOTTOM, CRAFT_BORDER, false);
            } else {
                drawSlotFrame(graphics, slot, SLOT_TOP, SLOT_BOTTOM, GEAR_BORDER, false);
            }
        }
        // The selected menu slot gets the focus frame; a carried selection has no slot to mark.
        if (selection != null
                && selection.source() == SelectedItemActionPayload.Source.MENU_SLOT) {
            Slot selected = menu.slots.get(selection.menuSlot());
            drawSelectionFocus(graphics, selected.x, selected.y);
        }
    }

    @Override
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput clickType) {
        // Crafting mode keeps the default click, with no selection or weapon tracking.
        if (showsCraftingBrowser()) {
            super.slotClicked(slot, slotId, button, clickType);
            return;
        }
        // Any click on a filled selectable slot selects it, storing a copy taken before the click
        // changes the slot.
        if (slot != null && isSelectableBackpackSlot(slot.index) && slot.hasItem()) {
            selectedSnapshot = slot.getItem().copy();
            selectedMenuSlot = slot.index;
        }
        // Note before the click whether the tracked weapon rides the cursor.
        boolean remember = clickType == ContainerInput.PICKUP
                && slot != null && isSelectableBackpackSlot(slot.index);
        // Weapon tracking only considers plain pickup clicks on selectable slots. Whether the
        // bound weapon rides the cursor must be read before the click, since the click changes
        // what is carried.
        WeaponModPanel.Target before = weaponModTarget();
        boolean carriedWeapon = remember && weaponModItem != null
                && before != null && before.menuSlot() < 0;
        // Picking up a weapon selects it; picking up a part or paint opens
        // the weapon panel.
        if (remember && menu.getCarried().isEmpty() && slot.hasItem()) {
            ItemStack picked = slot.getItem();
            // Reached only for a pickup with an empty cursor on a filled slot. A moddable item
            // binds the weapon and opens the rail; a part or paint only opens it.
            if (WeaponModPanel.moddable(picked)) {
                weaponModSlot = slot.index;
                weaponModItem = picked.getItem();
                showWeaponMods(true);
            } else if (WeaponModRules.kindOf(picked) != null
                    || WeaponModRules.dyeOf(picked) != null) {
                showWeaponMods(true);
            }
        }
        // The normal click happens after this bookkeeping, and the selected actions are refreshed
        // after it.
        super.slotClicked(slot, slotId, button, clickType);
        // slot is non-null here because carriedWeapon requires it. If the cursor no longer holds
        // the weapon and this slot does, the binding moves to this slot.
        if (carriedWeapon && slot.getItem().is(weaponModItem)
                && !menu.getCarried().is(weaponModItem)) {
            // The carried weapon was put down here; follow it.
            weaponModSlot = slot.index;
        }
        refreshSelectedActions();
    }

    /**
     * The weapon whose rail is open: the chosen weapon in its cell or on
     * the cursor, otherwise a moddable item in the selected hotbar slot.
     */
    private WeaponModPanel.@Nullable Target weaponModTarget() {
        // A bound weapon is looked for in its tracked slot first, then on the cursor with slot -1.
        // If neither holds the item, the binding is ignored but not cleared.
        if (weaponModItem != null) {
            if (isSelectableBackpackSlot(weaponModSlot)) {
                ItemStack tracked = menu.slots.get(weaponModSlot).getItem();
                if (tracked.is(weaponModItem) && WeaponModPanel.moddable(tracked)) {
                    return new WeaponModPanel.Target(weaponModSlot, tracked);
                }
            }
            ItemStack carried = menu.getCarried();
            if (carried.is(weaponModItem) && WeaponModPanel.moddable(carried)) {
                return new WeaponModPanel.Target(-1, carried);
            }
        }
        var player = minecraft.player;
        if (player != null) {
            // Fallback: the player's selected hotbar slot, mapped to its menu index.
            int hotbarSlot = DTCCharacterMenu.HOTBAR_START + player.getInventory().getSelectedSlot();
            if (!isSelectableBackpackSlot(hotbarSlot)) return null;
            ItemStack stack = menu.slots.get(hotbarSlot).getItem();
            if (WeaponModPanel.moddable(stack)) {
                return new WeaponModPanel.Target(hotbarSlot, stack);
            }
        }
        return null;
    }

    private void showWeaponMods(boolean shown) {
        weaponModsShown = shown;
        // Opening the rail closes the armor picker, whose rows become hidden.
        if (shown) {
            modPicker = null;
        }
        // Tab highlights and armor button visibility follow the new state at once.
        refreshModificationButtons();
    }

    boolean requestSelectedAction(SelectedItemActionPayload.Action action) {
        // Requests are made only while this screen is shown and its menu is the player's open
        // container.
        if (minecraft.gui.screen() != this
                || minecraft.player == null
                || minecraft.player.containerMenu != menu) return false;
        // Use on a weapon opens its modification rail.
        if (action == SelectedItemActionPayload.Action.USE
                && modifyHoveredOrSelectedWeapon()) {
            return true;
        }
        // Without a selection, or for an action the stack does not support, nothing is sent.
        var selection = selectedReference();
        if (selection == null || !supports(selection.stack(), action)) return false;
        if (action == SelectedItemActionPayload.Action.EQUIP
                && selection.source() == SelectedItemActionPayload.Source.MENU_SLOT
                && selection.menuSlot() >= DTCCharacterMenu.HOTBAR_START) {
            // Hotbar items are not equipped from here.
            return false;
        }
        // The payload carries a copy of the stack as the client sees it, together with either the
        // carried source or the menu slot.
        ClientPacketDistributor.sendToServer(selection.source() == SelectedItemActionPayload.Source.CARRIED
                ? SelectedItemActionPayload.carried(menu.containerId, action, selection.stack().copy())
                : SelectedItemActionPayload.menuSlot(menu.containerId, selection.menuSlot(), action, selection.stack().copy()));
        return true;
    }

    private boolean viewSelectedBookSeries() {
        var selection = selectedReference();
        // Only special books have a series to view.
        if (selection == null
                || !(selection.stack().getItem() instanceof SpecialBookItem book)) {
            return false;
        }
        SpecialBookId bookId = book.bookId();
        var player = minecraft.player;
        var level = minecraft.level;
        if (player == null || level == null) return false;
        // Close any open container before opening the knowledge screen.
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        // Opens the knowledge screen for the book's id in place of this one.
        minecraft.gui.setScreen(new DtcKnowledgeScreen(bookId));
        return true;
    }

    private void viewSelectedRecipe() {
        var selection = selectedReference();
        if (selection == null || minecraft.player == null) return;
        // The stack is copied before the container is closed and the recipes screen opens; the
        // callback reopens the character page.
        var stack = selection.stack().copy();
        minecraft.player.closeContainer();
        minecraft.gui.setScreen(new DtcItemRecipesScreen(stack, DtcMenuTabs::openCharacter));
    }

    private void refreshSelectedActions() {
        // Called after init, on every tick and after slot clicks, so button states follow the live
        // selection.
        var selection = selectedReference();
        boolean selected = selection != null;
        if (recipeActionButton != null) recipeActionButton.visible = selected;
        if (clearSelectionButton != null) clearSelectionButton.visible = selected;
        if (viewSeriesActionButton != null) {
            // selection is non-null whenever selected is true, so the stack is only read then.
            viewSeriesActionButton.visible = selected
                    && selection.stack().getItem() instanceof SpecialBookItem;
        }
        if (repairActionButton != null) {
            repairActionButton.visible = selected
                    && SelectedItemActionService.canRepair(selection.stack());
        }
        if (useActionButton == null || equipActionButton == null) return;
        if (!selected) {
            useActionButton.visible = false;
            equipActionButton.visible = false;
            return;
        }
        ItemStack stack = selection.stack();
        boolean modifiable = modifiable(stack);
        // Use is offered for stacks with their own use action and for modifiable weapons.
        boolean use = supports(stack, SelectedItemActionPayload.Action.USE) || modifiable;
        // Equip is offered for carried selections and main grid slots, never for hotbar slots.
        boolean equip = supports(stack, SelectedItemActionPayload.Action.EQUIP)
                && (selection.source() == SelectedItemActionPayload.Source.CARRIED
                || selection.menuSlot() < DTCCharacterMenu.HOTBAR_START);
        useActionButton.visible = use;
        equipActionButton.visible = equip;
        if (use) {
            // A modifiable weapon labels the use action as "modify".
            Component action = Component.translatable(modifiable
                    ? "screen.b7_survival.selected.modify" : useTranslation(stack));
            useActionButton.setMessage(Component.translatable(
                    "screen.b7_survival.selected.action_button",
                    SelectedItemActionControls.useKeyName(), action));
            useActionButton.setTooltip(Tooltip.create(Component.translatable(
                    modifiable ? "screen.b7_survival.selected.modify.tooltip"
                            : "screen.b7_survival.selected.use.tooltip",
                    action, SelectedItemActionControls.useKeyName())));
        }
        if (equip) {
            equipActionButton.setMessage(Component.translatable(
                    "screen.b7_survival.selected.action_button",
                    SelectedItemActionControls.equipKeyName(),
                    Component.translatable("screen.b7_survival.selected.wear")));
            equipActionButton.setTooltip(Tooltip.create(
                    Component.translatable("screen.b7_survival.selected.wear.tooltip",
                            SelectedItemActionControls.equipKeyName())));
        }
        // Layouts in priority order: repair with use or equip splits the row 112 and 116. Otherwise, with
        // view series visible, the shown buttons split 232 pixels evenly. Use and equip split 112
        // and 116, and a single button takes the full 232.
        if (repairActionButton != null && repairActionButton.visible) {
            // Repair shares the action row with use, or with equip when use is hidden.
            Button partner = use ? useActionButton : equip ? equipActionButton : null;
            repairActionButton.setX(leftPos + (partner != null ? 309 : 193));
            repairActionButton.setWidth(partner != null ? 116 : 232);
            if (partner != null) {
                partner.setX(leftPos + 193);
                partner.setWidth(112);
            }
        } else if (viewSeriesActionButton != null && viewSeriesActionButton.visible) {
            // Use, equip and view-series split the action row evenly.
            java.util.List<Button> visible = new java.util.ArrayList<>();
            if (use) visible.add(useActionButton);
            if (equip) visible.add(equipActionButton);
            visible.add(viewSeriesActionButton);
            int gap = 4;
            // For example, use, equip and view series give (232 − 8) / 3 = 74 each, at 193, 271
            // and 349; two buttons give 114 each.
            int width = (232 - gap * (visible.size() - 1)) / visible.size();
            for (int index = 0; index < visible.size(); index++) {
                visible.get(index).setX(leftPos + 193 + index * (width + gap));
                visible.get(index).setWidth(width);
            }
        } else if (use && equip) {
            useActionButton.setX(leftPos + 193);
            useActionButton.setWidth(112);
            equipActionButton.setX(leftPos + 309); // 193 + 112 + 4
            equipActionButton.setWidth(116);
        } else {
            // When neither use nor equip is visible, this only moves the hidden equip button.
            Button remaining = use ? useActionButton : equipActionButton;
            remaining.setX(leftPos + 193);
            remaining.setWidth(232);
        }
    }

    private void drawSelectedItem(
            GuiGraphicsExtractor graphics, ItemStack stack, int mouseX, int mouseY) {
        graphics.text(font, Component.translatable("screen.b7_survival.selected.title"),
                192, 35, ACCENT_BRIGHT, false);
        // The item box at 195, 55 matches the tooltip hover area in extractTooltip.
        drawSlotFrame(graphics, 195, 55, SLOT_TOP, SLOT_BOTTOM, PANEL_FOCUS,
                isHovering(195, 55, 16, 16, mouseX, mouseY));
        graphics.item(stack, 195, 55);
        graphics.itemDecorations(font, stack, 195, 55);
        // The name is wrapped to 196 pixels and cut to two lines.
        List<FormattedCharSequence> lines = font.split(
                stack.getHoverName(), 196);
        for (int index = 0; index < Math.min(2, lines.size()); index++) {
            graphics.text(font, lines.get(index), 219, 54 + index * 10, TEXT, false);
        }
        graphics.text(font, Component.translatable("screen.b7_survival.selected.count",
                stack.getCount()), 219, 78, MUTED, false);
    }

    private @Nullable SelectedReference selectedReference() {
        // The live slot contents are passed alongside the stored snapshot, and
        // SelectedItemSelection.resolve decides which source still holds the selection.
        boolean backpackSelection = isSelectableBackpackSlot(selectedMenuSlot);
        ItemStack snapshot = backpackSelection
                ? menu.slots.get(selectedMenuSlot).getItem() : ItemStack.EMPTY;
        var selection = SelectedItemSelection.resolve(
                menu.getCarried(),
                backpackSelection ? selectedMenuSlot : -1,
                snapshot,
                selectedSnapshot);
        // A selection that no longer resolves is cleared below, so calling this getter can change
        // state. Draw, tooltip and tick paths all call it, so a vanished selection is dropped
        // promptly.
        if (selection != null) {
            return new SelectedReference(selection.source(), selection.menuSlot(), selection.stack());
        }
        clearSelection();
        return null;
    }

    private boolean isSelectableBackpackSlot(int menuSlot) {
        // Main grid and hotbar only. -1 and indices past the slot list fail, and a pocket that is
        // not usable is excluded.
        return menuSlot >= DTCCharacterMenu.PLAYER_MAIN_START
                && menuSlot < DTCCharacterMenu.HOTBAR_END
                && menuSlot < menu.slots.size()
                && !(menu.slots.get(menuSlot)
                instanceof DTCCharacterMenu.PocketSlot pocket && !pocket.isUsable());
    }

    static boolean supports(ItemStack stack, SelectedItemActionPayload.Action action) {
        // REPAIR follows the repair service. USE needs a consumable component and, for a water
        // container, one that is not empty. Any other action is treated as equip.
        if (action == SelectedItemActionPayload.Action.REPAIR) {
            return SelectedItemActionService.canRepair(stack);
        }
        if (action == SelectedItemActionPayload.Action.USE) {
            WaterContainerData data = stack.get(ModDataComponents.WATER_CONTAINER.get());
            return stack.has(DataComponents.CONSUMABLE) && (data == null || !data.isEmpty());
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Equip needs a swappable equippable for one of the four humanoid armor slots.
        return equippable != null && equippable.swappable() && isHumanoidArmorSlot(equippable.slot());
    }

    private static boolean isHumanoidArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }

    static String useTranslation(ItemStack stack) {
        // Reading items get the read label first. Then the consumable animation picks drink or
        // eat, and anything else, including stacks without a consumable, gets use.
        if (stack.getItem() instanceof KnowledgeMagazineItem
                || stack.getItem() instanceof SpecialBookItem) {
            return B7MenueThema.aktionstext("screen.b7_survival.selected.read", stack);
        }
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) {
            return B7MenueThema.aktionstext("screen.b7_survival.selected.use", stack);
        }
        if (consumable.animation() == ItemUseAnimation.DRINK) {
            return B7MenueThema.aktionstext("screen.b7_survival.selected.drink", stack);
        }
        return B7MenueThema.aktionstext(consumable.animation() == ItemUseAnimation.EAT
                ? "screen.b7_survival.selected.eat" : "screen.b7_survival.selected.use", stack);
    }

    private void clearSelection() {
        // Both fields reset together, so selectedReference returns null until the next pick.
        selectedSnapshot = ItemStack.EMPTY;
        selectedMenuSlot = -1;
    }

    private int occupiedLockedPocketSlots() {
        int occupied = 0;
        // Counts filled pockets that are still locked; the number is the third heading argument.
        for (int index = DTCCharacterMenu.EXTRA_START; index < DTCCharacterMenu.EXTRA_END; index++) {
            if (menu.slots.get(index) instanceof DTCCharacterMenu.PocketSlot pocket
                    && pocket.hasItem() && !pocket.isUnlocked()) {
                occupied++;
            }
        }
        return occupied;
    }

    private int unlockedPocketSlots() {
        // Counts unlocked pocket cells in the extra range.
        int unlocked = 0;
        for (int index = DTCCharacterMenu.EXTRA_START; index < DTCCharacterMenu.EXTRA_END; index++) {
            if (menu.slots.get(index) instanceof DTCCharacterMenu.PocketSlot pocket && pocket.isUnlocked()) {
                unlocked++;
            }
        }
        return unlocked;
    }

    private static void drawSlotFrame(
            GuiGraphicsExtractor graphics,
            Slot slot,
            int top,
            int bottom,
            int border,
            boolean hovered) {
        // Uses the slot's logical position.
        drawSlotFrame(graphics, slot.x, slot.y, top, bottom, border, hovered);
    }

    private static void drawSlotFrame(
            GuiGraphicsExtractor graphics,
            int vanillaX,
            int vanillaY,
            int top,
            int bottom,
            int border,
            boolean hovered) {
        // The frame is 18 pixels, one larger than the 16 pixel item area on each side, with a
        // light top line and a shadow bottom line inside.
        int x = vanillaX - 1;
        int y = vanillaY - 1;
        graphics.fillGradient(x, y, x + 18, y + 18, top, bottom);
        graphics.outline(x, y, 18, 18, border);
        graphics.fill(vanillaX, vanillaY, vanillaX + 16, vanillaY + 1, SLOT_INNER_LIGHT);
        graphics.fill(vanillaX, vanillaY + 15, vanillaX + 16, vanillaY + 16, SLOT_INNER_SHADOW);
        if (hovered) {
            drawSelectionFocus(graphics, vanillaX, vanillaY);
        }
    }

    /** Highlights the cell of the weapon whose rail is open. */
    private void drawWeaponModFocus(
            GuiGraphicsExtractor graphics, WeaponModPanel.@Nullable Target target) {
        // A weapon on the cursor (slot -1) has no cell to outline, and inactive slots are skipped.
        if (target == null || target.menuSlot() < 0) return;
        Slot weapon = menu.slots.get(target.menuSlot());
        if (weapon.isActive()) {
            graphics.outline(weapon.x - 2, weapon.y - 2, 20, 20,
                    WEAPON_MOD_FOCUS);
            graphics.outline(weapon.x - 3, weapon.y - 3, 22, 22, 0x80e2daca);
        }
    }

    /** Outlines every cell whose item the panel marks for the current weapon. */
    private void drawModPartMarks(
            GuiGraphicsExtractor graphics, WeaponModPanel.@Nullable Target target) {
        for (int index = DTCCharacterMenu.PLAYER_MAIN_START;
             index < DTCCharacterMenu.HOTBAR_END && index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            if (!slot.isActive() || !slot.hasItem()) continue;
            // partMark returns 0 for items without a mark; any other value is used directly as the
            // outline color.
            int color = WeaponModPanel.partMark(target, slot.getItem());
            if (color != 0) {
                graphics.outline(slot.x - 1, slot.y - 1, 18, 18, color);
            }
        }
    }

    /** Puts the carried weapon into a free weapon cell and opens its rail. */
    private void placeWeaponIntoRail() {
        // Only weapons the rail accepts are placed; parts and paints get their own refusal
        // message.
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) return;
        if (!WeaponModPanel.acceptsWeapon(carried)) {
            // Anything else is refused with a message.
            minecraft.gui.hud.setOverlayMessage(Component.translatable(
                    WeaponModPanel.isPartOrPaint(carried)
                                    ? "screen.b7_survival.weapon_mods.cell.part"
                                    : "screen.b7_survival.weapon_mods.cell.refused"),
                    false);
            return;
        }
        // Without a free weapon cell, the weapon stays on the cursor.
        Slot cell = freeWeaponSlot(carried);
        if (cell == null) {
            minecraft.gui.hud.setOverlayMessage(
                    Component.translatable("screen.b7_survival.weapon_mods.cell.full"), false);
            return;
        }
        // The item type is captured before the click empties the cursor, and the rail is then
        // bound to the cell.
        Item item = carried.getItem();
        // The placement goes through slotClicked as a left pickup, the same path a player click
        // takes.
        slotClicked(cell, cell.index, 0, ContainerInput.PICKUP);
        chooseWeapon(cell.index, item);
    }

    /** An empty active weapon cell that accepts this weapon item. */
    private @Nullable Slot freeWeaponSlot(ItemStack weapon) {
        // The tracked cell is reused first when it is free and the weapon is the same item type.
        // Otherwise the first free cell in main grid and hotbar order is used.
        if (weaponModItem != null && weapon.is(weaponModItem)
                && freeFor(weaponModSlot, weapon)) {
            return menu.slots.get(weaponModSlot);
        }
        for (int index = DTCCharacterMenu.PLAYER_MAIN_START;
             index < DTCCharacterMenu.HOTBAR_END; index++) {
            if (freeFor(index, weapon)) return menu.slots.get(index);
        }
        return null;
    }

    private boolean freeFor(int menuSlot, ItemStack weapon) {
        // A cell must be a weapon slot under the payload rules, be selectable, empty and active,
        // and accept the stack.
        if (!WeaponModActionPayload.weaponSlot(menuSlot)
                || !isSelectableBackpackSlot(menuSlot)) return false;
        Slot slot = menu.slots.get(menuSlot);
        return !slot.hasItem() && slot.isActive() && slot.mayPlace(weapon);
    }

    /** Bind the rail to the weapon item at this menu cell. */
    private void chooseWeapon(int menuSlot, Item item) {
        // Binds the rail and opens it, without moving any item.
        weaponModSlot = menuSlot;
        weaponModItem = item;
        showWeaponMods(true);
    }

    /** Selects the weapon; one outside the weapon cells is moved into one. */
    private void modifyWeaponIn(int menuSlot, ItemStack weapon) {
        chooseWeapon(menuSlot, weapon.getItem());
        // A weapon outside the weapon cells is then moved into one, if the cursor is empty and a
        // cell is free.
        if (!WeaponModActionPayload.weaponSlot(menuSlot)) moveWeaponOutOfPocket();
    }

    /** Moves the selected weapon from its pocket into a free weapon cell. */
    private void moveWeaponOutOfPocket() {
        WeaponModPanel.Target target = weaponModTarget();
        // Only a bound weapon lying in a pocket can move, and only with an empty cursor.
        if (target == null || !target.inPocket() || !menu.getCarried().isEmpty()
                || !WeaponModPanel.acceptsWeapon(target.stack())) return;
        if (freeWeaponSlot(target.stack()) == null) {
            minecraft.gui.hud.setOverlayMessage(
                    Component.translatable("screen.b7_survival.weapon_mods.cell.full"), false);
            return;
        }
        Slot source = menu.slots.get(target.menuSlot());
        Item item = target.stack().getItem();
        // Picks the weapon up, then places it in a free cell, but only if it really is on the
        // cursor after the pickup.
        slotClicked(source, source.index, 0, ContainerInput.PICKUP);
        if (menu.getCarried().is(item)) placeWeaponIntoRail();
    }

    /**
     * The mod panel is reachable without selecting anything first: use
     * on a weapon opens its rail. Returns whether something was shown.
     */
    private boolean modifyHoveredOrSelectedWeapon() {
        var selected = selectedReference();
        // A genuine consumable outranks the panel, even when that item is
        // also a weapon. Modifying must never silently replace eating.
        if (selected != null && supports(selected.stack(), SelectedItemActionPayload.Action.USE)) {
            return false;
        }
        // A hovered weapon wins over the selection: with an empty cursor, using while hovering a
        // weapon binds that one.
        Slot hovered = this.hoveredSlot;
        if (hovered != null && hovered.hasItem() && menu.getCarried().isEmpty()
                && isSelectableBackpackSlot(hovered.index)
                && WeaponModPanel.acceptsWeapon(hovered.getItem())) {
            modifyWeaponIn(hovered.index, hovered.getItem());
            return true;
        }
        // Otherwise a selected modifiable weapon is placed from the cursor or bound in its slot.
        if (selected != null && modifiable(selected.stack())) {
            if (selected.source() == SelectedItemActionPayload.Source.CARRIED) {
                placeWeaponIntoRail();
            } else {
                modifyWeaponIn(selected.menuSlot(), selected.stack());
            }
            return true;
        }
        return false;
    }

    /** A weapon the rail accepts that has no use action of its own. */
    static boolean modifiable(ItemStack stack) {
        // Excludes anything supports allows to USE, so the modify action never shadows an item's
        // own use.
        return WeaponModPanel.acceptsWeapon(stack) && !supports(stack, SelectedItemActionPayload.Action.USE);
    }

    private @Nullable ItemStack hoveredArmorRow(int mouseX, int mouseY) {
        // Name and count area of an armor row; the buttons keep their own tooltips.
        if (weaponModsShown || minecraft.player == null || mouseX < MOD_ROW_LEFT || mouseX >= MOD_COUNT_RIGHT) {
            return null;
        }
        // The hover area runs from 448 to just before 560, over the icon, the name and the count.
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            // Same row bands as the drawn rows; an empty armor slot gives no tooltip.
            int top = MOD_ROW_START_Y + index * MOD_ROW_STEP;
            if (mouseY >= top && mouseY < top + MOD_ROW_HEIGHT) {
                ItemStack stack = minecraft.player.getItemBySlot(ARMOR_SLOTS[index]);
                return stack.isEmpty() ? null : stack;
            }
        }
        return null;
    }

    private static void drawSelectionFocus(GuiGraphicsExtractor graphics, int vanillaX, int vanillaY) {
        // An outline two pixels outside the item, with bright ticks at the top left and accent
        // ticks at the bottom right.
        graphics.outline(vanillaX - 2, vanillaY - 2, 20, 20, ACCENT_BRIGHT);
        graphics.fill(vanillaX - 2, vanillaY - 2, vanillaX + 3, vanillaY - 1, TEXT);
        graphics.fill(vanillaX - 2, vanillaY - 2, vanillaX - 1, vanillaY + 3, TEXT);
        graphics.fill(vanillaX + 13, vanillaY + 17, vanillaX + 18, vanillaY + 18, ACCENT);
        graphics.fill(vanillaX + 17, vanillaY + 13, vanillaX + 18, vanillaY + 18, ACCENT);
    }

    private static void drawPocketMark(GuiGraphicsExtractor graphics, int vanillaX, int vanillaY) {
        // A small green mark in the top right corner of active pockets.
        graphics.fill(vanillaX + 13, vanillaY + 1, vanillaX + 15, vanillaY + 3, HEALTHY);
        graphics.fill(vanillaX + 14, vanillaY + 3, vanillaX + 15, vanillaY + 5, POCKET_BORDER);
    }

    private static void drawLock(GuiGraphicsExtractor graphics, int vanillaX, int vanillaY, int color) {
        // A shadow copy of the lock is drawn one pixel down and right first, then the lock in the
        // given color with a dark keyhole area.
        graphics.outline(vanillaX + 6, vanillaY + 3, 6, 8, SLOT_INNER_SHADOW);
        graphics.fill(vanillaX + 5, vanillaY + 9, vanillaX + 13, vanillaY + 15, SLOT_INNER_SHADOW);
        graphics.outline(vanillaX + 5, vanillaY + 2, 6, 8, color);
        graphics.fill(vanillaX + 4, vanillaY + 8, vanillaX + 12, vanillaY + 14, color);
        graphics.fill(vanillaX + 5, vanillaY + 9, vanillaX + 11, vanillaY + 13, LOCKED_BOTTOM);
        graphics.fill(vanillaX + 7, vanillaY + 10, vanillaX + 9, vanillaY + 13, color);
    }

    private static int conditionColor(float value, float maximum) {
        // A zero or negative maximum gives the muted color instead of dividing.
        if (maximum <= 0.0F) return MUTED;
        float percent = value / maximum;
        // Up to 25% is danger, up to 55% warning, and above that healthy. For example, 5 of 20 is
        // 0.25 and colors as danger; 10 of 20 is 0.5 and colors as warning.
        if (percent <= 0.25F) return DANGER;
        return percent <= 0.55F ? WARNING : HEALTHY;
    }

    private static int inverseConditionColor(float value) {
        // For fractions where more is worse: 0.65 and up is danger, 0.25 and up warning, and below
        // that healthy.
        if (value >= 0.65F) return DANGER;
        return value >= 0.25F ? WARNING : HEALTHY;
    }

    private static int temperatureColor(float value) {
        // 35.0 or below is cold and 39.5 or above hot. 36.0 to 38.5 is healthy, and anything in
        // between is warning; 35.5 is warning and 37 healthy.
        if (value <= 35.0F) return COLD;
        if (value >= 39.5F) return HOT;
        return value < 36.0F || value > 38.5F ? WARNING : HEALTHY;
    }

    private static int modificationColor(ItemStack stack, int installed, int slots) {
        // Empty slot gives muted, no capacity warning, full accent, partly filled healthy, and
        // unused plain text.
        if (stack.isEmpty()) return MUTED;
        if (slots <= 0) return WARNING;
        if (installed >= slots) return ACCENT_BRIGHT;
        return installed > 0 ? HEALTHY : TEXT;
    }

    /**
     * The resolved selection as this screen uses it: the source, the menu slot and the stack.
     */
    private record SelectedReference(
            SelectedItemActionPayload.Source source, int menuSlot, ItemStack stack) {}

    /**
     * key is both the translation key and the identity used for the stat selection.
     */
    record StatRow(String key, String value, int color) {
    }

    /**
     * index is a player inventory index for install and an installedMods position for remove.
     */
    private record ModChoice(int index, ItemStack icon, Component name, @Nullable Component detail) {
    }

    /** An open install/remove popup; a single eligible offer bypasses it. */
    private record ModPicker(EquipmentSlot slot, boolean install, List<ModChoice> choices) {
    }

    /**
     * Where the logical surface lands: the scale and offset from DtcMenuViewport.fit, the scaled
     * size, and a flag telling whether input needs any conversion.
     */
    record CharacterLayout(
            float scale, int left, int top, int scaledWidth, int scaledHeight, boolean scaled,
            DtcMenuViewport viewport) {
        private static CharacterLayout forViewport(int screenWidth, int screenHeight) {
            DtcMenuViewport viewport = DtcMenuViewport.fit(
                    screenWidth, screenHeight, SURFACE_WIDTH, SURFACE_HEIGHT);
            float scale = viewport.scale();
            // Rounded scaled size of at least 1 pixel; scale 1.5 gives 936 × 516.
            int scaledWidth = Math.max(1, Math.round(SURFACE_WIDTH * scale));
            int scaledHeight = Math.max(1, Math.round(SURFACE_HEIGHT * scale));
            int left = viewport.left();
            int top = viewport.top();
            // With a scale within 0.001 of 1 and no offset, screen and logical coordinates
            // coincide, and the input handlers skip conversion.
            boolean scaled = Math.abs(scale - 1.0F) > 0.001F || left != 0 || top != 0;
            return new CharacterLayout(
                    scale, left, top, scaledWidth, scaledHeight, scaled, viewport);
        }
    }

    private static boolean conflictsWithInstalled(GearModProfile offer, ArmorModificationData installed) {
        // Counts installed mods of the same kind; unresolved entries and entries without a profile
        // are ignored.
        int sameKind = 0;
        for (String key : installed.installedMods()) {
            Identifier id = Identifier.tryParse(key);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) continue;
            GearModProfile other = BuiltInRegistries.ITEM.wrapAsHolder(item).getData(DtcDataMaps.GEAR_MOD);
            if (other == null) continue;
            if (other.kind() == offer.kind()) sameKind++;
            // A non-blank exclusion group shared with any installed mod is a conflict at once.
            if (!offer.exclusionGroup().isBlank() && offer.exclusionGroup().equals(other.exclusionGroup())) {
                return true;
            }
        }
        // Otherwise the kind's stack limit decides: a limit of 2 with two of that kind already
        // installed rejects the offer.
        return sameKind >= offer.stackLimit();
    }

    private String decimal(float value) {
        // The formatter is cached and only rebuilt when the game's Java locale changes; it always
        // shows exactly one decimal.
        Locale locale = minecraft.getLanguageManager().getJavaLocale();
        NumberFormat format = decimalFormat;
        if (format == null || !locale.equals(decimalLocale)) {
            format = NumberFormat.getNumberInstance(locale);
            format.setMinimumFractionDigits(1);
            format.setMaximumFractionDigits(1);
            decimalLocale = locale;
            decimalFormat = format;
        }
        // For example, 36.74 gives 36.7 in an English locale and 36,7 in a German one.
        return format.format(value);
    }

    private void refreshModificationButtons() {
        // Tabs and button visibility update even without a player; the activity and tooltips of
        // each slot's buttons need the player.
        if (armorModsTab != null) armorModsTab.setSelected(!weaponModsShown);
        if (weaponModsTab != null) weaponModsTab.setSelected(weaponModsShown);
        for (Button button : installButtons.values()) button.visible = !weaponModsShown;
        for (Button button : removeButtons.values()) button.visible = !weaponModsShown;
        if (minecraft.player == null) return;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            Button install = installButtons.get(slot);
            Button remove = removeButtons.get(slot);
            if (install != null) {
                // Choices are recomputed on each call. A button is active only with at least one
                // offer, and its tooltip names the offer or the reason there is none.
                List<ModChoice> choices = installChoices(slot);
                install.active = !choices.isEmpty();
                setTooltipIfChanged(install, installTooltip(slot, choices));
            }
            if (remove != null) {
                List<ModChoice> choices = removeChoices(slot);
                remove.active = !choices.isEmpty();
                setTooltipIfChanged(remove, removeTooltip(slot, choices));
            }
        }
    }
}
