// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** The key of one value in a ContextMap. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public static <T> ContextKey<T> vanilla(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }

    public Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
