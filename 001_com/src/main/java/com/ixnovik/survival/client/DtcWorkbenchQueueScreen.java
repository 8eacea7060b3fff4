/*
 * Draws the workbench lockpick queue. The right column holds two order buttons, a three-by-two
 * grid of finished outputs and up to four queued jobs with timers, progress bars and cancel
 * buttons. A result message sits at the lower left. All of it comes from the lockpick state that
 * ClientWorkbenchLockpick keeps for the menu; the screen stores none of it and re-reads it on
 * init, every container tick, each frame and each click. Orders, cancels and output pickups go out
 * as ClientWorkbenchLockpick.request calls with action codes 1, 2 and 3, and the back button swaps
 * to DtcWorkbenchCraftingScreen on the same menu.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.WorkbenchLockpickRequestPayload;
import com.ixnovik.survival.network.WorkbenchLockpickStatePayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DtcWorkbenchQueueScreen
        extends AbstractContainerScreen<CraftingMenu> {
    /**
     * Packed ARGB colors for the text, panel layers, slot wells and progress bar.
     */
    private static final int TEXT = 0xffe8e2d6;
    private static final int MUTED = 0xffa49e93;
    private static final int BAD = 0xffba5442;
    private static final int PANEL_TOP = 0xf21e1d1b;
    private static final int PANEL_BOTTOM = 0xf20f0e0d;
    private static final int SHADE = 0x720d0c0b;
    private static final int EDGE = 0xff423f3a;
    private static final int WELL_EDGE = 0xff34322e;
    private static final int WELL = 0xf20d0c0b;
    private static final int TRACK = 0xaa0c0b0a;
    private static final int BAR = 0xff96a26c;
    private final Inventory inventory;
    /**
     * Kept so refresh() can toggle the buttons; the index in cancels is the job row that button
     * cancels.
     */
    private final List<Button> orders = new ArrayList<>();
    private final List<Button> cancels = new ArrayList<>();

    public DtcWorkbenchQueueScreen(
            CraftingMenu menu, Inventory inventory, Component title) {
        // The panel is 312 by 234: a left column from x 8 to 166 and a right column from x 180,
        // split by the divider drawn at x 174.
        super(menu, inventory, title, 312, 234);
        this.inventory = inventory;
    }

    @Override
    protected void init() {
        super.init();
        // init() can run more than once for the same screen, so the lists are emptied before the
        // buttons are recreated.
        orders.clear();
        cancels.clear();
        // Hands the same menu, inventory and title to the crafting screen, so switching views
        // keeps the open container.
        addRenderableWidget(DtcSteelButton.compact(
                Component.translatable(
                        "screen.b7_survival.workbench.back"),
                leftPos + 8, topPos + 211, 158, 16,
                button -> minecraft.gui.setScreen(
                        new DtcWorkbenchCraftingScreen(
                                menu, inventory, title)), null));
        // Two order buttons: index 0 asks for 1 item at x 180, and index 1 asks for 5 at x 242.
        for (int index = 0; index < 2; ++index) {
            int count = index == 0 ? 1 : 5;
            orders.add(addRenderableWidget(DtcSteelButton.compact(
                    Component.translatable(
                            "screen.b7_survival.workbench.make",
                            count), leftPos + 180 + index * 62,
                    topPos + 32, 58, 16,
                    button -> ClientWorkbenchLockpick.request(
                            menu, 1,
                            WorkbenchLockpickRequestPayload.NONE,
                            -1, count),
                    Tooltip.create(Component.translatable(
                            "screen.b7_survival.workbench."
                                    + "materials")))));
        }
        // Four cancel rows at y 123, 149, 175 and 201, the same rows the job list is drawn on.
        for (int index = 0; index < 4; ++index) {
            // Copied into a per-iteration local so each lambda captures its own row.
            int row = index;
            cancels.add(addRenderableWidget(DtcSteelButton.compact(
                    Component.translatable(
                            "screen.b7_survival.workbench.cancel"),
                    leftPos + 262, topPos + 123 + row * 26, 40, 16,
                    button -> cancel(row),
                    Tooltip.create(Component.translatable(
                            "screen.b7_survival.workbench.refund")))));
        }
        // Sets visibility and enabled state before the first frame rather than waiting for the
        // first tick.
        refresh();
    }

    private WorkbenchLockpickStatePayload view() {
        return ClientWorkbenchLockpick.view(menu);
    }

    /**
     * Looks the job up at click time, not when the button was made, so the id sent with action 2
     * belongs to the job now in that row; rows past the end of the queue send nothing.
     */
    private void cancel(int row) {
        WorkbenchLockpickStatePayload state = view();
        if (state != null && row < state.jobs().size()) {
            ClientWorkbenchLockpick.request(menu, 2,
                    state.jobs().get(row).id(), -1, 0);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-run every tick so the buttons follow state changes that arrive for the menu.
        refresh();
    }

    private void refresh() {
        WorkbenchLockpickStatePayload state = view();
        boolean ready = ClientWorkbenchLockpick.ready(menu);
        for (Button order : orders) {
            // Ordering needs the menu ready and fewer than four jobs queued, matching the four
            // cancel rows.
            order.active = ready && state.jobs().size() < 4;
        }
        for (int row = 0; row < cancels.size(); ++row) {
            WorkbenchLockpickStatePayload.Job job =
                    state == null || row >= state.jobs().size()
                            ? null
                            : state.jobs().get(row);
            // A cancel button shows for every existing job but is enabled only while ready, for a
            // job that is not held and is owned by the local player.
            cancels.get(row).visible = job != null;
            cancels.get(row).active = ready && job != null
                    && !job.held() && job.owner()
                    .equals(minecraft.player.getUUID());
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY,
                partialTick);
        // Background layers in order: a gradient, a material surface inset by 2 pixels, a
        // translucent shade over it, then the outer edge.
        graphics.fillGradient(leftPos, topPos,
                leftPos + imageWidth, topPos + imageHeight,
                PANEL_TOP,
                PANEL_BOTTOM);
        PostApocalypticUiTheme.drawMaterialSurface(graphics,
                leftPos + 2, topPos + 2, imageWidth - 4,
                imageHeight - 4, 72);
        graphics.fill(leftPos + 2, topPos + 2,
                leftPos + imageWidth - 2,
                topPos + imageHeight - 2, SHADE);
        graphics.outline(leftPos, topPos, imageWidth, imageHeight,
                EDGE);
        // Each well is an 18-pixel border fill with a 16-pixel inner fill on top, leaving one
        // pixel around the item.
        for (Slot slot : menu.slots) {
            graphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1,
                    leftPos + slot.x + 17, topPos + slot.y + 17,
                    WELL_EDGE);
            graphics.fill(leftPos + slot.x, topPos + slot.y,
                    leftPos + slot.x + 16, topPos + slot.y + 16,
                    WELL);
        }
        graphics.fill(leftPos + 174, topPos + 8,
                leftPos + 175, topPos + 224, EDGE);
        label(graphics, Component.translatable(
                "screen.b7_survival.workbench.lockpicks"),
                180, 10, 124, TEXT);
        label(graphics, Component.translatable(
                "screen.b7_survival.workbench.output"),
                180, 53, 124, MUTED);
        WorkbenchLockpickStatePayload state = view();
        // Without state, six empty stacks stand in so the output grid still draws.
        List<ItemStack> outputs = state == null
                ? Collections.nCopies(6, ItemStack.EMPTY)
                : state.outputs();
        for (int index = 0; index < 6; ++index) {
            // Three columns 22 pixels apart; index 4 gives column 1, row 1, at panel offset (202,
            // 89). mouseClicked repeats this layout for its hit tests.
            int x = leftPos + 180 + index % 3 * 22;
            int y = topPos + 67 + index / 3 * 22;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, WELL_EDGE);
            graphics.fill(x, y, x + 16, y + 16, WELL);
            graphics.item(outputs.get(index), x, y);
            graphics.itemDecorations(font, outputs.get(index), x, y);
        }
        label(graphics, Component.translatable(
                "screen.b7_survival.workbench.queue"),
                180, 111, 124, MUTED);
        if (state == null) {
            label(graphics, Component.translatable(
                    "screen.b7_survival.workbench.waiting"),
                    180, 127, 124, MUTED);
        } else {
            for (int row = 0; row < state.jobs().size(); ++row) {
                WorkbenchLockpickStatePayload.Job job =
                        state.jobs().get(row);
                // Each row is 26 pixels tall: the label, a 3-pixel bar at +12 and a status line at
                // +16.
                int y = 123 + row * 26;
                long remainingTicks = StationJobTimer.remainingTicks(
                        job.time(), job.progress(),
                        job.remaining());
                String timerLabel =
                        StationJobTimer.clock(remainingTicks);
                // The first row uses the job_left text and the others job_takes, both given the
                // remaining count and the clock. Held jobs are colored BAD, the first row TEXT and
                // the rest MUTED.
                label(graphics, Component.translatable(
                        row == 0
                                ? "screen.b7_survival.workbench."
                                        + "job_left"
                                : "screen.b7_survival.workbench."
                                        + "job_takes",
                        job.remaining(), timerLabel),
                        180, y, 78, job.held() ? BAD
                                : row == 0 ? TEXT : MUTED);
                graphics.fill(leftPos + 180, topPos + y + 12,
                        leftPos + 258, topPos + y + 15,
                        TRACK);
                // The fill spans at most the 78-pixel track, its width taken from
                // StationJobTimer.barPixels.
                graphics.fill(leftPos + 180, topPos + y + 12,
                        leftPos + 180 + StationJobTimer.barPixels(
                                78, job.time(), job.progress()),
                        topPos + y + 15, BAR);
                // The held notice wins over the output-full notice, which is checked only for the
                // first row.
                if (job.held()) {
                    label(graphics, Component.translatable(
                            "screen.b7_survival.workbench.held"),
                            180, y + 16, 78, BAD);
                } else if (row == 0 && StationJobTimer.pieceWaitsForRoom(
                        job.time(), job.progress())) {
                    label(graphics, Component.translatable(
                            "screen.b7_survival.station.timer."
                                    + "output_full"),
                            180, y + 16, 78, BAD);
                }
            }
        }
        label(graphics, Component.translatable(
                "screen.b7_survival.workbench.materials_short"),
                8, 174, 158, MUTED);
        // A zero result draws nothing; any other code picks a translation key by number and shows
        // at most two lines wrapped to 158 pixels.
        if (state != null && state.result() != 0) {
            List<FormattedCharSequence> lines = font.split(
                    resultLabel(state), 158);
            for (int index = 0; index < Math.min(2, lines.size());
                    ++index) {
                graphics.text(font, lines.get(index),
                        leftPos + 8,
                        topPos + 188 + index * font.lineHeight,
                        MUTED, false);
            }
        }
    }

    /**
     * Appends the numeric code to the key, so result 3 reads
     * screen.b7_survival.workbench.result.3.
     */
    private static Component resultLabel(
            WorkbenchLockpickStatePayload state) {
        return Component.translatable(
                "screen.b7_survival.workbench.result."
                        + state.result());
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY,
                partialTick);
        WorkbenchLockpickStatePayload state = view();
        // The hover area matches the two lines drawn in extractBackground, so a message cut after
        // two lines can be read whole in the tooltip.
        if (state != null && state.result() != 0
                && mouseX >= leftPos + 8 && mouseX < leftPos + 166
                && mouseY >= topPos + 188
                && mouseY < topPos + 188 + font.lineHeight * 2) {
            graphics.setComponentTooltipForNextFrame(font,
                    List.of(resultLabel(state)), mouseX, mouseY);
        }
    }

    /**
     * Takes panel-relative coordinates and adds leftPos and topPos; the text is fitted to the
     * given width.
     */
    private void label(
            GuiGraphicsExtractor graphics, Component text, int x, int y,
            int width, int color) {
        DtcFrontendTypography.drawFittedText(graphics, font, text,
                leftPos + x, topPos + y, width, color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY) {
        // These coordinates are relative to the panel, with no leftPos or topPos added.
        graphics.text(font, title, 29, 6, TEXT, false);
        graphics.text(font, playerInventoryTitle, 8, 73, MUTED,
                false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event,
            boolean doubleClick) {
        // Only left clicks while the menu is ready are tested against the output wells; everything
        // else goes to the base handler.
        if (event.button() != 0
                || !ClientWorkbenchLockpick.ready(menu)) {
            return super.mouseClicked(event, doubleClick);
        }
        WorkbenchLockpickStatePayload state = view();
        for (int index = 0; index < 6; ++index) {
            int x = leftPos + 180 + index % 3 * 22;
            int y = topPos + 67 + index / 3 * 22;
            // The hit box includes the one-pixel border, making an 18-pixel square.
            if (event.x() >= x - 1 && event.x() < x + 17
                    && event.y() >= y - 1 && event.y() < y + 17) {
                ItemStack output = state.outputs().get(index);
                if (!output.isEmpty()) {
                    // Sends action 3 with the well index and the whole stack count.
                    ClientWorkbenchLockpick.request(menu, 3,
                            WorkbenchLockpickRequestPayload.NONE,
                            index, output.getCount());
                }
                // A click on a well is consumed even when the well is empty, so it never reaches
                // the base handler.
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }
}
