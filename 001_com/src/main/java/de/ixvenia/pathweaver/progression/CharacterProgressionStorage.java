/*
 * The character progression attachment as stored: the raw saved compound together with what it
 * was read as. A storage is missing (never written), unreadable, plain pre-owner data, a
 * load-locked copy of such data, a schema-1 legacy owner, a schema-2 tree owner, or invalid. The
 * raw compound is kept so that a storage this code cannot interpret is saved back unchanged.
 * Instances are immutable and compared by identity by the owner's writers.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class CharacterProgressionStorage {
    static final String LOAD_LOCK = "_dtc_migration_load_lock";

    /** Sends the save payload; a storage without one arrives as missing. */
    public static final StreamCodec<RegistryFriendlyByteBuf, CharacterProgressionStorage> STREAM_CODEC = StreamCodec.of(
            (buffer, storage) -> {
                buffer.writeBoolean(storage.payload != null);
                if (storage.payload != null) buffer.writeNbt(storage.payload);
            },
            buffer -> buffer.readBoolean() ? fromPersisted(buffer.readNbt()) : missing());

    private final Status status;
    private final CompoundTag payload;
    private final CharacterProgressionData data;
    private final CharacterOwnerData owner;
    private final CharacterTreeOwnerData tree;

    private CharacterProgressionStorage(Status status, CompoundTag payload, CharacterProgressionData data,
                                        CharacterOwnerData owner, CharacterTreeOwnerData tree) {
        this.status = status;
        this.payload = payload;
        this.data = data;
        this.owner = owner;
        this.tree = tree;
    }

    public static CharacterProgressionStorage missing() {
        return new CharacterProgressionStorage(Status.MISSING, null, null, null, null);
    }

    public static CharacterProgressionStorage unreadable() {
        return new CharacterProgressionStorage(Status.UNREADABLE, null, null, null, null);
    }

    /** A legacy owner; its ledger doubles as the schema-1 data at the compound's root. */
    public static CharacterProgressionStorage owned(CharacterOwnerData owner) {
        CompoundTag tag = owner.ledger().save();
        tag.put("owner", owner.save());
        return new CharacterProgressionStorage(Status.OWNED, tag, owner.ledger(), owner, null);
    }

    public static CharacterProgressionStorage tree(CharacterTreeOwnerData tree) {
        CompoundTag tag = tree.ledger().save();
        tag.put("tree", tree.save());
        return new CharacterProgressionStorage(Status.TREE, tag, tree.ledger(), null, tree);
    }

    /** Never throws: whatever cannot be interpreted becomes an invalid storage keeping the raw compound. */
    public static CharacterProgressionStorage fromPersisted(CompoundTag raw) {
        CompoundTag tag = raw.copy();
        try {
            if (tag.contains("tree")) {
                CharacterTreeOwnerData tree = CharacterTreeOwnerData.load(tag.getCompoundOrEmpty("tree"));
                return new CharacterProgressionStorage(Status.TREE, tag, tree.ledger(), null, tree);
            }
            if (tag.contains("owner")) {
                CharacterOwnerData owner = CharacterOwnerData.load(tag.getCompoundOrEmpty("owner"));
                return new CharacterProgressionStorage(Status.OWNED, tag, owner.ledger(), owner, null);
            }
            CharacterProgressionData data = CharacterProgressionData.load(tag);
            if (!data.valid()) return new CharacterProgressionStorage(Status.INVALID, tag, null, null, null);
            return new CharacterProgressionStorage(tag.contains(LOAD_LOCK) ? Status.LOCKED : Status.DATA,
                    tag, data, null, null);
        } catch (RuntimeException invalid) {
            return new CharacterProgressionStorage(Status.INVALID, tag, null, null, null);
        }
    }

    /** The whole-number value of an integer tag (byte, short, int or long); null for anything else. */
    public static Long exactInteger(Tag tag) {
        if (tag instanceof ByteTag value) return (long) value.value();
        if (tag instanceof ShortTag value) return (long) value.value();
        if (tag instanceof IntTag value) return (long) value.value();
        if (tag instanceof LongTag value) return value.value();
        return null;
    }

    public Status status() {
        return status;
    }

    /** The pre-owner ledger when the storage is plain or load-locked data. */
    public Optional<CharacterProgressionData> validData() {
        return status == Status.DATA || status == Status.LOCKED ? Optional.of(data) : Optional.empty();
    }

    public Optional<CharacterOwnerData> ownerData() {
        return Optional.ofNullable(owner);
    }

    public Optional<CharacterOwnerData> legacyOwnerData() {
        return Optional.ofNullable(owner);
    }

    public Optional<CharacterTreeOwnerData> treeOwnerData() {
        return Optional.ofNullable(tree);
    }

    public boolean isTreeState() {
        return status == Status.TREE;
    }

    /** Legacy ranks count only for missing, plain or legacy-owned storage. */
    public boolean blocksLegacyRanks() {
        return status == Status.TREE || status == Status.UNREADABLE || status == Status.LOCKED
                || status == Status.INVALID;
    }

    /** A copy of the compound to save; empty when nothing was ever stored or it could not be read. */
    public Optional<CompoundTag> payloadForSave() {
        return payload == null ? Optional.empty() : Optional.of(payload.copy());
    }

    public enum Status { MISSING, UNREADABLE, DATA, LOCKED, OWNED, TREE, INVALID }
}
