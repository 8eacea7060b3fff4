package de.calsator.neofab.neoforge.resource;

import net.minecraft.resources.Identifier;

/** Der Schlüssel, unter dem ein Neulade-Lauscher über alle Neuladungen hinweg derselbe bleibt. */
public record ListenerKey<T>(Identifier id) {
    public static <T> ListenerKey<T> create(Identifier id) {
        return new ListenerKey<>(id);
    }
}
