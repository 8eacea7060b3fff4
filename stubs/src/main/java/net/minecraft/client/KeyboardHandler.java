// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

/** The clipboard the program writes to. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }
}
