// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

import java.util.function.Function;

/** A FriendlyByteBuf that also carries the registries, for codecs that write registry entries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** NeoForge's form, which also names the connection type (NeoFab's ConnectionType). */
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, Object connectionType) {
        this(source, registryAccess);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess);
    }
}
