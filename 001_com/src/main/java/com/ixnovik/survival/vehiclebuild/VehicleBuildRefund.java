/*
 * Grants an iron refund when a server player crafts a gated vehicle part. The crafted item id is
 * looked up in VehicleBuildRules, the grid is matched again against the crafting recipes, and the
 * player's vehicle-service rank and ANTRIEB knowledge are checked. If all checks pass, a third of
 * the iron in the grid comes back as ingots and nuggets. Any failed check or runtime error ends
 * the handler without a refund.
 */
package com.ixnovik.survival.vehiclebuild;

import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "b7_survival")
public final class VehicleBuildRefund {
    private VehicleBuildRefund() {}

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getInventory() instanceof CraftingContainer grid)) return;
        ItemStack result = event.getCrafting();
        if (result.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
        // Items without a gate are not vehicle parts, so ordinary crafts leave here before any
        // server or recipe work.
        if (VehicleBuildRules.gate(id) == null) return;

        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        // Items are only handed out on the server thread, and never to players with creative
        // instabuild, dead players or spectators.
        if (!server.isSameThread() || player.getAbilities().instabuild || !player.isAlive()
                || player.isSpectator()) return;

        // Fehler und abweichendes erstes Ergebnis sind fachliche Nicht-Anspruchslage.
        int nuggets;
        try {
            CraftingInput input = grid.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> crafted =
                    server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
            // The refund counts only when the first recipe matching the current grid has an
            // identifier equal to the result's item id. A grid that matches nothing, or matches
            // another recipe, gives no refund.
            if (crafted.isEmpty()
                    || !crafted.get().id().identifier().toString().equals(id)) return;
            // A missing skill snapshot counts as rank 0, which no gate accepts.
            int rank = CharacterProgressionApi.skillRanksSnapshot(server, player.getUUID())
                    .map(s -> s.rank(CharacterSkillRanks.Role.VEHICLE_SERVICE)).orElse(0);
            if (!VehicleBuildRules.eligible(id, rank,
                    KnowledgeService.data(player).points(KnowledgeSeries.ANTRIEB))) return;
            // Sums iron over every slot: a nugget counts 1, an ingot 9, a block 81 and anything
            // else 0.
            int original = 0;
            for (int slot = 0; slot < grid.getContainerSize(); slot++) {
                ItemStack stack = grid.getItem(slot);
                if (!stack.isEmpty()) original += VehicleBuildRules.nuggets(
                        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
            nuggets = VehicleBuildRules.refundNuggets(original);
        } catch (RuntimeException laterOrInvalid) {
            return;
        }
        // Splits the refund into ingots and leftover nuggets. For example, four ingots plus one
        // block make 117, a third is 39, and that is paid as 4 ingots and 3 nuggets.
        give(player, Items.IRON_INGOT, nuggets / 9);
        give(player, Items.IRON_NUGGET, nuggets % 9);
    }

    private static void give(ServerPlayer player, Item item, int count) {
        if (count > 0) {
            player.getInventory().placeItemBackInInventory(new ItemStack(item, count));
        }
    }
}
