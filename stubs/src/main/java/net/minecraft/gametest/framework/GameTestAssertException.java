// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.gametest.framework;

/** A failed game test assertion. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
