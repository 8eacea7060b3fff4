package com.ixnovik.survival.medicine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * A hurt player finishes using b7_gear's first aid kit (item put where that mod's registration
 * would: a consumable that gives Regeneration 1200 ticks, amplifier 1, when used up): the
 * Regeneration goes into the survival reserve as a dose instead of onto the player.
 */
class RegenerationDoseTest {
    @Test
    void aFinishedFirstAidKitsRegenerationBecomesAReserveDose() {
        var programm = new Programm();
        var kit = firstAidKit();
        var player = programm.beitreten("kit");
        player.setHealth(10.0F);
        programm.ticks(1); // the survival engine's first tick gives the player a survival state
        float reserve = player.getData(ModAttachments.SURVIVAL_STATE).healReserve();
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(kit));

        player.getMainHandItem().finishUsingItem(programm.level, player);

        assertFalse(player.hasEffect(MobEffects.REGENERATION));
        // The kit's 180 reserve points are 36 in the reserve.
        assertEquals(reserve + 36.0F, player.getData(ModAttachments.SURVIVAL_STATE).healReserve(), 1e-4);
    }

    private static Item firstAidKit() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_gear", "first_aid_kit"));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)
                    .component(DataComponents.CONSUMABLE, Consumable.builder().build())) {
                @Override
                public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
                    var result = super.finishUsingItem(stack, level, entity);
                    entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1_200, 1));
                    return result;
                }
            });
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
