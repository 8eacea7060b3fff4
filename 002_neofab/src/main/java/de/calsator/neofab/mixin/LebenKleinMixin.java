/*
 * Connects three LivingEntity methods to the event bus, each firing only when Bus.GLOBAL.hat
 * reports its event type and otherwise keeping the original behaviour. Healing is wrapped so the
 * event acts before the original runs and can cancel it or change the amount. Visibility is
 * post-processed from the original result, and jumping is reported after the fact with no way to
 * cancel.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingHealEvent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Löst {@code LivingHealEvent}, {@code LivingVisibilityEvent} und
 *  {@code LivingJumpEvent} an {@link LivingEntity} aus. Das Heilen wird umhüllt,
 *  damit das Ereignis abbrechen oder die Menge ändern kann; die Sichtbarkeit aus
 *  {@code getVisibilityPercent} kann das Ereignis ersetzen. */
@Mixin(LivingEntity.class)
public abstract class LebenKleinMixin {

    @WrapMethod(method = "heal")
    private void neofab$heilen(float monge, Operation<Void> original) {
        if (!Bus.GLOBAL.hat(LivingHealEvent.class)) {
            original.call(monge);
            return;
        }
        LivingHealEvent ev = Bus.GLOBAL.post(new LivingHealEvent((LivingEntity) (Object) this, monge));
        // A cancelled event skips the original heal entirely, so health is not changed.
        if (ev.isCanceled()) return;
        // The original receives the amount as left by listeners. For example, a request of 4.0
        // reduced by a listener to 1.5 heals 1.5.
        original.call(ev.getAmount());
    }

    @WrapMethod(method = "getVisibilityPercent")
    private double neofab$sichtbar(Entity messer, Operation<Double> original) {
        // The original value is always computed first, so listeners start from it. The returned
        // value is whatever getVisibilityModifier holds after they run.
        double wert = original.call(messer);
        if (!Bus.GLOBAL.hat(LivingEvent.LivingVisibilityEvent.class)) return wert;
        return Bus.GLOBAL.post(
                new LivingEvent.LivingVisibilityEvent((LivingEntity) (Object) this, messer, wert))
                .getVisibilityModifier();
    }

    /** {@code LivingJumpEvent} am Ende von {@code jumpFromGround}. */
    @Inject(method = "jumpFromGround", at = @At("TAIL"))
    private void neofab$sprung(CallbackInfo ci) {
        // With a TAIL injection this runs after the body of jumpFromGround, so listeners observe
        // the jump rather than prevent it.
        if (Bus.GLOBAL.hat(LivingEvent.LivingJumpEvent.class)) {
            Bus.GLOBAL.post(new LivingEvent.LivingJumpEvent((LivingEntity) (Object) this));
        }
    }
}
