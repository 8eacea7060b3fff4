/*
 * Shows the recovery backpack container with a side rail of two bulk-transfer buttons: take
 * matching items, and transfer everything. init widens the layout so the main panel and the rail
 * are centered together, builds both buttons and records them in transferControls. Each container
 * tick asks InventoryBulkControls for a blocked reason per mode, then disables the button and
 * extends its tooltip when blocked. A button press and requestFromKey both run the same check
 * before sending a RecoveryTransferPayload for this container to the server.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.menu.RecoveryTransferMode;
import com.ixnovik.survival.network.RecoveryTransferPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

/** 回收背包畫面，側欄提供拿取相符物品與全部轉移兩個按鈕。 */
public final class RecoveryBackpackScreen extends AbstractContainerScreen<RecoveryBackpackMenu> {
    /**
     * Rail sizes are in GUI pixels. The rail sits TRANSFER_GAP to the right of the main image. Its
     * height fits two 24-pixel buttons at offsets 6 and 36, ending at 60 with a 6-pixel margin
     * below.
     */
    private static final int TRANSFER_RAIL_WIDTH = 112;
    private static final int TRANSFER_GAP = 4;
    private static final int TRANSFER_RAIL_HEIGHT = 66;
    private static final int PANEL_TOP = 0xF21E1D1B;
    private static final int PANEL_BOTTOM = 0xF20F0E0D;
    private static final int SECTION_FACE = 0xCC0D0C0B;
    private static final int STEEL_DARK = 0xFF0A0A09;
    private static final int STEEL_EDGE = 0xFF423F3A;
    private static final int STEEL_LIGHT = 0xFF968E7E;
    private static final int SLOT_FACE = 0xF20D0C0B;
    private static final int SLOT_EDGE = 0xFF5A5650;
    private static final int SLOT_INNER = 0xFF2A2825;
    private static final int TITLE_TEXT = 0xFFE8E2D6;
    private static final int LABEL_TEXT = 0xFFA49E93;
    /**
     * Index 0 holds the take-matching control and index 1 the transfer-all control. Both are
     * filled in init.
     */
    private final TransferControl[] transferControls = new TransferControl[2];

    public RecoveryBackpackScreen(
        RecoveryBackpackMenu menu, Inventory inventory, Component title) {
        // The image is 176 by 204. inventoryLabelY = 204 - 94 = 110 places the inventory label
        // inside the band drawn from 109 to 120.
        super(menu, inventory, title, 176, 204);
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // Recenters on the combined width, replacing the left position set by super.init. For
        // example, a 400-wide screen gives (400 - 292) / 2 = 54, so the rail starts at 54 + 176 +
        // 4 = 234.
        leftPos = (width - totalPanelWidth()) / 2;
        // Buttons are inset 5 pixels into the rail and are the rail width minus 10 wide, leaving 5
        // pixels on each side.
        int x = transferRailX() + 5;
        MutableComponent matchingName = Component.translatable("screen.b7_survival.recovery.take_matching");
        MutableComponent matchingHelp =
            Component.translatable("screen.b7_survival.recovery.take_matching.tooltip", InventoryBulkControls.restockCarriedKeyName());
        Tooltip matchingTooltip = Tooltip.create(matchingHelp, matchingName);
        Button matching = addRenderableWidget(DtcSteelButton.create(
            matchingName,
            x,
            topPos + 6,
            TRANSFER_RAIL_WIDTH - 10,
            24,
            button -> request(RecoveryTransferMode.MATCHING),
            matchingTooltip));
        // The base help text and the plain tooltip are kept so refreshTransferControls can restore
        // or extend them.
        transferControls[0] = new TransferControl(matching, RecoveryTransferMode.MATCHING, matchingName, matchingHelp, matchingTooltip);
        MutableComponent allName = Component.translatable("screen.b7_survival.recovery.transfer_all");
        MutableComponent allHelp =
            Component.translatable("screen.b7_survival.recovery.transfer_all.tooltip", InventoryBulkControls.takeAllKeyName());
        Tooltip allTooltip = Tooltip.create(allHelp, allName);
        Button all = addRenderableWidget(DtcSteelButton.create(
            allName,
            x,
            topPos + 36,
            TRANSFER_RAIL_WIDTH - 10,
            24,
            button -> request(RecoveryTransferMode.ALL),
            allTooltip));
        transferControls[1] = new TransferControl(all, RecoveryTransferMode.ALL, allName, allHelp, allTooltip);
        // Runs once immediately, so the buttons start with the right enabled state instead of
        // waiting for the first tick.
        refreshTransferControls();
    }

    /**
     * The blocked check runs again on every request, because requests from requestFromKey do not
     * go through the button's active flag.
     */
    private void request(RecoveryTransferMode mode) {
        Component reason = InventoryBulkControls.recoveryBlockedReason(this, mode);
        if (reason != null) {
            InventoryBulkControls.showBlocked(this, reason);
            return;
        }
        // menu.containerId ties the request to this open container on the server side.
        ClientPacketDistributor.sendToServer(new RecoveryTransferPayload(menu.containerId, mode));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-evaluating every tick keeps each button's enabled state and tooltip current as the
        // menu changes.
        refreshTransferControls();
    }

    private void refreshTransferControls() {
        // Entries stay null until init fills them.
        for (TransferControl control : transferControls) {
            if (control == null) {
                continue;
            }
            Component reason = InventoryBulkControls.recoveryBlockedReason(this, control.mode);
            control.button.active = reason == null;
            String reasonText = reason == null ? "" : reason.getString();
            // The tooltip is rebuilt only when the rendered reason text changes. An unblocked
            // button maps to an empty string, which matches the initial shownReason, so nothing is
            // rebuilt while no reason exists.
            if (!reasonText.equals(control.shownReason)) {
                control.shownReason = reasonText;
                // A blocked tooltip shows the help text, a line break, then the reason, with the
                // action name as the narration. Clearing the reason restores the original tooltip
                // object.
                control.button.setTooltip(reason == null
                    ? control.availableTooltip
                    : Tooltip.create(Component.empty().append(control.help).append("\n").append(reason), control.name));
            }
        }
    }

    /**
     * Entry point for key handling outside this class. It shares the blocked check and sending
     * path used by the buttons.
     */
    void requestFromKey(RecoveryTransferMode mode) {
        request(mode);
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Draws the base background first, then the panel. The fills after it add the title band
        // at 4 to 16, the inventory-label band at 109 to 120, and a one-pixel steel line at 108
        // just above that band.
        super.extractBackground(graphics, mouseX, mouseY, tickDelta);
        drawGraphitePanel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + 16, SECTION_FACE);
        graphics.fill(
            leftPos + 4,
            topPos + 109,
            leftPos + imageWidth - 4,
            topPos + 120,
            SECTION_FACE);
        graphics.fill(
            leftPos + 7, topPos + 108, leftPos + imageWidth - 7, topPos + 109, STEEL_EDGE);
        drawSlotFrames(graphics);
        drawTransferRail(graphics);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        DtcFrontendTypography.drawFittedText(
            graphics,
            font,
            DtcFrontendTypography.heading(title),
            titleLabelX,
            titleLabelY,
            imageWidth - titleLabelX * 2,
            TITLE_TEXT);
        DtcFrontendTypography.drawFittedText(
            graphics,
            font,
            DtcFrontendTypography.body(playerInventoryTitle),
            inventoryLabelX,
            inventoryLabelY,
            imageWidth - inventoryLabelX * 2,
            LABEL_TEXT);
    }

    /**
     * Layers run back to front: gradient body, material texture, a translucent dark wash, two
     * outlines, a light top edge and a dark bottom edge. The same routine draws both the main
     * panel and the rail.
     */
    private void drawGraphitePanel(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fillGradient(
            x + 2, y + 2, x + width - 2, y + height - 2, PANEL_TOP, PANEL_BOTTOM);
        PostApocalypticUiTheme.drawMaterialSurface(graphics, x + 3, y + 3, width - 6, height - 6, 72);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0x720D0C0B);
        graphics.outline(x, y, width, height, STEEL_DARK);
        graphics.outline(x + 1, y + 1, width - 2, height - 2, STEEL_EDGE);
        graphics.fill(x + 4, y + 1, x + width - 4, y + 2, STEEL_LIGHT);
        graphics.fill(x + 4, y + height - 2, x + width - 4, y + height - 1, STEEL_DARK);
    }

    private void drawSlotFrames(GuiGraphicsExtractor graphics) {
        for (Slot slot : menu.slots) {
            // Slot positions are relative to the image. Subtracting 1 frames the 16-pixel item
            // area with an 18-pixel box, and the last two fills shade its inner top and left
            // edges.
            int x = leftPos + slot.x - 1;
            int y = topPos + slot.y - 1;
            graphics.fill(x, y, x + 18, y + 18, SLOT_EDGE);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT_FACE);
            graphics.fill(x + 2, y + 2, x + 16, y + 3, SLOT_INNER);
            graphics.fill(x + 2, y + 3, x + 3, y + 16, SLOT_INNER);
        }
    }

    private void drawTransferRail(GuiGraphicsExtractor graphics) {
        int x = transferRailX();
        drawGraphitePanel(graphics, x, topPos, TRANSFER_RAIL_WIDTH, TRANSFER_RAIL_HEIGHT);
        // The divider at offset 32 falls in the gap between the first button, which ends at 30,
        // and the second, which starts at 36.
        graphics.fill(
            x + 6,
            topPos + 32,
            x + TRANSFER_RAIL_WIDTH - 6,
            topPos + 33,
            STEEL_EDGE);
    }

    private int transferRailX() {
        return leftPos + imageWidth + TRANSFER_GAP;
    }

    /**
     * Adds the rail's rectangle, in screen coordinates, to the caller's obstacle list.
     */
    void appendLootActionObstacles(List<LootActionPanelLayout.Area> obstacles) {
        obstacles.add(new LootActionPanelLayout.Area(transferRailX(), topPos, TRANSFER_RAIL_WIDTH, TRANSFER_RAIL_HEIGHT));
    }

    private int totalPanelWidth() {
        return imageWidth + TRANSFER_GAP + TRANSFER_RAIL_WIDTH;
    }

    /**
     * Per-button state. shownReason caches the reason text last applied to the tooltip, to avoid
     * rebuilding it every tick.
     */
    private static final class TransferControl {
        private final Button button;
        private final RecoveryTransferMode mode;
        private final Component name;
        private final Component help;
        private final Tooltip availableTooltip;
        private String shownReason = "";

        private TransferControl(
                Button button, RecoveryTransferMode mode, Component name, Component help, Tooltip tooltip) {
            this.button = button;
            this.mode = mode;
            this.name = name;
            this.help = help;
            this.availableTooltip = tooltip;
        }
    }

}
