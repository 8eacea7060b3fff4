/*
 * Connects a plain, non-heavy melee damage capture to the attribute rules for zombie targets.
 * `observeHead` is called first to get a current head-loss ticket. `appendHeadshot` then uses that
 * ticket to gate extra damage. Both re-check the capture. Both turn any runtime or linkage failure
 * into "no effect", so the hit goes ahead unchanged.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.ZombieHeadLossApi;

import net.minecraft.world.entity.monster.zombie.Zombie;

/** Plain-melee attribute adapter; heavy executions are not consulted. */
final class AttributeMeleeScope {
    private AttributeMeleeScope() {}

    static boolean consults(MeleeSkillDamageScope.Capture capture) {
        return paidNormal(capture) && capture.target instanceof Zombie;
    }

    static ZombieHeadLossApi.Ticket observeHead(
            MeleeSkillDamageScope.Capture capture) {
        try {
            if (!consults(capture)) return null;
            ZombieHeadLossApi.Ticket ticket = ZombieHeadLossApi.observe(
                    capture.player, (Zombie) capture.target);
            // A ticket that is no longer current is treated as absent.
            return ticket != null && ticket.current() ? ticket : null;
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    static float appendHeadshot(MeleeSkillDamageScope.Capture capture,
            ZombieHeadLossApi.Ticket ticket, float damage, double surplus) {
        try {
            // The ticket must still be current and carry a finite, positive head multiplier. The
            // multiplier only gates the bonus here and does not enter the damage math.
            if (ticket == null || !paidNormal(capture) || !ticket.current()
                    || !Double.isFinite(ticket.headMultiplier())
                    || ticket.headMultiplier() <= 0.0) return damage;
            MeleeSkillConsumer.Quote quote = capture.context.quote();
            return AttributeMeleeRules.appendHeadshot(damage, surplus,
                    quote.reference(), AttributeMeleeRules.rank(
                            quote.reference(), quote.snapshot()));
        } catch (LinkageError | RuntimeException ignored) {
            return damage;
        }
    }

    /**
     * Normal means no heavy execution is attached. The quote's reference must also be admitted at
     * the rank read from the quote's own snapshot.
     */
    private static boolean paidNormal(MeleeSkillDamageScope.Capture capture) {
        return capture != null && capture.context != null
                && capture.context.execution() == null
                && AttributeMeleeRules.admits(capture.context.quote().reference(),
                AttributeMeleeRules.rank(capture.context.quote().reference(),
                        capture.context.quote().snapshot()));
    }
}
