// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return 0;
    }

    public int width(FormattedText text) {
        return 0;
    }

    public int width(FormattedCharSequence text) {
        return 0;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return List.of();
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return text;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text;
    }
}
