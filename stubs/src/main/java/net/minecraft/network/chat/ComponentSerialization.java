// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.Optional;

/** Codecs for components; here they carry a component's plain text. */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString);
    public static final StreamCodec<ByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBoolean(value.isPresent());
                value.ifPresent(c -> STREAM_CODEC.encode(buf, c));
            },
            buf -> buf.readBoolean() ? Optional.of(STREAM_CODEC.decode(buf)) : Optional.empty());

    private ComponentSerialization() {
    }
}
