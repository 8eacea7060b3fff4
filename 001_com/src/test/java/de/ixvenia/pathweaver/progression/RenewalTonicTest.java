package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.registry.ModItems;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RenewalTonicTest {
    @Test
    void drinkingTheTonicRefundsTheBoughtTreeAndUsesOneTonic() {
        var programm = new Programm();
        var player = programm.beitreten("drinker");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(2), 0L);
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION,
                        "combat_attribute", 0, 1L, 1L)).code());

        ItemStack tonics = new ItemStack(ModItems.RENEWAL_TONIC.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, tonics);
        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        assertEquals(0, tree.rank("combat_attribute"));
        assertEquals(1, tree.ledger().availableLevelPoints());
        assertEquals(1, tonics.getCount());
    }
}
