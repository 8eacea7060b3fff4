// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.Locale;

/** The item search: every word of the query must occur in one of the texts, ignoring case. */
public final class ItemSearchApi {
    private ItemSearchApi() {
    }

    public static boolean matches(String query, String text) {
        return matches(query, new String[] {text});
    }

    public static boolean matches(String query, String[] texts) {
        if (query == null || query.isBlank()) return true;
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            boolean found = false;
            for (String text : texts) {
                if (text != null && text.toLowerCase(Locale.ROOT).contains(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
