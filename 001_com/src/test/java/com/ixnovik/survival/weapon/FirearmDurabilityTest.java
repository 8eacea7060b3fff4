/*
 * Tests how FirearmDurabilityStacks manages a gun's wear. prepare stamps a FirearmDurabilityData
 * on the stack and sets its maximum damage, and calling prepare again after a quality change
 * rescales the damage to the new maximum. The test also checks that the stamp survives its codec
 * and that its text parsing is strict, as well as the anvil and grindstone checks. GUN is a single
 * registered item for all guns, and gun() marks a stack's variant with a GunId string in custom
 * data plus an equipment quality; other tests in the package reuse both.
 */
package com.ixnovik.survival.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModDataComponents;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class FirearmDurabilityTest {
    private static final Identifier ID = Identifier.parse("tacz:modern_kinetic_gun");
    /** The gun item as the gun mod registers it. */
    static final Item GUN = Registry.register(BuiltInRegistries.ITEM, ID,
            new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ID))));

    @Test
    void aQualityChangeCarriesTheWearOverRoundedUpAndTheStampSavesAsItReads() {
        new Programm();
        var gun = gun("tacz:ak47", 3);
        // The first prepare stamps quality 3, with a maximum of 280, as FirearmRepairTest's stamp
        // shows. The damage of 140 set next is half of that.
        FirearmDurabilityStacks.prepare(gun);
        gun.set(DataComponents.DAMAGE, 140);
        gun.set(ModDataComponents.EQUIPMENT_QUALITY.get(), 6);

        // Re-preparing after the quality rises to 6 keeps the wear's share. Half of the new
        // maximum of 400 is 200, the expected damage.
        var view = FirearmDurabilityStacks.prepare(gun).orElseThrow();

        assertEquals(new FirearmDurabilityData("tacz:ak47", 6, 400, false), view.stamp());
        assertEquals(200, view.damage());
        assertEquals(400, gun.get(DataComponents.MAX_DAMAGE));
        // The stamp is encoded to JSON and parsed back, and it must equal the original.
        var saved = FirearmDurabilityData.CODEC.encodeStart(JsonOps.INSTANCE, view.stamp()).getOrThrow();
        assertEquals(view.stamp(), FirearmDurabilityData.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow());
        // Text with the quality written as 06 must be rejected rather than read as 6.
        assertThrows(IllegalArgumentException.class, () -> FirearmDurabilityData.parse("1|tacz:ak47|06|400|0"));
    }

    @Test
    void theAnvilAndTheGrindstoneLeaveAManagedGunsWearAlone() {
        new Programm();
        var gun = gun("tacz:glock_17", 2);
        FirearmDurabilityStacks.prepare(gun);
        gun.set(DataComponents.DAMAGE, 50);
        // renamed keeps the gun's damage of 50 and only adds a name. mended drops the damage to 0.
        var renamed = gun.copy();
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Old Faithful"));
        var mended = gun.copy();
        mended.set(DataComponents.DAMAGE, 0);

        // What the anvil's mixin asks with the left, right and result slots.
        assertFalse(FirearmDurabilityStacks.blocksAnvilResult(gun, ItemStack.EMPTY, renamed));
        // A result whose damage differs from the left input is blocked, whether the right slot
        // holds material or a second gun.
        assertTrue(FirearmDurabilityStacks.blocksAnvilResult(gun, new ItemStack(Items.IRON_INGOT), mended));
        assertTrue(FirearmDurabilityStacks.blocksAnvilResult(gun, gun.copy(), mended));
        // What the grindstone's mixin asks of each input.
        assertTrue(FirearmDurabilityStacks.managed(gun));
        assertFalse(FirearmDurabilityStacks.managed(new ItemStack(Items.IRON_INGOT)));
    }

    /**
     * The variant lives only in the GunId string of custom data, so guns of every kind share the
     * one GUN item.
     */
    static ItemStack gun(String gunId, int quality) {
        var gun = new ItemStack(GUN);
        var tag = new CompoundTag();
        tag.putString("GunId", gunId);
        gun.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        gun.set(ModDataComponents.EQUIPMENT_QUALITY.get(), quality);
        return gun;
    }
}
