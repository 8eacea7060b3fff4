/*
 * Provides slot widgets that skip their built-in tooltip pass, with lookups for the widget under
 * the pointer or for the widget of a given slot, for screens that draw slot tooltips themselves. A
 * screen builds its widgets with ohneTooltip, finds them again through unter and fuer, which
 * search only SlotGroup children, and draws the tooltip itself with slotTooltip.
 */
package com.ixnovik.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.inventory.SlotGroup;
import net.minecraft.client.gui.components.inventory.SlotWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Slot widget helpers for windows that draw slot tooltips themselves.
 *
 * <p>The vanilla slot widget draws its item tooltip inside its own hover
 * pass, so the widget's own pass is cancelled here.</p>
 */
public final class DtcSlotWidgets {
    private DtcSlotWidgets() {
    }

    /** A slot widget that never draws its own item tooltip. */
    public static final class OhneTooltip extends SlotWidget {
        public OhneTooltip(Slot slot, Minecraft minecraft, int x, int y,
            int bounds) {
            super(slot, minecraft, x, y, bounds, SlotWidget.defaultTooltip(minecraft));
        }

        /**
         * The empty override drops the widget's own tooltip pass, so the owning screen decides
         * when and how a slot tooltip appears.
         */
        @Override
        protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor graphics) {
        }
    }

    /** Tooltip-less widgets for every slot of a menu. */
    public static List<SlotWidget> ohneTooltip(AbstractContainerMenu menu,
        Minecraft minecraft, int originX, int originY, int bounds) {
        // Builds one widget for each menu slot, in slot order, all with the same origin and
        // bounds.
        List<SlotWidget> widgets = new ArrayList<>();
        for (Slot slot : menu.slots) {
            widgets.add(new OhneTooltip(slot, minecraft, originX, originY,
                bounds));
        }
        return widgets;
    }

    /** The first slot widget under the pointer, or null. */
    public static @Nullable SlotWidget unter(Screen screen, double x, double y) {
        // Searches SlotGroup children in their child order and returns the first hit; any other
        // child type is skipped.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof SlotGroup group) {
                for (SlotWidget widget : group.children()) {
                    if (widget.isMouseOver(x, y)) {
                        return widget;
                    }
                }
            }
        }
        return null;
    }

    /** The slot widget a screen shows for a menu slot. */
    public static @Nullable SlotWidget fuer(Screen screen,
        @Nullable Slot slot) {
        if (slot == null) {
            return null;
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof SlotGroup group) {
                for (SlotWidget widget : group.children()) {
                    // Matches by identity, so only the same Slot object counts and an equal slot
                    // from a different menu does not.
                    if (widget.slot() == slot) {
                        return widget;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Window-owned replacement for a container screen's slot-tooltip hook:
     * shows the tooltip of a filled slot when the cursor is empty, or when the
     * item's tooltip image asks to be shown with an item in hand.
     */
    public static void slotTooltip(GuiGraphicsExtractor graphics, Font font,
        @Nullable Slot slot, ItemStack held,
        Function<ItemStack, List<Component>> words, int mouseX, int mouseY) {
        if (slot == null || !slot.hasItem()) {
            return;
        }
        ItemStack stack = slot.getItem();
        // With a non-empty stack in hand, the tooltip shows only when the slot item's tooltip
        // image allows it.
        if (!held.isEmpty() && !mitGegenstandInHand(stack)) {
            return;
        }
        graphics.setTooltipForNextFrame(font, words.apply(stack),
            stack.getTooltipImage(), mouseX, mouseY,
            stack.get(DataComponents.TOOLTIP_STYLE));
    }

    private static boolean mitGegenstandInHand(ItemStack stack) {
        // Creates the client component from the item's tooltip image and reads its item-in-hand
        // flag. An item without a tooltip image gives false.
        return stack.getTooltipImage()
            .map(ClientTooltipComponent::create)
            .map(ClientTooltipComponent::showTooltipWithItemInHand)
            .orElse(false);
    }

    /** Stock tooltip lines of an item. */
    public static List<Component> standardZeilen(ItemStack stack) {
        return Screen.getTooltipFromItem(Minecraft.getInstance(), stack);
    }
}
