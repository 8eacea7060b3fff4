/*
 * Wraps two LivingEntity methods to post events around them. The fall-damage wrapper lets
 * listeners cancel a fall or change its distance and multiplier before the damage code runs. The
 * equipment wrapper saves the previously recorded items, runs the original, and posts one change
 * event per slot in its result. Each wrapper calls the original unchanged when nothing listens.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingFallEvent;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LivingEntity.class)
public abstract class LebenEreignisMixin {
    @Shadow
    @Final
    private Map<EquipmentSlot, ItemStack> lastEquipmentItems;

    @WrapMethod(method = "causeFallDamage")
    private boolean neofab$fall(double distanz, float multiplikator, DamageSource quelle, Operation<Boolean> operation) {
        if (!Bus.GLOBAL.hat(LivingFallEvent.class)) return operation.call(distanz, multiplikator, quelle);

        LivingFallEvent ereignis = Bus.GLOBAL.post(new LivingFallEvent((LivingEntity) (Object) this, distanz, multiplikator));
        // A cancelled fall returns false without calling the original; otherwise the original runs
        // with the values the listeners left in the event.
        return ereignis.isCanceled() ? false : operation.call(ereignis.getDistance(), ereignis.getDamageMultiplier(), quelle);
    }

    @WrapMethod(method = "collectEquipmentChanges")
    private Map<EquipmentSlot, ItemStack> neofab$ausruestung(Operation<Map<EquipmentSlot, ItemStack>> operation) {
        if (!Bus.GLOBAL.hat(LivingEquipmentChangeEvent.class)) return operation.call();

        // The old items are copied before the original runs, so each event carries the earlier
        // stack; slots with no entry fall back to ItemStack.EMPTY.
        EnumMap<EquipmentSlot, ItemStack> alt = new EnumMap<EquipmentSlot, ItemStack>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack stack = this.lastEquipmentItems.get(slot);
            if (stack != null) alt.put(slot, stack);
        }

        Map<EquipmentSlot, ItemStack> neu = operation.call();
        // A null result posts nothing and is returned as is.
        if (neu != null) {
            for (Map.Entry<EquipmentSlot, ItemStack> eintrag : neu.entrySet()) {
                Bus.GLOBAL.post(new LivingEquipmentChangeEvent((LivingEntity) (Object) this, eintrag.getKey(), alt.getOrDefault(eintrag.getKey(), ItemStack.EMPTY), eintrag.getValue()));
            }
        }

        return neu;
    }
}
