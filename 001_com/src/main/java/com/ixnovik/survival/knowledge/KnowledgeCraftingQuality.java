/*
 * Decides, each time a crafting result is produced, whether a gated tool may be delivered and at
 * what quality, and stamps that quality onto the stack. The result container's recipe selects a
 * rule; empty or rule-less results pass through unchanged. Otherwise the player's decision, the
 * rule and the stack's shape must all agree, or the result becomes empty. The proof remembers the
 * last stamped stack so a repeated call for it is checked against its snapshot instead of against
 * a fresh default item.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;

import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Applies knowledge-based quality to gated crafted tools, checked against a recorded snapshot. */
final class KnowledgeCraftingQuality {
    /**
     * Holds state between calls, so one instance must serve one result slot.
     */
    private final CraftingOutputProof<ItemStack, ItemStack> proof = new CraftingOutputProof<>();

    ItemStack prepare(ServerPlayer player, ResultContainer result, ItemStack output) {
        RecipeHolder<?> recipe = result.getRecipeUsed();
        if (recipe == null || output.isEmpty()) {
            // Clearing stops a later call from treating some stack as already stamped.
            proof.clear();
            return output;
        }
        String recipeId = recipe.id().identifier().toString();
        var rule = KnowledgeCraftingQualityRules.rule(recipeId).orElse(null);
        if (rule == null) {
            proof.clear();
            return output;
        }

        MinecraftServer server = player.level().getServer();
        // Only the server thread may stamp, and only for the player object that the player list
        // still holds; the proof is left as it was.
        if (!server.isSameThread() || player.isRemoved()
                || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return ItemStack.EMPTY;
        }
        KnowledgeCraftingGuard.Decision decision = KnowledgeCraftingGuard.evaluate(player, recipe);
        var gate = decision.gate().orElse(null);
        // Any mismatch blocks delivery: the decision, the rule's link to the gate, the recipe
        // class, the item id, count 1, no damage, not unbreakable and no armor data map entry.
        if (!decision.allowed() || !decision.catalogReady() || gate == null
                || !rule.matches(recipeId, gate) || recipe.value().getClass() != rule.recipeType()
                || !BuiltInRegistries.ITEM.getKey(output.getItem()).toString().equals(rule.resultItem())
                || output.getCount() != 1 || output.getDamageValue() != 0
                || output.has(DataComponents.UNBREAKABLE)
                || output.typeHolder().getData(DtcDataMaps.ARMOR) != null) {
            return ItemStack.EMPTY;
        }
        boolean newDelivery = !proof.owns(output, recipe);
        // A first delivery must equal the item's plain default stack. A repeat must be the same
        // object and still match the copy recorded last time, so later changes to it are refused.
        if (newDelivery ? !ItemStack.matches(output, output.getItem().getDefaultInstance())
                : !proof.intact(output, recipe, output, ItemStack::matches)) return ItemStack.EMPTY;

        int quality = rule.quality(decision.points());
        // Quality 0 means the first threshold is not reached.
        if (quality < 1 || TieredToolSystem.resolve(output).isEmpty()) return ItemStack.EMPTY;
        DataComponentType<Integer> quantized = ModDataComponents.EQUIPMENT_QUALITY.get();
        int equipment = output.getOrDefault(quantized, 0);
        int tool = output.getOrDefault(de.ixvenia.dtccore.registry.ModDataComponents.TOOL_TIER.get(), 0);
        // Writes only when a component differs, so a repeat call on a stamped stack changes
        // nothing; a null from setTier is treated as failure.
        if (tool != quality || equipment != quality) {
            if (TieredToolSystem.setTier(output, quality) == null) return ItemStack.EMPTY;
            output.set(quantized, quality);
        }
        // Rechecks the stack after writing in case the tier write changed more than expected.
        if (output.getDamageValue() != 0 || output.getCount() != 1
                || output.getOrDefault(de.ixvenia.dtccore.registry.ModDataComponents.TOOL_TIER.get(), 0) != quality
                || output.getOrDefault(quantized, 0) != quality) return ItemStack.EMPTY;
        // The copy is taken after stamping, so the next call compares against the stamped state.
        proof.record(output, recipe, output.copy());
        return output;
    }
}
