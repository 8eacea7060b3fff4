/*
 * Posts the shield and armor events of a hit on a LivingEntity, at the places NeoForge posts them.
 * applyItemBlocking is wrapped: when the original blocks anything, LivingShieldBlockEvent goes out
 * with the hit's damage container; cancelled, nothing is blocked, else the amount the event leaves
 * is blocked and noted in the container. doHurtEquipment is handed to CommonHooks.onArmorHurt,
 * which posts ArmorHurtEvent and wears each piece by its new damage. Both keep the original
 * behaviour when Bus.GLOBAL.hat does not report the event type.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.ArmorHurtEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingShieldBlockEvent;

import java.util.Stack;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Löst an {@link LivingEntity} {@code LivingShieldBlockEvent} (ein Schild fängt ab) und
 *  {@code ArmorHurtEvent} (die Rüstung verschleißt) aus. */
@Mixin(LivingEntity.class)
public abstract class LebenSchutzMixin {
    /** NeoForges Stapel der Schadensbehälter; {@code haken.Umformen} legt ihn an, wo das Spiel ihn nicht hat. */
    @Shadow(remap = false)
    protected Stack<DamageContainer> damageContainers;

    @WrapMethod(method = "applyItemBlocking")
    private float neofab$schild(ServerLevel welt, DamageSource quelle, float menge, Operation<Float> original) {
        float abgefangen = original.call(welt, quelle, menge);
        // Outside the damage path (no container) or with nothing blocked no event goes out.
        if (abgefangen <= 0.0F || damageContainers.isEmpty() || !Bus.GLOBAL.hat(LivingShieldBlockEvent.class)) {
            return abgefangen;
        }
        DamageContainer behaelter = damageContainers.peek();
        LivingShieldBlockEvent ereignis = CommonHooks.onDamageBlock((LivingEntity) (Object) this, behaelter, true);
        if (ereignis.isCanceled()) return 0.0F;
        behaelter.setBlockedDamage(ereignis.getBlockedDamage());
        return ereignis.getBlockedDamage();
    }

    @WrapMethod(method = "doHurtEquipment")
    private void neofab$ruestung(DamageSource quelle, float menge, EquipmentSlot[] plaetze, Operation<Void> original) {
        if (!Bus.GLOBAL.hat(ArmorHurtEvent.class)) {
            original.call(quelle, menge, plaetze);
            return;
        }
        CommonHooks.onArmorHurt(quelle, plaetze, menge, (LivingEntity) (Object) this);
    }
}
