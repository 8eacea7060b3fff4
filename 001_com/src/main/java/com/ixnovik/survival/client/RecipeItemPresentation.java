/*
 * Turns knowledge recipe data into icons and display names for recipe screens. output picks the
 * result icon, and outputName falls back to the raw model id when there is no icon. material walks
 * a requirement's alternatives, resolving plain item ids and "#"-prefixed item tags. It joins
 * their names with " / " and keeps the first icon it can resolve. matchesOutputIdentity checks an
 * item id and model id pair against expected ids.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeMaterialRequirement;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 配方產物與材料的圖示及顯示名稱。 */
final class RecipeItemPresentation {
    private RecipeItemPresentation() {}

    /** 只有產物已註冊且模型與產物相同時才回傳產物圖示，否則回傳空物品。 */
    static ItemStack output(KnowledgeRecipeGate recipe) {
        // An unregistered result id gives an empty stack, not a placeholder item.
        Item item = BuiltInRegistries.ITEM.getOptional(recipe.resultItemId()).orElse(null);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        // A recipe whose model id differs from its result id gets no icon, which makes outputName
        // show the model id text.
        return recipe.modelId().equals(recipe.resultItemId())
                ? item.getDefaultInstance()
                : ItemStack.EMPTY;
    }

    static Component outputName(KnowledgeRecipeGate recipe, ItemStack stack) {
        return stack.isEmpty() ? Component.literal(recipe.modelId().toString()) : stack.getHoverName();
    }

    /**
     * The icon is the first non-empty stack found across the alternatives, in order. Each
     * alternative adds exactly one name part, so the joined name follows the alternative list one
     * to one.
     */
    static Material material(KnowledgeMaterialRequirement requirement) {
        ItemStack icon = ItemStack.EMPTY;
        List<Component> names = new ArrayList<>();
        for (String alternative : requirement.alternatives()) {
            // A leading '#' marks an item tag and is stripped before parsing. Identifier.parse
            // failures are not caught here.
            if (alternative.startsWith("#")) {
                TagKey<Item> key =
                        TagKey.create(Registries.ITEM, Identifier.parse(alternative.substring(1)));
                ItemStack tagIcon = ItemStack.EMPTY;
                int matches = 0;
                // Air holders are skipped and not counted. matches counts every other member, and
                // tagIcon keeps the first one whose default stack is not empty.
                for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(key)) {
                    if (holder.value() == Items.AIR) {
                        continue;
                    }
                    matches++;
                    ItemStack representative = representative(holder.value());
                    if (!representative.isEmpty() && tagIcon.isEmpty()) {
                        tagIcon = representative;
                    }
                }
                if (icon.isEmpty()) {
                    icon = tagIcon;
                }
                // With no icon, the raw alternative text is shown. With one match, that item's
                // name is shown. With more, the first name is shown plus the count of the others;
                // for example, a tag with 4 non-air items passes the first name and 3.
                names.add(tagIcon.isEmpty()
                        ? Component.literal(alternative)
                        : matches > 1
                        ? Component.translatable(
                        "screen.b7_survival.recipe.item_alternatives",
                        tagIcon.getHoverName(),
                        matches - 1)
                        : tagIcon.getHoverName());
                continue;
            }
            // A plain id that is not registered contributes an empty stack and its raw text as the
            // name.
            Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(alternative)).orElse(null);
            ItemStack stack = item == null ? ItemStack.EMPTY : representative(item);
            if (icon.isEmpty()) {
                icon = stack;
            }
            names.add(stack.isEmpty() ? Component.literal(alternative) : stack.getHoverName());
        }
        // Parts are separated by " / ", so names A, B and C become "A / B / C". A requirement with
        // no alternatives yields an empty name and an empty icon.
        MutableComponent name = Component.empty();
        for (int index = 0; index < names.size(); index++) {
            if (index > 0) {
                name.append(" / ");
            }
            name.append(names.get(index));
        }
        return new Material(icon, name);
    }

    /**
     * The single place where an item becomes its shown stack, used for both plain ids and tag
     * members.
     */
    private static ItemStack representative(Item item) {
        return item.getDefaultInstance();
    }

    static boolean matchesOutputIdentity(
            Identifier itemId,
            Identifier modelId,
            Identifier expectedItemId,
            Identifier expectedModelId) {
        return itemId.equals(expectedItemId) && modelId.equals(expectedModelId);
    }

    record Material(ItemStack icon, Component name) {}
}
