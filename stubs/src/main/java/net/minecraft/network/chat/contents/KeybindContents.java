// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** The name of a key binding; shown as its name here. */
public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String text() {
        return name;
    }
}
