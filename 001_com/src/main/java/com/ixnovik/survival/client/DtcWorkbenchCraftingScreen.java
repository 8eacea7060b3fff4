/*
 * Crafting screen with two extra compact buttons. Orders switches to a queue screen built on the
 * same menu, and motor tools opens the sized workbench screen with this screen as its parent. Both
 * sit at fixed offsets from leftPos and topPos. refresh re-applies those positions and updates
 * visibility and enabled state on init, on every container tick and after the recipe book toggles,
 * because toggling the book moves the screen's left edge.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.station.SizedWorkbenchNetwork;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public final class DtcWorkbenchCraftingScreen extends CraftingScreen {
    /**
     * Kept because the queue screen is built from the menu, inventory and title.
     */
    private final Inventory inventory;
    private Button orders;
    private Button motorTools;

    public DtcWorkbenchCraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.inventory = inventory;
    }

    @Override
    protected void init() {
        super.init();
        orders = addRenderableWidget(DtcSteelButton.compact(
                Component.translatable("screen.b7_survival.workbench.orders"),
                leftPos + 96, topPos + 60, 72, 16, ignored ->
                minecraft.gui.setScreen(new DtcWorkbenchQueueScreen(menu, inventory, title)),
                Tooltip.create(Component.translatable("screen.b7_survival.workbench.materials"))));
        // Runs before refresh, which reads ClientSizedWorkbench.view for this menu.
        ClientSizedWorkbench.open(menu);
        // The motor tools button sits in the strip above the crafting grid.
        motorTools = addRenderableWidget(DtcSteelButton.compact(
                Component.translatable("screen.b7_survival.motor_workbench.button"),
                leftPos + 96, topPos + 7, 72, 16, ignored ->
                minecraft.gui.setScreen(new DtcSizedWorkbenchScreen(this, menu)),
                Tooltip.create(Component.translatable("screen.b7_survival.motor_workbench.title"))));
        refresh();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        refresh();
    }

    @Override
    protected void onRecipeBookButtonClick() {
        super.onRecipeBookButtonClick();
        refresh();
    }

    private void refresh() {
        // The null checks cover calls made before init has created the buttons.
        if (orders != null) {
            orders.setPosition(leftPos + 96, topPos + 60);
            // Orders is usable only while ClientWorkbenchLockpick.ready reports true for this
            // menu.
            orders.active = ClientWorkbenchLockpick.ready(menu);
        }
        if (motorTools != null) {
            // Shown only when the sized workbench has quotes; disabled while an item is carried.
            motorTools.setPosition(leftPos + 96, topPos + 7);
            SizedWorkbenchNetwork.State state = ClientSizedWorkbench.view(menu);
            // A null state or empty quotes hides the button; the view is read again every tick.
            motorTools.visible = state != null && !state.quotes().isEmpty();
            motorTools.active = menu.getCarried().isEmpty();
        }
    }
}
