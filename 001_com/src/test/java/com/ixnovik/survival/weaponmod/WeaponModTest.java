/*
 * Tests weapon mod parts and modded augers. A fresh part gets a tool tier after a second in the
 * inventory, and its tooltip's second line names its category. An installed structural brace
 * lowers an auger's wear, and anvil and grindstone refuse a modded auger as the second input.
 * Smelting a modded auger yields scrap for the auger plus scrap for its large fuel tank. auger()
 * builds a damageable auger, and modded() installs one FUEL_TANK_LARGE at quality 3 through
 * WeaponModsData.
 */
package com.ixnovik.survival.weaponmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;

import com.ixnovik.survival.registry.ModItems;

import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

import org.junit.jupiter.api.Test;

class WeaponModTest {
    @Test
    void aNewModPartInTheInventoryIsGivenATierOnTheNextSecond() {
        var programm = new Programm();
        var player = programm.beitreten("gunsmith");
        // Takes whichever part the map yields first; the assertions hold for any part.
        var part = new ItemStack(WeaponModItems.MODS.values().iterator().next().get());
        player.getInventory().setItem(3, part);

        // Twenty ticks make one second.
        programm.ticks(20);

        int tier = part.getOrDefault(ModDataComponents.TOOL_TIER.get(), 0);
        // A stack that was never given a tier reads as 0 and fails the 1 to 6 range.
        assertTrue(tier >= 1 && tier <= 6, "tier " + tier);
    }

    @Test
    void aModPartsTooltipShowsItsCategoryUnderItsName() {
        var client = ClientStart.client();
        var part = new ItemStack(WeaponModItems.MODS.values().iterator().next().get());

        // The game builds the lines; Fabric's tooltip callback hands them to NeoFab's ItemTooltipEvent.
        var lines = part.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.NORMAL);

        // Index 0 is the item's name, so index 1 is the line right below it.
        assertEquals("tooltip.b7_survival.weapon_mod.category", ((TranslatableContents) lines.get(1).getContents()).getKey());
    }

    @Test
    void aStructuralBraceSparesTheAugerSomeOfItsWear() {
        var player = new Programm().beitreten("driller");
        var auger = new ItemStack(ModItems.AUGER.get());
        auger.set(DataComponents.MAX_DAMAGE, 1000);
        // One structural brace installed at quality 6.
        auger.set(WeaponModItems.WEAPON_MODS.get(), new WeaponModsData(List.of(new WeaponModsData.Installed(
                WeaponModRules.itemId(WeaponModKind.STRUCTURAL_BRACE), 6, 0)), ""));

        // A single call asks for 100 points of wear.
        auger.hurtAndBreak(100, player, EquipmentSlot.MAINHAND);

        // Quality 6 spares each point with a chance of 0.3: 100 points never all land.
        assertTrue(auger.getDamageValue() > 0 && auger.getDamageValue() < 100, "wear " + auger.getDamageValue());
    }

    @Test
    void aModdedAugerNeitherRepairsAnotherAtTheAnvilNorGrindsIntoItAtTheGrindstone() {
        var player = new Programm().beitreten("driller");
        var anvil = new AnvilMenu(1, player.getInventory(), ContainerLevelAccess.NULL);
        var grindstone = new GrindstoneMenu(2, player.getInventory(), ContainerLevelAccess.NULL);
        for (var menu : List.of(anvil, grindstone)) {
            // Slot 0 holds a worn plain auger and slot 1 a whole modded one. Neither menu may
            // offer a result.
            var worn = auger();
            worn.setDamageValue(300);
            menu.getSlot(0).set(worn);
            menu.getSlot(1).set(modded(auger()));

            assertTrue(menu.getSlot(2).getItem().isEmpty());
        }
    }

    @Test
    void aModdedAugerMeltsInTheFurnaceIntoItsScrapAndTheScrapOfItsLargeFuelTank() {
        var programm = new Programm();
        // b7_core's metal scrap, as that mod registers it.
        var scrap = BuiltInRegistries.ITEM.getValue(Identifier.parse("b7_core:metal_scrap"));
        // Replaces all recipes with one smelting recipe: an auger gives one scrap and 0.1 XP after
        // 200 ticks.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.parse("b7_core:auger_scrap")),
                new SmeltingRecipe("", CookingBookCategory.MISC, Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(ModItems.AUGER.get()))),
                        new ItemStackTemplate(scrap, 1, DataComponentPatch.EMPTY), 0.1F, 200)))));
        var pos = new BlockPos(2, 64, 0);
        programm.level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
        // In a furnace slot 0 is the input and slot 2 the output.
        var furnace = (FurnaceBlockEntity) programm.level.getBlockEntity(pos);
        furnace.setItem(0, modded(auger()));

        // 200 ticks equal the recipe's cooking time.
        programm.ticks(200);

        assertTrue(furnace.getItem(0).isEmpty());
        // One from the recipe, two for the large fuel tank.
        assertEquals(3, furnace.getItem(2).getCount());
        assertTrue(furnace.getItem(2).is(scrap));
    }

    private static ItemStack auger() {
        var auger = new ItemStack(ModItems.AUGER.get());
        auger.set(DataComponents.MAX_DAMAGE, 1000);
        // Damage is set to 0 after MAX_DAMAGE, so the auger starts whole.
        auger.setDamageValue(0);
        return auger;
    }

    private static ItemStack modded(ItemStack weapon) {
        // Installs the large fuel tank at quality 3 on the stack it is given, changing and
        // returning that same stack.
        weapon.set(WeaponModItems.WEAPON_MODS.get(), new WeaponModsData(List.of(new WeaponModsData.Installed(
                WeaponModRules.itemId(WeaponModKind.FUEL_TANK_LARGE), 3, 0)), ""));
        return weapon;
    }
}
