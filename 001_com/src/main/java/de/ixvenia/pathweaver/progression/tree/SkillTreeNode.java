/*
 * One purchasable node of the skill tree. An ATTRIBUTE node heads a branch; a ROLE node raises one
 * b7_core skill role and needs its branch attribute at least at the rank it is raised to.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

public record SkillTreeNode(String id, Kind kind, String branch, int maxRank, Optional<CharacterSkillRanks.Role> role,
                            String requiredAttributeId) {
    /** Attribute rank needed to raise this node from rank to rank + 1; 0 for attributes. */
    public int requiredAttributeRank(int rank) {
        return kind == Kind.ATTRIBUTE ? 0 : Math.min(rank + 1, SkillTreeCatalog.ATTRIBUTE_MAX_RANK);
    }

    /** Every rank costs one level point. */
    public int cost(int rank) {
        return rank >= maxRank ? 0 : 1;
    }

    public enum Kind { ATTRIBUTE, ROLE }
}
