/*
 * Keeps one client-side recipe target that the player picked and draws it as a small HUD panel.
 * The panel shows the target's label, the player's points and tier for the target's series, and
 * the recipe's output item. track replaces the single shared target and clear removes it. render
 * reads that target each frame and does nothing while it is absent. TrackedTarget holds defensive
 * copies of the item and label, so neither callers nor the HUD can change the stored values.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Client-only display of the recipe target chosen by the player. */
public final class ClientKnowledgeTracker {
    private static final int WIDTH = 146;
    private static final int HEIGHT = 31;
    private static final int TEXT = -1514794;
    private static final int MUTED = -5988717;
    private static final int ACCENT = -2831690;
    private static final int ACCENT_BRIGHT = -1910070;

    /**
     * The only tracked target; null means the panel is not drawn, and each track call overwrites
     * the previous value.
     */
    private static TrackedTarget target;

    private ClientKnowledgeTracker() {
    }

    /** Selects one exact recipe. Supplied objects are cloned. */
    public static void track(
            KnowledgeSeries series,
            Identifier recipeId,
            ItemStack output,
            Component targetLabel) {
        // The stack and label are copied here and copied again by the record's constructor, so a
        // null output or label fails with a NullPointerException.
        target = new TrackedTarget(series, recipeId, output.copy(), targetLabel.copy());
    }

    /** Stops display without changing player Knowledge. */
    public static void clear() {
        target = null;
    }

    /** The currently tracked target, if any. */
    public static Optional<TrackedTarget> target() {
        return Optional.ofNullable(target);
    }

    public static boolean tracks(KnowledgeSeries series, Identifier recipeId) {
        // The series is compared by identity and the recipe id by equals, so both must match
        // exactly.
        return target != null && target.series() == series && target.recipeId().equals(recipeId);
    }

    /** Draws the tracked-target panel with its progress and output item. */
    public static void render(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        // The field is read once into a local, so every later step in this frame uses the same
        // snapshot.
        TrackedTarget target = ClientKnowledgeTracker.target;
        if (target == null || minecraft.player == null || minecraft.gui.hud.isHidden()) {
            return;
        }

        KnowledgeData data = minecraft.player.getData(ModAttachments.KNOWLEDGE.get());
        int points = data.points(target.series());
        int tier = data.tier(target.series()).number();
        int x = 6;
        // This always evaluates to 73, so the panel sits at a fixed position of 6 by 73.
        int y = Math.max(6, 73);
        DtcSurvivalHud.drawModernPanel(graphics, x, y, WIDTH, HEIGHT, ACCENT);
        graphics.fill(x + 2, y + 2, x + 4, y + HEIGHT - 2, ACCENT);
        graphics.text(
                minecraft.font,
                Component.translatable("hud.b7_survival.knowledge.tracked"),
                x + 8,
                y + 4,
                ACCENT_BRIGHT,
                false);

        // Points are shown against a fixed 100, followed by the tier number.
        MutableComponent progress = Component.translatable(
                "hud.b7_survival.knowledge.progress",
                points,
                100,
                tier);
        // Right-aligns the progress text and leaves 23 pixels for the item icon. For example, a
        // progress width of 40 gives 6 + 146 - 23 - 40 = 89.
        int rightText = x + WIDTH - 23 - minecraft.font.width(progress);
        Component label = target.targetLabel();
        // With rightText at 89 this gives 89 - 14 - 4 = 71 pixels for the label, and never less
        // than 8.
        int labelWidth = Math.max(8, rightText - (x + 8) - 4);
        graphics.text(
                minecraft.font,
                minecraft.font.split(label, labelWidth).getFirst(),
                x + 8,
                y + 16,
                TEXT,
                false);
        graphics.text(minecraft.font, progress, rightText, y + 16, MUTED, false);
        // An empty output stack draws no icon; otherwise the icon goes at x + 128, inside the
        // 23-pixel gap reserved above.
        if (!target.output().isEmpty()) {
            graphics.item(target.output(), x + WIDTH - 18, y + 1);
        }
    }

    /** Immutable clone-on-access target snapshot shown by the HUD. */
    public record TrackedTarget(KnowledgeSeries series, Identifier recipeId, ItemStack output, Component targetLabel) {
        /**
         * The copies are made on construction and again in the accessors, so the record never
         * shares its stack or label with callers.
         */
        public TrackedTarget {
            output = output.copy();
            targetLabel = Objects.requireNonNull(targetLabel, "targetLabel").copy();
        }

        @Override public ItemStack output() {
            return output.copy();
        }

        @Override public Component targetLabel() {
            return targetLabel.copy();
        }
    }
}
