/*
 * A Button subclass that draws itself through DtcButtonSkin with a role chosen by its factory
 * methods. Each frame, extractContents plays a hover tick when the pointer first enters an active
 * button, draws the skin, and then draws the label. The label is styled as a heading and cached
 * per message text. It is shortened with an ellipsis when fitting it would need a scale below
 * 0.75, eases toward 1.04 while hovered, and is scaled to fit the button. Pressing plays the open
 * tick instead of the default click sound.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Button mit eigener Stahl-Optik, Hover-Klang und einer Beschriftung, die beim Hovern leicht wächst
 * und bei Platzmangel verkleinert oder mit Auslassungszeichen gekürzt wird.
 */
final class DtcSteelButton extends Button {
    private final DtcButtonSkin.Role role;
    /**
     * This remembers the previous frame's hover state, so the hover sound plays once on entry
     * rather than every frame.
     */
    private boolean hoveredLastFrame;
    private boolean selected;

    private DtcSteelButton(Builder builder, DtcButtonSkin.Role role, boolean selected) {
        super(builder);
        this.role = role;
        this.selected = selected;
    }

    static DtcSteelButton create(Component message, int x, int y, int width, int height,
                                 OnPress pressed) {
        return create(message, x, y, width, height, pressed, null, DtcButtonSkin.Role.ACTION,
                false);
    }

    static DtcSteelButton create(Component message, int x, int y, int width, int height,
                                 OnPress pressed, Tooltip tooltip) {
        return create(message, x, y, width, height, pressed, tooltip, DtcButtonSkin.Role.ACTION,
                false);
    }

    static DtcSteelButton compact(Component message, int x, int y, int width, int height,
                                  OnPress pressed, Tooltip tooltip) {
        return create(message, x, y, width, height, pressed, tooltip, DtcButtonSkin.Role.COMPACT,
                false);
    }

    static DtcSteelButton danger(Component message, int x, int y, int width, int height,
                                 OnPress pressed, Tooltip tooltip) {
        return create(message, x, y, width, height, pressed, tooltip, DtcButtonSkin.Role.DANGER,
                false);
    }

    private static DtcSteelButton create(Component message, int x, int y, int width, int height,
                                         OnPress pressed, Tooltip tooltip,
                                         DtcButtonSkin.Role role, boolean selected) {
        Builder builder = Button.builder(message, pressed).bounds(x, y, width, height);
        // A tooltip is attached only when one is given.
        if (tooltip != null) {
            builder.tooltip(tooltip);
        }
        return new DtcSteelButton(builder, role, selected);
    }

    /** Markiert den Button als ausgewählt, unabhängig vom Hover-Zustand. **/
    void setSelected(boolean selected) {
        this.selected = selected;
    }

    static final float MIN_LABEL_SCALE = 0.75F;
    private float labelScale = 1.0F;
    private Component lastLabelSource;
    private Component headingLabel;
    private Component shortenedLabel;
    private int shortenedForWidth = -1;

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float a) {
        // A disabled button never counts as hovered, so it gets neither the hover sound nor the
        // hover skin.
        boolean hovered = isHovered() && active;
        if (hovered && !hoveredLastFrame) {
            DtcUiSounds.playHoverTick();
        }
        hoveredLastFrame = hovered;
        DtcButtonSkin.draw(graphics, getX(), getY(), getWidth(), getHeight(), active, hovered,
                isFocused(), selected, role);
        Font font = Minecraft.getInstance().font;
        int labelSpace = Math.max(1, getWidth() - 12);
        Component message = getMessage();
        // The heading label is rebuilt only when the message changes. A copy is stored for the
        // comparison, and resetting shortenedForWidth forces the shortened text to be recomputed.
        if (!message.equals(lastLabelSource)) {
            lastLabelSource = message.copy();
            headingLabel = DtcFrontendTypography.heading(message);
            shortenedForWidth = -1;
        }
        Component label = headingLabel;
        int labelWidth = Math.max(1, font.width(label));
        // e.g. 60 px of space and a 100 px label give 0.6, below 0.75, so the label is cut to fit
        // 60 / 0.75 = 80 px and later drawn at about 0.75. The cut text is cached per label space
        // and recomputed only when the width changes.
        if ((labelSpace / (float) labelWidth) < MIN_LABEL_SCALE) {
            if (shortenedForWidth != labelSpace) {
                shortenedForWidth = labelSpace;
                shortenedLabel = shorten(font, label, (int) (labelSpace / MIN_LABEL_SCALE));
            }
            label = shortenedLabel;
            labelWidth = Math.max(1, font.width(label));
        }
        float target = hovered ? 1.04F : 1.0F;
        // Each frame closes 38 % of the gap to the target; e.g. starting at 1.0 while hovered
        // gives 1.0152 and then about 1.0246.
        labelScale += (target - labelScale) * 0.38F;
        // The final scale is the smallest of the animated scale, the width fit and a height fit
        // based on a 9 px text line. E.g. height 20 allows 14 / 9 ≈ 1.56, so there the height
        // rarely limits.
        float fit = Math.min(labelScale,
                Math.min(labelSpace / (float) labelWidth,
                        Math.max(1, getHeight() - 6) / 9F));
        graphics.pose().pushMatrix();
        graphics.pose().translate(getX() + getWidth() / 2F, getY() + getHeight() / 2F);
        graphics.pose().scale(fit, fit);
        // After translating to the button centre, the text is drawn half its width to the left and
        // 4 px up, so it stays centred at any scale.
        graphics.text(font, label, -font.width(label) / 2, -4,
                active ? 0xFFE8E2D6 : 0xFF999488, false);
        graphics.pose().popMatrix();
    }

    static Component shorten(Font font, Component source, int maxWidth) {
        String text = source.getString();
        // Shorter prefixes are tried one character at a time, with trailing spaces stripped and an
        // ellipsis appended in the source style; the first that fits is returned. Text of one
        // character or less goes straight to the bare ellipsis. Styles inside the message are
        // flattened to the outer style because only getString() is used.
        for (int length = text.length() - 1; length > 0; length--) {
            Component candidate = Component.literal(text.substring(0, length).stripTrailing()
                    + "\u2026").setStyle(source.getStyle());
            if (font.width(candidate) <= maxWidth) {
                return candidate;
            }
        }
        return Component.literal("\u2026").setStyle(source.getStyle());
    }

    @Override
    public void playDownSound(SoundManager manager) {
        // This replaces the default click with the interface's open tick.
        DtcUiSounds.playOpenTick();
    }

}
