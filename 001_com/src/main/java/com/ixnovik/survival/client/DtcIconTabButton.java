/*
 * Draws a tab button whose face is either a text glyph or a painted icon, with a selected state
 * the owning screen can change. Each frame it plays a hover tick when the pointer enters, draws
 * the shared button skin, eases the icon scale toward a hover target, and paints the icon clipped
 * to an inset box. The create factories build the Button with bounds and a tooltip, which defaults
 * to the label text.
 */
package com.ixnovik.survival.client;

import java.time.Duration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

final class DtcIconTabButton extends Button {
    /**
     * Margin kept free on each side of the button; the icon is sized to and clipped by the box
     * that remains.
     */
    static final int ICON_SAFE_INSET = 3;
    static final float MAX_HOVER_SCALE = 1.08f;
    private static final Duration TOOLTIP_DELAY = Duration.ofMillis(80);

    interface IconPainter {
        void draw(GuiGraphicsExtractor graphics, int color);
        default int nominalWidth() { return 12; }
        default int nominalHeight() { return 12; }
    }

    private final @Nullable Component icon;
    private final @Nullable IconPainter iconPainter;
    /**
     * Can change after creation through setSelected; it affects both the skin and the icon color.
     */
    private boolean selected;
    /**
     * Highlight state from the previous frame, used to play the hover sound only on entry.
     */
    private boolean hoveredLastFrame;
    /**
     * Kept across frames so the scale eases toward its target instead of jumping.
     */
    private float iconScale = 1f;

    private DtcIconTabButton(
        Builder builder, Component icon, boolean selected
    ) {
        super(builder);
        this.icon = icon;
        this.iconPainter = null;
        this.selected = selected;
        setTooltipDelay(TOOLTIP_DELAY);
    }

    private DtcIconTabButton(
        Builder builder, IconPainter iconPainter, boolean selected
    ) {
        super(builder);
        this.icon = null;
        this.iconPainter = iconPainter;
        this.selected = selected;
        setTooltipDelay(TOOLTIP_DELAY);
    }

    static DtcIconTabButton create(
        Component icon, Component text, boolean selected,
        int x, int y, int width, int height, OnPress action
    ) {
        return new DtcIconTabButton(Button.builder(text, action)
            .bounds(x, y, width, height).tooltip(Tooltip.create(text)),
            icon, selected);
    }

    static DtcIconTabButton create(
        Component icon, Component text, Tooltip tooltip, boolean selected,
        int x, int y, int width, int height, OnPress action
    ) {
        return new DtcIconTabButton(Button.builder(text, action)
            .bounds(x, y, width, height).tooltip(tooltip),
            icon, selected);
    }

    static DtcIconTabButton create(
        IconPainter icon, Component text, boolean selected,
        int x, int y, int width, int height, OnPress action
    ) {
        return new DtcIconTabButton(Button.builder(text, action)
            .bounds(x, y, width, height).tooltip(Tooltip.create(text)),
            icon, selected);
    }

    static DtcIconTabButton create(
        IconPainter icon, Component text, Tooltip tooltip, boolean selected,
        int x, int y, int width, int height, OnPress action
    ) {
        return new DtcIconTabButton(Button.builder(text, action)
            .bounds(x, y, width, height).tooltip(tooltip),
            icon, selected);
    }

    void setSelected(boolean selected) { this.selected = selected; }

    @Override protected void extractContents(
        GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick
    ) {
        boolean highlighted = isHovered() && active;
        // Edge detection: the sound plays once when the highlight turns on, not every frame, and
        // an inactive button never plays it.
        if (highlighted && !hoveredLastFrame) DtcUiSounds.playHoverTick();
        hoveredLastFrame = highlighted;
        DtcButtonSkin.draw(graphics, getX(), getY(), getWidth(), getHeight(),
            active, highlighted, isFocused(), selected, DtcButtonSkin.Role.TAB);
        // A text icon is taken as 12 wide and 9 tall; painter sizes below 1 are raised to 1 so the
        // divisions below are defined.
        int nominalWidth = iconPainter == null ? 12 : Math.max(1, iconPainter.nominalWidth());
        int nominalHeight = iconPainter == null ? 9 : Math.max(1, iconPainter.nominalHeight());
        // Largest scale that keeps the icon inside the inset box. A 20 by 20 button leaves 14 by
        // 14, so a 12 by 9 text icon gets min(1.17, 1.56) = 1.17 and the hover target 1.08 is used
        // as is.
        float fitScale = Math.min((float) (getWidth() - 2 * ICON_SAFE_INSET) / nominalWidth,
            (float) (getHeight() - 2 * ICON_SAFE_INSET) / nominalHeight);
        float targetScale = Math.min(highlighted ?
            MAX_HOVER_SCALE : 1f, fitScale);
        // Moves 38% of the way to the target each frame, so from 1.0 toward 1.08 the first frame
        // gives 1.0304. The clamp to fitScale keeps a resized button from showing an oversized
        // icon.
        iconScale = Math.max(0f, Math.min(fitScale,
            iconScale + (targetScale - iconScale) * 0.38f));
        Font font = Minecraft.getInstance().font;
        int clipLeft = getX() + ICON_SAFE_INSET;
        int clipTop = getY() + ICON_SAFE_INSET;
        int clipRight = getX() + getWidth() - ICON_SAFE_INSET;
        int clipBottom = getY() + getHeight() - ICON_SAFE_INSET;
        // A button too small for its insets draws only the skin.
        if (clipRight > clipLeft && clipBottom > clipTop) {
            graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
            graphics.pose().pushMatrix();
        // finally keeps the pose stack and the scissor balanced even if drawing the icon throws.
        try {
            graphics.pose().translate(
                iconOrigin(getX(), getWidth(), nominalWidth, iconScale),
                iconOrigin(getY(), getHeight(), nominalHeight, iconScale));
            graphics.pose().scale(iconScale, iconScale);
            int color = !active ? 0xFF999488
                : selected || highlighted ? 0xFFE2DACA : 0xFFE8E2D6;
            if (iconPainter != null) {
                iconPainter.draw(graphics, color);
            } else if (icon != null) {
                graphics.text(font, icon, -font.width(icon) / 2, -4, color, false);
            }
        } finally {
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
        }
    }

    /**
     * Replaces the default click sound.
     */
    @Override public void playDownSound(SoundManager manager) {
        DtcUiSounds.playOpenTick();
    }

    static float iconOrigin(int start, int extent, int content) {
        return iconOrigin(start, extent, content, 1f);
    }

    /**
     * Returns the centre of the span, moved back by half a scaled unit when the content size is
     * odd. With start 10 and extent 20, content 12 gives 20 and content 9 at scale 1 gives 19.5.
     */
    static float iconOrigin(int start, int extent, int content, float scale) {
        return start + extent / 2f - (content & 1) * 0.5f * scale;
    }
}
