/*
 * Sends PurchaseTreePayloads for the combat_attribute node through the server receive path and
 * reads the code of the newest PurchaseTreeResultPayload. A player with XP for level 3 who opened
 * the menu gets COMMITTED, then RATE_LIMITED for an immediate second buy, and keeps rank 1. A buy
 * naming a container id other than the open one gets WRONG_MENU.
 */
package de.ixvenia.pathweaver.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class TreePurchasePayloadTest {
    @Test
    void aNodeIsBoughtOnlyFromTheOpenProgressionMenuAndNotTwiceInARow() {
        var programm = new Programm();
        var player = programm.beitreten("shopper");
        CharacterProgressionOwner.awardTree(player, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(3), 0L);
        ServerPlayNetworking.receive(player, OpenProgressionPayload.INSTANCE);
        int menu = player.containerMenu.containerId;

        assertEquals(PurchaseTreeResultPayload.Code.COMMITTED, buy(player, menu, 1L));
        // The second buy passes revision 2L, one past the first, and is still refused as
        // RATE_LIMITED, so the rank stays at 1.
        assertEquals(PurchaseTreeResultPayload.Code.RATE_LIMITED, buy(player, menu, 2L));
        assertEquals(1, CharacterProgressionOwner.treeView(player).orElseThrow().rank("combat_attribute"));
    }

    @Test
    void aPurchaseNamingAnotherMenuIsRefused() {
        var programm = new Programm();
        var player = programm.beitreten("stranger");
        ServerPlayNetworking.receive(player, OpenProgressionPayload.INSTANCE);

        // containerId + 1 can never equal the open menu's id, so the refusal comes from the menu
        // check.
        assertEquals(PurchaseTreeResultPayload.Code.WRONG_MENU, buy(player, player.containerMenu.containerId + 1, 0L));
    }

    private static PurchaseTreeResultPayload.Code buy(ServerPlayer player, int menu, long revision) {
        // The same revision value fills both of the payload's last two arguments.
        ServerPlayNetworking.receive(player, new PurchaseTreePayload(menu, UUID.randomUUID(), SkillTreeCatalog.ID,
                SkillTreeCatalog.VERSION, "combat_attribute", 0, revision, revision));
        return ((PurchaseTreeResultPayload) ServerPlayNetworking.sent().getLast().payload()).code();
    }
}
