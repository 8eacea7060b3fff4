/*
 * Replaces Inventory.m_150072_ with an event-driven version. The incoming damage is first reduced.
 * Every damaged slot that holds an ArmorItem is collected into a map. One ArmorHurtEvent is posted
 * for that map, and the stacks take damage only when the event is not cancelled.
 */
package com.ixnovik.survival.mixin.port;

import com.ixnovik.survival.port.nf.ArmorHurtEvent;

import java.util.EnumMap;

import net.minecraft.core.NonNullList;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class InventoryArmorHurtMixin {

    @Shadow @Final public NonNullList<ItemStack> f_35975_;

    @Shadow @Final public Player f_35978_;

    @Inject(method = "m_150072_(Lnet/minecraft/world/damagesource/DamageSource;F[I)V", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void dtc$armorHurtEvent(DamageSource source, float damage, int[] slotsDamaged, CallbackInfo ci) {
        // Cancelling at the head means the original body never runs, so every early return below
        // leaves the armor untouched.
        ci.cancel();
        if (damage <= 0) return;

        // Takes a quarter of the damage with a floor of 1, then truncates to int per entry: 10
        // gives 2.5 and then 2, while 2 gives 0.5, raised to 1.
        float newDamage = Math.max(1, damage / 4);
        EnumMap<EquipmentSlot, ArmorHurtEvent.ArmorEntry> affected =
                new EnumMap<>(EquipmentSlot.class);

        for (int slot : slotsDamaged) {
            var inventorySlot = f_35975_.get(slot);
            // Stacks whose item answers m_41475_() true are skipped for sources tagged f_268745_,
            // so they take no damage from those sources.
            if (source.m_269533_(DamageTypeTags.f_268745_)
                    && inventorySlot.m_41720_().m_41475_()) {
                continue;
            }
            if (!(inventorySlot.m_41720_() instanceof ArmorItem)) continue;
            // The EnumMap key is the armor equipment slot for this index, so a repeated index
            // replaces the earlier entry rather than damaging the stack twice.
            affected.put(EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, slot),
                    new ArmorHurtEvent.ArmorEntry(inventorySlot, (int) newDamage));
        }

        if (affected.isEmpty()) return;
        // A post that returns true means a listener cancelled the event, and no stack is damaged.
        if (MinecraftForge.EVENT_BUS.post(
                new ArmorHurtEvent(affected, this.f_35978_, source))) {
            return;
        }

        for (var entry : affected.entrySet()) {
            EquipmentSlot slot = entry.getKey();
            // newDamage is read back from the entry after the event, so listeners can change it;
            // the break callback passes the captured slot to m_21166_ on the player.
            entry.getValue().armorItemStack.m_41622_(
                    (int) entry.getValue().newDamage,
                    this.f_35978_,
                    player -> player.m_21166_(slot));
        }
    }
}
