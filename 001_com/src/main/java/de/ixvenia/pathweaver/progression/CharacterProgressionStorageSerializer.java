/*
 * Reads and writes the character progression attachment as one raw compound and leaves all
 * interpretation to CharacterProgressionStorage. Reads never throw: a decode failure or a missing
 * compound yields an unreadable storage. Writes store nothing when the storage has no save
 * payload.
 */
package de.ixvenia.pathweaver.progression;

import com.mojang.serialization.MapCodec;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;
import de.calsator.neofab.neoforge.attachment.IAttachmentSerializer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Attachment serializer that reads and writes character progression as a raw compound. */
public final class CharacterProgressionStorageSerializer
        implements IAttachmentSerializer<CharacterProgressionStorage> {
    public static final CharacterProgressionStorageSerializer INSTANCE = new CharacterProgressionStorageSerializer();
    /**
     * assumeMapUnsafe lets the compound codec serve as a map codec, so the whole input is read as
     * one compound.
     */
    private static final MapCodec<CompoundTag> RAW_COMPOUND =
            MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private CharacterProgressionStorageSerializer() {}

    @Override
    public CharacterProgressionStorage read(IAttachmentHolder holder, ValueInput input) {
        final Optional<CompoundTag> raw;
        try {
            raw = input.read(RAW_COMPOUND);
        } catch (RuntimeException ignored) {
            return CharacterProgressionStorage.unreadable();
        }
        return raw.map(CharacterProgressionStorage::fromPersisted)
                .orElseGet(CharacterProgressionStorage::unreadable);
    }

    @Override
    public boolean write(CharacterProgressionStorage storage, ValueOutput output) {
        Optional<CompoundTag> payload = storage.payloadForSave();
        // No payload means nothing is stored, and false is returned.
        if (payload.isEmpty()) return false;
        Bruecke.valueOutputStore(output, payload.orElseThrow());
        return true;
    }
}
