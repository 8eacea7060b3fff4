/*
 * Draws a compact icon button for an inventory action whose enabled state and tooltip are
 * recomputed from suppliers on every frame. The static factory builds the vanilla button with the
 * accessible name as its message, and the constructor keeps two tooltips: one for the available
 * state and one for the blocked state. Each frame the render method reads availability, swaps the
 * tooltip only when the chosen instance changes, plays a hover tick on entering hover, and paints
 * the skin followed by a clipped, centred icon. Presses play the open tick instead of the default
 * click.
 */
package com.ixnovik.survival.client;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Icon button for an inventory action.
 *
 * <p>While the action is unavailable the button is disabled and its tooltip
 * shows the reason supplied by {@code blockedReason}, if any.</p>
 */
final class DtcInventoryActionButton extends Button {
    private final DtcIconTabButton.IconPainter icon;
    private final BooleanSupplier available;
    private final Supplier<@Nullable Component> blockedReason;
    private final Component accessibleName;
    private final Component tooltipText;
    private final Tooltip availableTooltip;
    /**
     * Starts as a generic unavailable message and is replaced by a tooltip naming the blocked
     * reason once one is supplied.
     */
    private Tooltip unavailableTooltip;
    /**
     * Text of the reason the cached unavailableTooltip was built from, so a new Tooltip is created
     * only when that text changes.
     */
    private String unavailableReason = "";
    /**
     * Hover state from the previous frame; the hover sound plays only on a false-to-true
     * transition.
     */
    private boolean hoveredLastFrame;
    /**
     * Tooltip instance last passed to setTooltip; compared by reference so setTooltip is not
     * called on every frame.
     */
    private @Nullable Tooltip shownTooltip;

    private DtcInventoryActionButton(Builder builder, DtcIconTabButton.IconPainter icon,
                                     Component accessibleName, BooleanSupplier available,
                                     Supplier<@Nullable Component> blockedReason, Tooltip availableTooltip,
                                     Component tooltipText) {
        super(builder);
        this.icon = icon;
        this.available = available;
        this.blockedReason = blockedReason;
        this.accessibleName = accessibleName;
        this.tooltipText = tooltipText;
        this.availableTooltip = availableTooltip;
        this.unavailableTooltip = Tooltip.create(Component
                .translatable("screen.b7_survival.inventory.action_unavailable"));
        // Shortens the hover delay before the tooltip appears to 80 ms.
        setTooltipDelay(Duration.ofMillis(80));
    }

    static DtcInventoryActionButton create(DtcIconTabButton.IconPainter icon, Component accessibleName,
                                           Tooltip tooltip, Component tooltipText, int x, int y, int width,
                                           int height, BooleanSupplier available,
                                           Supplier<@Nullable Component> blockedReason, OnPress onPress) {
        // The same tooltip is set on the builder and kept as availableTooltip, so the button
        // starts with it and can switch back to it after being blocked.
        return new DtcInventoryActionButton(Button.builder(accessibleName, onPress)
                .bounds(x, y, width, height).tooltip(tooltip), icon, accessibleName, available, blockedReason,
                tooltip, tooltipText);
    }

    /**
     * Returns the same Tooltip object while the reason text stays the same, which lets the
     * reference check in extractContents skip setTooltip. A null reason keeps whichever
     * unavailable tooltip was built last.
     */
    private Tooltip currentUnavailableTooltip() {
        Component reason = blockedReason.get();
        if (reason == null) {
            return unavailableTooltip;
        }
        String text = reason.getString();
        if (!text.equals(unavailableReason)) {
            unavailableReason = text;
            // Combines the normal tooltip text and the reason on separate lines, with
            // accessibleName as the narration.
            unavailableTooltip = Tooltip.create(Component.empty().append(tooltipText).append("\n")
                    .append(reason), accessibleName);
        }
        return unavailableTooltip;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Availability is polled every frame, so the button enables or disables without the caller
        // having to refresh it.
        active = available.getAsBoolean();
        Tooltip wantedTooltip = active ? availableTooltip : currentUnavailableTooltip();
        if (wantedTooltip != shownTooltip) {
            shownTooltip = wantedTooltip;
            setTooltip(wantedTooltip);
        }
        // A disabled button never counts as hovered, so it neither plays the tick nor draws the
        // hover skin.
        boolean hovered = isHovered() && active;
        if (hovered && !hoveredLastFrame) {
            DtcUiSounds.playHoverTick();
        }
        hoveredLastFrame = hovered;
        DtcButtonSkin.draw(graphics, getX(), getY(), getWidth(), getHeight(), active, hovered, isFocused(),
                false, DtcButtonSkin.Role.COMPACT);

        int color = active ? 0xFFE8E2D6 : 0xFF999488;
        // Insets the scissor 3 px on every side so the icon cannot paint over the skin's border.
        int clip = 3;
        graphics.enableScissor(getX() + clip, getY() + clip, getX() + getWidth() - clip,
                getY() + getHeight() - clip);
        try {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(DtcIconTabButton.iconOrigin(getX(), getWidth(),
                        icon.nominalWidth()),
                        DtcIconTabButton.iconOrigin(getY(), getHeight(), icon.nominalHeight()));
                // Active and hovered icons get a lighter tint; disabled icons get the muted color,
                // which ItemPainter checks to draw its veil.
                icon.draw(graphics, active && hovered ? 0xFFE2DACA : color);
            } finally {
                graphics.pose().popMatrix();
            }
        } finally {
            graphics.disableScissor();
        }
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        // Replaces the default click sound when the button is pressed.
        DtcUiSounds.playOpenTick();
    }
}
