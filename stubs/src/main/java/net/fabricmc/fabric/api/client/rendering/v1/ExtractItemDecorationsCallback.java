// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/** Called after an item stack's slot decorations were extracted, to add more. */
@FunctionalInterface
public interface ExtractItemDecorationsCallback {
    Event<ExtractItemDecorationsCallback> EVENT = EventFactory.createArrayBacked(ExtractItemDecorationsCallback.class,
            callbacks -> (graphics, font, stack, x, y) -> { for (var c : callbacks) c.extractItemDecorations(graphics, font, stack, x, y); });

    void extractItemDecorations(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y);
}
