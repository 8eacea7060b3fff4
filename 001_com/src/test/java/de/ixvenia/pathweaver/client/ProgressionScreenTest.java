/*
 * Opens ProgressionScreen on the local client player with a hand-built menu and attachment. One
 * test follows a purchase. The primary button sends a PurchaseTreePayload carrying the menu id and
 * the ledger revision. The button stays inactive after the COMMITTED result arrives, and turns
 * active only once a tree with the next revision is set. The other test draws the screen once for
 * each of three storage shapes.
 */
package de.ixvenia.pathweaver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.client.ClientStart;

import de.calsator.neofab.Netz;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.PurchaseTreePayload;
import de.ixvenia.pathweaver.network.PurchaseTreeResultPayload;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ProgressionScreenTest {
    @Test
    void aPurchaseFromTheScreenWaitsForItsResultAndThenForTheSyncedTree() {
        var client = ClientStart.client();
        var player = client.player;
        var tree = CharacterTreeOwnerData.newCharacter()
                .withLedger(new CharacterProgressionData(1, LevelProgressionRules.xpToReach(3), 0, 2L));
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.tree(tree));
        // Container id 7 serves as both the menu's id and player.containerMenu, and the request
        // must echo it.
        var menu = new ProgressionMenu(7, player.getInventory());
        player.containerMenu = menu;
        var screen = new ProgressionScreen(menu, player.getInventory(), Component.literal("skills"));
        client.setScreen(screen);
        var buy = screen.children().stream().filter(SkillScreenWidgets.Primary.class::isInstance)
                .map(Button.class::cast).findFirst().orElseThrow();

        buy.onPress();
        var request = (PurchaseTreePayload) ClientPlayNetworking.sent().getLast();
        assertEquals(7, request.containerId());
        // 2L is the ledger's last constructor argument, so the request carries the revision the
        // screen last saw.
        assertEquals(2L, request.expectedLedgerRevision());
        // Pressing disables the button, so no second request can go out while this one is pending.
        assertFalse(buy.active);

        // The server's answer, through the handler PathweaverClient registered.
        Netz.KLIENT.get(PurchaseTreeResultPayload.TYPE).handle(new PurchaseTreeResultPayload(7, request.requestId(),
                request.nodeId(), PurchaseTreeResultPayload.Code.COMMITTED, 3L), Netz.kontext(player));
        client.tick();
        // A committed result alone, even after a tick, does not re-enable the button.
        assertFalse(buy.active);
        // The synced tree now holds the bought node at rank 1 and revision 3L, matching the 3L in
        // the result; the next tick turns the button active again.
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.tree(tree.withRanks(
                Map.of(request.nodeId(), 1), new CharacterProgressionData(1, LevelProgressionRules.xpToReach(3), 1, 3L))));
        client.tick();
        assertTrue(buy.active);
        client.setScreen(null);
    }

    @Test
    void theScreenDrawsATreeALegacyOwnerAndNoCharacter() {
        var client = ClientStart.client();
        var player = client.player;
        for (var storage : new CharacterProgressionStorage[] {
                CharacterProgressionStorage.tree(CharacterTreeOwnerData.newCharacter()),
                CharacterProgressionStorage.owned(CharacterOwnerData.migrate(new CharacterProgressionData(), new ProgressionData())),
                CharacterProgressionStorage.missing()}) {
            // Each storage in turn: a new tree character, a migrated legacy owner, and missing
            // data. Each pass gets a fresh menu with container id 8.
            player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), storage);
            var menu = new ProgressionMenu(8, player.getInventory());
            player.containerMenu = menu;
            ClientStart.openDrawClose(new ProgressionScreen(menu, player.getInventory(), Component.literal("skills")));
        }
    }
}
