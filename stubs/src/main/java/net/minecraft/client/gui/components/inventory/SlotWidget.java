// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.components.inventory;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A widget showing one menu slot at its place; drawing does nothing. */
public class SlotWidget extends AbstractWidget {
    private final Slot slot;
    private final Function<ItemStack, List<Component>> tooltip;

    public SlotWidget(Slot slot, Minecraft minecraft, int x, int y, int bounds,
            Function<ItemStack, List<Component>> tooltip) {
        super(x, y, bounds, bounds, Component.empty());
        this.slot = slot;
        this.tooltip = tooltip;
    }

    public static Function<ItemStack, List<Component>> defaultTooltip(Minecraft minecraft) {
        return stack -> Screen.getTooltipFromItem(minecraft, stack);
    }

    public Slot slot() {
        return slot;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(mouseX, mouseY);
    }

    protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor graphics) {
    }
}
