/*
 * Advances and marks as claimed the find_trader challenge. This happens when onSecuredContact is
 * called, or at login for players whose persisted data holds the legacy contact flag. Both paths
 * use complete(), which writes the attachment directly and does not go through
 * ChallengeService.claim.
 */
package com.ixnovik.survival.challenge;

import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

/**
 * Completes the find-trader challenge, also for players carrying a legacy
 * starter-trader contact marker. Only the local challenge attachment is
 * written; no character XP is granted.
 */
@EventBusSubscriber(modid = "b7_survival")
public final class StarterTraderChallenge {
    static final String ID = "find_trader";
    static final Identifier SIGNAL = Identifier.fromNamespaceAndPath("b7_survival", ID);
    /**
     * This flag is read from the PlayerPersisted compound; a missing compound or key counts as
     * false.
     */
    private static final String LEGACY_CONTACT =
        "b7_settlements.starter_trader_xp";

    private StarterTraderChallenge() {}

    public static void onSecuredContact(ServerPlayer player) { complete(player, true); }

    @SubscribeEvent
    public static void restorePreviousContact(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This runs at every login while the flag is set; the claimed check in complete() makes
        // later logins do nothing.
        if (player.getPersistentData().getCompoundOrEmpty("PlayerPersisted")
            .getBooleanOr(LEGACY_CONTACT, false)) complete(player, false);
    }

    private static void complete(ServerPlayer player, boolean announce) {
        // Players with infinite materials and spectators are never marked, so they can earn the
        // challenge later in survival.
        if (player.hasInfiniteMaterials() || player.isSpectator()) return;
        // orElseThrow makes a catalog without find_trader fail loudly instead of skipping
        // silently.
        TutorialChallenge challenge = TutorialChallengeCatalog.byId(ID).orElseThrow();
        ChallengeData data = ChallengeService.data(player);
        // An already claimed challenge returns before any write, so the announcement is never
        // repeated.
        if (data.isClaimed(ID)) return;
        // The progress of 1 and the claimed mark are written in one setData. record skips claimed
        // challenges, and status() will report CLAIMED.
        player.setData(ModAttachments.CHALLENGES.get(),
            data.advance(challenge, 1).markClaimed(challenge));
        if (announce) player.sendSystemMessage(Component.translatable(
            "message.b7_survival.challenge.find_trader.completed"));
    }
}
