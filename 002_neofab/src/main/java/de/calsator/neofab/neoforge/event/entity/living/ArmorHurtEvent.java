/*
 * Gives listeners the armor pieces being damaged, keyed by equipment slot, together with the
 * damage source, so they can change each piece's durability loss or cancel. The slot accessors
 * fall back to ItemStack.EMPTY and 0 for slots without an entry.
 */
package de.calsator.neofab.neoforge.event.entity.living;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Rüstung nimmt Schaden; je Platz lässt sich der Verschleiß ändern, abgebrochen nimmt sie keinen. */
public class ArmorHurtEvent extends LivingEvent implements ICancellableEvent {
    /** Ein Rüstungsteil mit seinem ursprünglichen und dem neuen Verschleiß. */
    public static class ArmorEntry {
        public ItemStack armorItemStack;
        public final float originalDamage;
        public float newDamage;

        public ArmorEntry(ItemStack armorStack, float damageIn) {
            this.armorItemStack = armorStack;
            this.originalDamage = damageIn;
            // newDamage starts equal to originalDamage, so an untouched entry reports the original
            // loss.
            this.newDamage = damageIn;
        }
    }

    private final EnumMap<EquipmentSlot, ArmorEntry> armorEntries;
    private final DamageSource source;

    public ArmorHurtEvent(EnumMap<EquipmentSlot, ArmorEntry> armorMap, LivingEntity entity, DamageSource source) {
        super(entity);
        // The caller's map is kept by reference, so changes made through setNewDamage show in the
        // caller's own entries.
        this.armorEntries = armorMap;
        this.source = source;
    }

    public ItemStack getArmorItemStack(EquipmentSlot slot) {
        var entry = armorEntries.get(slot);
        return entry == null ? ItemStack.EMPTY : entry.armorItemStack;
    }

    public float getOriginalDamage(EquipmentSlot slot) {
        var entry = armorEntries.get(slot);
        return entry == null ? 0.0F : entry.originalDamage;
    }

    public float getNewDamage(EquipmentSlot slot) {
        var entry = armorEntries.get(slot);
        return entry == null ? 0.0F : entry.newDamage;
    }

    public void setNewDamage(EquipmentSlot slot, float damage) {
        var entry = armorEntries.get(slot);
        // Slots without an entry are skipped without error, so setting damage for such a slot has
        // no effect and getNewDamage stays 0.
        if (entry != null) {
            entry.newDamage = damage;
        }
    }

    public DamageSource getDamageSource() {
        return source;
    }
}
