/*
 * Collects the items from the creative search tab and every displayed category tab into searchable
 * entries for the custom creative catalog. allEntries returns one merged list. snapshot returns
 * one category per tab plus a leading all category built from the same merge. Each stack is copied
 * and, for one item, has its tooltip built before its lowercase search text is computed. filter
 * and filterEntries then narrow entries through the shared ItemSearchApi.
 */
package com.ixnovik.survival.client;

import de.ixvenia.dtccore.api.ItemSearchApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import de.calsator.neofab.neoforge.client.ClientTooltipFlag;

import org.jspecify.annotations.Nullable;

/** Deterministic builder for the searchable creative catalog. */
final class CreativeCatalogModel {
    private CreativeCatalogModel() {
    }

    static List<Entry> allEntries() {
        // The set treats stacks with equal item type and components as duplicates and keeps
        // insertion order. An item found in both the search tab and a category tab therefore
        // appears once, at its search-tab position.
        Set<ItemStack> result = ItemStackLinkedSet.createTypeAndComponentsSet();
        result.addAll(CreativeModeTabs.searchTab().getDisplayItems());
        for (CreativeModeTab tab : CreativeModeTabs.tabs()) {
            // Only CATEGORY tabs that currently display are read, so other tab types are skipped.
            if (tab.getType() == CreativeModeTab.Type.CATEGORY && tab.shouldDisplay()) {
                result.addAll(tab.getDisplayItems());
            }
        }

        return entries(result);
    }

    static List<Category> snapshot() {
        List<Category> categories = new ArrayList<>();

        Set<ItemStack> result = ItemStackLinkedSet.createTypeAndComponentsSet();
        result.addAll(CreativeModeTabs.searchTab().getDisplayItems());
        for (CreativeModeTab tab : CreativeModeTabs.tabs()) {
            if (tab.getType() == CreativeModeTab.Type.CATEGORY && tab.shouldDisplay()) {
                // Each tab's own entries come from its display items alone, with no deduplication
                // against other tabs. The icon is copied.
                categories.add(new Category(
                        tab,
                        tab.getDisplayName(),
                        tab.getIconItem().copy(),
                        entries(tab.getDisplayItems())));
                result.addAll(tab.getDisplayItems());
            }
        }
        // The all category is added at index 0 only after the loop, because its list needs every
        // tab's items. A null tab marks it. The returned list is an immutable copy.
        categories.addFirst(new Category(
                null,
                Component.translatable("screen.b7_survival.creative.all"),
                new ItemStack(Items.COMPASS),
                entries(result)));
        return List.copyOf(categories);
    }

    private static List<Entry> entries(Collection<ItemStack> stacks) {
        // Empty stacks are dropped. Each kept stack is copied first, so the initialisation below
        // works on the copy rather than the tab's stack.
        return stacks.stream()
                .filter(stack -> !stack.isEmpty())
                .map(source -> {
                    ItemStack stack = source.copy();
                    initializeLazyPresentationDefaults(stack);
                    // The search text joins the hover name, the registry id and the component
                    // patch text, so a query can match either the display name or an id such as
                    // minecraft:oak_planks.
                    String searchTerms = stack.getHoverName().getString()
                            + " "
                            + BuiltInRegistries.ITEM.getKey(stack.getItem())
                            + " "
                            + stack.getComponentsPatch();
                    return new Entry(stack, searchTerms.toLowerCase(Locale.ROOT));
                })
                .toList();
    }

    private static void initializeLazyPresentationDefaults(ItemStack stack) {
        // Only dynamictrees:staff is initialised. Every other item returns here.
        if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("dynamictrees:staff")) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is no tooltip context, so the staff keeps its stack as is and its
        // search text reflects that.
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        // Building the tooltip lets the item fill in its presentation defaults.
        stack.getTooltipLines(
                Item.TooltipContext.of(minecraft.level, minecraft.player),
                minecraft.player,
                ClientTooltipFlag.of(TooltipFlag.Default.NORMAL.asCreative()));
    }

    static List<ItemStack> filter(Category category, String query) {
        // The query is handed to ItemSearchApi unchanged and is not stripped or lowercased as in
        // CraftingBrowserModel. Only the entry text is lowercased, when it is built.
        return filterEntries(category.entries(), query, Entry::searchText)
                .stream()
                .map(Entry::stack)
                .toList();
    }

    /** Filters entries with the shared item search. */
    static <T> List<T> filterEntries(
            List<T> entries, String query, Function<T, String> searchTextGetter) {
        return entries.stream()
                .filter(entry -> ItemSearchApi.matches(query, searchTextGetter.apply(entry)))
                .toList();
    }

    record Entry(ItemStack stack, String searchText) {
    }

    /**
     * tab is null only for the synthetic all category that snapshot puts first.
     */
    record Category(
            @Nullable CreativeModeTab tab,
            Component title,
            ItemStack icon,
            List<Entry> entries) {
    }
}
