// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

/** Text laid out for drawing; here it keeps the plain text it was made from. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();

    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) {
        return () -> text;
    }

    static FormattedCharSequence composite(java.util.List<FormattedCharSequence> parts) {
        return () -> parts.stream().map(FormattedCharSequence::text).reduce("", String::concat);
    }
}
