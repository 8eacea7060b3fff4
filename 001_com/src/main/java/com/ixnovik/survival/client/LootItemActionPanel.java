/*
 * Draws a floating action panel on approved loot container screens, showing the selected usable
 * item and the key that uses it. render runs only when the event's screen is the one Minecraft is
 * showing, the player's open menu is that screen's menu, the menu is an approved loot menu and
 * bulk readiness holds. layout gathers obstacles from the recovery backpack screen, registered
 * occupied rectangles and visible widgets, then asks LootActionPanelLayout.fit to place the panel
 * around the container image. The chosen presentation selects drawHorizontal or drawVertical,
 * which share drawFrame, drawKeycap, drawCenteredFitted and ellipsize. When nothing usable is
 * selected, both variants draw a prompt instead of the item.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.api.InventoryBulkReadinessApi;
import com.ixnovik.survival.api.LootActionGeometryApi;
import com.ixnovik.survival.inventory.SelectedItemUseMenus;
import com.ixnovik.survival.network.SelectedItemActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

final class LootItemActionPanel {
    /**
     * Colours are packed ARGB values, as fill and text expect.
     */
    private static final int PANEL = 0xF20D0C0B;
    private static final int PANEL_INNER = 0xE91B1A17;
    private static final int BORDER = 0xFF5A5650;
    private static final int EDGE = 0xFFE2DACA;
    private static final int KEY_FACE = 0xFF201E1A;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;

    private LootItemActionPanel() {}

    static void render(ScreenEvent.Render.Foreground event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Any failed guard skips drawing for this frame, so a stale or unrelated screen never
        // shows the panel.
        if (minecraft.gui.screen() != screen || minecraft.player == null
            || minecraft.player.containerMenu != screen.getMenu()
            || !SelectedItemUseMenus.isApprovedLootMenu(screen.getMenu())
            || !InventoryBulkReadinessApi.isReady(screen)) return;
        LootActionPanelLayout layout = layout(screen);
        // fit can return null when there is no room; then no panel is drawn.
        if (layout == null) return;
        SelectedItemSelection.Reference reference = LootItemSelection.current(screen);
        // A selection that does not support the USE action falls back to EMPTY, so the panel shows
        // the select prompt rather than an item it cannot use.
        ItemStack stack = reference != null
            && DtcCharacterScreen.supports(reference.stack(), SelectedItemActionPayload.Action.USE)
            ? reference.stack()
            : ItemStack.EMPTY;
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        // The pop sits in finally so the pose stack stays balanced even if a draw call throws.
        graphics.pose().pushMatrix();
        try {
            if (layout.presentation() == LootActionPanelLayout.Presentation.VERTICAL) {
                drawVertical(event.getGuiGraphics(), minecraft.font, stack, layout);
            } else {
                drawHorizontal(event.getGuiGraphics(), minecraft.font, stack, layout);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * The host area is the container image in screen coordinates, and fit gets the full screen
     * size plus every obstacle to keep the panel away from.
     */
    private static LootActionPanelLayout layout(AbstractContainerScreen<?> screen) {
        LootActionPanelLayout.Area host = new LootActionPanelLayout.Area(
            screen.getLeftPos(),
            screen.getTopPos(),
            screen.getImageWidth(),
            screen.getImageHeight()
        );
        ArrayList<LootActionPanelLayout.Area> obstacles = new ArrayList<>();
        if (screen instanceof RecoveryBackpackScreen recoveryBackpack) {
            recoveryBackpack.appendLootActionObstacles(obstacles);
        }
        // An empty Optional means no extra occupied rectangles.
        for (LootActionGeometryApi.Rect rectangle: LootActionGeometryApi.occupied(screen).orElse(List.of())) {
            obstacles.add(new LootActionPanelLayout.Area(
                rectangle.x(),
                rectangle.y(),
                rectangle.width(),
                rectangle.height()
            ));
        }
        for (GuiEventListener child: screen.children()) {
            // Only visible widgets with positive width and height count; hidden or zero-sized
            // widgets are not obstacles.
            if (child instanceof AbstractWidget widget && widget.visible
                && widget.getWidth() > 0 && widget.getHeight() > 0) {
                obstacles.add(new LootActionPanelLayout.Area(
                    widget.getX(),
                    widget.getY(),
                    widget.getWidth(),
                    widget.getHeight()
                ));
            }
        }
        return LootActionPanelLayout.fit(
            screen.width,
            screen.height,
            host,
            obstacles
        );
    }

    /**
     * Item row on top, with the icon at (x+7, y+6) and the name starting at x+29; keycap row
     * below. The action label starts at keyX+25 = x+54 and gets width-59, so its right edge lands
     * at x+width-5, matching the inner panel.
     */
    private static void drawHorizontal(
        GuiGraphicsExtractor graphics,
        Font font,
        ItemStack stack,
        LootActionPanelLayout layout
    ) {
        int x = layout.x();
        int y = layout.y();
        int width = layout.width();
        int height = layout.height();
        drawFrame(graphics, x, y, width, height);
        // With no item, two lines of prompt text are drawn with a 9-pixel inset on each side
        // (width-18), and nothing else.
        if (stack.isEmpty()) {
            DtcFrontendTypography.drawFittedText(
                graphics,
                font,
                Component.translatable("screen.b7_survival.loot_action.title"),
                x + 9,
                y + 8,
                width - 18,
                TEXT
            );
            DtcFrontendTypography.drawFittedText(
                graphics,
                font,
                Component.translatable("screen.b7_survival.loot_action.select"),
                x + 9,
                y + 27,
                width - 18,
                MUTED
            );
            return;
        }
        // The inner panel sits behind the keycap row, inset 5 pixels from the right and bottom
        // edges.
        graphics.fill(x + 27, y + 24, x + width - 5, y + height - 5, PANEL_INNER);
        graphics.item(stack, x + 7, y + 6);
        graphics.itemDecorations(font, stack, x + 7, y + 6);
        DtcFrontendTypography.drawFittedText(
            graphics,
            font,
            ellipsize(font, stack.getHoverName(), Math.max(12, width - 40)),
            x + 29,
            y + 7,
            width - 35,
            TEXT
        );
        int keyX = x + 29;
        int keyY = y + 26;
        drawKeycap(graphics, font, keyX, keyY, 19, 16);
        DtcFrontendTypography.drawFittedText(
            graphics,
            font,
            Component.translatable(DtcCharacterScreen.useTranslation(stack)),
            keyX + 25,
            keyY + 3,
            width - 59,
            MUTED
        );
    }

    /**
     * A centred column: the title is always at the top, then the item, an optional name, the
     * keycap and the action label, all centred horizontally within a 4-pixel inset.
     */
    private static void drawVertical(
        GuiGraphicsExtractor graphics,
        Font font,
        ItemStack stack,
        LootActionPanelLayout layout
    ) {
        int x = layout.x();
        int y = layout.y();
        int width = layout.width();
        drawFrame(graphics, x, y, width, layout.height());
        drawCenteredFitted(
            graphics,
            font,
            Component.translatable("screen.b7_survival.loot_action.title"),
            x + 4,
            y + 6,
            width - 8,
            TEXT
        );
        if (stack.isEmpty()) {
            drawCenteredFitted(
                graphics,
                font,
                Component.translatable("screen.b7_survival.loot_action.select_short"),
                x + 4,
                y + 42,
                width - 8,
                MUTED
            );
            return;
        }
        // Centres the 16-pixel icon; for width 48, itemX = x + 16.
        int itemX = x + (width - 16) / 2;
        graphics.item(stack, itemX, y + 20);
        graphics.itemDecorations(font, stack, itemX, y + 20);
        // Below 64 pixels wide the name is skipped, leaving only the icon, key and action.
        if (width >= 64) {
            drawCenteredFitted(
                graphics,
                font,
                ellipsize(font, stack.getHoverName(), width - 8),
                x + 4,
                y + 39,
                width - 8,
                TEXT
            );
        }
        drawKeycap(graphics, font, x + (width - 22) / 2, y + 53, 22, 17);
        drawCenteredFitted(
            graphics,
            font,
            Component.translatable(DtcCharacterScreen.useTranslation(stack)),
            x + 4,
            y + 75,
            width - 8,
            TEXT
        );
    }

    /**
     * The EDGE fill followed by a KEY_FACE fill inset by 2 gives a 2-pixel border. The key name is
     * centred with 4 pixels of padding, so a 19-wide keycap leaves 11 pixels and a longer name is
     * scaled down.
     */
    private static void drawKeycap(
        GuiGraphicsExtractor graphics,
        Font font,
        int x,
        int y,
        int width,
        int height
    ) {
        Component key = SelectedItemActionControls.useKeyName();
        graphics.fill(x, y, x + width, y + height, EDGE);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, KEY_FACE);
        drawCenteredFitted(graphics, font, key, x + 4, y + 4, width - 8, TEXT);
    }

    /**
     * Shrinks the text uniformly so it fits maxWidth, never enlarging it, then centres it
     * horizontally and vertically within a 9-pixel line. Example: text 40 wide with maxWidth 20
     * gives scale 0.5, fittedWidth 20, no horizontal offset, and top = y + 2.25.
     */
    private static void drawCenteredFitted(
        GuiGraphicsExtractor graphics,
        Font font,
        Component text,
        int x,
        int y,
        int maxWidth,
        int color
    ) {
        // A zero or negative width draws nothing instead of producing a zero or negative scale.
        if (maxWidth <= 0) return;
        // The floor of 1 avoids dividing by zero for empty text.
        int textWidth = Math.max(1, font.width(text));
        float scale = Math.min(1.0F, (float) maxWidth / textWidth);
        float fittedWidth = textWidth * scale;
        float top = y + (9.0F - 9.0F * scale) * 0.5F;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + (maxWidth - fittedWidth) * 0.5F, top);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    /**
     * Returns the name unchanged when it fits. Otherwise it keeps the longest plain prefix that
     * leaves room for the ellipsis; the result is a literal built from getString, so the name's
     * styling is dropped.
     */
    private static Component ellipsize(Font font, Component name, int width) {
        if (font.width(name) <= width) return name;
        String ellipsis = "…";
        // At least 1 pixel is requested even when the ellipsis alone is wider than the limit.
        int available = Math.max(1, width - font.width(ellipsis));
        return Component.literal(font.plainSubstrByWidth(name.getString(), available) + ellipsis);
    }

    /**
     * A 1-pixel BORDER outline around a PANEL fill, plus a 2-pixel EDGE bar down the left side,
     * inset 3 pixels from the top and bottom.
     */
    private static void drawFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL);
        graphics.fill(x + 3, y + 3, x + 5, y + height - 3, EDGE);
    }
}
