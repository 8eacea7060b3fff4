/*
 * The schema-1 character owner: legacy skill ranks bought with level points, the XP ledger they
 * are paid from, and the receipt of the last purchase, which one undo may refund. Every accepted
 * change raises the ledger revision, so a request that names an older revision is stale.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.xp.WorldXpAwards;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record CharacterOwnerData(ProgressionData skills, CharacterProgressionData ledger, Optional<UndoView> undoView) {
    public CharacterOwnerData {
        undoView = undoView == null ? Optional.empty() : undoView;
    }

    /**
     * Builds an owner from a pre-owner ledger and legacy ranks. A refundable native-XP receipt with
     * a UUID id stays undoable as a legacy refund; the ranks keep no receipt of their own.
     */
    public static CharacterOwnerData migrate(CharacterProgressionData data, ProgressionData ranks) {
        Optional<UndoView> undo = ranks.lastUpgrade().filter(ProgressionData.UpgradeTransaction::refundable)
                .filter(ProgressionData.UpgradeTransaction::isStructurallyValid)
                .flatMap(receipt -> uuid(receipt.transactionId()).map(id -> new UndoView(id, receipt.skillId(),
                        receipt.previousLevel(), true, receipt.paidExperience())));
        return new CharacterOwnerData(ranks.withoutReceipt(), data, undo);
    }

    /** Buys one rank for one level point when rank and revision are what the client saw. */
    public Change purchase(Skill skill, int expectedRank, long expectedRevision, UUID receiptId) {
        int rank = skills.level(skill);
        if (ledger.revision() != expectedRevision || rank != expectedRank) return unchanged("stale_request");
        if (rank >= skill.maxLevel()) return unchanged("max_level");
        if (ledger.availableLevelPoints() < 1) return unchanged("not_enough_points");
        return new Change(new CharacterOwnerData(skills.withLevel(skill, rank + 1),
                ledger.withSpent(ledger.spentLevelPoints() + 1),
                Optional.of(new UndoView(receiptId, skill.id(), rank, false, 1))), true, "upgraded");
    }

    /**
     * Undoes the last purchase named by its receipt id at the expected revision. A point purchase
     * returns its point; a legacy purchase is refunded in native XP by the caller after commit.
     */
    public Change undo(String transactionId, long expectedRevision) {
        Optional<UndoView> receipt = undoView.filter(view -> view.id().toString().equals(transactionId));
        if (receipt.isEmpty()) return unchanged("unknown_receipt");
        if (ledger.revision() != expectedRevision) return unchanged("stale_request");
        UndoView view = receipt.orElseThrow();
        Skill skill = Skill.byId(view.skillId()).orElse(null);
        if (skill == null || skills.level(skill) != view.previousLevel() + 1) return unchanged("rank_changed");
        CharacterProgressionData nextLedger = view.legacy() ? ledger.withSpent(ledger.spentLevelPoints())
                : ledger.withSpent(Math.max(0, ledger.spentLevelPoints() - view.amount()));
        return new Change(new CharacterOwnerData(skills.withLevel(skill, view.previousLevel()), nextLedger,
                Optional.empty()), true, view.legacy() ? "undone_legacy" : "undone_points");
    }

    /** Raises lifetime XP by amount (capped); at the cap nothing changes. */
    public Change earn(long amount) {
        if (amount <= 0L) return unchanged("nothing");
        LevelProgressionRules.Award award = WorldXpAwards.award(ledger.lifetimeXp(),
                ledger.lifetimeXp() + amount);
        if (award.acceptedXp() == 0L) return unchanged("at_cap");
        return new Change(new CharacterOwnerData(skills, ledger.withXp(award.afterXp()), undoView), true, "awarded");
    }

    private Change unchanged(String code) {
        return new Change(this, false, code);
    }

    private static Optional<UUID> uuid(String text) {
        try {
            return Optional.of(UUID.fromString(text));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("skills", skills.save());
        tag.put("ledger", ledger.save());
        undoView.ifPresent(view -> {
            CompoundTag undo = new CompoundTag();
            undo.putString("id", view.id().toString());
            undo.putString("skill", view.skillId());
            undo.putInt("previous", view.previousLevel());
            undo.putInt("legacy", view.legacy() ? 1 : 0);
            undo.putInt("amount", view.amount());
            tag.put("undo", undo);
        });
        return tag;
    }

    static CharacterOwnerData load(CompoundTag tag) {
        Optional<UndoView> undo = tag.getCompound("undo").map(view -> new UndoView(
                UUID.fromString(view.getStringOr("id", "")), view.getStringOr("skill", ""),
                view.getIntOr("previous", 0), view.getIntOr("legacy", 0) == 1, view.getIntOr("amount", 0)));
        CharacterOwnerData data = new CharacterOwnerData(ProgressionData.load(tag.getCompoundOrEmpty("skills")),
                CharacterProgressionData.load(tag.getCompoundOrEmpty("ledger")), undo);
        if (!data.ledger.valid()) throw new IllegalArgumentException("Invalid owner ledger");
        return data;
    }

    /** What an undo would give back: the purchase's receipt id, skill, its rank before and the refund amount. */
    public record UndoView(UUID id, String skillId, int previousLevel, boolean legacy, int amount) {}

    /** The next state and whether it differs from the current one; code names the outcome. */
    public record Change(CharacterOwnerData state, boolean changed, String code) {}

    /** The kinds of confirmed work that award character XP. */
    public enum AwardKind {
        KILL_CONFIRMED,
        CHALLENGE_CLAIMED,
        MEDICINE_CONSUMED,
        BOOK_CONSUMED,
        REPAIR_CONFIRMED
    }
}
