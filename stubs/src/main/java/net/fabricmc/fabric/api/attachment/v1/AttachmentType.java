// Stand-in for Fabric API's data attachment API (host), not its code: only what NeoFab's attachments need.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Supplier;

/** A kind of data that can be attached to an entity, block entity, chunk or level. */
public interface AttachmentType<A> {
    /** Makes the value a target holds before anything was set; null when the type has none. */
    Supplier<A> initializer();
}
