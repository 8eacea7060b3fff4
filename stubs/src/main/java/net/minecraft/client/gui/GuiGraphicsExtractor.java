// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

/** Collects what a frame draws; the stand-in keeps its size, pose and cursor and draws nothing. */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int guiWidth;
    private final int guiHeight;
    private int mouseX;
    private int mouseY;
    private float partialTicks;
    private boolean mouseSuppressed;
    private @Nullable CursorType pendingCursor;
    private final ScissorStack scissorStack = new ScissorStack();

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int guiWidth, int guiHeight) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public int mouseX() {
        return mouseX;
    }

    public int mouseY() {
        return mouseY;
    }

    public float partialTicks() {
        return partialTicks;
    }

    public void requestCursor(CursorType cursor) {
        this.pendingCursor = cursor;
    }

    public void extractDeferredElements() {
    }

    /**
     * Minecraft's scissor stack also maps the area through the current pose and intersects it with
     * the enclosing area; this stub pushes the raw rectangle alone, so nested areas are not
     * narrowed.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0));
    }

    /**
     * Popping an empty stack gives null here and no error, unlike Minecraft, which throws an
     * IllegalStateException on scissor underflow.
     */
    public void disableScissor() {
        scissorStack.pop();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, @Nullable String text, int x, int y, int color) {
    }

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new ActiveTextCollector() {
        };
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int textureWidth, int textureHeight, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height,
            float alpha) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height,
            int color) {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image,
            int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image,
            int x, int y, @Nullable Identifier style) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }

    /** How hovered text in a widget reacts. */
    public interface HoveredTextEffects {
        static HoveredTextEffects notClickable(boolean hovered) {
            return new HoveredTextEffects() {
            };
        }
    }

    /** The scissor areas in effect, innermost on top. */
    static final class ScissorStack {
        /**
         * A plain deque: push and pop neither intersect areas nor check for underflow, while
         * Minecraft's stack does both.
         */
        private final java.util.ArrayDeque<ScreenRectangle> stack = new java.util.ArrayDeque<>();

        void push(ScreenRectangle area) {
            stack.push(area);
        }

        @Nullable ScreenRectangle pop() {
            return stack.poll();
        }

        @Nullable ScreenRectangle peek() {
            return stack.peek();
        }
    }

    // Sets the next frame's tooltip from built components; shadowed by NeoFab's tooltip mixin.
    protected void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> components, int x, int y,
                                                  ClientTooltipPositioner positioner, @Nullable Identifier style, boolean focused) {
    }
}
