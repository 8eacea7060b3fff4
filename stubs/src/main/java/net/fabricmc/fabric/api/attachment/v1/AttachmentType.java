// Stand-in for Fabric API's data attachment API (host), not its code: only what NeoFab's attachments need.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A kind of data that can be attached to an entity, block entity, chunk or level. */
public interface AttachmentType<A> {
    /** Makes the value a target holds before anything was set; null when the type has none. */
    Supplier<A> initializer();

    /** The id the type is registered and saved under. */
    default @Nullable Identifier identifier() {
        return null;
    }

    /** The codec a persistent type's values are saved and loaded with; null when they are not saved. */
    default @Nullable Codec<A> persistenceCodec() {
        return null;
    }
}
