// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

/** A chat text: its contents, style and following siblings. */
public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder s = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) s.append(sibling.getString());
        return s.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents(), getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(getContents(), Style.EMPTY);
    }

    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY, Style.EMPTY);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text), Style.EMPTY);
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args), Style.EMPTY);
    }

    /**
     * The game shows the key currently bound to this name, while in this stub the text is just the
     * name, as KeybindContents.text returns it.
     */
    static MutableComponent keybind(String name) {
        return new MutableComponent(new KeybindContents(name), Style.EMPTY);
    }
}
