// Stand-in for Fabric API's data attachment API (host), not its code: only what NeoFab's attachments need.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;

/** Something that holds attached data: entities, block entities, chunks and levels. */
public interface AttachmentTarget {
    /** The target's own table of attached values. */
    Map<AttachmentType<?>, Object> attachmentTable();

    @SuppressWarnings("unchecked")
    default <A> A getAttached(AttachmentType<A> type) {
        return (A) attachmentTable().get(type);
    }

    /** The attached value, first made by the type's initializer when none is there. */
    @SuppressWarnings("unchecked")
    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        Object value = attachmentTable().get(type);
        if (value == null && type.initializer() != null) {
            value = type.initializer().get();
            attachmentTable().put(type, value);
        }
        return (A) value;
    }

    /** Sets the value (null removes it) and returns the one it replaced. */
    @SuppressWarnings("unchecked")
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachmentTable().remove(type) : attachmentTable().put(type, value));
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return attachmentTable().containsKey(type);
    }

    @SuppressWarnings("unchecked")
    default <A> A removeAttached(AttachmentType<A> type) {
        return (A) attachmentTable().remove(type);
    }
}
