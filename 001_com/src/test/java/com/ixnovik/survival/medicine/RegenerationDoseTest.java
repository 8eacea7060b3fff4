package com.ixnovik.survival.medicine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * A player finishes using one of b7_gear's medicines (items put where that mod's registration
 * would: a consumable that, used up, gives the medicine's Regeneration and takes bleeding off):
 * the Regeneration goes into the survival reserve as a dose instead of onto the player, and a
 * bleeding taken off counts as treatment for the medicine XP.
 */
class RegenerationDoseTest {
    private static final Holder<MobEffect> BLEEDING = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x8A0303) {
    });

    @Test
    void aFinishedFirstAidKitsRegenerationBecomesAReserveDose() {
        var programm = new Programm();
        var kit = medicine("first_aid_kit", 1_200);
        var player = programm.beitreten("kit");
        player.setHealth(10.0F);
        programm.ticks(1); // the survival engine's first tick gives the player a survival state
        float reserve = player.getData(ModAttachments.SURVIVAL_STATE).healReserve();
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(kit));

        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        assertFalse(player.hasEffect(MobEffects.REGENERATION));
        // The kit's 180 reserve points are 36 in the reserve.
        assertEquals(reserve + 36.0F, player.getData(ModAttachments.SURVIVAL_STATE).healReserve(), 1e-4);
    }

    @Test
    void aBleedingTakenOffByARagBandageEarnsTheUninjuredPlayerMedicineXp() {
        var programm = new Programm();
        var bandage = medicine("rag_bandage", 400);
        var player = programm.beitreten("bandage");
        programm.ticks(1);
        player.addEffect(new MobEffectInstance(BLEEDING, 200, 0));
        long xp = CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp();
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(bandage));

        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        // The rag bandage's 10 XP at rank 0; a player at full health earns it only by the treatment.
        assertEquals(xp + 10, CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp());
    }

    private static Item medicine(String name, int regeneration) {
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_gear", name));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)
                    .component(DataComponents.CONSUMABLE, Consumable.builder().build())) {
                @Override
                public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
                    var result = super.finishUsingItem(stack, level, entity);
                    entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, regeneration, 1));
                    entity.removeEffect(BLEEDING);
                    return result;
                }
            });
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
