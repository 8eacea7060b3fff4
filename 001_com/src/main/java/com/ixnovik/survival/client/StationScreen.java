/*
 * Runs the client side of a crafting station's container screen: it draws a scrolling recipe list,
 * a details card with ingredients and three craft buttons, a four-cell job queue and a fuel meter,
 * and turns clicks into menu button ids. Everything dynamic comes from the menu: its recipe views
 * and numbered data slots (burn at 0–1, job count at 2, status at 3, job blocks of four from 5,
 * unit ticks from 21, worked ticks from 25). The fields selected, scroll and ingredientScroll are
 * shared by drawing, tooltips and input handling, and every reader bounds-checks them because the
 * view list can shrink or be empty. Crafting sends index*4+mode and cancelling sends
 * 1048576+identity through handleInventoryButtonClick; nothing else leaves the client.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.station.StationKnowledgeAccess;
import com.ixnovik.survival.station.StationMenu;
import com.ixnovik.survival.station.StationRecipes;
import com.ixnovik.survival.station.StationWorkshopPreview;

import de.ixvenia.dtccore.api.skill.ClientSkillRanks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Crafting-station screen: a scrolling list of craftable outputs on the left,
 * a details card with the recipe inputs and the three craft buttons on the
 * right, the job queue and the player's own inventory below.
 */
public final class StationScreen extends AbstractContainerScreen<StationMenu> {
    /**
     * W and H become the container's image width and height in the constructor; every other offset
     * below is measured from leftPos/topPos.
     */
    private static final int W = 300;
    private static final int H = 234;
    private static final int LIST_X = 6;
    private static final int LIST_Y = 18;
    private static final int LIST_W = 144;
    /**
     * Five rows of 20 pixels make the list well 100 pixels tall, and the scrollbar and hit tests
     * use the same ROWS * ROW product.
     */
    private static final int ROW = 20;
    private static final int ROWS = 5;
    private static final int DETAIL_X = 156;
    private static final int DETAIL_Y = 18;
    private static final int DETAIL_W = 138;

    // Ingredient rows: offset inside the details card, row pitch and visible rows.
    static final int INPUT_Y = 23;
    /**
     * Four rows at a 9 pixel pitch start 41 pixels below topPos and end at 77, just above the
     * buttons at BUTTON_Y 78.
     */
    static final int INPUT_PITCH = 9;
    static final int INPUTS = 4;
    static final int BUTTON_Y = 78;
    static final int BUTTON_H = 14;
    // Queue section: label, the four job slots, their timers and the status line.
    static final int LABEL_Y = 95;
    static final int QUEUE_X = DETAIL_X;
    static final int QUEUE_Y = 95;
    /**
     * Derived offsets chain from QUEUE_Y 95: slots at 105, timers at 127, status at 137 and
     * divider at 139.
     */
    static final int QUEUE_SLOTS_Y = QUEUE_Y + 10;
    static final int TIME_Y = QUEUE_SLOTS_Y + 22;
    static final int TIME_W = 16;
    static final int STATUS_Y = TIME_Y + 10;
    static final int DIVIDER_Y = STATUS_Y + 2;
    static final int DIVIDER_END = 152;
    // The divider leaves a gap around the fuel meter.
    static final int FUEL_GAP_START = 101;
    static final int FUEL_GAP_END = 123;
    static final int INVENTORY_LABEL_Y = 142;

    private static final int PANEL_TOP = 0xF21E1D1B;
    private static final int PANEL_BOTTOM = 0xF20F0E0D;
    private static final int SECTION = 0xCC100F0E;
    private static final int STEEL_DARK = 0xFF0C0B0A;
    private static final int STEEL_EDGE = 0xFF423F3A;
    private static final int STEEL_LIGHT = 0xFF77726A;
    private static final int SLOT_FACE = 0xF20D0C0B;
    private static final int SLOT_EDGE = 0xFF34322E;
    private static final int SLOT_INNER = 0xFF262421;
    private static final int MISSING = 0xFFBA5442;
    private static final int OK = 0xFF8DA870;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int SELECT = 0xF02E2B27;
    private static final int HOVER = 0x22E8E2D6;
    private static final int FIRE = 0xFFBA5442;
    private static final int PROGRESS = 0xFF96A26C;

    /**
     * Index of the first visible recipe row; drawList and mouseScrolled clamp it to 0..max(0,
     * views - ROWS).
     */
    private int scroll;
    /** First visible ingredient row of the selected recipe. */
    private int ingredientScroll;
    /**
     * Index into views(); it starts at 0 and is never clamped, so every use checks it against the
     * current size first.
     */
    private int selected;
    /**
     * Held in creation order one, five, max, so the list index equals the craft mode sent by
     * craft.
     */
    private final List<Button> craftButtons = new ArrayList<>();

    public StationScreen(StationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H);
        this.inventoryLabelX = 69;
        this.inventoryLabelY = INVENTORY_LABEL_Y;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once, for example on resize, so stale buttons are dropped before
        // three new ones are added.
        craftButtons.clear();
        // Forty-three pixels is the largest exact equal three-button width
        // that stays inside this measured 138px workbench pane.
        final int by = this.topPos + BUTTON_Y;
        // Buttons sit at offsets 0, 47 and 94 in the card; 3 * 43 + 2 * 4 = 137 pixels fits the
        // 138 pixel card.
        final int buttonWidth = 43;
        final String[] suffixes = {"one", "five", "max"};
        for (int i = 0; i < 3; i++) {
            // A per-iteration copy is needed because the lambda can only capture an effectively
            // final value, not the loop counter.
            final int mode = i;
            Button button = addRenderableWidget(DtcSteelButton.compact(
                    Component.translatable("screen.b7_survival.station.make_" + suffixes[i]),
                    this.leftPos + DETAIL_X + i * (buttonWidth + 4), by, buttonWidth, BUTTON_H,
                    b -> craft(mode),
                    Tooltip.create(Component.translatable(
                            "screen.b7_survival.station.make_" + suffixes[i] + ".tooltip"))));
            craftButtons.add(button);
        }
        // Setting button state here means the buttons are correct before the first container tick.
        refreshButtons();
    }

    private List<StationRecipes.View> views() {
        return menu.views();
    }

    private void craft(int mode) {
        // A click is ignored while nothing valid is selected or the client has no game mode to
        // forward it through.
        if (selected < 0 || selected >= views().size() || minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Buttons compose as index*4+mode (see StationMenu).
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, (selected << 2) | mode);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Inventory contents, queue length and knowledge change without any screen event, so
        // button state is re-derived every tick.
        refreshButtons();
    }

    private void refreshButtons() {
        final boolean has = selected >= 0 && selected < views().size()
                && minecraft != null && minecraft.player != null;
        // maxAffordable gives how many crafts the player's inventory covers; with no valid
        // selection or player it is 0 and every button is off.
        final int max = has ? StationMenu.maxAffordable(minecraft.player, views().get(selected)) : 0;
        // Only offer a craft while the four-slot queue has room.
        final boolean acceptsJob = menu.data(2) < 4;
        for (int i = 0; i < craftButtons.size(); i++) {
            // The five button needs five affordable crafts while one and max need one: with max 3,
            // one and max are active and five is not.
            final int requested = i == 1 ? 5 : 1;
            craftButtons.get(i).active = has && acceptsJob && max >= requested
                    && unlocked(views().get(selected));
        }
    }

    /**
     * Checks the station's and the recipe's knowledge gates against the
     * synchronised client catalogue.
     */
    private boolean unlocked(StationRecipes.View view) {
        // Both the station's own gate and the recipe's gate are checked by StationKnowledgeAccess,
        // using the client catalogue's sync flag, the player's knowledge data and its gate lookup.
        return minecraft != null && minecraft.player != null
                && StationKnowledgeAccess.allowed(menu.kind(), view.id(),
                ClientKnowledgeCatalogState.synchronizedWithServer(),
                KnowledgeService.data(minecraft.player),
                ClientKnowledgeCatalogState::gate);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        super.extractBackground(g, mouseX, mouseY, pt);
        // Later fills paint over earlier ones, so the panel goes first, then the section wells,
        // then dynamic content.
        panel(g, leftPos, topPos, imageWidth, imageHeight);
        // Title band.
        g.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + 15, SECTION);
        // Recipe list well.
        g.fill(leftPos + LIST_X - 1, topPos + LIST_Y - 1, leftPos + LIST_X + LIST_W + 1,
                topPos + LIST_Y + ROWS * ROW + 1, SECTION);
        // Details card.
        g.fill(leftPos + DETAIL_X - 1, topPos + DETAIL_Y - 1, leftPos + DETAIL_X + DETAIL_W + 1,
                topPos + BUTTON_Y + BUTTON_H + 1, SECTION);
        // Divider under the list, broken around the fuel meter.
        g.fill(leftPos + 7, topPos + DIVIDER_Y,
                leftPos + FUEL_GAP_START, topPos + DIVIDER_Y + 1, STEEL_EDGE);
        g.fill(leftPos + FUEL_GAP_END, topPos + DIVIDER_Y,
                leftPos + DIVIDER_END, topPos + DIVIDER_Y + 1, STEEL_EDGE);

        // The skill projection is read once per frame and shared by the list and the details card.
        final Optional<ClientSkillRanks.Projection> preview = previewRanks();
        drawList(g, mouseX, mouseY, preview);
        drawDetails(g, preview);
        drawQueue(g, mouseX, mouseY);

        // Machined slot facings behind the real slot rendering.
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) {
                continue;
            }
            // Slot coordinates are the 16 pixel item origin, so the facing starts one pixel up and
            // left to form an 18 pixel frame.
            final int x = leftPos + slot.x - 1;
            final int y = topPos + slot.y - 1;
            g.fill(x, y, x + 18, y + 18, SLOT_EDGE);
            g.fill(x + 1, y + 1, x + 17, y + 17, SLOT_FACE);
            // Two one-pixel inner strips along the top and left edges.
            g.fill(x + 2, y + 2, x + 16, y + 3, SLOT_INNER);
            g.fill(x + 2, y + 3, x + 3, y + 16, SLOT_INNER);
        }
        // Only station kinds that burn fuel show the meter.
        if (menu.kind().usesFuel()) {
            drawFire(g);
        }
    }

    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Gradient base, then the material texture, then a wash, then two outlines and a light top
        // edge and dark bottom edge.
        g.fillGradient(x + 2, y + 2, x + w - 2, y + h - 2, PANEL_TOP, PANEL_BOTTOM);
        PostApocalypticUiTheme.drawMaterialSurface(g, x + 3, y + 3, w - 6, h - 6, 0x48);
        // Translucent wash over the material texture.
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0x720D0C0B);
        g.outline(x, y, w, h, STEEL_DARK);
        g.outline(x + 1, y + 1, w - 2, h - 2, STEEL_EDGE);
        g.fill(x + 4, y + 1, x + w - 4, y + 2, STEEL_LIGHT);
        g.fill(x + 4, y + h - 2, x + w - 4, y + h - 1, STEEL_DARK);
    }

    private Optional<ClientSkillRanks.Projection> previewRanks() {
        // No projection is read unless the live player is alive, not in instabuild or spectator
        // mode, has this very menu open, and is in the client's current level.
        if (minecraft == null || !minecraft.isSameThread() || minecraft.player == null
                || !minecraft.player.isAlive() || minecraft.player.getAbilities().instabuild
                || minecraft.player.isSpectator()
                || minecraft.player.containerMenu != menu
                || minecraft.level == null || minecraft.player.level() != minecraft.level) {
            return Optional.empty();
        }
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        ClientPacketListener connection = minecraft.getConnection();
        // The player must be bound to the client's current connection; otherwise the preview stays
        // empty.
        if (connection == null || player.connection != connection) {
            return Optional.empty();
        }
        // After the read, the same player, level, connection, menu and player conditions are
        // checked again, and the result is dropped if any changed.
        try {
            Optional<ClientSkillRanks.Projection> preview = ClientSkillRanks.read(player);
            return minecraft.player == player && minecraft.level == level
                    && minecraft.getConnection() == connection && player.containerMenu == menu
                    && player.isAlive() && !player.getAbilities().instabuild
                    && !player.isSpectator() ? preview : Optional.empty();
        } catch (RuntimeException notSynchronized) {
            return Optional.empty();
        }
    }

    private Component durationLabel(StationRecipes.View view,
                                    Optional<ClientSkillRanks.Projection> preview,
                                    boolean selectedPanel) {
        StationWorkshopPreview.Estimate estimate = StationWorkshopPreview.estimate(
                menu.kind(), view, preview);
        // Without a reduction only the recipe's base time is shown.
        if (!estimate.reduced()) {
            return Component.translatable("screen.b7_survival.station.time",
                    seconds(view.time()));
        }
        // The details card and tooltips show both reduced and base seconds; list rows show only
        // the reduced time to save width.
        return selectedPanel
                ? Component.translatable("screen.b7_survival.station.time_estimate_detail",
                seconds(estimate.ticks()), seconds(estimate.baseTicks()))
                : Component.translatable("screen.b7_survival.station.time_estimate",
                seconds(estimate.ticks()));
    }

    private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY,
                          Optional<ClientSkillRanks.Projection> preview) {
        final List<StationRecipes.View> views = views();
        if (views.isEmpty()) {
            DtcFrontendTypography.drawFittedText(g, font,
                    Component.translatable("screen.b7_survival.station.empty"),
                    leftPos + LIST_X + 4, topPos + LIST_Y + 6, LIST_W - 8, MUTED);
            return;
        }
        // With 8 views the scroll clamps to 0..3; with 3 views it is pinned at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, views.size() - ROWS)));
        // The loop also stops at the end of the list, so a short list leaves rows blank.
        for (int row = 0; row < ROWS && scroll + row < views.size(); row++) {
            final int i = scroll + row;
            final StationRecipes.View view = views.get(i);
            final int rx = leftPos + LIST_X;
            final int ry = topPos + LIST_Y + row * ROW;
            final boolean hovered = mouseX >= rx && mouseX < rx + LIST_W
                    && mouseY >= ry && mouseY < ry + ROW;
            if (i == selected) {
                g.fill(rx, ry, rx + LIST_W, ry + ROW, SELECT);
                // A two-pixel accent strip marks the selected row's left edge.
                g.fill(rx, ry, rx + 2, ry + ROW, 0xFFD4CAB6);
            } else if (hovered) {
                g.fill(rx, ry, rx + LIST_W, ry + ROW, HOVER);
            }
            g.item(view.result(), rx + 2, ry + 2);
            g.itemDecorations(font, view.result(), rx + 2, ry + 2);
            // A local best-effort availability hint only — never a transfer.
            final int affordable = minecraft != null && minecraft.player != null
                    && StationMenu.maxAffordable(minecraft.player, view) > 0 ? 1 : 0;
            DtcFrontendTypography.drawFittedText(g, font,
                    view.result().getHoverName(), rx + 22, ry + 2, LIST_W - 26,
                    affordable != 0 ? TEXT : MUTED);
            DtcFrontendTypography.drawFittedText(g, font,
                    durationLabel(view, preview, false), rx + 22, ry + 11,
                    LIST_W - 26, MUTED);
        }
        if (views.size() > ROWS) {
            final int trackX = leftPos + LIST_X + LIST_W - 2;
            final int trackY = topPos + LIST_Y;
            final int trackH = ROWS * ROW;
            // The knob has a minimum of 8 pixels; with 10 views it is 100 * 5 / 10 = 50 pixels and
            // moves (100 - 50) * scroll / 5, reaching the bottom at scroll 5.
            final int knob = Math.max(8, trackH * ROWS / views.size());
            final int knobY = trackY + (trackH - knob) * scroll / Math.max(1, views.size() - ROWS);
            g.fill(trackX, trackY, trackX + 2, trackY + trackH, 0x550C0B0A);
            g.fill(trackX, knobY, trackX + 2, knobY + knob, STEEL_LIGHT);
        }
    }

    private void drawDetails(GuiGraphicsExtractor g, Optional<ClientSkillRanks.Projection> preview) {
        final List<StationRecipes.View> views = views();
        if (selected < 0 || selected >= views.size()) {
            return;
        }
        final StationRecipes.View view = views.get(selected);
        final int x = leftPos + DETAIL_X;
        final int y = topPos + DETAIL_Y;
        g.item(view.result(), x + 3, y + 3);
        g.itemDecorations(font, view.result(), x + 3, y + 3);
        DtcFrontendTypography.drawFittedText(g, font,
                DtcFrontendTypography.heading(view.result().getHoverName()), x + 24, y + 3, DETAIL_W - 28, TEXT);
        DtcFrontendTypography.drawFittedText(g, font,
                durationLabel(view, preview, true), x + 24, y + 12, DETAIL_W - 28, MUTED);
        // Up to four inputs are drawn, starting at ingredientScroll and stopping early at the end
        // of the list.
        for (int i = 0; i < INPUTS && ingredientScroll + i < view.inputs().size(); i++) {
            StationRecipes.Input input = view.inputs().get(ingredientScroll + i);
            int iy = y + INPUT_Y + i * INPUT_PITCH;
            ItemStack shown = StationRecipes.View.icon(input.ingredient());
            // The icon is drawn at half scale, 8 pixels, to fit the 9 pixel pitch; the pop
            // restores the pose for later draws.
            g.pose().pushMatrix();
            g.pose().translate(x + 4, iy);
            g.pose().scale(0.5F, 0.5F);
            g.item(shown, 0, 0);
            g.pose().popMatrix();

            final int have = minecraft != null && minecraft.player != null
                    ? StationMenu.count(minecraft.player, input) : 0;
            final Component stock = Component.translatable("screen.b7_survival.station.have",
                    have, input.count());
            // The stock text width is measured first so the ingredient name's width can shrink and
            // never run into it.
            final int stockW = font.width(stock);
            DtcFrontendTypography.drawFittedText(g, font,
                    shown.getHoverName(), x + 16, iy, DETAIL_W - 26 - stockW, MUTED);
            // Right-align the stock count inside the card.
            g.text(font, stock, x + DETAIL_W - 7 - stockW,
                    iy, have >= input.count() ? OK : MISSING, false);
        }
        // Shown only when inputs overflow, which also keeps the divisor inputs - INPUTS above
        // zero.
        if (view.inputs().size() > INPUTS) {
            final int wellY = topPos + DETAIL_Y + INPUT_Y;
            final int usableH = INPUT_PITCH * INPUTS;
            // With 6 inputs: 36 * 4 / 6 = 24 pixel knob, offset 12 * scroll / 2, so scroll 2 puts
            // it at the bottom.
            final int knob = usableH * INPUTS / view.inputs().size();
            final int trackX = x + DETAIL_W - 4;
            final int knobY = wellY + (usableH - knob) * ingredientScroll
                    / (view.inputs().size() - INPUTS);
            g.fill(trackX, wellY, trackX + 2, wellY + usableH, 0x550C0B0A);
            g.fill(trackX, knobY, trackX + 2, knobY + knob, STEEL_LIGHT);
        }
    }

    private void drawQueue(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        final int x = leftPos + QUEUE_X;
        final int labelY = topPos + LABEL_Y;
        DtcFrontendTypography.drawFittedText(g, font,
                Component.translatable("screen.b7_survival.station.queue"),
                x, labelY, DETAIL_W - 62, MUTED);
        // Cells at or beyond the job count get only a frame, with no icon, timer or hover tint.
        final int jobs = menu.data(2);
        final int status = menu.data(3);
        for (int slot = 0; slot < 4; slot++) {
            // Cells are 18 pixels wide on a 19 pixel pitch, the same geometry queueIndex uses.
            final int ox = x + slot * 19;
            final int oy = topPos + QUEUE_SLOTS_Y;
            g.fill(ox, oy, ox + 18, oy + 18, SLOT_EDGE);
            g.fill(ox + 1, oy + 1, ox + 17, oy + 17, SLOT_FACE);
            if (slot >= jobs) {
                continue;
            }
            // Each job's block starts at 5 + slot * 4, with the recipe index first and the count
            // next.
            final int jobRecipe = menu.data(5 + slot * 4);
            final int jobCount = menu.data(5 + slot * 4 + 1);
            final int work = workedTicks(slot);
            final int unit = unitTicks(slot);
            if (jobRecipe >= 0 && jobRecipe < views().size()) {
                // Clamping the count to 1 keeps the icon visible even if a zero or negative count
                // is reported.
                final ItemStack result = views().get(jobRecipe).result()
                        .copyWithCount(Math.max(1, jobCount));
                g.item(result, ox + 1, oy + 1);
                g.itemDecorations(font, result, ox + 1, oy + 1);
            }
            // Only the head job gets a progress strip, 16 pixels wide at full.
            if (slot == 0) {
                final int barWidth = StationJobTimer.barPixels(18 - 2, unit, work);
                // Progress strip under the active job.
                g.fill(ox + 1, oy + 19, ox + 17, oy + 21, 0xAA0C0B0A);
                g.fill(ox + 1, oy + 19, ox + 1 + barWidth, oy + 21,
                        PROGRESS);
            }
            final MutableComponent remaining = Component.literal(StationJobTimer.clock(
                    StationJobTimer.remainingTicks(unit, work, jobCount)));
            // Queued jobs are muted; the head job is FIRE while paused, TEXT while working and
            // muted otherwise.
            final int timeColor = slot > 0 ? MUTED
                    : paused(status) ? FIRE : status == 1 ? TEXT : MUTED;
            // Capping at TIME_W keeps the centering offset at least (18 - 16) / 2 = 1 pixel.
            final int timeWidth = Math.min(TIME_W, font.width(remaining));
            // Center the compact clock on the 18px cell.
            DtcFrontendTypography.drawFittedText(g, font, remaining,
                    ox + (18 - timeWidth) / 2, topPos + TIME_Y, TIME_W, timeColor);
            if (mouseX >= ox && mouseX < ox + 18 && mouseY >= oy && mouseY < oy + 18) {
                g.fill(ox + 1, oy + 1, ox + 17, oy + 17, 0x55BA5442);
            }
        }
        // Working is OK, idle is MUTED, and every other code, including unknown ones, uses FIRE.
        final int statusColor = status == 1 ? OK
                : status == 0 ? MUTED : FIRE;
        // Paused statuses use the short key family.
        final String statusPrefix = paused(status)
                ? "screen.b7_survival.station.status_short." : "screen.b7_survival.station.status.";
        DtcFrontendTypography.drawFittedText(g, font,
                Component.translatable(statusPrefix + statusKey(status)),
                x, topPos + STATUS_Y, DETAIL_W - 60, statusColor);
    }

    /**
     * Per-slot unit ticks sit at data 21 to 24, and worked ticks at 25 to 28.
     */
    private int unitTicks(int slot) {
        return this.menu.data(21 + slot);
    }

    private int workedTicks(int slot) {
        return this.menu.data(25 + slot);
    }

    /**
     * Any code outside 1 to 4 is shown as idle.
     */
    static String statusKey(int status) {
        return switch (status) {
            case 1 -> "working";
            case 2 -> "no_fuel";
            case 3 -> "output_full";
            case 4 -> "held";
            default -> "idle";
        };
    }

    /**
     * Statuses 2, 3 and 4 count as paused; 0, 1 and unknown codes do not.
     */
    static boolean paused(int status) {
        return status == 2
                || status == 3
                || status == 4;
    }

    /**
     * Builds the hover lines for one queue cell: the job line, a timer line chosen by position and
     * status, then an identity line.
     */
    List<Component> jobTooltip(int slot) {
        final var lines = new java.util.ArrayList<Component>();
        // Each queued job uses four data slots from index 5: recipe at +0,
        // count at +1 and identity at +3.
        final int base = 5 + slot * 4;
        final int recipe = this.menu.data(base);
        final int count = this.menu.data(base + 1);
        final int identity = this.menu.data(base + 3);
        final int unit = unitTicks(slot);
        final int worked = workedTicks(slot);
        if (recipe >= 0 && recipe < views().size()) {
            lines.add(Component.translatable("screen.b7_survival.station.timer.job",
                    Math.max(1, count), views().get(recipe).result().getHoverName()));
        }
        final String remaining = StationJobTimer.clock(
                StationJobTimer.remainingTicks(unit, worked, count));
        final String total = StationJobTimer.clock(unit);
        final int status = this.menu.data(3);
        // The timer is shown only with a positive unit time and non-negative worked ticks;
        // otherwise the unknown line replaces it.
        final boolean known = unit > 0 && worked >= 0;
        final MutableComponent unknown = Component.translatable("screen.b7_survival.station.timer.unknown");
        // Queued jobs, the paused head job and the running head job each use their own timer key.
        if (slot > 0) {
            lines.add(known
                    ? Component.translatable("screen.b7_survival.station.timer.queued", remaining, total)
                    : unknown);
        } else if (paused(status)) {
            lines.add(known
                    ? Component.translatable("screen.b7_survival.station.timer.paused", remaining, total)
                    : unknown);
            lines.add(Component.translatable(
                    "screen.b7_survival.station.status." + statusKey(status)));
            // Only when the output is full is the extra waiting line added, and only if the timer
            // says the current piece is waiting for room.
            if (status == 3 && known
                    && StationJobTimer.pieceWaitsForRoom(unit, worked)) {
                lines.add(Component.translatable("screen.b7_survival.station.timer.waiting_room"));
            }
        } else {
            lines.add(known
                    ? Component.translatable("screen.b7_survival.station.timer.left", remaining, total)
                    : unknown);
        }
        // Non-negative identities are the ones mouseClicked can cancel; -1 and other negative
        // values each pick their own key.
        lines.add(Component.translatable(identity >= 0
                ? "screen.b7_survival.station.cancel_exact"
                : identity == -1
                ? "screen.b7_survival.station.legacy_job"
                : "screen.b7_survival.station.held_job"));
        return lines;
    }

    private void drawFire(GuiGraphicsExtractor g) {
        final int burn = menu.data(0);
        // Total is floored at 1 so the width division never divides by zero.
        final int total = Math.max(1, menu.data(1));
        // The bar starts at x 124, just right of the divider's fuel gap.
        final int rx = leftPos + 104 + 20;
        final int ry = topPos + 125 + 1;
        g.fill(rx, ry, rx + 24, ry + 4, 0xAA0C0B0A);
        if (burn > 0) {
            // With burn 50 of 200 the bar is 50 * 24 / 200 = 6 pixels, and it never drops below 1
            // pixel while any burn remains.
            g.fill(rx, ry, rx + Math.max(1, burn * 24 / total), ry + 4, FIRE);
        }
        DtcFrontendTypography.drawFittedText(g, font,
                Component.translatable("screen.b7_survival.station.fuel"), leftPos + 6 + 2,
                topPos + 125 + 5, 92, MUTED);
    }

    /**
     * Coordinates here carry no leftPos or topPos, unlike the background pass.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        DtcFrontendTypography.drawFittedText(g, font,
                DtcFrontendTypography.heading(this.title), 8, 6,
                this.imageWidth - 16, TEXT);
        // The width leaves equal margins on both sides: 300 - 2 * 69 = 162 pixels.
        DtcFrontendTypography.drawFittedText(g, font,
                DtcFrontendTypography.body(this.playerInventoryTitle),
                this.inventoryLabelX, this.inventoryLabelY,
                this.imageWidth - this.inventoryLabelX * 2, MUTED);
        // The output label sits at x 238, right of the queue cells on the queue label's row.
        DtcFrontendTypography.drawFittedText(g, font, Component.translatable("screen.b7_survival.station.output"),
                DETAIL_X + 82, QUEUE_Y, 54, MUTED);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float pt) {
        super.extractRenderState(g, mouseX, mouseY, pt);
        // listRow returns -1 outside the list or past its last entry.
        final int row = listRow(mouseX, mouseY);
        if (row >= 0) {
            final StationRecipes.View view = views().get(row);
            // An unlocked recipe shows the item's own tooltip; a locked one shows the gate lines
            // from recipeTooltip.
            if (unlocked(view)) {
                g.setTooltipForNextFrame(font, view.result(), mouseX, mouseY);
            } else {
                g.setComponentTooltipForNextFrame(font, recipeTooltip(view), mouseX, mouseY);
            }
        }
        if (selected >= 0 && selected < views().size() && insideDetails(mouseX)) {
            final StationRecipes.View view = views().get(selected);
            final int yLocal = mouseY - topPos - DETAIL_Y;
            // The band above the ingredient rows, holding the result icon and time, shows the
            // recipe tooltip.
            if (yLocal >= 0 && yLocal < INPUT_Y) {
                g.setComponentTooltipForNextFrame(font, recipeTooltip(view), mouseX, mouseY);
            } else if (overIngredients(mouseX, mouseY)) {
                // The row comes from the pitch: yLocal 41 gives (41 - 23) / 9 = 2, plus the scroll
                // offset.
                final int i = ingredientScroll
                        + (yLocal - INPUT_Y) / INPUT_PITCH;
                // A recipe with fewer inputs than visible rows leaves the lower rows without a
                // tooltip.
                if (i < view.inputs().size()) {
                    final StationRecipes.Input input = view.inputs().get(i);
                    final int have = minecraft != null && minecraft.player != null
                            ? StationMenu.count(minecraft.player, input) : 0;
                    final List<Component> lines = new ArrayList<>();
                    lines.add(StationRecipes.View.icon(input.ingredient()).getHoverName());
                    lines.add(Component.translatable("screen.b7_survival.station.ingredient_stock",
                            have, input.count()));
                    if (view.inputs().size() > INPUTS) {
                        lines.add(Component.translatable("screen.b7_survival.station.ingredients_scroll"));
                    }
                    g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
                }
            }
        }
        // The hover area reaches down through the timer text, while clicks in mouseClicked only
        // count on the cells themselves.
        final int queued = queueIndex(mouseX, mouseY, TIME_Y + font.lineHeight);
        if (queued >= 0 && queued < menu.data(2)) {
            g.setComponentTooltipForNextFrame(font, jobTooltip(queued), mouseX, mouseY);
        }
    }

    /** Tooltip lines for a recipe: result, duration and any unmet knowledge gates. */
    private List<Component> recipeTooltip(StationRecipes.View view) {
        final List<Component> parts = new ArrayList<>();
        parts.add(view.result().getHoverName());
        parts.add(durationLabel(view, previewRanks(), true));
        if (!unlocked(view)) {
            // Name the missing knowledge only once the catalogue has arrived.
            if (minecraft != null && minecraft.player != null
                    && ClientKnowledgeCatalogState.synchronizedWithServer()) {
                KnowledgeData knowledge = KnowledgeService.data(minecraft.player);
                // The station gate is checked first, then the recipe gate; the contains check
                // drops a line that has already been added.
                for (Optional<KnowledgeRecipeGate> candidate : List.of(
                        ClientKnowledgeCatalogState.gate(StationKnowledgeAccess.stationRecipe(menu.kind())),
                        ClientKnowledgeCatalogState.gate(view.id()))) {
                    candidate.filter(gate -> !gate.isUnlocked(knowledge.points(gate.series())))
                            .map(gate -> Component.translatable("screen.b7_survival.crafting.knowledge_locked",
                                    Component.translatable(gate.series().translationKey()),
                                    gate.requiredPoints(), knowledge.points(gate.series())))
                            .filter(line -> !parts.contains(line))
                            .ifPresent(parts::add);
                }
            }
            // Two parts means no gate line was added, because the catalogue was unsynchronised or
            // no gate reported a shortfall, so a generic locked message is used.
            if (parts.size() == 2) {
                parts.add(Component.translatable("message.b7_survival.station.knowledge_locked"));
            }
        }
        return parts;
    }

    /**
     * Only the horizontal range is tested; callers add their own vertical bounds.
     */
    private boolean insideDetails(double mouseX) {
        return mouseX >= this.leftPos + DETAIL_X && mouseX < this.leftPos + DETAIL_X + DETAIL_W;
    }

    private boolean overIngredients(double mouseX, double mouseY) {
        final int top = topPos + DETAIL_Y + INPUT_Y;
        return insideDetails(mouseX) && mouseY >= top
                && mouseY < top + INPUT_PITCH * INPUTS;
    }

    private int listRow(double mx, double my) {
        final int ox = leftPos + LIST_X;
        final int oy = topPos + LIST_Y;
        // The rightmost three columns are excluded so the scrollbar track does not count as a row
        // hit.
        if (mx < ox || mx >= ox + LIST_W - 3 || my < oy || my >= oy + ROWS * ROW) {
            return -1;
        }
        // With my - oy = 45 and scroll 2 this gives row 2 + 2 = 4.
        final int row = scroll + (int) ((my - oy) / ROW);
        return row < views().size() ? row : -1;
    }

    private int queueIndex(double mx, double my, int top) {
        final int x = leftPos + QUEUE_X;
        final int y = topPos + QUEUE_SLOTS_Y;
        // The caller chooses the bottom edge as a topPos offset; there is no right bound here
        // because the slot range check below handles it.
        if (my < y || my >= topPos + top || mx < x) {
            return -1;
        }
        // With mx - x = 40 the slot is 2 and 40 - 38 = 2 is inside; with 37 the slot is 1 and 37 -
        // 19 = 18 falls in the gap, giving -1.
        final int slot = (int) ((mx - x) / 19);
        if (slot >= 4 || mx - x - slot * 19 >= 18) {
            return -1;
        }
        return slot;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        final int row = listRow(event.x(), event.y());
        if (row >= 0) {
            // The old ingredient offset could be past the new recipe's inputs, so it resets
            // whenever the selection changes.
            if (this.selected != row) {
                this.ingredientScroll = 0;
            }
            this.selected = row;
            // Button state is updated right away instead of waiting for the next tick.
            refreshButtons();
            // A double click crafts one right away.
            if (doubleClick) {
                craft(0);
            }
            playClick();
            return true;
        }
        final int queued = queueIndex(event.x(), event.y(), QUEUE_SLOTS_Y + 18);
        // A click on an occupied cell is consumed even when nothing is sent, so it never reaches
        // the slot handling in super.
        if (queued >= 0 && queued < menu.data(2)
                && minecraft != null && minecraft.gameMode != null) {
            // Identity sits at offset 3 of the job's block; only non-negative identities are sent
            // as a cancel.
            final int identity = this.menu.data(5 + queued * 4 + 3);
            if (identity >= 0) {
                // Cancel button ids start at 1048576, offset by the job's identity.
                minecraft.gameMode.handleInventoryButtonClick(
                        menu.containerId, 1048576 + identity);
                playClick();
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (overIngredients(mx, my) && selected >= 0 && selected < views().size()) {
            // With 7 inputs the scroll range is 0..3; with four or fewer the wheel falls through
            // to the list or super.
            final int maximum = views().get(selected).inputs().size() - INPUTS;
            if (maximum > 0) {
                // Wheel up gives a positive sy and moves toward earlier rows; only the sign is
                // used, so each notch is one row.
                ingredientScroll = Math.clamp(ingredientScroll
                        - (int) Math.signum(sy), 0, maximum);
                return true;
            }
        }
        // The second test covers the scrollbar columns and empty rows that listRow rejects.
        if (listRow(mx, my) >= 0 || (mx >= leftPos + LIST_X && mx < leftPos + LIST_X + LIST_W
                && my >= topPos + LIST_Y && my < topPos + LIST_Y + ROWS * ROW)) {
            // Clamped with the same bound drawList uses, so scrolling past either end has no
            // effect.
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(sy),
                    Math.max(0, views().size() - ROWS)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private static void playClick() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.25F));
    }

    /**
     * Twenty ticks per second: 100 ticks gives "5" and 30 gives "1.5"; Locale.ROOT keeps a dot as
     * the decimal mark.
     */
    private static String seconds(int ticks) {
        final float s = ticks / 20.0F;
        return s == Math.floor(s) ? Integer.toString((int) s) : String.format(Locale.ROOT, "%.1f", s);
    }
}
