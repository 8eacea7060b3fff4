/*
 * Builds the row of icon tab buttons for the mod's menu pages and turns tab clicks and key presses
 * into page changes. addTabs runs after a screen initialises and places one button per Tab through
 * createTabs, which sets each button's position, tooltip and click action. screenKeyPressed
 * handles the character and skill keys while a menu page is open, and clientTick drains the
 * character key when no screen is open. Three static fields are shared: the weak set of creative
 * buttons and lastCreativeAvailability, which clientTick keeps in step with the player's game
 * mode, and suppressNextInventoryClick. screenKeyPressed sets that flag when the key closes a
 * page, and the next clientTick clears it, so the same press does not reopen a page.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.OpenCharacterPayload;
import com.ixnovik.survival.network.OpenInventoryCraftingPayload;
import com.mojang.blaze3d.platform.InputConstants;

import de.ixvenia.dtccore.api.CharacterSkillsClientApi;
import de.ixvenia.dtccore.client.ui.DtcKeyHints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import de.calsator.neofab.BrueckeK;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

public final class DtcMenuTabs {
    /**
     * Base horizontal offset of the first tab from the screen's left edge; tabStartX adds 24 to it
     * on the character page.
     */
    static final int TAB_START_X = 369;
    static final int LEGACY_TAB_START_X = 222;
    static final int TAB_Y = 2;
    static final int TAB_WIDTH = 29;
    static final int TAB_HEIGHT = 21;
    static final int TAB_GAP = 2;

    /**
     * Extra space that tabOffset inserts before SKILLS and again before CREATIVE, which splits the
     * row into three groups.
     */
    private static final int GROUP_GAP = 4;
    private static final int TITLE_COLOR = 0xFFF0EEE8;
    static final String TAB_WITH_KEY = "screen.b7_survival.tab.with_key";
    static final String TAB_KEY_SEPARATOR = "screen.b7_survival.tab.key_or";
    /**
     * Holds every creative tab button ever created so clientTick can show or hide them all at
     * once. The weak keys let buttons of discarded screens be collected without explicit removal.
     */
    private static final Set<Button> CREATIVE_BUTTONS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Last visibility applied to the buttons in CREATIVE_BUTTONS; it starts false, so the first
     * tick in creative mode shows them.
     */
    private static boolean lastCreativeAvailability;
    /**
     * Set when the character key closes a menu page; the next clientTick clears it and drops one
     * queued click of that key.
     */
    private static boolean suppressNextInventoryClick;
    // Default key 258 is GLFW's Tab key
    private static final KeyMapping OPEN_CHARACTER = BrueckeK.neuTasteMod(
            "key.b7_survival.open_character", KeyConflictContext.UNIVERSAL, KeyModifier.NONE,
            InputConstants.Type.KEYSYM, 258, DtcSurvivalClient.CATEGORY);

    private DtcMenuTabs() {
    }

    /**
     * Must be called from the key-mapping registration event, or OPEN_CHARACTER never receives
     * presses.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CHARACTER);
    }

    /**
     * The character page anchors the row at its own left and top and marks CRAFTING or CHARACTER
     * as selected, depending on which view it shows. Progression pages anchor it relative to the
     * right edge of the container image.
     */
    public static void addTabs(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof DtcCharacterScreen screen) {
            Tab selected = screen.showsCraftingBrowser() ? Tab.CRAFTING : Tab.CHARACTER;
            for (Button button : createTabs(screen.getLeftPos(), screen.getTopPos(), selected)) {
                event.addListener(button);
            }
        } else if (isProgressionPage(event.getScreen())
                && event.getScreen() instanceof AbstractContainerScreen containerScreen) {
            int screenLeft = (containerScreen.width - containerScreen.getImageWidth()) / 2;
            int screenTop = (containerScreen.height - containerScreen.getImageHeight()) / 2;
            // For example, a 400-wide image on an 800-wide window gives screenLeft 200 and x = 200
            // + 400 - 600 = 0, and createTabs then adds tabStartX(SKILLS) = 369.
            int x = screenLeft + containerScreen.getImageWidth() - 600;
            for (Button button : createTabs(x, screenTop, Tab.SKILLS)) {
                event.addListener(button);
            }
        }
    }

    /**
     * Creates one button per Tab in declaration order and returns an unmodifiable list.
     * Availability is read once at the start, so all buttons built in one call agree on it.
     */
    static List<Button> createTabs(int screenLeft, int screenTop, Tab selected) {
        boolean creativeAvailable = isCreativeAvailable();
        List<Button> result = new ArrayList<>(Tab.values().length);
        int startX = tabStartX(selected);
        for (int index = 0; index < Tab.values().length; index++) {
            Tab entry = Tab.values()[index];
            // For example, index 3 gives 3 * 31 + 4 = 97, so with SKILLS selected the button sits
            // at screenLeft + 369 + 97 = screenLeft + 466.
            int x = screenLeft + startX + tabOffset(index);
            MutableComponent title = Component.translatable(entry.translationKey);
            DtcIconTabButton button = DtcIconTabButton.create(entry.iconPainter, title,
                    entry == selected, x, screenTop + TAB_Y, TAB_WIDTH, TAB_HEIGHT,
                    pressed -> open(entry));
            Component tooltip = tabTooltip(title, keyLabels(entry));
            // An identity check is enough here because tabTooltip returns the same title object
            // when there are no key labels, so tabs without keys get no tooltip.
            if (tooltip != title) {
                button.setTooltip(Tooltip.create(tooltip));
            }
            // A creative button is always created, but it starts hidden when the player cannot use
            // creative mode; the tick refresh can show it later.
            if (entry == Tab.CREATIVE) {
                setCreativeButtonAvailability(button, creativeAvailable);
                CREATIVE_BUTTONS.add(button);
            }
            result.add(button);
        }
        return List.copyOf(result);
    }

    /**
     * Only CHARACTER and SKILLS have keys. A mapping whose label is empty is skipped, and two
     * mappings bound to the same key show up once because labels are compared by their displayed
     * string.
     */
    static List<Component> keyLabels(Tab tab) {
        List<KeyMapping> mappings = switch (tab) {
            case CHARACTER -> List.of(OPEN_CHARACTER);
            case SKILLS -> KeyArbiter.skillsKeys();
            default -> List.of();
        };
        List<Component> labels = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (KeyMapping mapping : mappings) {
            DtcKeyHints.label(mapping).ifPresent(label -> {
                if (!keys.contains(label.getString())) {
                    keys.add(label.getString());
                    labels.add(label);
                }
            });
        }
        return List.copyOf(labels);
    }

    /**
     * Joins the key labels from left to right. Keys A, B and C become separator(separator(A, B),
     * C), which is then wrapped together with the title in TAB_WITH_KEY.
     */
    static Component tabTooltip(Component title, List<Component> keys) {
        if (keys.isEmpty()) {
            return title;
        }
        Component keyText = keys.getFirst();
        for (int index = 1; index < keys.size(); index++) {
            keyText = Component.translatable(TAB_KEY_SEPARATOR, keyText, keys.get(index));
        }
        return Component.translatable(TAB_WITH_KEY, title, keyText);
    }

    /**
     * Each tab advances by TAB_WIDTH + TAB_GAP = 31. SKILLS (index 2) and every later tab add one
     * GROUP_GAP, and CREATIVE adds a second, so index 6 lands at 6 * 31 + 8 = 194.
     */
    private static int tabOffset(int index) {
        int offset = index * (TAB_WIDTH + TAB_GAP);
        if (index >= 2) {
            offset += GROUP_GAP;
        }
        if (index >= Tab.CREATIVE.ordinal()) {
            offset += GROUP_GAP;
        }
        return offset;
    }

    /**
     * Visibility and clickability always change together. Focus is cleared on hide so a hidden
     * button does not keep keyboard focus.
     */
    private static void setCreativeButtonAvailability(Button button, boolean visible) {
        button.visible = visible;
        button.active = visible;
        if (!visible) {
            button.setFocused(false);
        }
    }

    /**
     * Runs every tick and touches the buttons only when availability has changed since the last
     * call.
     */
    private static void refreshCreativeButtonAvailability() {
        boolean visible = isCreativeAvailable();
        if (visible == lastCreativeAvailability) {
            return;
        }
        lastCreativeAvailability = visible;
        for (Button button : CREATIVE_BUTTONS) {
            setCreativeButtonAvailability(button, visible);
        }
    }

    /**
     * Keeps declaration order and drops CREATIVE when creative mode is not available.
     */
    static List<Tab> visibleTabs(boolean creativeAvailable) {
        return Arrays.stream(Tab.values())
                .filter(tab -> creativeAvailable || tab != Tab.CREATIVE)
                .toList();
    }

    /**
     * Requires a player who has infinite materials and is not a spectator.
     */
    static boolean isCreativeAvailable() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null
                && minecraft.player != null
                && minecraft.player.hasInfiniteMaterials()
                && !minecraft.player.isSpectator();
    }

    /**
     * Uses the tabs' start offset as the title width, so the heading fits into the space left of
     * the tab row.
     */
    static void drawPageTitle(GuiGraphicsExtractor graphics, Font font, int screenLeft, int screenTop,
            Tab selectedTab) {
        drawPageTitle(graphics, font, screenLeft, screenTop, selectedTab, tabStartX(selectedTab));
    }

    static void drawPageTitle(GuiGraphicsExtractor graphics, Font font, int screenLeft, int screenTop,
            Tab selectedTab, int contentWidth) {
        // The title is upper-cased with the game's selected language, so case rules follow that
        // language rather than the JVM default.
        Locale locale = Minecraft.getInstance().getLanguageManager().getJavaLocale();
        DtcFrontendTypography.drawFittedText(graphics, font,
                DtcFrontendTypography.heading(Component.literal(Component
                        .translatable(selectedTab.translationKey).getString().toUpperCase(locale))),
                screenLeft + 8, screenTop + 8, Math.max(1, contentWidth - 18), TITLE_COLOR);
    }

    /**
     * CHARACTER gives 393 and every other tab gives 369.
     */
    static int tabStartX(Tab selectedTab) {
        return TAB_START_X + (selectedTab == Tab.CHARACTER ? 24 : 0);
    }

    public static void screenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        Screen screen = event.getScreen();
        // The character key closes any menu page even while a search field has focus. Cancelling
        // the event stops the screen from handling the key, and the flag keeps the next tick from
        // reopening a page for the same press.
        if (isDtcPage(screen) && matches(OPEN_CHARACTER, event)) {
            suppressNextInventoryClick = true;
            screen.onClose();
            event.setCanceled(true);
            return;
        }
        // While a search field has focus the skill keys are left to the field, so typing letters
        // bound to them does not change pages.
        boolean editingSearch = (screen instanceof DtcKnowledgeScreen knowledge && knowledge.isSearchFocused())
                || (screen instanceof DtcCraftingScreen crafting && crafting.isSearchFocused())
                || (screen instanceof DtcChallengesScreen challenges && challenges.isSearchFocused())
                || (screen instanceof DtcQuestsScreen quests && quests.isSearchFocused())
                || (screen instanceof DtcCreativeScreen creative && creative.isSearchFocused())
                || (screen instanceof DtcCharacterScreen character && character.isSearchFocused());
        if (!editingSearch && isDtcPage(screen)
                && KeyArbiter.skillsKeys().stream().anyMatch(mapping -> matches(mapping, event))) {
            // A skill key toggles: on a skills or progression page it closes the page, and on any
            // other menu page it opens skills.
            if (isProgressionPage(screen) || screen instanceof DtcSkillsScreen) {
                screen.onClose();
            } else {
                openSkills();
            }
            event.setCanceled(true);
        }
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        refreshCreativeButtonAvailability();
        // The flag is read and cleared before draining, so at most one queued click is dropped per
        // close.
        boolean suppress = suppressNextInventoryClick;
        suppressNextInventoryClick = false;
        while (OPEN_CHARACTER.consumeClick()) {
            if (suppress) {
                suppress = false;
                continue;
            }
            // With no screen open and a live connection, the character key opens the crafting view
            // through the server.
            if (minecraft.gui.screen() == null) {
                if (minecraft.player != null && minecraft.getConnection() != null) {
                    openCrafting();
                }
            }
        }
    }

    /**
     * The character page is opened by the server in answer to the payload, so the client only
     * clears its screen and sends the request.
     */
    public static void openCharacter() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        // A foreign container menu (not the player inventory) is closed first, but only when the
        // current screen is not one of the menu pages.
        if (!isDtcPage(minecraft.gui.screen())
                && minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
            minecraft.player.closeContainer();
        }
        minecraft.gui.setScreen(null);
        ClientPacketDistributor.sendToServer(new OpenCharacterPayload());
    }

    public static void openCrafting() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        // Does nothing when the character page already shows the crafting browser, which avoids a
        // needless round trip to the server.
        if (minecraft.gui.screen() instanceof DtcCharacterScreen character
                && character.showsCraftingBrowser()) {
            return;
        }
        if (!isDtcPage(minecraft.gui.screen())
                && minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
            minecraft.player.closeContainer();
        }
        minecraft.gui.setScreen(null);
        ClientPacketDistributor.sendToServer(new OpenInventoryCraftingPayload());
    }

    static void openRecipeCatalog() {
        openClientPage(new DtcCraftingScreen());
    }

    /**
     * Ignores the request outside creative availability, so a stale click on a visible creative
     * button cannot open the page.
     */
    public static void openCreative() {
        if (!isCreativeAvailable()) {
            return;
        }
        openClientPage(new DtcCreativeScreen());
    }

    public static void openSkills() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return;
        }
        CharacterSkillsClientApi.open();
    }

    public static void openKnowledge() {
        openClientPage(new DtcKnowledgeScreen());
    }

    public static void openChallenges() {
        openClientPage(new DtcChallengesScreen());
    }

    public static void openQuests() {
        openClientPage(new DtcQuestsScreen());
    }

    /**
     * Every Tab has a case here, so a new Tab needs a matching open call.
     */
    private static void open(Tab tab) {
        switch (tab) {
            case CRAFTING -> openCrafting();
            case CHARACTER -> openCharacter();
            case SKILLS -> openSkills();
            case KNOWLEDGE -> openKnowledge();
            case CHALLENGES -> openChallenges();
            case QUESTS -> openQuests();
            case CREATIVE -> openCreative();
        }
    }

    /**
     * These pages are built on the client alone and need a player and a level. Any open container
     * menu is closed first so the server-side container does not stay open under the new screen.
     */
    private static void openClientPage(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        if (minecraft.player.containerMenu != minecraft.player.inventoryMenu) {
            minecraft.player.closeContainer();
        }
        minecraft.gui.setScreen(screen);
    }

    /**
     * Tells callers outside this class whether the character key belongs to the given screen,
     * using the same rule as isDtcPage.
     */
    static boolean ownsCharacterKey(Screen screen) {
        return isDtcPage(screen);
    }

    private static boolean isDtcPage(Screen screen) {
        return isProgressionPage(screen)
                || screen instanceof DtcCharacterScreen
                || screen instanceof DtcCraftingScreen
                || screen instanceof DtcItemRecipesScreen
                || screen instanceof DtcSkillsScreen
                || screen instanceof DtcKnowledgeScreen
                || screen instanceof DtcKnowledgeUnlockScreen
                || screen instanceof DtcChallengesScreen
                || screen instanceof DtcQuestsScreen
                || screen instanceof DtcCreativeScreen;
    }

    /**
     * Declaration order is the order of the tab row, and ordinals feed tabOffset. Reordering
     * constants moves the group gaps, and tabs added after CREATIVE would also get its gap.
     */
    enum Tab {
        CRAFTING("screen.b7_survival.tab.crafting",
                DtcItemSymbol.CRAFTING.painter(DtcUiIcon.CRAFTING_HAMMER)),
        CHARACTER("screen.b7_survival.tab.inventory",
                DtcItemSymbol.INVENTORY.painter(DtcUiIcon.INVENTORY_BACKPACK)),
        SKILLS("screen.b7_survival.tab.skills",
                DtcItemSymbol.SKILLS.painter(DtcUiIcon.SKILLS_TREE)),
        KNOWLEDGE("screen.b7_survival.tab.knowledge",
                DtcItemSymbol.KNOWLEDGE.painter(DtcUiIcon.KNOWLEDGE_BOOK)),
        CHALLENGES("screen.b7_survival.tab.challenges",
                DtcItemSymbol.CHALLENGES.painter(DtcUiIcon.CHALLENGES_TROPHY)),
        QUESTS("screen.b7_survival.tab.quests",
                DtcItemSymbol.MISSIONS.painter(DtcUiIcon.QUESTS_CHECKLIST)),
        CREATIVE("screen.b7_survival.tab.creative",
                DtcItemSymbol.CREATIVE.painter(DtcUiIcon.CREATIVE_GRID));

        /**
         * Used both for the tab tooltip title and for the upper-cased page heading.
         */
        private final String translationKey;
        final DtcIconTabButton.IconPainter iconPainter;

        Tab(String translationKey, DtcIconTabButton.IconPainter iconPainter) {
            this.translationKey = translationKey;
            this.iconPainter = iconPainter;
        }
    }

    private static boolean isProgressionPage(Screen screen) {
        return CharacterSkillsClientApi.isSkillsScreen(screen);
    }

    /**
     * Converts the raw key event into an input key and matches it only while the mapping is active
     * in its conflict context. OPEN_CHARACTER uses the universal context, so it also matches
     * inside screens.
     */
    private static boolean matches(KeyMapping mapping, ScreenEvent.KeyPressed.Pre event) {
        return BrueckeK.keyMatches(mapping, InputConstants.getKey(event.getKeyEvent()));
    }
}
