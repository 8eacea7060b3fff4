/*
 * The last step of every owner write. validatedTree and validatedLegacy wrap a next state in
 * storage only if it is internally consistent. commit installs the next storage only while the
 * attachment still holds the expected one (compared by identity), and reports a failure of the
 * setter's sync after the value was installed instead of throwing it, since the write stands.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class TreeWriterPolicy {
    private TreeWriterPolicy() {}

    public static CharacterProgressionStorage validatedTree(CharacterTreeOwnerData tree) {
        if (tree == null || !tree.valid()) throw new IllegalStateException("Character tree failed validation");
        return CharacterProgressionStorage.tree(tree);
    }

    public static CharacterProgressionStorage validatedLegacy(CharacterOwnerData owner) {
        if (owner == null || !owner.ledger().valid()) throw new IllegalStateException("Character owner failed validation");
        return CharacterProgressionStorage.owned(owner);
    }

    /**
     * Throws when the attachment no longer holds before; otherwise sets after. A setter that throws
     * after the value is in place returns its failure; one that leaves the old value throws.
     */
    static Optional<RuntimeException> commit(CharacterProgressionStorage before, CharacterProgressionStorage after,
                                             Supplier<CharacterProgressionStorage> getter,
                                             Consumer<CharacterProgressionStorage> setter) {
        Objects.requireNonNull(after);
        if (getter.get() != before) throw new IllegalStateException("Character storage changed before commit");
        try {
            setter.accept(after);
        } catch (RuntimeException failure) {
            if (getter.get() == after) return Optional.of(failure);
            throw failure;
        }
        if (getter.get() != after) throw new IllegalStateException("Character storage was not installed");
        return Optional.empty();
    }
}
