// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
