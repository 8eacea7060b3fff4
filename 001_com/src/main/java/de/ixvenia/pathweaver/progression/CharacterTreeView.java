/*
 * What the client shows of a character tree: catalog, owner revision, ledger and node ranks. Read
 * from the synced attachment; the revisions it carries go into purchase requests.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.Map;
import java.util.Optional;

public record CharacterTreeView(String catalogId, int catalogVersion, long ownerRevision,
                                CharacterProgressionData ledger, Ranks ranks) {
    public static CharacterTreeView of(CharacterTreeOwnerData tree) {
        return new CharacterTreeView(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, tree.ledger().revision(),
                tree.ledger(), new Ranks(tree.ranks()));
    }

    public static Optional<CharacterTreeView> of(CharacterProgressionStorage storage) {
        return storage == null ? Optional.empty() : storage.treeOwnerData().map(CharacterTreeView::of);
    }

    public record Ranks(Map<String, Integer> byNode) {
        public Ranks {
            byNode = Map.copyOf(byNode);
        }

        public int rank(String nodeId) {
            return byNode.getOrDefault(nodeId, 0);
        }
    }
}
