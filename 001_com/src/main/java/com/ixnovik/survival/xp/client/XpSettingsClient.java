/*
 * Adds a World Settings entry to three vanilla screens and keeps per-screen draft settings for
 * world creation. On the title screen the button opens a fresh CreateWorldScreen and, if that
 * screen is shown, opens the settings editor on top of it. On the create-world screen a footer
 * button opens the editor, and placeCreateSettings then re-lays the create, settings and cancel
 * buttons as one row. On an in-game pause menu the button opens XpSettingsScreen, and a registered
 * payload handler forwards State payloads to that screen only while it is open.
 */
package com.ixnovik.survival.xp.client;

import com.ixnovik.survival.client.PostApocalypticUiLayout;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.ixnovik.survival.xp.XpSettingsNetwork;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client side of the World Settings menu.
 */
@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
public final class XpSettingsClient {
    /**
     * Prefix of every translation key used here; find also relies on it to recognise the added
     * create-screen button by its message key.
     */
    private static final String KEY = "b7_survival.world_settings.";
    /**
     * Drafts are keyed by the CreateWorldScreen instance, so each world-creation session has its
     * own draft, and an entry can be dropped once its screen is no longer strongly referenced.
     */
    private static final Map<CreateWorldScreen, WorldCreationSettings> DRAFTS = new WeakHashMap<>();

    private XpSettingsClient() {
    }

    /**
     * Screens with no stored draft get WorldCreationSettings.DEFAULT, so callers never receive
     * null for a screen that was never edited.
     */
    public static WorldCreationSettings draft(CreateWorldScreen screen) {
        return DRAFTS.getOrDefault(screen, WorldCreationSettings.DEFAULT);
    }

    static void setDraft(CreateWorldScreen screen, WorldCreationSettings settings) {
        DRAFTS.put(screen, settings);
    }

    /**
     * The editor receives the create screen and its current draft, so reopening it continues from
     * the last stored values.
     */
    private static void openEditor(CreateWorldScreen screen) {
        Minecraft.getInstance().gui.setScreen(new CreateGameSettingsScreen(screen, draft(screen)));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void addSettingsButton(ScreenEvent.Init.Post event) {
        // When B7MenueThema.ohneTitelknopf reports true for this event, no button is added to any
        // of the three screens.
        if (B7MenueThema.ohneTitelknopf(event)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = event.getScreen();
        if (screen instanceof TitleScreen title) {
            // x is the first free column right of the title rail; it only limits the width, and
            // the button itself is right-aligned 8 pixels from the edge, clamped to 1..170 pixels
            // wide.
            int x = PostApocalypticUiLayout.titleRailX(title.width)
                    + PostApocalypticUiLayout.titleRailWidth(title.width) + 8;
            int width = Math.max(1, Math.min(170, title.width - x - 8));
            event.addListener(Button.builder(
                            Component.translatable(KEY + "title"),
                            button -> {
                                CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(title));
                                // The editor is only opened if openFresh actually left a
                                // CreateWorldScreen on display; otherwise the click just opens
                                // whatever openFresh showed.
                                if (minecraft.gui.screen() instanceof CreateWorldScreen create) {
                                    openEditor(create);
                                }
                            })
                    .bounds(title.width - width - 8, 8, width, 20)
                    .tooltip(Tooltip.create(Component.translatable(KEY + "title_tip"))).build());
        } else if (screen instanceof CreateWorldScreen create) {
            event.addListener(Button.builder(Component.translatable(KEY + "create_button"),
                            button -> openEditor(create))
                    .bounds(8, create.height - 26, 110, 20)
                    .tooltip(Tooltip.create(Component.translatable(KEY + "title_tip"))).build());
            // Runs after addListener so that find can see the new settings button among the
            // screen's children.
            placeCreateSettings(create);
        } else if (screen instanceof PauseScreen pause && pause.showsPauseMenu()
                && minecraft.getConnection() != null) {
            // Placed below the lowest existing widget, or at the top if there is no room.
            int lowest = pause.children().stream()
                    .filter(AbstractWidget.class::isInstance)
                    .map(AbstractWidget.class::cast)
                    .mapToInt(widget -> widget.getY() + widget.getHeight())
                    .max().orElse(49);
            // With no widgets the default bottom of 49 puts the button at y 53; if lowest + 4
            // would push it past height - 24, it falls back to y 10.
            int y = lowest + 4 <= pause.height - 24 ? lowest + 4 : 10;
            int width = Math.min(204, pause.width - 8);
            event.addListener(Button.builder(Component.translatable(KEY + "title"),
                            button -> minecraft.gui.setScreen(new XpSettingsScreen(pause)))
                    .bounds((pause.width - width) / 2, y, width, 20).build());
        }
    }

    /**
     * Does nothing unless the screen is a CreateWorldScreen and all three footer buttons are found
     * by their translation keys.
     */
    public static void placeCreateSettings(Screen screen) {
        if (!(screen instanceof CreateWorldScreen)) {
            return;
        }
        List<? extends GuiEventListener> widgets = screen.children();
        Button create = find(widgets, "selectWorld.create");
        Button cancel = find(widgets, "gui.cancel");
        Button settings = find(widgets, KEY + "create_button");
        if (create == null || cancel == null || settings == null) {
            return;
        }

        // Keep the footer inside a safe horizontal rail and widen it to the whole
        // screen when the buttons' natural widths do not fit.
        final int safeX = 4;
        final int gap = 6;
        int left = Math.max(safeX, create.getX());
        int right = Math.min(screen.width - safeX, cancel.getRight());
        Font font = Minecraft.getInstance().font;
        int naturalCreate = font.width(create.getMessage()) + 12;
        int naturalGameRules = font.width(settings.getMessage()) + 12;
        int naturalCancel = font.width(cancel.getMessage()) + 12;
        int naturalTotal = naturalCreate + naturalGameRules + naturalCancel;
        // If the three natural widths plus two gaps do not fit between the existing create and
        // cancel edges, the row is widened to 4 pixels from each screen edge.
        if (right - left - 2 * gap < naturalTotal) {
            left = safeX;
            right = screen.width - safeX;
        }

        // Example: left 10, right 390 gives available 368; natural widths 60, 80 and 50 leave
        // extra 178, so cancel 50+44=94, settings 80+59=139 and create 368-139-94=135, and
        // 135+6+139+6+94 fills exactly 380. With a negative extra, cancel takes a quarter and
        // settings 45 percent, and create keeps the rest.
        int available = Math.max(3, right - left - 2 * gap);
        int extra = available - naturalTotal;
        int cancelWidth = extra >= 0 ? naturalCancel + extra / 4 : Math.max(1, available / 4);
        int gameRulesWidth = extra >= 0
                ? naturalGameRules + extra / 3
                : Math.max(1, available * 45 / 100);
        int createWidth = Math.max(1, available - gameRulesWidth - cancelWidth);
        int y = create.getY();
        int height = create.getHeight();
        // The order matters: settings reads create.getRight() and cancel reads
        // settings.getRight(), so each button must be placed before the next one.
        create.setRectangle(createWidth, height, left, y);
        settings.setRectangle(gameRulesWidth, height, create.getRight() + gap, y);
        cancel.setRectangle(cancelWidth, height, settings.getRight() + gap, y);
        // Tab follows the visual order, not the original widget order.
        settings.setTabOrderGroup(1);
        cancel.setTabOrderGroup(2);
    }

    /**
     * Returns the first Button whose message is a translatable component with exactly this key, or
     * null; buttons with literal text never match.
     */
    private static Button find(List<? extends GuiEventListener> widgets, String key) {
        for (GuiEventListener widget : widgets) {
            if (widget instanceof Button button
                    && button.getMessage().getContents() instanceof TranslatableContents contents
                    && key.equals(contents.getKey())) {
                return button;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        // A State payload is passed on only while an XpSettingsScreen is the current screen;
        // payloads arriving while any other screen is shown are dropped.
        event.register(XpSettingsNetwork.State.TYPE, (state, context) -> {
            if (Minecraft.getInstance().gui.screen() instanceof XpSettingsScreen screen) {
                screen.accept(state);
            }
        });
    }
}
