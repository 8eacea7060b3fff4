package com.ixnovik.survival.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

import org.junit.jupiter.api.Test;

/** The leather helmet's protection and weight come from the armor profile the data pack's data map gives it. */
class ArmorComputationTest {
    @Test
    void theHelmetProtectsAsItsLoadedArmorProfileSays() {
        var programm = new Programm();
        var player = programm.beitreten("hatter");
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(leatherHelmet()));

        var protection = ArmorComputation.calculate(player);

        assertEquals(0.04F, protection.physical());
        assertEquals(0.5F, protection.weight());
    }

    /** The game's leather helmet, as its item registry holds it. */
    private static Item leatherHelmet() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("leather_helmet"));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties().setId(key).durability(55)
                    .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))));
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }
}
