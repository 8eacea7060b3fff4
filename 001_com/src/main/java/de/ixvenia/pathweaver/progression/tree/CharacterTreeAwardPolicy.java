/*
 * Decides what one XP award does to a tree: an award id already applied is refused as a replay, a
 * request naming another ledger revision is stale, and otherwise the amount raises lifetime XP up
 * to the cap. The result says whether the state changed and how much XP was accepted.
 */
package de.ixvenia.pathweaver.progression.tree;

import com.ixnovik.survival.xp.WorldXpAwards;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;

import java.util.Objects;
import java.util.UUID;

public final class CharacterTreeAwardPolicy {
    private CharacterTreeAwardPolicy() {}

    public static Result award(CharacterTreeOwnerData data, CharacterOwnerData.AwardKind kind, UUID id, long amount,
                               long expectedRevision) {
        Objects.requireNonNull(kind);
        if (id == null || amount < 0L) return new Result(data, false, "invalid", 0L);
        if (data.recentAwards().contains(id)) return new Result(data, false, "already_applied", 0L);
        if (data.ledger().revision() != expectedRevision) return new Result(data, false, "stale_revision", 0L);
        LevelProgressionRules.Award award = WorldXpAwards.award(data.ledger().lifetimeXp(),
                data.ledger().lifetimeXp() + amount);
        if (award.acceptedXp() == 0L && amount > 0L && !WorldXpAwards.mayRecordZero(amount)) return new Result(data, false, "at_cap", 0L);
        // A zero award is still recorded, so the same id cannot be applied later with XP.
        return new Result(data.withAward(id, data.ledger().withXp(award.afterXp())), true, "awarded",
                award.acceptedXp());
    }

    public record Result(CharacterTreeOwnerData state, boolean changed, String code, long acceptedXp) {}
}
