/*
 * One claim on a victim's kill XP. claim marks the victim's persistent data, so a victim can be
 * claimed once however often its death is confirmed. complete reads the owner's ledger and awards
 * the amount under the victim's id at that ledger revision, so a replay of the same kill is refused
 * by the ledger as already applied.
 */
package de.ixvenia.pathweaver.progression.kill;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class CharacterKillXpAttempt {
    static final String CLAIMED = "b7_skills_kill_xp_claimed";
    private boolean completed;

    private CharacterKillXpAttempt() {}

    public static Optional<CharacterKillXpAttempt> claim(CompoundTag persistentData) {
        if (persistentData == null || persistentData.getBooleanOr(CLAIMED, false)) return Optional.empty();
        persistentData.putBoolean(CLAIMED, true);
        return Optional.of(new CharacterKillXpAttempt());
    }

    /** Completes at most once; a second call, an empty ledger or a non-positive amount awards nothing. */
    public CharacterProgressionApi.AwardResult complete(Owner owner, UUID victimId, int amount) {
        if (completed || amount <= 0) return CharacterProgressionApi.AwardResult.unavailable();
        completed = true;
        Optional<CharacterProgressionApi.Snapshot> ledger = owner.snapshot();
        if (ledger.isEmpty()) return CharacterProgressionApi.AwardResult.unavailable();
        return owner.award(new CharacterProgressionApi.AwardRequest(CharacterProgressionApi.AwardSource.KILL_CONFIRMED,
                victimId, amount, ledger.orElseThrow().revision()));
    }

    /** The character the XP goes to, re-checked by the caller on each call. */
    public interface Owner {
        Optional<CharacterProgressionApi.Snapshot> snapshot();

        CharacterProgressionApi.AwardResult award(CharacterProgressionApi.AwardRequest request);
    }
}
