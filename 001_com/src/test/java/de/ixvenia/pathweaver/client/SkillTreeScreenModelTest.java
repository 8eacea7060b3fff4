package de.ixvenia.pathweaver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import org.junit.jupiter.api.Test;

class SkillTreeScreenModelTest {
    @Test
    void aFreshTreeShowsAttributesBuyableOnlyWithPointsAndRolesLocked() {
        var view = SkillTreeScreenModel.newTreeOnly(CharacterProgressionStorage.tree(CharacterTreeOwnerData.newCharacter()));
        var tree = view.tree().orElseThrow();

        assertEquals(SkillTreeScreenModel.Mode.TREE, view.mode());
        assertEquals(SkillTreeScreenModel.Block.NOT_ENOUGH_POINTS,
                SkillTreeScreenModel.row(tree, SkillTreeCatalog.require("combat_attribute")).block());
        assertEquals(SkillTreeScreenModel.Block.PREREQUISITE_UNMET,
                SkillTreeScreenModel.row(tree, SkillTreeCatalog.require("firm_swing")).block());
        assertEquals(SkillTreeScreenModel.Mode.UNAVAILABLE, SkillTreeScreenModel.newTreeOnly(CharacterProgressionStorage.owned(
                CharacterOwnerData.migrate(new CharacterProgressionData(), new ProgressionData()))).mode());
    }
}
