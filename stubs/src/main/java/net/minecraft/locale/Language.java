// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import java.util.HashMap;
import java.util.Map;

/** The current language's translations; keys without one read as themselves. */
public class Language {
    private static volatile Language instance = new Language(new HashMap<>());

    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String plain = text.getString();
        return () -> plain;
    }
}
