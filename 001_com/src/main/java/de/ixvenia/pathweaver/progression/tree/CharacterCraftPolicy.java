/*
 * The craft part of a character tree: the b7_core craft tracking the character takes part in, and
 * whether it was put on hold after an uncertain outcome. Result is what a craft command does to
 * the tree.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class CharacterCraftPolicy {
    private CharacterCraftPolicy() {}

    /** active is the tracking of a craft in progress; held marks it as needing recovery. */
    public record State(Optional<CharacterCraftContract.Tracking> active, boolean held, long revision) {
        public static final State EMPTY = new State(Optional.empty(), false, 0L);

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("held", held ? 1 : 0);
            tag.putLong("revision", revision);
            return tag;
        }

        /** Tracking lives only while the server runs; a loaded tree keeps the hold and the revision. */
        static State load(CompoundTag tag) {
            return new State(Optional.empty(), tag.getIntOr("held", 0) == 1, tag.getLongOr("revision", 0L));
        }
    }

    public record Result(CharacterTreeOwnerData state, boolean changed, CharacterCraftContract.Code code, long acceptedXp) {}
}
