/*
 * What the progression screen shows, computed from the synced character attachment: the mode (a
 * skill tree, a legacy owner, or nothing to show), the categories with their nodes, and for each
 * node its rank, the cost of the next rank, its prerequisite and what blocks buying it.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterTreeView;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;

import java.util.List;
import java.util.Optional;

public final class SkillTreeScreenModel {
    public static final List<String> CATEGORIES = SkillTreeCatalog.BRANCHES;

    private SkillTreeScreenModel() {}

    /** Tree, legacy owner or unavailable, whichever the storage holds. */
    public static View read(CharacterProgressionStorage storage) {
        if (storage != null && storage.treeOwnerData().isPresent()) {
            return new View(Mode.TREE, CharacterTreeView.of(storage), Optional.empty());
        }
        if (storage != null && storage.legacyOwnerData().isPresent()) {
            return new View(Mode.LEGACY, Optional.empty(), storage.legacyOwnerData());
        }
        return new View(Mode.UNAVAILABLE, Optional.empty(), Optional.empty());
    }

    /** Only a skill tree is shown; a character not yet released into one reads as unavailable. */
    public static View newTreeOnly(CharacterProgressionStorage storage) {
        View view = read(storage);
        return view.mode() == Mode.TREE ? view : new View(Mode.UNAVAILABLE, Optional.empty(), Optional.empty());
    }

    public static List<SkillTreeNode> category(int index) {
        return SkillTreeCatalog.branch(CATEGORIES.get(Math.floorMod(index, CATEGORIES.size())));
    }

    public static Row row(CharacterTreeView tree, SkillTreeNode node) {
        int rank = tree.ranks().rank(node.id());
        int required = rank >= node.maxRank() ? 0 : node.requiredAttributeRank(rank);
        Block block;
        if (rank >= node.maxRank()) block = Block.MAXIMUM_RANK;
        else if (tree.ranks().rank(node.requiredAttributeId()) < required) block = Block.PREREQUISITE_UNMET;
        else if (tree.ledger().availableLevelPoints() < node.cost(rank)) block = Block.NOT_ENOUGH_POINTS;
        else block = Block.NONE;
        return new Row(node, rank, node.cost(rank), required, block);
    }

    public static String nameKey(SkillTreeNode node) {
        return "skill_tree.b7_skills." + node.id();
    }

    public static String descriptionKey(SkillTreeNode node) {
        return nameKey(node) + ".description";
    }

    public enum Mode { TREE, LEGACY, UNAVAILABLE }

    /** Why the next rank of a node cannot be bought; NONE when it can. */
    public enum Block { NONE, MAXIMUM_RANK, PREREQUISITE_UNMET, NOT_ENOUGH_POINTS }

    public record View(Mode mode, Optional<CharacterTreeView> tree, Optional<CharacterOwnerData> legacy) {}

    public record Row(SkillTreeNode node, int rank, int nextCost, int requiredAttributeRank, Block block) {}
}
