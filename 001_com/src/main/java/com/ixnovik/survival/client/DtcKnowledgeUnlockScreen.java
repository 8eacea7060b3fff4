/*
 * Shows, in a scrollable panel, the recipes in one knowledge series that require a given tier,
 * along with the player's points and how many each recipe still lacks. initContent sizes the
 * panel, adds the navigation and paging buttons, and builds the body. tick rebuilds the body
 * whenever the client catalog generation or the player's points for the series change. rebuildBody
 * turns each message into a BodyRow of wrapped lines at a fixed y offset, and the background pass
 * draws only the rows inside the clipped body, plus a scrollbar. Wheel, page keys, Home/End and
 * the paging buttons all scroll through scrollBy, which clamps the offset and enables or disables
 * the paging buttons.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Lists the recipes one Knowledge tier unlocks in a series, together with
 * the points each of them still needs.
 */
public final class DtcKnowledgeUnlockScreen extends DtcResponsiveScreen {
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int GOOD = 0xFF72A986;
    private static final int ACCENT = 0xFFE2DACA;
    private static final int LINE_HEIGHT = 11;

    /**
     * y is the row's offset from the top of the scrolled content, not a screen position.
     */
    private record BodyRow(int y, int height, List<FormattedCharSequence> lines,
                           ItemStack icon, int color) {
    }

    private final Screen parent;
    private final KnowledgeSeries series;
    private final KnowledgeTier tier;
    private final @Nullable Identifier focusedRecipe;
    /**
     * Set in initContent; append and every scroll or draw call read it, so the body can only be
     * built after the layout exists.
     */
    private UnlockLayout layout;
    private List<BodyRow> rows = List.of();
    /**
     * Total height of all rows, including the 6-pixel gap after each one.
     */
    private int contentHeight;
    private int scroll;
    /**
     * Sentinel values that differ from any real generation or point count until rebuildBody
     * records the current ones.
     */
    private long observedGeneration = Long.MIN_VALUE;
    private int observedPoints = -1;
    private @Nullable DtcSteelButton previous;
    private @Nullable DtcSteelButton next;

    public DtcKnowledgeUnlockScreen(Screen parent, KnowledgeSeries series, KnowledgeTier tier) {
        this(parent, series, tier, null);
    }

    public DtcKnowledgeUnlockScreen(Screen parent, KnowledgeSeries series, KnowledgeTier tier,
                                    @Nullable Identifier focusedRecipe) {
        super(Component.translatable("screen.b7_survival.unlock.title",
                Component.translatable(series.translationKey()), tier.number()));
        this.parent = Objects.requireNonNull(parent);
        this.series = Objects.requireNonNull(series);
        this.tier = Objects.requireNonNull(tier);
        this.focusedRecipe = focusedRecipe;
    }

    @Override
    protected void initContent() {
        layout = UnlockLayout.forViewport(width, height);
        addRenderableWidget(DtcSteelButton.create(Component.translatable("screen.b7_survival.tab.knowledge"),
                layout.right() - 108, layout.top() + 7, 96, 20,
                button -> minecraft.gui.setScreen(new DtcKnowledgeScreen())));
        addRenderableWidget(DtcSteelButton.create(CommonComponents.GUI_BACK,
                layout.left() + 12, layout.footerY(), 100, 20, button -> onClose()));
        previous = addRenderableWidget(DtcSteelButton.create(Component
                .translatable("screen.b7_survival.unlock.previous"), layout.right() - 220, layout.footerY(),
                100, 20, button -> scrollBy(-layout.bodyHeight() + LINE_HEIGHT)));
        next = addRenderableWidget(DtcSteelButton.create(Component
                .translatable("screen.b7_survival.unlock.next"), layout.right() - 112, layout.footerY(),
                100, 20, button -> scrollBy(layout.bodyHeight() - LINE_HEIGHT)));
        rebuildBody();
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuilds when the server sends a new catalog or the player's points in this series
        // change. The body text shows both values, so either change would otherwise leave it out
        // of date.
        if (ClientKnowledgeCatalogState.generation() != observedGeneration
                || knowledgeData().points(series) != observedPoints) {
            rebuildBody();
        }
    }

    private void rebuildBody() {
        observedGeneration = ClientKnowledgeCatalogState.generation();
        observedPoints = knowledgeData().points(series);
        List<BodyRow> values = new ArrayList<>();
        // Reset before appending, because append places each row at the running contentHeight.
        contentHeight = 0;
        ItemStack magazine = new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.get(series).get());
        append(values, magazine.getHoverName(), magazine, ACCENT);
        append(values, Component.translatable("screen.b7_survival.knowledge.series_progress",
                observedPoints, 100, KnowledgeTier.fromPoints(observedPoints).number()), ItemStack.EMPTY, GOOD);
        // Until the catalog is synchronized, only the header rows and a waiting message are shown.
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
            append(values, Component.translatable("screen.b7_survival.crafting.synchronizing"), ItemStack.EMPTY, MUTED);
        } else {
            List<KnowledgeRecipeGate> recipes = unlocksForTier(
                    ClientKnowledgeCatalogState.gates(series), series, tier);
            if (focusedRecipe != null) {
                // The key sorts false before true, so the focused recipe moves to the top. The
                // sort is stable, so the rest keep their recipe-id order.
                recipes = recipes.stream()
                        .sorted(Comparator.comparing(recipe -> !recipe.recipeId().equals(focusedRecipe)))
                        .toList();
            }
            // Null when no recipe is focused or the focused id is not part of this tier, in which
            // case the general threshold line is shown instead.
            KnowledgeRecipeGate focused = recipes.stream()
                    .filter(recipe -> recipe.recipeId().equals(focusedRecipe))
                    .findFirst().orElse(null);
            if (focused != null) {
                append(values, Component.translatable("screen.b7_survival.unlock.threshold",
                        focused.requiredPoints(), observedPoints), ItemStack.EMPTY, TEXT);
                // Zero means the threshold is reached, which selects the reached message and the
                // positive color.
                int missing = focused.missingPoints(observedPoints);
                append(values, Component.translatable(missing == 0
                                ? "screen.b7_survival.unlock.reached"
                                : "screen.b7_survival.unlock.collect",
                        missing, magazine.getHoverName()), ItemStack.EMPTY, missing == 0 ? GOOD : MUTED);
            } else {
                append(values, Component.translatable("screen.b7_survival.unlock.individual_thresholds",
                        observedPoints), ItemStack.EMPTY, TEXT);
            }
            append(values, Component.translatable("screen.b7_survival.unlock.count", recipes.size()),
                    ItemStack.EMPTY, ACCENT);
            append(values, Component.translatable("screen.b7_survival.unlock.requirements"),
                    ItemStack.EMPTY, MUTED);
            if (recipes.isEmpty()) {
                append(values, Component.translatable("screen.b7_survival.unlock.empty"), ItemStack.EMPTY, MUTED);
            }
            for (KnowledgeRecipeGate recipe : recipes) {
                ItemStack icon = RecipeItemPresentation.output(recipe);
                // Each recipe is one row of three lines (output name, points, station) with its
                // item icon, followed by one row per quality line.
                append(values, RecipeItemPresentation.outputName(recipe, icon).copy()
                        .append("\n").append(Component.translatable("screen.b7_survival.unlock.recipe_points",
                                recipe.requiredPoints(), recipe.missingPoints(observedPoints)))
                        .append("\n").append(Component.translatable("screen.b7_survival.unlock.station",
                                Component.translatable(recipe.stationTranslationKey()))), icon, TEXT);
                for (Component line : KnowledgeCraftingQualityPresentation.lines(recipe, observedPoints)) {
                    append(values, line, ItemStack.EMPTY, ACCENT);
                }
            }
        }
        rows = List.copyOf(values);
        // Re-clamps the current scroll against the new content height and refreshes the paging
        // buttons.
        scrollBy(0);
    }

    private void append(List<BodyRow> values, Component text, ItemStack icon, int color) {
        // Rows with an icon lose 24 pixels of wrap width to leave room for the item drawn at the
        // left.
        int iconWidth = icon.isEmpty() ? 0 : 24;
        List<FormattedCharSequence> lines =
                font.split(text, layout.bodyWidth() - iconWidth);
        int height = rowHeight(lines.size(), !icon.isEmpty());
        values.add(new BodyRow(contentHeight, height, lines, icon, color));
        // Adds a 6-pixel gap below every row, including the last.
        contentHeight += height + 6;
    }

    /** Recipes of this series that require {@code tier}, sorted by recipe id. */
    static List<KnowledgeRecipeGate> unlocksForTier(List<KnowledgeRecipeGate> source,
                                                    KnowledgeSeries series, KnowledgeTier tier) {
        // Keeps gates whose series and tier both match exactly; sorting by the id string makes the
        // order independent of the source list.
        return source.stream()
                .filter(gate -> gate.series() == series && gate.requiredTier() == tier)
                .sorted(Comparator.comparing(gate -> gate.recipeId().toString()))
                .toList();
    }

    static int missingManuals(KnowledgeRecipeGate gate, int currentPoints) {
        return gate.missingPoints(currentPoints);
    }

    static int missingManuals(KnowledgeTier tier, int currentPoints) {
        // Caps points to 0..100 before subtracting. For example, a minimum of 40 with 25 points
        // gives 15, and with 120 points it gives 0.
        return Math.max(0, tier.minimumPoints() - Math.clamp(currentPoints, 0, 100));
    }

    static int rowHeight(int lineCount, boolean hasIcon) {
        // An icon row is at least 16 pixels tall to fit the item; otherwise rows use 11 pixels per
        // line. One line with an icon gives 16, and three lines give 33.
        return Math.max(hasIcon ? 16 : LINE_HEIGHT, lineCount * LINE_HEIGHT);
    }

    static int clampScroll(int requested, int contentHeight, int viewportHeight) {
        // The maximum is content minus viewport, floored at zero. Content shorter than the body
        // therefore always scrolls to 0.
        return Math.clamp(requested, 0, Math.max(0, contentHeight - viewportHeight));
    }

    @Override
    protected void extractResponsiveBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PostApocalypticUiTheme.drawMaterialPanel(graphics, layout.left(), layout.top(),
                layout.width(), layout.height(), true);
        DtcFrontendTypography.drawFittedText(graphics, font, DtcFrontendTypography.heading(title),
                layout.left() + 12, layout.top() + 11, layout.width() - 132, ACCENT);
        graphics.enableScissor(layout.bodyX(), layout.bodyY(), layout.bodyX() + layout.bodyWidth(),
                layout.bodyY() + layout.bodyHeight());
        try {
            for (BodyRow row : rows) {
                int y = layout.bodyY() + row.y() - scroll;
                // Skips rows entirely above or below the body; partly visible rows are drawn and
                // cut by the scissor.
                if (y + row.height() <= layout.bodyY() || y >= layout.bodyY() + layout.bodyHeight()) {
                    continue;
                }
                int textX = layout.bodyX();
                if (!row.icon().isEmpty()) {
                    graphics.item(row.icon(), textX, y);
                    textX += 24;
                }
                for (FormattedCharSequence line : row.lines()) {
                    graphics.text(font, line, textX, y, row.color(), false);
                    y += LINE_HEIGHT;
                }
            }
        } finally {
            graphics.disableScissor();
        }
        if (contentHeight > layout.bodyHeight()) {
            // Thumb size is proportional to the visible share, at least 10 pixels. For a 250-pixel
            // body over 500 pixels of content, the thumb is 125 and travel 125. Halfway scroll
            // (125 of 250) puts it at bodyY + 63 after rounding 62.5.
            int thumb = Math.max(10, layout.bodyHeight() * layout.bodyHeight() / contentHeight);
            int travel = layout.bodyHeight() - thumb;
            int thumbY = layout.bodyY() + Math.round((float) (travel * scroll)
                    / (contentHeight - layout.bodyHeight()));
            graphics.fill(layout.right() - 8, layout.bodyY(), layout.right() - 6,
                    layout.bodyY() + layout.bodyHeight(), 0xFF2A2825);
            graphics.fill(layout.right() - 8, thumbY, layout.right() - 6,
                    thumbY + thumb, ACCENT);
        }
    }

    @Override
    protected boolean responsiveMouseScrolled(double mouseX, double mouseY,
                                              double scrollX, double scrollY) {
        // Only scrolls when the pointer is inside the panel horizontally and inside the body
        // vertically; other wheel events go to the parent handler.
        if (mouseX >= layout.left() && mouseX < layout.right()
                && mouseY >= layout.bodyY() && mouseY < layout.bodyY()
                + layout.bodyHeight() && scrollY != 0.0) {
            // Wheel up moves the content up by three lines (33 pixels), and wheel down moves it
            // down by the same amount.
            scrollBy(scrollY > 0.0 ? -LINE_HEIGHT * 3 : LINE_HEIGHT * 3);
            return true;
        }
        return super.responsiveMouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        return switch (input.key()) {
            case GLFW.GLFW_KEY_PAGE_UP -> {
                scrollBy(-layout.bodyHeight() + LINE_HEIGHT);
                yield true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                scrollBy(layout.bodyHeight() - LINE_HEIGHT);
                yield true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                // Home and End move by the whole content height, which clampScroll turns into
                // exactly the top or the bottom.
                scrollBy(-contentHeight);
                yield true;
            }
            case GLFW.GLFW_KEY_END -> {
                scrollBy(contentHeight);
                yield true;
            }
            default -> super.keyPressed(input);
        };
    }

    private void scrollBy(int amount) {
        // Every scroll path goes through here, so the clamp and the state of the paging buttons
        // never get out of step.
        scroll = clampScroll(scroll + amount, contentHeight, layout.bodyHeight());
        if (previous != null) {
            previous.active = scroll > 0;
        }
        if (next != null) {
            // Next stays enabled only while scroll is below the same maximum clampScroll allows.
            next.active = scroll < Math.max(0, contentHeight - layout.bodyHeight());
        }
    }

    private KnowledgeData knowledgeData() {
        // With no player, empty data is used, so the screen shows the empty state's points instead
        // of failing.
        return minecraft.player == null ? KnowledgeData.empty() : minecraft.player
                .getData(ModAttachments.KNOWLEDGE.get());
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    record UnlockLayout(int left, int top, int width, int height) {
        static UnlockLayout forViewport(int viewportWidth, int viewportHeight) {
            // Caps the panel at 560x320 and leaves a 4-pixel margin on small windows. A 400x240
            // window gives a 392x232 panel at (4, 4) with a 162-pixel body.
            int targetWidth = Math.min(560, viewportWidth - 8);
            int targetHeight = Math.min(320, viewportHeight - 8);
            return new UnlockLayout((viewportWidth - targetWidth) / 2,
                    (viewportHeight - targetHeight) / 2, targetWidth, targetHeight);
        }

        int right() { return left + width; }
        int bodyX() { return left + 12; }
        int bodyY() { return top + 34; }
        int bodyWidth() { return width - 28; }
        /**
         * Leaves 34 pixels above the body for the title and 36 below it for the footer buttons.
         */
        int bodyHeight() { return height - 70; }
        int footerY() { return top + height - 28; }
    }
}
