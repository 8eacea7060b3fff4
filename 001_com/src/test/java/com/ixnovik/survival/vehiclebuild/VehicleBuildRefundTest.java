/*
 * Checks that a trained mechanic who takes a bicycle frame out of a crafting table gets part of
 * the grid's iron back. The test registers the frame item and a 3×2 shaped recipe itself, raises
 * the player by awarding tree XP and buying ranks, and sets 45 ANTRIEB knowledge. It then fills
 * the grid and picks up the result. The checks count ingots and nuggets over the whole inventory.
 */
package com.ixnovik.survival.vehiclebuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class VehicleBuildRefundTest {
    @Test
    void aTrainedMechanicCraftingABicycleFrameGetsAThirdOfTheGridsIronBack() {
        // The part as the vehicle mod registers it, and its recipe: five ingots over a row that ends in a nugget.
        var id = Identifier.parse("b7_vehicles:bicycle_frame");
        // The frame is registered before the Programm is built, and the recipe below refers to
        // this item.
        Item frame = Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        var ingot = Optional.of(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.IRON_INGOT))));
        var nugget = Optional.of(Ingredient.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.IRON_NUGGET))));
        var programm = new Programm();
        // replaceRecipes leaves only this one recipe in the manager. It is 3 wide and 2 high,
        // filled in row order: a top row of three ingots, then ingot, ingot, nugget.
        programm.server.getRecipeManager().replaceRecipes(RecipeMap.create(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, id), new ShapedRecipe("", CraftingBookCategory.MISC, 3, 2,
                        List.of(ingot, ingot, ingot, ingot, ingot, nugget), new ItemStackTemplate(frame, 1, DataComponentPatch.EMPTY))))));
        var mechanic = programm.beitreten("mechanic");
        // Awards enough tree XP to reach level 7, with a random UUID as the source id.
        CharacterProgressionOwner.awardTree(mechanic, CharacterOwnerData.AwardKind.BOOK_CONSUMED, UUID.randomUUID(),
                LevelProgressionRules.xpToReach(7), 0L);
        // Revision runs 1, 3, 5. Because the cast binds before the division, the ranks are 1/2 =
        // 0, 3/2 = 1 and 5/2 = 2. craft_attribute is bought at revisions 1, 3 and 5, and
        // vehicle_service at 2, 4 and 6, so each purchase is one revision above the last.
        for (long revision = 1; revision <= 6; revision += 2) {
            buy(mechanic, "craft_attribute", (int) revision / 2, revision);
            buy(mechanic, "vehicle_service", (int) revision / 2, revision + 1);
        }
        var knowledge = KnowledgeData.empty();
        // Each addOne adds to the series once, so 45 calls build the knowledge value that replaces
        // the player's attachment below.
        for (int i = 0; i < 45; i++) knowledge = knowledge.addOne(KnowledgeSeries.ANTRIEB);
        mechanic.setData(ModAttachments.KNOWLEDGE.get(), knowledge);
        var pos = new BlockPos(1, 64, 1);
        programm.level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        mechanic.gameMode.useItemOn(mechanic, programm.level, mechanic.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        var table = mechanic.containerMenu;
        // In the table's menu, slot 0 is the result and slots 1 to 9 are the grid row by row.
        // Slots 1 to 5 with ingots and slot 6 with the nugget match the recipe's two rows.
        for (int slot = 1; slot <= 5; slot++) table.getSlot(slot).set(new ItemStack(Items.IRON_INGOT));
        table.getSlot(6).set(new ItemStack(Items.IRON_NUGGET));

        // The table's grid finds the recipe; NeoFab's ErgebnisSlotMixin posts the craft, with the grid, when the frame is taken.
        table.clicked(0, 0, ContainerInput.PICKUP, mechanic);

        // 5 ingots and a nugget are 46 nuggets; a third, 15, comes back as 1 ingot and 6 nuggets.
        assertEquals(1, count(mechanic, Items.IRON_INGOT));
        // Both counts run over every inventory slot, so it does not matter where the refund lands.
        assertEquals(6, count(mechanic, Items.IRON_NUGGET));
    }

    /**
     * Sums the stack sizes of every slot holding the item, across the whole inventory container.
     */
    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) count += player.getInventory().getItem(slot).getCount();
        }
        return count;
    }

    /**
     * Buys one rank and fails the test unless the purchase is COMMITTED. The same value is passed
     * for both revision fields of the request.
     */
    private static void buy(ServerPlayer player, String node, int rank, long revision) {
        assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                new CharacterTreePurchasePolicy.Request(SkillTreeCatalog.ID, SkillTreeCatalog.VERSION, node, rank,
                        revision, revision)).code());
    }
}
