// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The payload types of one direction of the play phase, each with its codec. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<?, ?>> types = new LinkedHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public synchronized <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (types.containsKey(type)) {
            throw new IllegalArgumentException("Packet type " + type + " is already registered!");
        }
        types.put(type, codec);
    }

    /** The ids of the registered types, in order. */
    public synchronized java.util.List<String> types() {
        return types.keySet().stream().map(type -> type.id().toString()).toList();
    }

    public synchronized boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return types.containsKey(type);
    }
}
