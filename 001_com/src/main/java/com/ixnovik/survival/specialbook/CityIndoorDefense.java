/*
 * Reduces incoming damage for a player who has learned the city indoor combat effect and is
 * standing where the sky is not visible. incoming takes a marker that runs the wrapped work: it
 * claims the damage container in a shared ThemedDamageBudget, runs the marker, then rechecks the
 * event, source, container stack, indoor position and claim before scaling the amount. Other book
 * reductions report their multiplier through observedOtherBookReduction. The final factor comes
 * from the claim's prior reductions.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.mixin.LivingDamageContainerAccessor;

import java.util.Stack;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Applies an already-accepted, unoccupied indoor incoming-damage reduction. */
public final class CityIndoorDefense {
    /**
     * Shared budget of 4096 that coordinates reductions applied to the same damage container.
     */
    private static final ThemedDamageBudget BUDGET = new ThemedDamageBudget(4_096);

    private CityIndoorDefense() {
    }

    static void observedOtherBookReduction(
            LivingIncomingDamageEvent event,
            double multiplier) {
        // Only exact LivingIncomingDamageEvent and DamageContainer classes on the server thread
        // are reported.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.level().getServer().isSameThread()
                || event.getClass() != LivingIncomingDamageEvent.class
                || event.getContainer() == null
                || event.getContainer().getClass() != DamageContainer.class) return;
        BUDGET.observedOtherBookReduction(event.getContainer(), multiplier);
    }

    public static void incoming(LivingIncomingDamageEvent event, Runnable marker) {
        // Every exit path runs the marker exactly once.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.level().getServer().isSameThread()
                || event.getClass() != LivingIncomingDamageEvent.class
                || event.getContainer() == null
                || event.getContainer().getClass() != DamageContainer.class) {
            marker.run();
            return;
        }
        // A null claim means the budget refused this container, and the damage passes unchanged.
        ThemedDamageBudget.Claim claim = BUDGET.begin(event.getContainer(), player);
        if (claim == null) {
            marker.run();
            return;
        }
        try {
            ThemedBookContext.Frame frame = ThemedBookContext.capture(player);
            boolean live = frame != null
                    && frame.learned(SpecialBookEffectKind.CITY_INDOOR_COMBAT);
            if (!live) {
                marker.run();
                return;
            }
            DamageSource source = event.getSource();
            Stack<DamageContainer> stack =
                    ((LivingDamageContainerAccessor) player).dtc$damageContainers();
            boolean current = !stack.isEmpty()
                    && stack.peek() == event.getContainer();
            // Sampled before the marker and checked again after it.
            boolean indoor = !player.level().canSeeSky(player.blockPosition());
            // Damage with no source, or damage that bypasses invulnerability, effects or
            // resistance, is never reduced.
            boolean bypass = source == null
                    || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                    || source.is(DamageTypeTags.BYPASSES_RESISTANCE);
            marker.run();
            float input = event.getAmount();
            // Requires a positive finite amount, an uncanceled event with the same source and top
            // container, the player still indoors, and the claim and frame still current.
            if (!live || !current || bypass || !indoor
                    || !Float.isFinite(input) || input <= 0.0F
                    || !BUDGET.current(claim) || !frame.current()
                    || event.isCanceled() || event.getEntity() != player
                    || event.getSource() != source || stack.isEmpty()
                    || stack.peek() != event.getContainer()
                    || player.level().canSeeSky(player.blockPosition())
                    || !BUDGET.current(claim)) return;
            event.setAmount(input * ThemedDamageBudget.remainingMultiplier(claim.prior));
        } finally {
            // Always releases the claim, including after early returns.
            BUDGET.finish(claim);
        }
    }
}
