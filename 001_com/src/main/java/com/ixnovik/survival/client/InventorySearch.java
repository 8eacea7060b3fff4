/*
 * The character screen's inventory search: a stack matches when every word of the query, ignoring
 * case, is found in its displayed name, its registry id or the text of its component changes.
 */
package com.ixnovik.survival.client;

import java.util.Locale;

final class InventorySearch {
    private InventorySearch() {
    }

    static boolean matches(String query, String name, String id, String components) {
        String haystack = (name + "\n" + id + "\n" + components).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!haystack.contains(word)) return false;
        }
        return true;
    }
}
