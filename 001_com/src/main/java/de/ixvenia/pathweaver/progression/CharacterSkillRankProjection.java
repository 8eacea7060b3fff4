/*
 * Projects a character tree onto b7_core's skill roles: every role of the catalog with the rank of
 * its node, stamped with the catalog and the owner revision. Only a tree the load proof still
 * authorizes, together with the legacy attachment, is projected; the result is deterministic, so
 * two projections of one storage are equal.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.EnumMap;
import java.util.Optional;
import java.util.UUID;

public final class CharacterSkillRankProjection {
    private CharacterSkillRankProjection() {}

    public static Optional<CharacterSkillRanks.Snapshot> project(UUID playerId, CharacterProgressionStorage storage,
                                                                 ProgressionData legacy,
                                                                 CharacterLoadProvenance.ReleaseObservation proof) {
        if (playerId == null || storage == null || proof == null || !proof.authorizes(storage, legacy)) {
            return Optional.empty();
        }
        return storage.treeOwnerData().map(CharacterSkillRankProjection::project);
    }

    public static CharacterSkillRanks.Snapshot project(CharacterTreeOwnerData tree) {
        EnumMap<CharacterSkillRanks.Role, Integer> ranks = new EnumMap<>(CharacterSkillRanks.Role.class);
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) {
            ranks.put(role, SkillTreeCatalog.forRole(role).map(node -> tree.rank(node.id())).orElse(0));
        }
        return new CharacterSkillRanks.Snapshot(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, tree.ledger().revision(),
                ranks);
    }
}
