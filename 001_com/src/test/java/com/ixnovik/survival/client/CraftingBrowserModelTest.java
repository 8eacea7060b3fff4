/*
 * Checks CraftingBrowserModel's static filter and scroll clamp on plain records, with no screen
 * involved. Category and name reach the filter through the two accessor functions passed with the
 * rows.
 */
package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.client.CraftingBrowserModel.Category;
import com.ixnovik.survival.knowledge.KnowledgeSeries;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The crafting screen's list for given recipes: category, search and scroll. */
class CraftingBrowserModelTest {
    /**
     * The smallest row the filter accepts, since it reads rows only through the two functions
     * given to it.
     */
    record Row(String name, Category category) {
    }

    @Test
    void listForCategoryAndSearch() {
        var rows = List.of(new Row("Hunting rifle", Category.WEAPONS), new Row("Rifle sling", Category.SUPPLIES),
                new Row("Bandage", CraftingBrowserModel.categoryFor(KnowledgeSeries.RETTUNGSPLAN)));

        // " RIFLE " still matches "Hunting rifle", so the search is trimmed and ignores case, and
        // WEAPONS leaves the sling out.
        assertEquals(List.of(rows.get(0)), CraftingBrowserModel.filter(rows, Category.WEAPONS, " RIFLE ", Row::category, Row::name));
        // An empty search keeps every row of the category, and the RETTUNGSPLAN series falls under
        // MEDICINE.
        assertEquals(List.of(rows.get(2)), CraftingBrowserModel.filter(rows, Category.MEDICINE, "", Row::category, Row::name));
        // ALL ignores the category, so both rifle rows match.
        assertEquals(2, CraftingBrowserModel.filter(rows, Category.ALL, "rifle", Row::category, Row::name).size());
        // 12 rows with 5 visible scroll to at most the 8th.
        assertEquals(7, CraftingBrowserModel.clampRowScroll(9, 12, 5));
    }
}
