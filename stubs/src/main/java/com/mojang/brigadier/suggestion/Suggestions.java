// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions offered for a command line, starting at one position. */
public record Suggestions(int start, List<String> texts) {
    public boolean isEmpty() {
        return texts.isEmpty();
    }
}
