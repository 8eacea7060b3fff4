// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The item a resolver picked for drawing, with its display context; submitting draws nothing. */
public class ItemStackRenderState {
    private @Nullable ItemStack stack;
    private @Nullable ItemDisplayContext displayContext;

    public void clear() {
        stack = null;
        displayContext = null;
    }

    void set(ItemStack stack, ItemDisplayContext displayContext) {
        this.stack = stack;
        this.displayContext = displayContext;
    }

    public boolean isEmpty() {
        return stack == null;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
    }
}
