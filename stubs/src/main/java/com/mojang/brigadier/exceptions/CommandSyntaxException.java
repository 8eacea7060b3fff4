// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
