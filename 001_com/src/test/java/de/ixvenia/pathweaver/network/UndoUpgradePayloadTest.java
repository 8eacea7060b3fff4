/*
 * Each test plants a CharacterOwnerData with roadstep at level 1, ledger revision 3 and one
 * UndoView receipt. It then sends an UndoUpgradePayload for that receipt and reads the newest
 * UndoResultPayload. A point purchase is undone and its point returned. A legacy purchase is
 * refunded as native XP. A request with an older revision leaves the owner unchanged.
 */
package de.ixvenia.pathweaver.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class UndoUpgradePayloadTest {
    @Test
    void undoingThePointPurchaseGivesThePointBackOnce() {
        var player = new Programm().beitreten("regretful");
        UUID receipt = bought(player, false, 1);

        assertEquals(new UndoResultPayload(true, "undone_points", "roadstep", 0, 1), undo(player, receipt, 3L));
        var owner = CharacterProgressionOwner.view(player).orElseThrow();
        // Spent level points start at 1 and drop to 0, and the undo slot is cleared, so the
        // receipt gives the point back only once.
        assertEquals(0, owner.skills().level(Skill.ROADSTEP));
        assertEquals(0, owner.ledger().spentLevelPoints());
        assertEquals(Optional.empty(), owner.undoView());
    }

    @Test
    void aLegacyPurchaseIsRefundedInNativeXpAndAStaleRequestChangesNothing() {
        var programm = new Programm();
        var stale = programm.beitreten("late");
        UUID old = bought(stale, true, 30);
        // Revision 2L is below the stored 3L, so the code is stale_request and roadstep stays at
        // level 1.
        assertEquals("stale_request", undo(stale, old, 2L).code());
        assertEquals(1, CharacterProgressionOwner.view(stale).orElseThrow().skills().level(Skill.ROADSTEP));

        var player = programm.beitreten("veteran");
        UUID receipt = bought(player, true, 30);
        // The legacy refund hands back the stored amount of 30 as total experience, while spent
        // level points stay at 1.
        assertEquals(new UndoResultPayload(true, "undone_legacy", "roadstep", 0, 30), undo(player, receipt, 3L));
        assertEquals(30, player.totalExperience);
        assertEquals(1, CharacterProgressionOwner.view(player).orElseThrow().ledger().spentLevelPoints());
    }

    /** An owner who bought roadstep rank 1 at revision 3, with its receipt kept for one undo. */
    private static UUID bought(ServerPlayer player, boolean legacy, int amount) {
        UUID receipt = UUID.randomUUID();
        // The ledger's last argument 3L is the revision callers must match; the legacy flag
        // chooses between a point refund and an XP refund of amount.
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.owned(new CharacterOwnerData(
                new ProgressionData().withLevel(Skill.ROADSTEP, 1), new CharacterProgressionData(1, 10_500L, 1, 3L),
                Optional.of(new CharacterOwnerData.UndoView(receipt, "roadstep", 0, legacy, amount)))));
        return receipt;
    }

    private static UndoResultPayload undo(ServerPlayer player, UUID receipt, long revision) {
        // The receipt travels as its string form, together with the revision the client takes as
        // current.
        ServerPlayNetworking.receive(player, new UndoUpgradePayload(receipt.toString(), revision));
        return (UndoResultPayload) ServerPlayNetworking.sent().getLast().payload();
    }
}
