// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a text is drawn with. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font given by its resource id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
