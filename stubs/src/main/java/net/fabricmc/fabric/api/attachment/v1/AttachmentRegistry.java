// Stand-in for Fabric API's data attachment registry (host), not its code: only what NeoFab's attachments need.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The attachment types registered by id. The persistent ones are what the host saves with a
 * target's record, under "fabric:attachments", each value written with its type's codec under
 * the type's id, and reads back into the target when the record is loaded.
 */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();
    private static final String KEY = "fabric:attachments";

    private AttachmentRegistry() {
    }

    /** Registers a type under its identifier; a second type under the same id is refused. */
    public static <A> AttachmentType<A> register(AttachmentType<A> type) {
        if (TYPES.putIfAbsent(type.identifier(), type) != null) {
            throw new IllegalArgumentException("Attachment type " + type.identifier() + " is already registered");
        }
        return type;
    }

    /** Writes the target's values of persistent types into its record (what the host's save does). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void write(AttachmentTarget target, ValueOutput output) {
        ValueOutput attachments = null;
        for (var entry : target.attachmentTable().entrySet()) {
            Codec codec = entry.getKey().persistenceCodec();
            if (codec == null || TYPES.get(entry.getKey().identifier()) != entry.getKey()) continue;
            if (attachments == null) attachments = output.child(KEY);
            attachments.store(entry.getKey().identifier().toString(), codec, entry.getValue());
        }
    }

    /** Reads the values of the persistent types registered under the record's ids into the target. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void read(AttachmentTarget target, ValueInput input) {
        var attachments = input.child(KEY);
        if (attachments.isEmpty()) return;
        for (String id : attachments.get().keySet()) {
            AttachmentType type = TYPES.get(Identifier.parse(id));
            if (type == null || type.persistenceCodec() == null) continue;
            attachments.get().read(id, type.persistenceCodec()).ifPresent(value -> target.setAttached(type, value));
        }
    }
}
