/*
 * Checks whether a Brawling damage capture was paid as a normal or a heavy hit, and whether its
 * quote still matches the context snapshot. It then applies the Brawling attribute rules for
 * zombie targets. `paidNormal` and `paidHeavy` are mutually exclusive, because one needs a receipt
 * and the other needs none. `quote` and `resilience` build on them, and `consults` gates both
 * `observeHead` and `appendHeadshot`. Failures are swallowed, so the hit goes ahead unchanged.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.ZombieHeadLossApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Brawling attribute adapter for normal and heavy hits. */
final class BrawlingAttributeScope {
    private BrawlingAttributeScope() {}

    /**
     * A normal payment is valid only with no heavy execution, a present snapshot, and a receipt
     * quote whose rank and owner revision equal the snapshot's. A quote from another rank or
     * revision is rejected.
     */
    static boolean paidNormal(BrawlingDamageScope.Capture capture) {
        return capture != null && capture.receipt != null
                && capture.context != null && capture.context.execution() == null
                && capture.context.snapshot().isPresent()
                && capture.receipt.quote().rank() == capture.context.snapshot().get().rank()
                && capture.receipt.quote().observation().ranks().ownerRevision()
                == capture.context.snapshot().get().ownerRevision()
                && BrawlingAttributeRules.eligible(capture.receipt.quote().reference());
    }

    /**
     * A heavy payment must carry no receipt, belong to the same execution object as the context,
     * and have an invocation and a gross impact. The gross quote must match the snapshot's rank
     * and owner revision.
     */
    static boolean paidHeavy(BrawlingDamageScope.Capture capture) {
        if (capture == null || capture.receipt != null || capture.heavyPayment == null
                || capture.context == null || capture.context.execution() == null
                || capture.context.snapshot().isEmpty()
                || capture.heavyPayment.execution() != capture.context.execution()
                || capture.heavyPayment.invocation() == null
                || capture.heavyPayment.impact() == null
                || capture.heavyPayment.impact().gross() == null) return false;
        var quote = capture.heavyPayment.impact().gross().quote();
        return quote.rank() == capture.context.snapshot().get().rank()
                && quote.observation().ranks().ownerRevision()
                == capture.context.snapshot().get().ownerRevision()
                && BrawlingAttributeRules.eligible(quote.reference());
    }

    static boolean paid(BrawlingDamageScope.Capture capture) {
        return paidNormal(capture) || paidHeavy(capture);
    }

    /**
     * Returns the receipt quote for normal hits, the heavy gross quote for heavy hits, and null
     * when neither was paid.
     */
    static BrawlingSkillConsumer.PaidQuote quote(
            BrawlingDamageScope.Capture capture) {
        return paidNormal(capture) ? capture.receipt.quote()
                : paidHeavy(capture)
                        ? capture.heavyPayment.impact().gross().quote() : null;
    }

    /**
     * Fetches the heavy payment again and compares execution, impact and invocation by identity,
     * so a replaced payment counts as not current.
     */
    static boolean currentHeavy(ServerPlayer player, Entity target,
            HeavyAttackService.HeavyBrawlingPaymentContext context) {
        if (context == null || context.invocation() == null) return false;
        var current = HeavyAttackService.heavyBrawlingPayment(player, target,
                context.invocation());
        return current != null && current.execution() == context.execution()
                && current.impact() == context.impact()
                && current.invocation() == context.invocation();
    }

    /**
     * Falls back to 1 when there is no paid quote or the player is or was a passenger. Rank 1
     * fails `admits`, so this turns the attribute effects off.
     */
    static int resilience(BrawlingDamageScope.Capture capture) {
        BrawlingSkillConsumer.PaidQuote quote = quote(capture);
        return quote == null || capture.passengerBeforeReaders
                || capture.player.isPassenger() ? 1 : quote.resilience();
    }

    static boolean consults(BrawlingDamageScope.Capture capture) {
        BrawlingSkillConsumer.PaidQuote quote = quote(capture);
        return quote != null && capture.target instanceof Zombie
                && BrawlingAttributeRules.admits(quote.reference(), resilience(capture));
    }

    static ZombieHeadLossApi.Ticket observeHead(
            BrawlingDamageScope.Capture capture) {
        try {
            if (!consults(capture)) return null;
            ZombieHeadLossApi.Ticket ticket = ZombieHeadLossApi.observe(
                    capture.player, (Zombie) capture.target);
            return ticket != null && ticket.current() ? ticket : null;
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Passes `paidHeavy` as the heavy flag, so heavy payments get the power-multiplied surplus and
     * normal payments do not.
     */
    static float appendHeadshot(BrawlingDamageScope.Capture capture,
            ZombieHeadLossApi.Ticket ticket, float damage, double surplus) {
        try {
            return ticket == null || !consults(capture) || !ticket.current()
                    || !Double.isFinite(ticket.headMultiplier())
                    || ticket.headMultiplier() <= 0.0 ? damage
                    : BrawlingAttributeRules.appendHeadshot(damage, surplus,
                            quote(capture).reference(), resilience(capture),
                            paidHeavy(capture));
        } catch (LinkageError | RuntimeException ignored) {
            return damage;
        }
    }
}
