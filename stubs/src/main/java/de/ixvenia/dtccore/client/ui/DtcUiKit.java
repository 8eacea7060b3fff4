// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** b7_core's shared UI pieces; the stand-in draws nothing. */
public final class DtcUiKit {
    private DtcUiKit() {
    }

    public enum ButtonKind {
        PRIMARY,
        DISABLED
    }

    public static void button(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, Component text, ButtonKind kind, boolean hovered) {
    }

    public static void divider(GuiGraphicsExtractor graphics, int x, int y, int width) {
    }

    public static void hover(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
    }

    public static void selected(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
    }

    public static void lock(GuiGraphicsExtractor graphics, int x, int y) {
    }

    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
    }

    public static void progress(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float fraction, int color) {
    }
}
