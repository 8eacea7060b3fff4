/*
 * Repositions the widgets of existing Minecraft menus and paints panels, headings and detail text
 * around them, driven by NeoForge screen events. family sorts each screen into a layout category.
 * initScreen and beforeScreenFrame move widgets. renderBackground paints panels beneath them, and
 * finishScreenFrame or finishTitleFrame draw text on top. No geometry is stored: every pass
 * rebuilds the same records (Split, CreateComposition, ActionMenuComposition, SelectionFooter,
 * TitleMenu) from the screen size and the same widget counts, so panels and widgets stay aligned.
 * Static weak maps remember the viewport each screen was last arranged at and which title buttons
 * were moved, and their entries disappear with the screens and buttons.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.mixin.client.CreateWorldScreenAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.level.storage.LevelSummary;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

/** Rebuilds foreign, static-anchored NeoForge menus as content-sized glass panels chosen for each screen's job. */
public final class PostApocalypticUiLayout {
    // Shared UI palette.
    private static final int TEXT = 0xFFE8E2D6;
    /**
     * Used for secondary copy, placeholder text, detail labels and inactive title rows.
     */
    private static final int MUTED = 0xFFA49E93;
    private static final int SIGNAL = 0xFFD4CAB6;
    /**
     * Painted as a 3-pixel strip down the left edge of the pause menu's quit button.
     */
    private static final int DANGER = 0xFFE17A72;

    /**
     * Layout category per screen. OTHER gets no layout, no panel and no overlay from any pass
     * here.
     */
    public enum Family { TITLE, OPTIONS, PAUSE, WORLD_SELECT, CREATE_WORLD, MULTIPLAYER, SODIUM, DIALOG, OTHER }

    /**
     * Holds the packed width and height (see actionViewport) that each action screen was last
     * arranged at. Weak keys let a closed screen be collected without an explicit removal.
     */
    private static final Map<Screen, Long> ACTION_VIEWPORTS = new WeakHashMap<>();
    /**
     * The screen arranged on the most recent frame. Together with ACTION_VIEWPORTS it lets
     * beforeScreenFrame skip re-arranging until the screen or its size changes.
     */
    private static WeakReference<Screen> lastActionScreen = new WeakReference<>(null);
    /** Foreign title buttons that have already been moved into the utility row. */
    private static final Map<AbstractButton, Boolean> PARKED_TITLE_BUTTONS = new WeakHashMap<>();

    private PostApocalypticUiLayout() {}

    /**
     * Exact vanilla screen types are tested first, so their subclasses keep the vanilla family.
     * Only after that are class-name prefixes and simple-name fragments consulted.
     */
    public static Family family(Screen screen) {
        if (screen instanceof TitleScreen) return Family.TITLE;
        if (screen instanceof PauseScreen) return Family.PAUSE;
        if (screen instanceof SelectWorldScreen) return Family.WORLD_SELECT;
        if (screen instanceof CreateWorldScreen) return Family.CREATE_WORLD;
        if (screen instanceof JoinMultiplayerScreen) return Family.MULTIPLAYER;
        if (screen instanceof OptionsScreen) return Family.OPTIONS;

        // A null screen gets empty names, fails every instanceof test and ends in OTHER.
        String fqn = screen == null ? "" : screen.getClass().getName();
        String simple = screen == null ? "" : screen.getClass().getSimpleName();
        // Screens from either of these two third-party GUI packages share the SODIUM family.
        if (fqn.startsWith("net.caffeinemc.mods.sodium.client.gui.")) return Family.SODIUM;
        if (fqn.startsWith("net.irisshaders.iris.gui.")) return Family.SODIUM;
        // Catches vanilla option subscreens. They share the OPTIONS family, but only OptionsScreen
        // itself is rearranged; the others only get a generic panel in renderBackground.
        if (fqn.startsWith("net.minecraft.client.gui.screens.options.")) return Family.OPTIONS;
        // Besides the two vanilla dialog types, any class whose simple name contains Error,
        // Confirm, Message or Notice counts as a dialog.
        if (screen instanceof ConfirmScreen || screen instanceof DisconnectedScreen
                || simple.contains("Error") || simple.contains("Confirm") || simple.contains("Message")
                || simple.contains("Notice")) {
            return Family.DIALOG;
        }
        return Family.OTHER;
    }

    public static boolean preservesLiveWorld(Screen screen) {
        // True only for the PAUSE family.
        return family(screen) == Family.PAUSE;
    }

    /** Same GUI-size breakpoint on all foreign surfaces; on/over it the rich B7 layout is kept. */
    static boolean isCompactViewport(int width, int height) {
        // Either dimension below its limit is enough. 600x280 is compact because of its height,
        // and 500x400 because of its width.
        return width < 520 || height < 300;
    }

    /** Left edge of the title navigation rail. */
    public static int titleRailX(int screenWidth) {
        // Prefers one eighteenth of the width, held to 8..72, but never starts later than 8 pixels
        // before the right edge. At 854 wide the rail starts at 47; at 4 wide the outer min gives
        // 0.
        return Math.min(Math.max(0, screenWidth - 8), Mth.clamp(screenWidth / 18, 8, 72));
    }

    /** Width of the title navigation column, bounded by the room right of the rail. */
    public static int titleRailWidth(int screenWidth) {
        // The room right of the rail, minus an 8-pixel margin, caps the width. At 854 wide the
        // room is 799 and the preferred 34 percent is 290, which lies inside 176..348, so the
        // width is 290. At 400 wide the preferred 136 is raised to the 176 minimum.
        int available = Math.max(0, screenWidth - titleRailX(screenWidth) - 8);
        return boundedSize(screenWidth * 34 / 100, 176, Math.min(348, available));
    }

    /**
     * The logo shares the rail's left edge and width. It is also limited by the room to the right
     * and by three quarters of a quarter of the height, and it keeps a 3:1 ratio. At 854x480 the
     * width is min(290, 795, 360) = 290, giving a 290x96 box at (47, 10).
     */
    public static ScreenRectangle titleLogoBounds(int screenWidth, int screenHeight) {
        int menuLeft = titleRailX(screenWidth);
        int menuWidth = titleRailWidth(screenWidth);
        int horizontalRoom = Math.max(1, screenWidth - menuLeft - 12);
        int width = Math.max(1, Math.min(menuWidth, Math.min(horizontalRoom, Math.max(1, screenHeight / 4) * 3)));
        return new ScreenRectangle(menuLeft, 10, width, Math.max(1, width / 3));
    }

    /**
     * Runs once per screen init with the event's listener list, which holds the widgets the screen
     * has just added. Option subscreens that only share the OPTIONS family are left as they are.
     */
    public static void initScreen(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        switch (family(screen)) {
            case TITLE -> arrangeTitle(screen, event.getListenersList());
            case OPTIONS -> {
                if (screen instanceof OptionsScreen) arrangeOptions(screen, event.getListenersList());
            }
            case PAUSE -> arrangePause(screen, event.getListenersList());
            case WORLD_SELECT -> arrangeWorldSelection(screen, event.getListenersList());
            case CREATE_WORLD -> arrangeCreateWorld(screen, event.getListenersList());
            case MULTIPLAYER -> arrangeMultiplayer(screen, event.getListenersList());
            case DIALOG -> arrangeDialog(screen, event.getListenersList());
            default -> {}
        }
    }

    /**
     * Runs before every frame. The title screen is checked each frame for foreign buttons sitting
     * under the logo. For the five action screens, the layout is redone against screen.children()
     * whenever the screen differs from last frame's or its size changed. initScreen never sets
     * lastActionScreen, so the first frame after init arranges once more.
     */
    public static void beforeScreenFrame(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (screen instanceof TitleScreen) moveForeignTitleButtonsOffTheLogo(screen);
        if (!(screen instanceof OptionsScreen) && !(screen instanceof PauseScreen)
                && !(screen instanceof SelectWorldScreen) && !(screen instanceof JoinMultiplayerScreen)
                && !(screen instanceof CreateWorldScreen)) {
            // Clearing the reference here means returning to an action screen always triggers a
            // fresh arrangement, even when its size is unchanged.
            lastActionScreen.clear();
            return;
        }
        long viewport = actionViewport(screen.width, screen.height);
        // Both checks are needed. A viewport entry lives as long as its screen, but another screen
        // may have been shown in between.
        if (lastActionScreen.get() == screen && Long.valueOf(viewport).equals(ACTION_VIEWPORTS.get(screen))) return;
        if (screen instanceof OptionsScreen) arrangeOptions(screen, screen.children());
        else if (screen instanceof PauseScreen) arrangePause(screen, screen.children());
        else if (screen instanceof SelectWorldScreen) arrangeWorldSelection(screen, screen.children());
        else if (screen instanceof JoinMultiplayerScreen) arrangeMultiplayer(screen, screen.children());
        else arrangeCreateWorld(screen, screen.children());
        // Set only after arranging. The arrange methods record the viewport in ACTION_VIEWPORTS
        // themselves.
        lastActionScreen = new WeakReference<>(screen);
    }

    /**
     * Paints panels underneath the widgets. It recomputes the geometry the layout pass used from
     * the current size and widget counts, so the panels line up with the arranged widgets.
     */
    public static void renderBackground(ScreenEvent.Render.Background event) {
        Screen screen = event.getScreen();
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int width = screen.width;
        int height = screen.height;
        switch (family(screen)) {
            case OPTIONS -> {
                if (screen instanceof OptionsScreen) {
                    // Uses the same cell count and Done check as arrangeOptionsWidgets, so the
                    // panel matches the grid that was laid out.
                    ActionMenuComposition menu = optionsComposition(width, height, optionCells(screen.children()).size(),
                            firstButton(screen.children(), "gui.done") != null);
                    panel(graphics, menu.x, menu.top, menu.width, menu.contentHeight, false);
                } else {
                    // Option subscreens that are not rearranged get one large panel. Normally it
                    // has 24-pixel side margins and a top of 46 with 24 spare at the bottom;
                    // compact screens use 8, 30 and 10.
                    int panelX = isCompactViewport(width, height) ? 8 : 24;
                    int panelY = isCompactViewport(width, height) ? 30 : 46;
                    panel(graphics, panelX, panelY, Math.max(0, width - panelX * 2), Math.max(0, height - panelY
                            - (isCompactViewport(width, height) ? 10 : 24)), false);
                }
            }
            case PAUSE -> {
                ActionMenuComposition menu = pauseComposition(width, height, screen.children());
                // A translucent dark wash over the whole screen goes down first, then the accented
                // menu card on top of it.
                graphics.fill(0, 0, width, height, 0x880A0A09);
                panel(graphics, menu.x, menu.top, menu.width, menu.contentHeight, true);
            }
            case WORLD_SELECT, MULTIPLAYER -> {
                Split split = split(width, height);
                panel(graphics, split.leftX, split.top, split.leftWidth, split.contentHeight, false);
                // The right panel exists only with the details column; otherwise split reports a
                // zero right width.
                if (usesSelectionDetails(width, height)) {
                    panel(graphics, split.rightX, split.top, split.rightWidth, split.contentHeight, true);
                }
            }
            case CREATE_WORLD -> {
                if (!usesCreateWorldRail(width, height)) {
                    // Without the rail, one full-width panel runs from y 24 to 36 pixels above the
                    // bottom, behind the screen's own tabbed layout.
                    panel(graphics, 0, 24, width, Math.max(1, height - 60), false);
                } else {
                    CreateComposition composition = createComposition(width, height);
                    panel(graphics, composition.railX, composition.top, composition.railWidth, composition.contentHeight, true);
                    panel(graphics, composition.contentX, composition.top, composition.contentWidth, composition.contentHeight, false);
                }
            }
            case SODIUM -> {
                // One screen class draws its own page panels and is skipped. Every other screen of
                // this family gets a root card with an accented rail panel down its left side,
                // below the header.
                if (!usesNativeSodiumPanels(screen.getClass().getName())) {
                    SodiumChrome chrome = sodiumChrome(width, height);
                    panel(graphics, chrome.rootX, chrome.rootY, chrome.rootWidth, chrome.rootHeight, false);
                    panel(graphics, chrome.railX, chrome.railY, chrome.railWidth, chrome.railHeight, true);
                }
            }
            default -> { }
        }
    }

    /**
     * Draws headings and details after the widgets so the text sits on top. Each helper recomputes
     * its layout from the screen's current children.
     */
    public static void finishScreenFrame(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        switch (family(screen)) {
            case OPTIONS -> { if (screen instanceof OptionsScreen)
                drawOptionsDetails(graphics, screen, event.getMouseX(), event.getMouseY()); }
            case PAUSE -> drawPauseCopy(graphics, screen);
            case WORLD_SELECT -> drawWorldDetails(graphics, screen);
            case CREATE_WORLD -> drawCreateWorldCopy(graphics, screen);
            case MULTIPLAYER -> drawServerDetails(graphics, screen);
            case DIALOG -> drawDialogAccent(graphics, screen);
            default -> { }
        }
    }

    public static void finishTitleFrame(GuiGraphicsExtractor graphics, TitleScreen screen) {
        // The title screen gets its text through this separate entry, since finishScreenFrame has
        // no TITLE case.
        drawTitleNavigation(graphics, screen);
    }

    /** Draws the title scene art, darkens the navigation rail and fades its right edge into the art. */
    public static void drawTitleArt(GuiGraphicsExtractor graphics, float partialTickNanos, float timeIndex) {
        // Nothing is drawn at all while the title cinematic is active.
        if (DtcTitleCinematic.isActive()) return;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        ScreenRectangle mediaBounds = titleArtBounds(width, height);
        DtcMenuFeedingScene.render(graphics, mediaBounds.left(), mediaBounds.top(), mediaBounds.width(),
                mediaBounds.height(), partialTickNanos, timeIndex);
        // The dark wash covers the rail plus 10 pixels, clamped to the screen. At 854 wide it ends
        // at 47 + 290 + 10 = 347.
        int panelRight = Math.min(width, titleRailX(width) + titleRailWidth(width) + 10);
        graphics.fill(0, 0, panelRight, height, 0xBD0B0A09);
        // The fade is at most 56 columns wide. It is zero when the wash already reaches the right
        // edge, and then the loop does not run.
        int fadeWidth = Math.min(56, width - panelRight);
        for (int i = 0; i < fadeWidth; i++) {
            // Alpha falls linearly from 0xBD toward zero across the fade. With 56 columns, column
            // 0 gets 189 and column 28 gets 94.
            int alpha = 0xBD * (fadeWidth - i) / Math.max(1, fadeWidth);
            graphics.fill(panelRight + i, 0, panelRight + i + 1, height, alpha << 24 | 0x080E12);
        }
    }

    static ScreenRectangle titleArtBounds(int width, int height) {
        // The art always fills the whole GUI. Negative sizes are clamped to zero.
        return new ScreenRectangle(0, 0, Math.max(0, width), Math.max(0, height));
    }

    /** Sodium's video settings screen draws its own page panels, so no B7 card backgrounds go beneath it. */
    static boolean usesNativeSodiumPanels(String screenClass) {
        // The class name must match exactly, so subclasses and sibling screens of this family
        // still get the themed panels.
        return screenClass.equals("net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen");
    }

    public static boolean usesCustomTitleLabel(AbstractButton button) {
        // The title screen must be the current screen, so a button of the same action shown
        // anywhere else keeps its normal label.
        return Minecraft.getInstance().gui.screen() instanceof TitleScreen && button.visible
                && hasCustomTitleNavigation(button);
    }

    /**
     * The action comes from the button's translation key, or from its lowercased text when the
     * message is not translatable.
     */
    static boolean hasCustomTitleNavigation(AbstractButton button) {
        // Icon buttons keep their sprites; only navigation rows get the custom label.
        return !(button instanceof SpriteIconButton) && isTitleNavigationAction(actionName(button));
    }

    static boolean isTitleNavigationAction(String action) {
        // Only these six actions are treated as navigation. actionName's fallback, continue, is
        // excluded, so unrecognised buttons are never restyled or laid out as rail rows.
        return switch (action) {
            case "singleplayer", "multiplayer", "online", "mods", "options", "quit" -> true;
            default -> false;
        };
    }

    /**
     * Buttons at least 74 pixels wide count as navigation rows and narrower ones as utility icons.
     * Buttons whose class is named PlainTextButton are never touched. Navigation is rebuilt top
     * down from titleMenu: singleplayer as the tall primary row, then the secondary rows, then
     * quit. Navigation buttons whose action is not recognised keep their place.
     */
    private static void arrangeTitle(Screen screen, List<? extends GuiEventListener> listeners) {
        int x = titleRailX(screen.width);
        int width = titleRailWidth(screen.width);
        List<AbstractButton> nav = buttons(listeners, b -> b.getWidth() >= 74
                && !b.getClass().getSimpleName().equals("PlainTextButton"));
        List<AbstractButton> utilities = buttons(listeners, b -> b.getWidth() < 74
                && !b.getClass().getSimpleName().equals("PlainTextButton"));
        // Sorting in reading order decides which button findAction returns when two map to the
        // same action: the first one wins. Utilities are sorted left to right so their row keeps
        // its order.
        nav.sort(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX));
        utilities.sort(Comparator.comparingInt(AbstractWidget::getX));

        AbstractButton singleplayer = findAction(nav, "singleplayer");
        List<AbstractButton> secondary = new ArrayList<>();
        // This fixed order decides the secondary rows, not the order the screen used. A missing
        // action leaves no empty row.
        for (String action : new String[]{"multiplayer", "online", "options", "mods"}) {
            AbstractButton found = findAction(nav, action);
            if (found != null) secondary.add(found);
        }
        AbstractButton quit = findAction(nav, "quit");
        AbstractButton diagnostic = findDiagnosticButton(nav);
        boolean compact = isCompactViewport(screen.width, screen.height);
        // The menu is sized for the secondary rows actually found and for whether quit exists, so
        // titleMenu compresses exactly the rows that get placed.
        TitleMenu menu = titleMenu(screen.width, screen.height, secondary.size(), quit != null);
        int y = menu.top();
        if (singleplayer != null) {
            singleplayer.setRectangle(width, menu.primaryHeight(), x, y);
            y += menu.primaryHeight() + menu.gap();
        }
        for (AbstractButton button : secondary) {
            button.setRectangle(width, menu.rowHeight(), x, y);
            y += menu.rowHeight() + menu.gap();
        }
        // Quit swaps the last normal gap for the larger quit gap. Because y already includes one
        // gap after the last row, that gap is taken back first. For example, if the last row ends
        // at 300, y is 303 and quit starts at 312.
        if (quit != null) quit.setRectangle(width, menu.rowHeight(),
                x, y - menu.gap() + menu.quitGap());

        if (diagnostic != null) {
            // The diagnostic button is at most 154 wide and never wider than the room right of the
            // rail minus 16. It is pinned to the right end of the utility row, but never left of
            // the rail.
            int diagnosticWidth = Math.min(154, Math.max(1, screen.width - x - width - 16));
            diagnostic.setRectangle(diagnosticWidth, menu.utilitySize(),
                    Math.max(x, screen.width - diagnosticWidth - (compact ? 6 : 10)), menu.utilityTop());
        }
        // Utility icons become squares in one row starting at the rail's left edge. With size 22
        // and gap 6, the third icon starts at x + 56.
        for (int i = 0; i < utilities.size(); i++) {
            utilities.get(i).setRectangle(menu.utilitySize(), menu.utilitySize(),
                    x + i * (menu.utilitySize() + menu.utilityGap()), menu.utilityTop());
        }
        // The title text is hidden here, whereas the other screens move theirs off screen with
        // moveTitleOffCanvas.
        hideVanillaTitleWidget(screen);
        B7VrKnopf.ordnen(screen);
    }

    /** Foreign title buttons occasionally declare coordinates directly under the logo; relocate them into the existing utility row. */
    static void moveForeignTitleButtonsOffTheLogo(Screen screen) {
        // Runs every title frame. Visible text buttons that are not navigation or diagnostic, and
        // whose left edge lies left of the rail's right edge plus 4, are moved into the utility
        // row. They are stacked right to left from the row's right end. Buttons narrower than 40
        // pixels are left alone unless already parked.
        int logoRight = titleRailX(screen.width) + titleRailWidth(screen.width);
        int safeRight = logoRight + 4;
        boolean compact = isCompactViewport(screen.width, screen.height);
        // Only the utility-row values are read here, and they do not depend on the row counts, so
        // fixed arguments suffice.
        TitleMenu menu = titleMenu(screen.width, screen.height, 4, true);
        int rightEdge = screen.width - (compact ? 6 : 10);
        List<AbstractButton> buttons = buttons(screen.children(), b -> b.visible
                && !(b instanceof SpriteIconButton)
                && !b.getClass().getSimpleName().equals("PlainTextButton"));
        AbstractButton diagnostic = findDiagnosticButton(buttons);
        // When a diagnostic button exists, parked buttons stack to its left with 6 pixels of
        // clearance.
        if (diagnostic != null) rightEdge = Math.min(rightEdge, diagnostic.getX() - 6);
        for (AbstractButton button : buttons) {
            // A parked button is placed again every frame even though it now sits right of
            // safeRight. This keeps it reserving its slot: if it were skipped, rightEdge would not
            // move past it and the next button would land on top of it.
            boolean wasParked = PARKED_TITLE_BUTTONS.containsKey(button);
            if (button == diagnostic || isTitleNavigationAction(actionName(button))
                    || !wasParked && (button.getWidth() < 40 || button.getX() >= safeRight)) continue;
            PARKED_TITLE_BUTTONS.put(button, Boolean.TRUE);
            // The parked width is the button's own width capped at a quarter of the screen, but
            // the cap is never below 60. At 854 wide the cap is 213.
            int parkedWidth = Math.min(button.getWidth(), Math.max(60, screen.width / 4));
            button.setRectangle(parkedWidth, menu.utilitySize(), rightEdge - parkedWidth, menu.utilityTop());
            rightEdge -= parkedWidth + menu.utilityGap();
        }
    }

    /**
     * Keeps every item responsive without allowing Quit to drift to a tiny
     * window's bottom edge. If vertical viewport is scarce, the three menu
     * groups compress together instead of letting utility icons collide.
     */
    static TitleMenu titleMenu(int screenWidth, int screenHeight, int secondaryCount, boolean hasQuit) {
        boolean compact = isCompactViewport(screenWidth, screenHeight);
        boolean smallViewport = screenHeight < 420;
        int utilitySize = compact ? 16 : (smallViewport ? 20 : 22);
        int utilityGap = compact ? 4 : 6;
        int utilityTop = screenHeight - 24 - utilitySize;
        int gap = compact ? 2 : 3;
        int quitGap = compact ? 7 : 12;
        int parallaxTop = titleLogoBounds(screenWidth, screenHeight).bottom() + 10;
        // The menu starts 10 pixels below the logo or at a height-based floor, whichever is lower
        // on screen. At 854x480 the logo ends at 106, so top is max(116, 104) = 116.
        int top = Math.max(parallaxTop, compact ? Mth.clamp(screenHeight / 4, 56, 82)
                : Mth.clamp(screenHeight / 5, 104, 122));
        int primary = compact ? 20 : (smallViewport ? 26 : 30);
        int row = compact ? 15 : (smallViewport ? 18 : 22);
        // Total height of all rows. At 854x480 with four secondary rows and quit it is 30 + 4 * 25
        // + 12 + 22 = 164, against 312 available above the utility row.
        int contentHeight = primary + secondaryCount * (row + gap) + (hasQuit ? quitGap + row : 0);
        int available = Math.max(1, utilityTop - 6 - top);
        // Only the row heights and the quit gap scale; the row gap and the utility row stay fixed,
        // and no row goes below 14. At 480x200: top is 70, the utility row is at 160, available is
        // 84 and content is 110. The scale of about 0.76 gives primary 15, rows 14 and a quit gap
        // of 5.
        if (contentHeight > available) {
            float scale = available / (float) contentHeight;
            primary = Math.max(14, (int) (primary * scale));
            row = Math.max(14, (int) (row * scale));
            quitGap = Math.max(gap, (int) (quitGap * scale));
        }
        return new TitleMenu(top, primary, row, gap, quitGap, utilityTop, utilitySize, utilityGap);
    }

    private static void arrangeOptions(Screen screen, List<? extends GuiEventListener> listeners) {
        // Records the viewport after arranging, so beforeScreenFrame skips later frames at the
        // same size.
        arrangeOptionsWidgets(screen.width, screen.height, listeners);
        moveTitleOffCanvas(screen);
        ACTION_VIEWPORTS.put(screen, actionViewport(screen.width, screen.height));
    }

    private static void arrangePause(Screen screen, List<? extends GuiEventListener> listeners) {
        // Layout, title removal and viewport bookkeeping mirror arrangeOptions, using the narrower
        // pause composition.
        arrangePauseWidgets(screen.width, screen.height, listeners);
        moveTitleOffCanvas(screen);
        ACTION_VIEWPORTS.put(screen, actionViewport(screen.width, screen.height));
    }

    /**
     * Lays the option widgets into the two-column grid of optionsComposition in reading order. A
     * widget paired with its lock button shares one cell. Done is centred in the footer.
     */
    static void arrangeOptionsWidgets(int width, int height, List<? extends GuiEventListener> listeners) {
        List<List<AbstractWidget>> cells = optionCells(listeners);
        AbstractButton done = firstButton(listeners, "gui.done");
        ActionMenuComposition menu = optionsComposition(width, height, cells.size(), done != null);
        for (int index = 0; index < cells.size(); index++) {
            ScreenRectangle bounds = menu.cell(index, false);
            List<AbstractWidget> row = cells.get(index);
            AbstractWidget primary = row.getFirst();
            if (row.size() == 2) {
                // The lock gets at most 20 pixels or a third of the cell, with 2 pixels before it.
                // A 265-wide cell gives a 243-wide main widget and a 20-pixel lock at the right
                // edge.
                int reserve = Math.min(20, bounds.width() / 3);
                primary.setRectangle(bounds.width() - reserve - 2, bounds.height(), bounds.left(), bounds.top());
                row.get(1).setRectangle(reserve, bounds.height(), bounds.right() - reserve, bounds.top());
            } else {
                primary.setRectangle(bounds.width(), bounds.height(), bounds.left(), bounds.top());
            }
        }
        if (done != null) {
            // Done is at most 200 wide. With a 560-wide menu and inset 12, the inner width is 536,
            // so Done sits at x + 180.
            int width2 = Math.min(200, menu.innerWidth());
            done.setRectangle(width2, menu.footerHeight, menu.x + (menu.width - width2) / 2, menu.footerY());
        }
    }

    /**
     * Collects every widget except plain text and Done, sorted top to bottom and then left to
     * right. Each becomes its own cell unless it is a lock joining the one before it.
     */
    private static List<List<AbstractWidget>> optionCells(List<? extends GuiEventListener> listeners) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener listener : listeners) {
            if (listener instanceof AbstractWidget widget && !(widget instanceof StringWidget)
                    && !isKey(widget, "gui.done")) {
                widgets.add(widget);
            }
        }
        widgets.sort(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX));

        List<List<AbstractWidget>> cells = new ArrayList<>();
        for (AbstractWidget widget : widgets) {
            // A lock joins the previous cell only when that cell holds exactly one widget at the
            // same y. Otherwise it starts a cell of its own, so two locks never share a row.
            if (widget instanceof LockIconButton && !cells.isEmpty()
                    && cells.getLast().size() == 1 && cells.getLast().getFirst().getY() == widget.getY()) {
                cells.getLast().add(widget);
            } else {
                List<AbstractWidget> row = new ArrayList<>();
                row.add(widget);
                cells.add(row);
            }
        }
        return cells;
    }

    /**
     * Return-to-game becomes the full-width hero row under the heading, and quit or disconnect
     * fills the footer. Every other button fills the two-column grid in reading order. Keys match
     * by substring, so the first button whose key contains disconnect or quit is taken as quit.
     */
    static void arrangePauseWidgets(int width, int height, List<? extends GuiEventListener> listeners) {
        AbstractButton continueButton = firstButton(listeners, "menu.returnToGame", "menu.game");
        AbstractButton quit = firstButton(listeners, "menu.returnToMenu", "disconnect", "quit");
        List<AbstractButton> regular = buttons(listeners, b -> b != continueButton && b != quit);
        regular.sort(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX));
        ActionMenuComposition menu = pauseComposition(width, height, regular.size(), continueButton != null, quit != null);
        if (continueButton != null) {
            // The hero row starts right under the header; bodyY adds its height plus one gap, so
            // the grid follows directly.
            continueButton.setRectangle(menu.innerWidth(), menu.heroHeight,
                    menu.innerX(), menu.top + menu.inset + menu.headerHeight);
        }
        for (int index = 0; index < regular.size(); index++) {
            // Only the last button can span both columns, and only when it lands in the left
            // column, which happens when the count is odd.
            ScreenRectangle bounds = menu.cell(index, index == regular.size() - 1);
            regular.get(index).setRectangle(bounds.width(), bounds.height(), bounds.left(), bounds.top());
        }
        if (quit != null) {
            quit.setRectangle(menu.innerWidth(), menu.footerHeight, menu.innerX(), menu.footerY());
        }
    }

    private static long actionViewport(int width, int height) {
        // Width goes in the high 32 bits and height in the low 32. Masking the height keeps a
        // negative value from sign-extending over the width. 854x480 packs to (854 << 32) | 480.
        return (((long) width) << 32) | (height & 0xffffffffL);
    }

    private static void arrangeWorldSelection(Screen screen, List<? extends GuiEventListener> listeners) {
        // Search box and list go into the left column; the list gets refreshScrollAmount after the
        // resize so its scroll state follows the new height.
        EditBox search = first(listeners, EditBox.class);
        ScreenRectangle searchBounds = selectionSearchBounds(screen.width, screen.height);
        if (search != null) {
            search.setRectangle(searchBounds.width(), searchBounds.height(), searchBounds.left(), searchBounds.top());
        }
        WorldSelectionList list = first(listeners, WorldSelectionList.class);
        // The world list ignores the utility count, because its footer always assumes four
        // utilities.
        ScreenRectangle listBounds = selectionListBounds(screen.width, screen.height, false, 4);
        if (list != null) {
            list.updateSizeAndPosition(listBounds.width(), listBounds.height(), listBounds.left(), listBounds.top());
            list.refreshScrollAmount();
        }
        arrangeWorldSelectionActions(screen.width, screen.height, listeners);
        moveTitleOffCanvas(screen);
        ACTION_VIEWPORTS.put(screen, actionViewport(screen.width, screen.height));
    }

    /**
     * With a details column, play fills the right column and create sits in the left column on the
     * same line. Without one, both share a single line: play on the left half and create on the
     * right.
     */
    static void arrangeWorldSelectionActions(int width, int height, List<? extends GuiEventListener> listeners) {
        Split split = split(width, height);
        boolean twoColumn = usesSelectionDetails(width, height);
        int inset = isCompactViewport(width, height) ? 6 : 12;
        SelectionFooter footer = worldSelectionFooter(width, height);
        int buttonX = (twoColumn ? split.rightX : split.leftX) + inset;
        int buttonWidth = (twoColumn ? split.rightWidth : split.leftWidth) - inset * 2;
        AbstractButton primary = firstButton(listeners, "selectWorld.select", "selectWorld.play",
                "selectWorld.upgradeAndPlay");
        AbstractButton create = firstButton(listeners, "selectWorld.create");
        int primaryWidth;
        int createWidth;
        int createX;
        int createY = footer.primaryY;
        if (twoColumn) {
            primaryWidth = buttonWidth;
            createWidth = split.leftWidth - inset * 2;
            createX = split.leftX + inset;
        } else {
            // For a 400-wide area with gap 5, play is 197 wide and create is 198 wide at buttonX +
            // 202; the odd pixel goes to create.
            primaryWidth = (buttonWidth - footer.gap) / 2;
            createWidth = buttonWidth - primaryWidth - footer.gap;
            createX = buttonX + primaryWidth + footer.gap;
        }
        if (primary != null) {
            primary.setRectangle(primaryWidth, footer.primaryHeight, buttonX, footer.primaryY);
        }
        if (create != null) {
            create.setRectangle(createWidth, footer.primaryHeight, createX, createY);
        }

        List<AbstractButton> utilities = new ArrayList<>();
        // Utilities are picked by key in this order and skipped when absent, so the grid has no
        // holes.
        for (String key : List.of("selectWorld.edit", "selectWorld.delete", "selectWorld.recreate", "gui.back")) {
            AbstractButton button = firstButton(listeners, key);
            if (button != null) utilities.add(button);
        }
        arrangeSelectionUtilities(utilities, buttonX, buttonWidth, footer);
    }

    private static void arrangeMultiplayer(Screen screen, List<? extends GuiEventListener> listeners) {
        // The utility count is every button except Join, the same count drawServerDetails uses.
        // This way the list, the button grid and the details clip all derive from one footer.
        AbstractButton select = firstButton(listeners, "selectServer.select");
        int utilityCount = buttons(listeners, b -> b != select).size();
        ServerSelectionList list = first(listeners, ServerSelectionList.class);
        ScreenRectangle listBounds = selectionListBounds(screen.width, screen.height, true, utilityCount);
        if (list != null) {
            list.updateSizeAndPosition(listBounds.width(), listBounds.height(), listBounds.left(), listBounds.top());
            list.refreshScrollAmount();
        }
        arrangeMultiplayerActions(screen.width, screen.height, listeners);
        moveTitleOffCanvas(screen);
        ACTION_VIEWPORTS.put(screen, actionViewport(screen.width, screen.height));
    }

    static void arrangeMultiplayerActions(int width, int height, List<? extends GuiEventListener> listeners) {
        // Join and the utility grid go into the right column when details show, otherwise into the
        // left column. Utilities keep the screen's reading order.
        Split split = split(width, height);
        boolean compact = isCompactViewport(width, height);
        AbstractButton select = firstButton(listeners, "selectServer.select");
        List<AbstractButton> utilities = buttons(listeners, button -> button != select);
        utilities.sort(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX));
        SelectionFooter footer = selectionFooter(width, height, utilities.size());
        int inset = compact ? 6 : 12;
        boolean twoColumn = usesSelectionDetails(width, height);
        int startX = (twoColumn ? split.rightX : split.leftX) + inset;
        int actionWidth = Math.max(1, (twoColumn ? split.rightWidth : split.leftWidth) - inset * 2);

        if (select != null) select.setRectangle(actionWidth, footer.primaryHeight, startX, footer.primaryY);
        arrangeSelectionUtilities(utilities, startX, actionWidth, footer);
    }

    /**
     * Column edges are computed proportionally from the column index, so rounding spreads across
     * columns, and every column except the last loses one gap on its right. With width 276 and two
     * columns, column 0 spans 0..138 and is 133 wide; column 1 starts at 138 and is 138 wide. Rows
     * run downward from gridTop.
     */
    private static void arrangeSelectionUtilities(List<AbstractButton> utilities, int startX,
            int actionWidth, SelectionFooter footer) {
        for (int index = 0; index < utilities.size(); index++) {
            int column = index % footer.columns;
            int cellX = actionWidth * column / footer.columns;
            int cellRight = actionWidth * (column + 1) / footer.columns;
            int width = cellRight - cellX - (column + 1 < footer.columns ? footer.gap : 0);
            utilities.get(index).setRectangle(width, footer.rowHeight, startX + cellX,
                    footer.gridTop + index / footer.columns * (footer.rowHeight + footer.gap));
        }
    }

    static SelectionFooter selectionFooter(int width, int height, int utilityCount) {
        // The multiplayer footer allows three utility columns.
        return selectionFooter(width, height, utilityCount, 3);
    }

    static SelectionFooter worldSelectionFooter(int width, int height) {
        boolean details = usesSelectionDetails(width, height);
        // Four columns are used only when there is a single column at least 430 wide; otherwise
        // two.
        int columns = !details && width >= 430 ? 4 : 2;
        return selectionFooter(width, height, 4, columns);
    }

    /**
     * Built from the bottom up. The primary button sits a margin above the bottom of the content,
     * and the utility grid sits two gaps above it. The row count is the count divided by the
     * columns, rounded up, so 0 utilities give 0 rows.
     */
    private static SelectionFooter selectionFooter(int width, int height, int utilityCount, int maximumColumns) {
        Split split = split(width, height);
        boolean compact = isCompactViewport(width, height);
        int primaryHeight = compact ? 22 : 28;
        int primaryY = split.top + split.contentHeight - (compact ? 6 : 12) - primaryHeight;
        int gap = compact ? 3 : 5;
        int columns = maximumColumns;
        int rows = (Math.max(0, utilityCount) + columns - 1) / columns;
        // The grid never reaches into the top 60 pixels of the content. Rows shrink below their 20
        // or 23 pixels only when that space runs out.
        int availableGrid = Math.max(1, primaryY - gap * 2 - split.top - 60);
        int rowHeight = rows == 0 ? (compact ? 20 : 23)
                : Math.max(1, Math.min(compact ? 20 : 23, (availableGrid - Math.max(0, rows - 1) * gap) / rows));
        // At 854x480 world selection, primaryY is 416 and two rows of 23 with a gap of 5 make a
        // 51-pixel grid, so gridTop is 416 - 10 - 51 = 355.
        int gridHeight = rows * rowHeight + Math.max(0, rows - 1) * gap;
        int gridTop = primaryY - gap * 2 - gridHeight;
        return new SelectionFooter(gridTop, rowHeight, gap, columns, primaryY, primaryHeight);
    }

    /**
     * On small screens, tabs are set to 24 tall and both buttons to 150x20, then the screen
     * repositions its own elements. The viewport is still recorded, so this fallback is not
     * reapplied every frame.
     */
    private static void arrangeCreateWorld(Screen screen, List<? extends GuiEventListener> listeners) {
        TabNavigationBar tabs = first(listeners, TabNavigationBar.class);
        if (!usesCreateWorldRail(screen.width, screen.height)) {
            if (tabs != null) {
                for (GuiEventListener child : tabs.children()) if (child instanceof AbstractWidget tab) tab.setHeight(24);
            }
            AbstractButton create = firstButton(listeners, "selectWorld.create");
            AbstractButton cancel = firstButton(listeners, "gui.cancel", "gui.back");
            if (create != null) create.setSize(150, 20);
            if (cancel != null) cancel.setSize(150, 20);
            if (screen instanceof CreateWorldScreen worldScreen) worldScreen.repositionElements();
            ACTION_VIEWPORTS.put(screen, actionViewport(screen.width, screen.height));
            return;
        }

        CreateComposition composition = createComposition(screen.width, screen.height);
        boolean compact = isCompactViewport(screen.width, screen.height);
        if (tabs != null) {
            // Tabs are stacked vertically in the rail below its heading, inset on both sides and 7
            // pixels apart in the wide layout.
            int tabY = composition.top + (compact ? 30 : 48);
            int tabHeight = compact ? 24 : 38;
            int tabGap = compact ? 4 : 7;
            for (GuiEventListener child : tabs.children()) {
                if (child instanceof AbstractWidget tab) {
                    tab.setRectangle(Math.max(1, composition.railWidth - (compact ? 12 : 28)), tabHeight,
                            composition.railX + (compact ? 6 : 14), tabY);
                    tabY += tabHeight + tabGap;
                }
            }
        }
        if (screen instanceof CreateWorldScreenAccessor accessor) {
            // The tab content area uses the same 18, 55, 36 and 70 offsets that
            // usesCreateWorldRail tests, so whenever the rail is used this area is at least
            // 310x140.
            accessor.dtcSurvival$getTabManager().setTabArea(new ScreenRectangle(
                    composition.contentX + (compact ? 8 : 18), composition.top + (compact ? 38 : 55),
                    Math.max(1, composition.contentWidth - (compact ? 16 : 36)),
                    Math.max(1, composition.contentHeight - (compact ? 46 : 70))));
        }
        int buttonY = screen.height - (compact ? 28 : 46);
        AbstractButton create = firstButton(listeners, "selectWorld.create");
        AbstractButton cancel = firstButton(listeners, "gui.cancel", "gui.back");
        int inset = compact ? 6 : 18;
        int gap = compact ? 5 : 8;
        // Create gets 58 percent of the button line and Cancel the rest. At 854x480 the content
        // column is 592 wide, leaving 548 after insets and gap, so Create is 317 and Cancel 231,
        // both at y 434.
        int availableButtonWidth = Math.max(2, composition.contentWidth - inset * 2 - gap);
        int createWidth = Math.max(1, availableButtonWidth * 58 / 100);
        int cancelWidth = Math.max(1, availableButtonWidth - createWidth);
        int buttonHeight = compact ? 22 : 28;
        if (create != null) {
            create.setRectangle(createWidth, buttonHeight, composition.contentX + inset, buttonY);
        }
        if (cancel != null) {
            cancel.setRectangle(cancelWidth, buttonHeight, composition.contentX + inset + createWidth + gap, buttonY);
        }
        moveTitleOffCanvas(screen);
        ACTION_VIEWPORTS.put(screen, actionViewport(screen.width, screen.height));
    }

    // Dialogs keep their native layout; only the panel background is themed.
    private static void arrangeDialog(Screen screen, List<? extends GuiEventListener> listeners) {}

    // ---- Drawing ----

    private static void drawTitleNavigation(GuiGraphicsExtractor graphics, Screen screen) {
        // Draws the custom labels over the title's navigation buttons, then a faded rule above the
        // utility row.
        Font font = Minecraft.getInstance().font;
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractButton button) || !usesCustomTitleLabel(button)) continue;
            String action = actionName(button);
            float hover = DtcTitleCinematic.lastHoverAmount(button);
            // The singleplayer row is drawn larger than the other navigation rows.
            float scale = action.equals("singleplayer") ? 1.3f : 1.0f;
            Component label = DtcFrontendTypography.heading(
                    Component.literal(button.getMessage().getString().toUpperCase(Locale.ROOT)));
            // Hover slides the text up to 4 pixels to the right.
            int textLeft = 9 + Math.round(hover * 4.0f);
            // The online row reserves room on the right for the Realms badge.
            float scaledAvailableWidth = Math.max(1,
                    button.getWidth() - textLeft - 6 - (action.equals("online") ? 48 : 0));
            // The label never exceeds its base scale but shrinks to fit. On a 290-wide online row
            // the room is 290 - 9 - 6 - 48 = 227, so a 250-wide label is drawn at about 0.91.
            float fittedScale = Math.min(scale,
                    scaledAvailableWidth / Math.max(1, font.width(label)));
            // 9 pixels is taken as the unscaled line height, so the scaled text is centred in the
            // row, with an extra half pixel.
            float textY = button.getY() + (button.getHeight() - 9.0f * fittedScale) / 2.0f + 0.5f;
            int foreground = !button.active ? MUTED
                    : ARGB.srgbLerp(hover, 0xFFEAE6DE, 0xFFFFFFFF);

            // The scissor and the matrix are restored in finally, so a failing text draw cannot
            // leave later drawing clipped or transformed.
            graphics.enableScissor(button.getX(), button.getY(), button.getRight(), button.getBottom());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(button.getX() + textLeft, textY);
                graphics.pose().scale(fittedScale, fittedScale);
                graphics.text(font, label, 0, 0, foreground, false);
            } finally {
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
        }

        // Fixed counts suffice because only utilityTop is read. The rule sits 5 pixels above the
        // utility row and is inset by the rail's x on both sides.
        TitleMenu titleMenu = titleMenu(screen.width, screen.height, 4, true);
        int dividerX = titleRailX(screen.width);
        DtcTitleCinematic.drawFadeRule(graphics, dividerX, titleMenu.utilityTop() - 5,
                Math.max(1, screen.width - dividerX * 2), 0x50E4DDD2);
    }

    /**
     * The text area starts right of the icon, with 6 pixels of padding on both sides. A 290x30 row
     * at (47, 116) has a 24-pixel icon at (53, 119), so the label is (83, 120, 248, 22).
     */
    static ScreenRectangle titleLabelBounds(int x, int y, int width, int height) {
        ScreenRectangle icon = titleIconBounds(x, y, width, height);
        int left = icon.right() - x + 6;
        int insetY = height >= 26 ? 4 : 2;
        return new ScreenRectangle(x + left, y + insetY, Math.max(1, width - left - 6), Math.max(1, height - insetY * 2));
    }

    /** Square icon area at the left of a title navigation row. */
    static ScreenRectangle titleIconBounds(int x, int y, int width, int height) {
        // The icon is 24 pixels on rows at least 228 wide, otherwise 20, never taller than the row
        // minus 4, and centred vertically.
        int side = Math.max(1, Math.min(width >= 228 ? 24 : 20, height - 4));
        return new ScreenRectangle(x + 6, y + (height - side) / 2, side, side);
    }

    /** Area of the Realms badge on the visible online button; empty when there is none. */
    public static ScreenRectangle titleRealmsBadgeBounds(Screen screen) {
        // Uses the first visible button whose action is online. The 42x12 badge sits 5 pixels from
        // its right edge, inside the 48 pixels that drawTitleNavigation keeps free of text.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractButton button && button.visible && actionName(button).equals("online")) {
                int width = 42;
                int height = 12;
                return new ScreenRectangle(button.getRight() - width - 5, button.getY()
                        + (button.getHeight() - height) / 2, width, height);
            }
        }
        return new ScreenRectangle(0, 0, 0, 0);
    }

    private static void drawOptionsDetails(GuiGraphicsExtractor graphics, Screen screen, int mouseX, int mouseY) {
        // Rebuilds the options composition from the same inputs as the layout pass, so the heading
        // lands in the card's header band.
        ActionMenuComposition menu = optionsComposition(screen.width, screen.height,
                optionCells(screen.children()).size(), firstButton(screen.children(), "gui.done") != null);
        drawActionMenuHeading(graphics, screen.getTitle(), menu);
    }

    private static void drawPauseCopy(GuiGraphicsExtractor graphics, Screen screen) {
        // The heading comes from a fixed translation key rather than the screen's title. The quit
        // button, found by the same keys as the layout, gets the danger strip.
        ActionMenuComposition menu = pauseComposition(screen.width, screen.height, screen.children());
        drawActionMenuHeading(graphics, Component.translatable("screen.b7_survival.frontend.pause.title"), menu);
        AbstractButton quit = firstButton(screen.children(), "menu.returnToMenu", "disconnect", "quit");
        if (quit != null) {
            graphics.fill(quit.getX(), quit.getY(), quit.getX() + 3, quit.getY() + quit.getHeight(), DANGER);
        }
    }

    private static void drawActionMenuHeading(GuiGraphicsExtractor graphics, Component fallbackTitle,
            ActionMenuComposition menu) {
        // The heading is clipped to the header band minus 2 pixels, so long titles cannot spill
        // into the hero row or the grid. With a footer, a 1-pixel separator is drawn one gap above
        // it.
        int headingX = menu.innerX();
        int headingY = menu.top + menu.inset;
        graphics.enableScissor(headingX, headingY, headingX + menu.innerWidth(),
                headingY + menu.headerHeight - 2);
        try {
            drawHeading(graphics, fallbackTitle, headingX, headingY, menu.innerWidth());
        } finally {
            graphics.disableScissor();
        }
        if (menu.footerHeight > 0) {
            int separatorY = menu.footerY() - menu.gap;
            graphics.fill(headingX, separatorY, headingX + menu.innerWidth(), separatorY + 1, 0xFF2F2D2A);
        }
    }

    private static void drawWorldDetails(GuiGraphicsExtractor graphics, Screen screen) {
        // The search caption sits in the gap above the search box, which starts 20 (24 when
        // compact) pixels below the column top. The details column is clipped to
        // selectionDetailsBounds.
        Split split = split(screen.width, screen.height);
        int searchInset = isCompactViewport(screen.width, screen.height) ? 6 : 12;
        DtcFrontendTypography.drawFittedText(graphics, Minecraft.getInstance().font,
                Component.translatable("screen.b7_survival.frontend.world.search"), split.leftX + searchInset,
                split.top + 5, Math.max(1, split.leftWidth - searchInset * 2), MUTED);
        if (usesSelectionDetails(screen.width, screen.height)) {
            ScreenRectangle details = selectionDetailsBounds(screen.width, screen.height, false, 4);
            graphics.enableScissor(details.left(), details.top(), details.right(), details.bottom());
            try {
                drawWorldDetailsContents(graphics, screen);
            } finally {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Shows name, mode and version of the selected world in rows 22 pixels apart (20 when
     * compact), starting 32 below the heading, then wraps the summary info underneath. With no
     * list or no selection, only a placeholder is drawn.
     */
    private static void drawWorldDetailsContents(GuiGraphicsExtractor graphics, Screen screen) {
        Split split = split(screen.width, screen.height);
        boolean compact = isCompactViewport(screen.width, screen.height);
        int inset = compact ? 8 : 20;
        int x = split.rightX + inset;
        int y = split.top + (compact ? 8 : 20);
        int textWidth = Math.max(1, split.rightWidth - inset * 2);
        drawHeading(graphics, Component.translatable("screen.b7_survival.frontend.world.details"), x, y, textWidth);
        WorldSelectionList list = first(screen.children(), WorldSelectionList.class);
        WorldSelectionList.WorldListEntry selected = list == null ? null
                : (WorldSelectionList.WorldListEntry) list.getSelectedOpt().orElse(null);
        if (selected == null) {
            graphics.textWithWordWrap(Minecraft.getInstance().font,
                    Component.translatable("screen.b7_survival.frontend.world.none"), x, y + 34, textWidth, MUTED);
            return;
        }
        LevelSummary summary = selected.getLevelSummary();
        int metaY = y + 32;
        int rowGap = compact ? 20 : 22;
        drawDetailLine(graphics, x, metaY, Component.translatable("screen.b7_survival.frontend.world.name"),
                Component.literal(summary.getLevelName()), textWidth);
        drawDetailLine(graphics, x, metaY + rowGap, Component.translatable("screen.b7_survival.frontend.world.mode"),
                summary.getGameMode().getLongDisplayName(), textWidth);
        drawDetailLine(graphics, x, metaY + rowGap * 2, Component.translatable("screen.b7_survival.frontend.world.version"),
                summary.getWorldVersionName(), textWidth);
        graphics.textWithWordWrap(Minecraft.getInstance().font, summary.getInfo(), x, metaY + 6 + rowGap * 3,
                textWidth, MUTED);
    }

    private static void drawServerDetails(GuiGraphicsExtractor graphics, Screen screen) {
        // Skipped entirely without a details column. The clip comes from the same utility count
        // the layout used.
        if (!usesSelectionDetails(screen.width, screen.height)) return;
        AbstractButton select = firstButton(screen.children(), "selectServer.select");
        int utilityCount = buttons(screen.children(), button -> button != select).size();
        ScreenRectangle details = selectionDetailsBounds(screen.width, screen.height, true, utilityCount);
        graphics.enableScissor(details.left(), details.top(), details.right(), details.bottom());
        try {
            drawServerDetailsContents(graphics, screen);
        } finally {
            graphics.disableScissor();
        }
    }

    private static void drawServerDetailsContents(GuiGraphicsExtractor graphics, Screen screen) {
        Split split = split(screen.width, screen.height);
        boolean compact = isCompactViewport(screen.width, screen.height);
        int inset = compact ? 8 : 20;
        int x = split.rightX + inset;
        int y = split.top + (compact ? 8 : 20);
        int textWidth = Math.max(1, split.rightWidth - inset * 2);
        drawHeading(graphics, Component.translatable("screen.b7_survival.frontend.server.details"), x, y, textWidth);
        ServerSelectionList list = first(screen.children(), ServerSelectionList.class);
        // Only online server entries have details. No list, no selection or any other kind of
        // entry shows the placeholder.
        if (!((list == null ? null : list.getSelected()) instanceof ServerSelectionList.OnlineServerEntry entry)) {
            graphics.textWithWordWrap(Minecraft.getInstance().font,
                    Component.translatable("screen.b7_survival.frontend.server.none"), x, y + 34, textWidth, MUTED);
            return;
        }
        ServerData server = entry.getServerData();
        int metaY = y + 32;
        int rowGap = compact ? 20 : 22;
        drawDetailLine(graphics, x, metaY, Component.translatable("screen.b7_survival.frontend.server.name"),
                Component.literal(server.name), textWidth);
        drawDetailLine(graphics, x, metaY + rowGap, Component.translatable("screen.b7_survival.frontend.server.address"),
                Component.literal(server.ip), textWidth);
        drawDetailLine(graphics, x, metaY + rowGap * 2, Component.translatable("screen.b7_survival.frontend.server.version"),
                server.version, textWidth);
        // A negative ping is shown as a dash instead of milliseconds.
        drawDetailLine(graphics, x, metaY + rowGap * 3, Component.translatable("screen.b7_survival.frontend.server.latency"),
                server.ping < 0L ? Component.literal("—") : Component.translatable(
                "screen.b7_survival.frontend.server.milliseconds", server.ping), textWidth);
        graphics.textWithWordWrap(Minecraft.getInstance().font, server.motd, x, metaY + 6 + rowGap * 4,
                textWidth, MUTED);
    }

    /** Clip bounds of the details column; wrapped content must not escape onto the selection canvas. */
    static ScreenRectangle selectionDetailsBounds(int width, int height, boolean multiplayer, int utilityCount) {
        // The clip ends 4 pixels above the utility grid, so wrapped text never reaches the
        // buttons. At 854x480 world selection it is (549, 68, 260, 283). Without a details column
        // an empty rectangle is returned.
        Split split = split(width, height);
        boolean compact = isCompactViewport(width, height);
        int inset = compact ? 8 : 20;
        int top = split.top + (compact ? 8 : 20);
        int bottom = multiplayer ? selectionFooter(width, height, utilityCount).gridTop - 4
                : worldSelectionFooter(width, height).gridTop - 4;
        if (!usesSelectionDetails(width, height)) return new ScreenRectangle(split.leftX, top, 0, 0);
        return new ScreenRectangle(split.rightX + inset, top, Math.max(1, split.rightWidth - inset * 2),
                Math.max(0, bottom - top));
    }

    static ScreenRectangle selectionSearchBounds(int width, int height) {
        // At 854x480 the search box is (33, 68, 472, 24).
        Split split = split(width, height);
        boolean compact = isCompactViewport(width, height);
        int inset = compact ? 6 : 8;
        return new ScreenRectangle(split.leftX + inset, split.top + (compact ? 24 : 20),
                Math.max(1, split.leftWidth - inset * 2), compact ? 20 : 24);
    }

    /** Bounds of the world or server list inside the left column. */
    static ScreenRectangle selectionListBounds(int width, int height, boolean multiplayer, int utilityCount) {
        // World lists start below the search box, server lists at the column top. With details,
        // the world list ends 6 above Create, which shares the left column, and the server list
        // runs to the column bottom. Without details, both end 6 above the utility grid. At
        // 854x480 the world list is (33, 100, 472, 310).
        Split split = split(width, height);
        boolean compact = isCompactViewport(width, height);
        int inset = compact ? 6 : 8;
        int top = multiplayer ? split.top + inset
                : selectionSearchBounds(width, height).bottom() + (compact ? 4 : 8);
        SelectionFooter footer = multiplayer ? selectionFooter(width, height, utilityCount)
                : worldSelectionFooter(width, height);
        int bottom = usesSelectionDetails(width, height)
                ? (multiplayer ? split.top + split.contentHeight - inset : footer.primaryY - 6)
                : footer.gridTop - 6;
        return new ScreenRectangle(split.leftX + inset, top, Math.max(1, split.leftWidth - inset * 2),
                Math.max(1, bottom - top));
    }

    /** Row width inside a selection list, leaving room for the insets and the scrollbar. */
    public static int selectionRowWidth(int listWidth, int horizontalInset) {
        // A 472-wide list with inset 8 gives 432-pixel rows; never below 1.
        return Math.max(1, listWidth - horizontalInset * 4 - 8);
    }

    /** Text width inside a world entry row, after the icon and padding. */
    public static int worldEntryTextWidth(int rowWidth) {
        // Reserves 37 pixels for the icon and its padding; never below 1.
        return Math.max(1, rowWidth - 37);
    }

    private static void drawCreateWorldCopy(GuiGraphicsExtractor graphics, Screen screen) {
        // Copy is drawn only in the rail layout. The step text key ends in the 1-based index of
        // the active tab.
        if (!usesCreateWorldRail(screen.width, screen.height)) return;
        CreateComposition composition = createComposition(screen.width, screen.height);
        int railX = composition.railX + 18;
        int contentX = composition.contentX + 22;
        drawHeading(graphics, Component.translatable("screen.b7_survival.frontend.create.steps"), railX, composition.top + 16,
                Math.max(1, composition.railWidth - 36));
        Tab tab = null;
        if (screen instanceof CreateWorldScreenAccessor accessor) {
            tab = accessor.dtcSurvival$getTabManager().getCurrentTab();
        }
        // The active tab's own title heads the content column.
        drawHeading(graphics, tab == null ? screen.getTitle() : tab.getTabTitle(), contentX,
                composition.top + 16, Math.max(1, composition.contentWidth - 44));
        int current = currentTabIndex(screen, tab);
        graphics.textWithWordWrap(Minecraft.getInstance().font, Component.translatable(
                "screen.b7_survival.frontend.create.step." + current), contentX, composition.top + 39,
                Math.max(1, composition.contentWidth - 44), MUTED);
    }

    private static int currentTabIndex(Screen screen, Tab currentTab) {
        // Falls back to step 1 when there is no tab bar, no current tab, or the tab is not in the
        // bar.
        TabNavigationBar tabs = first(screen.children(), TabNavigationBar.class);
        if (tabs == null || currentTab == null) return 1;
        int index = tabs.getTabs().indexOf(currentTab);
        return index < 0 ? 1 : index + 1;
    }

    private static void drawDialogAccent(GuiGraphicsExtractor graphics, Screen screen) {}

    private static void drawHeading(GuiGraphicsExtractor graphics, Component text, int x, int y) {
        drawHeading(graphics, text, x, y, 240);
    }

    private static void drawHeading(GuiGraphicsExtractor graphics, Component text, int x, int y, int width) {
        // The underline sits 16 pixels below the text's top. Its width follows the raw, unstyled
        // text, held to 24..240 and never wider than the allowed width.
        Font font = Minecraft.getInstance().font;
        DtcFrontendTypography.drawFittedText(graphics, font, DtcFrontendTypography.heading(text),
                x, y, Math.max(1, width), TEXT);
        graphics.fill(x, y + 16, x + Math.min(Math.max(1, width), Math.max(24, Math.min(240, font.width(text)))), y + 18, SIGNAL);
    }

    private static void drawDetailLine(GuiGraphicsExtractor graphics, int x, int y, Component label, Component value) {
        drawDetailLine(graphics, x, y, label, value, 240);
    }

    private static void drawDetailLine(GuiGraphicsExtractor graphics, int x, int y, Component label,
            Component value, int width) {
        // The label is drawn in the muted tone with its value 11 pixels below; both are fitted to
        // the width.
        Font font = Minecraft.getInstance().font;
        DtcFrontendTypography.drawFittedText(graphics, font, label, x, y, Math.max(1, width), MUTED);
        DtcFrontendTypography.drawFittedText(graphics, font, value, x, y + 11, Math.max(1, width), TEXT);
    }

    private static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean accented) {
        // Glass panels while the world still shows behind the menu, material panels otherwise.
        if (PostApocalypticUiTheme.showsWorldStill()) {
            PostApocalypticUiTheme.drawGlassPanel(graphics, x, y, width, height, accented);
        } else {
            PostApocalypticUiTheme.drawMaterialPanel(graphics, x, y, width, height, accented);
        }
    }

    private static Split split(int width, int height) {
        return splitForViewport(width, height);
    }

    static Split splitForViewport(int width, int height) {
        // The outer inset scales with width (6..10 compact, 20..34 otherwise) but never exceeds
        // about a quarter of it. With details, a gutter of up to 16 separates the columns, and the
        // right column takes 40 percent of the rest, capped at 300. At 854x480 this gives
        // Split(25, 529, 48, 488, 300, 408).
        boolean compact = isCompactViewport(width, height);
        int maximumOuterInset = Math.max(0, (width - 3) / 4);
        int outerInset = Math.min(compact ? Mth.clamp(width / 40, 6, 10) : Mth.clamp(width / 34, 20, 34),
                maximumOuterInset);
        boolean twoColumnDetails = usesSelectionDetails(width, height);
        int columnGutter = twoColumnDetails ? Math.min(16, Math.max(1, width / 12)) : 0;
        int availableWidth = Math.max(2, width - outerInset * 2 - columnGutter);
        int rightWidth = twoColumnDetails ? Math.min(300, availableWidth * 40 / 100) : 0;
        int usableWidth = Math.max(1, availableWidth - rightWidth);
        // The compact top is an eighth of the height held to 24..32, so 270 tall gives 32. Content
        // then runs to 6 pixels above the bottom, or 24 in the wide layout.
        int top = compact ? Mth.clamp(height / 8, 24, 32) : 48;
        int contentHeight = Math.max(1, height - top - (compact ? 6 : 24));
        return new Split(outerInset, outerInset + usableWidth + columnGutter, top, usableWidth, rightWidth, contentHeight);
    }

    /** Whether the viewport is large enough for a separate details column. */
    static boolean usesSelectionDetails(int width, int height) {
        // Stricter than the compact breakpoint: 600x400 is not compact but still gets a single
        // column.
        return width >= 620 && height >= 330;
    }

    private static CreateComposition createComposition(int width, int height) {
        return createCompositionForViewport(width, height);
    }

    static CreateComposition createCompositionForViewport(int width, int height) {
        // railMaximum keeps at least 240 pixels (132 when compact) for content whenever the screen
        // allows. The rail prefers 24 percent of the width within 188..246. At 854x480: inset 22,
        // gutter 14, rail 204, and content at x 240, 592 wide and 372 tall.
        boolean compact = isCompactViewport(width, height);
        int maximumOuterInset = Math.max(0, (width - 3) / 4);
        int outerInset = Math.min(compact ? Mth.clamp(width / 40, 6, 10) : Mth.clamp(width / 38, 18, 28),
                maximumOuterInset);
        int gutter = Math.min(compact ? 8 : 14, Math.max(1, width / 12));
        int available = Math.max(2, width - outerInset * 2 - gutter);
        int railMaximum = Math.max(1, available - Math.min(compact ? 132 : 240, available - 1));
        int railWidth = boundedSize(width * 24 / 100, compact ? 104 : 188, Math.min(246, railMaximum));
        int top = compact ? Mth.clamp(height / 8, 24, 32) : 48;
        int contentHeight = Math.max(1, height - top - (compact ? 36 : 60));
        return new CreateComposition(outerInset, outerInset + railWidth + gutter, top, railWidth,
                Math.max(1, available - railWidth), contentHeight);
    }

    /** World settings also require a readable content column, not just a rail; otherwise section text collides with controls. */
    static boolean usesCreateWorldRail(int width, int height) {
        CreateComposition composition = createCompositionForViewport(width, height);
        // Compact screens never use the rail. The subtractions mirror the tab-area insets in
        // arrangeCreateWorld.
        return !isCompactViewport(width, height)
                && composition.contentWidth - 36 >= 310 && composition.contentHeight - 70 >= 140;
    }

    static ActionMenuComposition optionsComposition(int width, int height) {
        // Defaults assume 12 option widgets and a Done button.
        return optionsComposition(width, height, 12, true);
    }

    static ActionMenuComposition optionsComposition(int width, int height, int widgetCount, boolean hasDone) {
        return actionMenuComposition(width, height, widgetCount, false, hasDone, false);
    }

    static ActionMenuComposition pauseComposition(int width, int height) {
        // Defaults assume 7 grid buttons plus both the hero row and the quit footer.
        return pauseComposition(width, height, 7, true, true);
    }

    private static ActionMenuComposition pauseComposition(int width, int height, List<? extends GuiEventListener> listeners) {
        // Counts every button except return-to-game and quit, matching the regular list in
        // arrangePauseWidgets, so background and layout agree.
        AbstractButton returnToGame = firstButton(listeners, "menu.returnToGame", "menu.game");
        AbstractButton quit = firstButton(listeners, "menu.returnToMenu", "disconnect", "quit");
        int count = 0;
        for (GuiEventListener listener : listeners) {
            if (listener instanceof AbstractButton button && button != returnToGame && button != quit) count++;
        }
        return pauseComposition(width, height, count, returnToGame != null, quit != null);
    }

    static ActionMenuComposition pauseComposition(int width, int height, int widgetCount,
            boolean hasReturnToGame, boolean hasQuit) {
        return actionMenuComposition(width, height, widgetCount, hasReturnToGame, hasQuit, true);
    }

    private static ActionMenuComposition actionMenuComposition(int screenWidth, int screenHeight, int widgetCount,
            boolean hasHero, boolean hasFooter, boolean narrowMenu) {
        // Card height is the fixed parts plus full-height rows, capped to the screen minus
        // padding; when capped, the rows shrink to share what is left. At 854x480, options with 12
        // widgets and Done give a 560-wide card: fixed 113, six rows of 26, height 269, placed at
        // (147, 105).
        boolean compact = isCompactViewport(screenWidth, screenHeight);
        int outerPadding = compact ? 8 : 18;
        int inset = compact ? 8 : 12;
        int gap = compact ? 3 : 5;
        int menuWidth = Math.min(narrowMenu ? 340 : 560,
                Math.max(1, screenWidth - outerPadding * 2));
        int headerHeight = compact ? 24 : 28;
        int heroHeight = hasHero ? (compact ? 24 : 28) : 0;
        int footerHeight = hasFooter ? (compact ? 22 : 26) : 0;
        // Rows are widget pairs rounded up, so 7 widgets make 4 rows.
        int rows = (Math.max(0, widgetCount) + 1) / 2;
        int rowHeight = compact ? 22 : 26;
        int fixedHeight = inset * 2 + headerHeight + heroHeight
                + (heroHeight > 0 ? gap : 0) + footerHeight + (hasFooter ? gap * 2 : 0)
                + Math.max(0, rows - 1) * gap;
        // Compact example at 480x200, pause with 7 grid buttons, hero and quit: fixed 104 and
        // wanted 192, capped at 184, so the four rows get 20 pixels instead of 22.
        int menuHeight = Math.min(Math.max(1, screenHeight - outerPadding * 2),
                fixedHeight + rows * rowHeight);
        int actualRowHeight = rows == 0 ? rowHeight
                : Math.max(1, Math.min(rowHeight, (menuHeight - fixedHeight) / rows));
        return new ActionMenuComposition((screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2,
                menuWidth, menuHeight, inset, gap, headerHeight, heroHeight,
                footerHeight, actualRowHeight);
    }

    static SodiumChrome sodiumChrome(int screenWidth, int screenHeight) {
        // Uses its own breakpoint. Compact fills the screen; otherwise the card is centred and at
        // most 540x348. At 854x480: card at (157, 66), header and footer 28, and a rail 125 wide
        // starting at y 94 and 292 tall.
        boolean compact = screenWidth <= 605 || screenHeight <= 313;
        int width = compact ? screenWidth : Math.min(540, Math.max(1, screenWidth - 16));
        int height = compact ? screenHeight : Math.min(348, Math.max(1, screenHeight - 12));
        int x = Math.max(0, (screenWidth - width) / 2);
        int y = Math.max(0, (screenHeight - height) / 2);
        int headerHeight = Math.min(28, Math.max(0, height / 5));
        int footerHeight = Math.min(28, Math.max(0, height / 5));
        int railWidth = Math.min(125, Math.max(1, width / 3));
        return new SodiumChrome(x, y, Math.max(1, width), Math.max(1, height),
                x, y + headerHeight, railWidth,
                Math.max(1, height - headerHeight - footerHeight), compact);
    }

    /** Clamps the preferred size between minimum and maximum; 0 when there is no room at all. */
    private static int boundedSize(int preferred, int minimum, int maximum) {
        // When the minimum exceeds the maximum, the maximum wins. (136, 176, 348) gives 176, and
        // (300, 176, 150) gives 150.
        return maximum <= 0 ? 0 : Mth.clamp(preferred, Math.min(minimum, maximum), maximum);
    }

    private static void arrangeUtilityGrid(List<? extends GuiEventListener> listeners, int x, int y,
            int width, int columns, List<String> keys) {
        List<AbstractButton> utilities = new ArrayList<>();
        for (String key : keys) {
            AbstractButton button = firstButton(listeners, key);
            if (button != null && !utilities.contains(button)) utilities.add(button);
        }
        if (utilities.isEmpty()) return;
        int actualColumns = Math.max(1, Math.min(columns, utilities.size()));
        int gap = Math.min(5, Math.max(0, width / Math.max(2, actualColumns * 3)));
        int buttonWidth = Math.max(1, (Math.max(actualColumns, width) - gap * (actualColumns - 1)) / actualColumns);
        for (int index = 0; index < utilities.size(); index++) {
            int column = index % actualColumns;
            int row = index / actualColumns;
            utilities.get(index).setRectangle(buttonWidth, 23, x + column * (buttonWidth + gap), y + row * 28);
        }
    }

    private static void hideVanillaTitleWidget(Screen screen) {
        // Matched by text equal to the screen title, so any plain-text widget with the same text
        // is hidden as well.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof StringWidget text && text.getMessage().getString()
                    .equals(screen.getTitle().getString())) {
                text.visible = false;
            }
        }
    }

    private static void moveTitleOffCanvas(Screen screen) {
        // Moved far outside the screen rather than hidden, using the same text match as
        // hideVanillaTitleWidget.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof StringWidget text && text.getMessage().getString()
                    .equals(screen.getTitle().getString())) text.setPosition(-10_000, -10_000);
        }
    }

    private static AbstractWidget hoveredOrFocused(Screen screen, int mouseX, int mouseY) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.isMouseOver(mouseX, mouseY)) return widget;
        }
        return screen.getFocused() instanceof AbstractWidget widget ? widget : null;
    }

    private static String actionName(AbstractButton button) {
        // Maps the key, or the lowercased text of a literal message, to an action by substring,
        // tested in this order. The first match wins, so a key containing both singleplayer and
        // option resolves to singleplayer. Anything unmatched becomes continue.
        String key = translationKey(button);
        if (key.contains("singleplayer") || key.contains("singlePlayer")
                || key.equals("menu.play")) return "singleplayer";
        if (key.contains("multiplayer")) return "multiplayer";
        if (key.contains("online") || key.contains("realms")) return "online";
        if (key.contains("mod")) return "mods";
        if (key.contains("option")) return "options";
        if (key.contains("quit")) return "quit";
        return "continue";
    }

    private static AbstractButton findAction(List<AbstractButton> buttons, String action) {
        // The diagnostic button is excluded even when its text also maps to the requested action.
        for (AbstractButton button : buttons) {
            if (action.equals(actionName(button)) && button != findDiagnosticButton(buttons)) return button;
        }
        return null;
    }

    private static AbstractButton findDiagnosticButton(List<AbstractButton> buttons) {
        // Recognised only by its visible text, lowercased, containing one of three phrases.
        for (AbstractButton button : buttons) {
            String text = button.getMessage().getString().toLowerCase(Locale.ROOT);
            if (text.contains("test world") || text.contains("testwelt") || text.contains("qa world")) return button;
        }
        return null;
    }

    private static void drawActionIcon(GuiGraphicsExtractor graphics, ScreenRectangle icon, String action, int color) {
        DtcTitleIcon titleIcon = DtcTitleIcon.forAction(action);
        if (titleIcon != null) titleIcon.draw(graphics, icon, color);
    }

    private static String translationKey(AbstractWidget widget) {
        // Literal messages fall back to their lowercased text, so isKey and actionName can match
        // plain labels too.
        if (widget.getMessage().getContents() instanceof TranslatableContents translatable) return translatable.getKey();
        return widget.getMessage().getString().toLowerCase(Locale.ROOT);
    }

    private static boolean isKey(AbstractWidget widget, String... keys) {
        String actual = translationKey(widget);
        // Containment is enough, so a short key such as quit matches any longer key that contains
        // it.
        for (String key : keys) if (actual.equals(key) || actual.contains(key)) return true;
        return false;
    }

    private static AbstractButton firstButton(List<? extends GuiEventListener> listeners, String... keys) {
        // Returns the first button in listener order whose key matches any of the given keys, or
        // null.
        for (GuiEventListener listener : listeners) {
            if (listener instanceof AbstractButton button && isKey(button, keys)) return button;
        }
        return null;
    }

    private static <T> T first(List<? extends GuiEventListener> listeners, Class<T> type) {
        // Returns the first listener of the type in listener order, or null.
        for (GuiEventListener listener : listeners) if (type.isInstance(listener)) return type.cast(listener);
        return null;
    }

    private static List<AbstractButton> buttons(List<? extends GuiEventListener> listeners,
                                                Predicate<AbstractButton> predicate) {
        // Keeps listener order; callers sort when position matters.
        List<AbstractButton> matches = new ArrayList<>();
        for (GuiEventListener listener : listeners) {
            if (listener instanceof AbstractButton button && predicate.test(button)) matches.add(button);
        }
        return matches;
    }

    /**
     * Two-column geometry for the selection screens. rightWidth is 0 and rightX is just past the
     * left column when there is no details column.
     */
    record Split(int leftX, int rightX, int top, int leftWidth, int rightWidth, int contentHeight) {}

    record CreateComposition(int railX, int contentX, int top, int railWidth, int contentWidth, int contentHeight) {}

    /**
     * contentHeight is the whole card height, covering header, hero, grid and footer.
     */
    record ActionMenuComposition(int x, int top, int width, int contentHeight, int inset, int gap,
            int headerHeight, int heroHeight, int footerHeight, int rowHeight) {
        int innerX() { return x + inset; }
        int innerWidth() { return Math.max(1, width - inset * 2); }
        /**
         * The grid starts below the header, plus the hero row and one gap when a hero exists.
         */
        int bodyY() { return top + inset + headerHeight + heroHeight + (heroHeight > 0 ? gap : 0); }
        /**
         * The footer sits inset pixels above the card bottom. With no footer, this is simply the
         * inner bottom.
         */
        int footerY() { return top + contentHeight - inset - footerHeight; }

        ScreenRectangle cell(int index, boolean spanTwo) {
            // The right column gets the leftover pixel. With inner width 536 and gap 5, the left
            // column is 265 wide, and the right starts 270 in and is 266 wide. spanTwo only widens
            // a left-column cell, to the full inner width.
            int columnWidth = (innerWidth() - gap) / 2;
            int column = index % 2;
            int x = innerX() + (column == 1 ? columnWidth + gap : 0);
            int width = column == 0 && spanTwo ? innerWidth()
                    : column == 1 ? innerWidth() - columnWidth - gap : columnWidth;
            return new ScreenRectangle(x, bodyY() + index / 2 * (rowHeight + gap), width, rowHeight);
        }
    }

    record SelectionFooter(int gridTop, int rowHeight, int gap, int columns, int primaryY, int primaryHeight) {}

    record SodiumChrome(int rootX, int rootY, int rootWidth, int rootHeight, int railX,
                        int railY, int railWidth, int railHeight, boolean compact) {}

    record TitleMenu(int top, int primaryHeight, int rowHeight, int gap, int quitGap,
                     int utilityTop, int utilitySize, int utilityGap) {
        int bottom(int secondaryCount, boolean hasQuit) {
            int bottom = top + primaryHeight + secondaryCount * (gap + rowHeight);
            return hasQuit ? bottom + quitGap + rowHeight : bottom;
        }
    }
}
