/*
 * Cuts the durability loss that armor hurt events give a server player's worn armor, according to
 * the player's armor-care rank. For each humanoid armor slot it checks that the event's stack is
 * the very stack worn and is eligible. It then resolves the stack's equipment profile and the care
 * snapshot. Before writing anything it checks again that the player, profile generation, stack
 * contents and pending damage are unchanged, and only then replaces the new damage with
 * ArmorCareRules.adjustedWear. Canceled events are left alone, as are players with infinite
 * materials and spectators.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.equipment.EquipmentProfileManager;
import com.ixnovik.survival.equipment.EquipmentResolution;
import com.ixnovik.survival.equipment.OuterEquipmentSlot;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.ArmorHurtEvent;

public final class ArmorCareService {

    private static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET);

    private ArmorCareService() {}

    public static void install(IEventBus eventBus) {
        // LOWEST priority runs this after other listeners have set their damage, and false means
        // canceled events are not delivered.
        eventBus.addListener(EventPriority.LOWEST, false, ArmorCareService::hurtArmor);
    }

    private static void hurtArmor(ArmorHurtEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.level();
        if (!current(player, level) || player.hasInfiniteMaterials()
                || player.isSpectator()) {
            return;
        }
        // Captured once so that the later check can spot a profile reload that happened during the
        // lookups.
        long generation = EquipmentProfileManager.generation();
        if (generation <= 0L) {
            return;
        }
        for (EquipmentSlot slot : SLOTS) {
            ItemStack inspected = event.getArmorItemStack(slot);
            // The original damage only decides whether the slot takes any wear. The scaled value
            // is the current new damage, which earlier listeners may already have changed.
            float originalPreviewWear = event.getNewDamage(slot);
            float originalWear = event.getOriginalDamage(slot);
            // Reference comparison requires the event's stack to be the same object the player
            // wears, not merely an equal copy.
            if (inspected == null || inspected != player.getItemBySlot(slot)
                    || !Float.isFinite(originalWear) || originalWear <= 0.0f
                    || !eligible(inspected, slot)
                    || !inspected.canBeHurtBy(event.getDamageSource())) {
                continue;
            }
            // The copy is taken before the lookups so that ItemStack.matches can later detect
            // in-place changes to the stack.
            ItemStack snapshot = inspected.copy();
            EquipmentResolution resolution =
                    EquipmentProfileManager.resolve(inspected, slot);
            CharacterProgressionApi.ArmorCareSnapshot care =
                    CharacterProgressionApi.armorCareSnapshot(level.getServer(),
                            player.getUUID()).orElse(null);
            int rank = ArmorCareRules.rank(resolution, outerSlot(slot), care);
            // Cancellation is checked again because time has passed since the check at entry.
            if (rank == 0 || event.isCanceled()) {
                continue;
            }
            // Only adjust when nothing changed while the profile and rank were looked up.
            if (!current(player, level)
                    || EquipmentProfileManager.generation() != generation
                    || event.getArmorItemStack(slot) != inspected
                    || player.getItemBySlot(slot) != inspected
                    || !ItemStack.matches(snapshot, inspected)
                    || Float.floatToIntBits(event.getNewDamage(slot))
                            != Float.floatToIntBits(originalPreviewWear)) {
                continue;
            }
            float replacement = ArmorCareRules.adjustedWear(
                    originalPreviewWear, rank, () -> player.getRandom().nextInt(100));
            event.setNewDamage(slot, replacement);
        }
    }

    private static boolean current(ServerPlayer player, ServerLevel level) {
        // Requires the server thread, the same level, the player list still mapping this UUID to
        // this instance, and a player who is neither removed nor dead.
        return level.getServer().isSameThread()
                && player.level() == level
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && !player.isRemoved()
                && player.isAlive();
    }

    private static boolean eligible(ItemStack stack, EquipmentSlot slot) {
        // Only single, damageable items that are neither weapons nor gliders qualify.
        if (stack.isEmpty() || stack.getCount() != 1 || !stack.isDamageableItem()
                || stack.has(DataComponents.WEAPON) || stack.has(DataComponents.GLIDER)) {
            return false;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // The item must equip to this exact slot and be set to take damage when the wearer is
        // hurt.
        if (equippable == null || equippable.slot() != slot
                || !equippable.damageOnHurt()) {
            return false;
        }
        int damage = stack.getDamageValue();
        int maxDamage = stack.getMaxDamage();
        // Items that are already broken, or that have no maximum durability, are excluded.
        return maxDamage > 0 && damage >= 0 && damage < maxDamage;
    }

    private static OuterEquipmentSlot outerSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> OuterEquipmentSlot.HEAD;
            case CHEST -> OuterEquipmentSlot.CHEST;
            case LEGS -> OuterEquipmentSlot.LEGS;
            case FEET -> OuterEquipmentSlot.FEET;
            // SLOTS holds only the four cases above, so hurtArmor never reaches this branch.
            default -> throw new IllegalArgumentException("Not a humanoid armor slot");
        };
    }
}
