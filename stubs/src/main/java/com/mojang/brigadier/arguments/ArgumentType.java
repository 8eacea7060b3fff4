// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument of type T. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
