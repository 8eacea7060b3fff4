// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

/** A parsed command line: the input, the source, the node reached and the context built. */
public record ParseResults<S>(String input, S source, CommandNode<S> node, CommandContext<S> context, String error) {
    public String getReader() {
        return input;
    }
}
