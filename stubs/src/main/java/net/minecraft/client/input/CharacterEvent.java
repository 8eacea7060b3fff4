// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.input;

/** A typed character: its code point and the modifier keys held. */
public record CharacterEvent(int codepoint, int modifiers) {
}
