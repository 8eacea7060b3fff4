/*
 * Maps named UI slots to item icons, each slot trying an ordered list of registry ids and drawing
 * a vector fallback when none resolves. The first id found in the item registry is turned into an
 * ItemStack and cached on the enum constant. ItemPainter uses that stack to draw a scaled, centred
 * item and then adds an optional arrow or sort mark. Disabled buttons get a dark veil over the
 * item. craftingCategory picks the painter for each crafting browser category.
 */
package com.ixnovik.survival.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Icons drawn from real items, each with an ordered list of candidate ids.
 *
 * <p>Ids missing from the loaded registry are skipped, and the vector
 * fallback is drawn when none of the candidates resolves.</p>
 */
enum DtcItemSymbol {
    CRAFTING("minecraft:crafting_table"),
    INVENTORY("minecraft:light_gray_bundle"),
    SKILLS("minecraft:experience_bottle"),
    KNOWLEDGE("b7_survival:knowledge_magazine_werkbank", "minecraft:book"),
    CHALLENGES("minecraft:target"),
    MISSIONS("minecraft:writable_book"),
    CREATIVE("minecraft:command_block"),
    ALL("minecraft:chest"),
    BUILDING("minecraft:bricks"),
    WEAPONS("b7_gear:machete", "minecraft:iron_sword"),
    MEDICINE("b7_gear:first_aid_kit", "minecraft:golden_apple"),
    SUPPLIES("minecraft:barrel"),
    ARMOR("minecraft:iron_chestplate"),
    CLOTHING("minecraft:leather_chestplate"),
    GEAR("b7_core:hand_wraps", "minecraft:shield"),
    VALUES("minecraft:player_head"),
    DETAILS("minecraft:spyglass"),
    STORAGE("minecraft:chest"),
    DISCARD("minecraft:lava_bucket"),
    ROUTE("minecraft:compass");

    /** All item symbols are scaled to one footprint before drawing. */
    static final int CANVAS_SIZE = 13;
    /**
     * Translucent dark fill laid over an item icon when it is drawn with the inactive tint.
     */
    static final int DISABLED_VEIL = 0xA0181614;
    /**
     * Dark color for the one-pixel border drawn around every mark pixel.
     */
    private static final int ARROW_OUTLINE = 0xFF14110F;

    /**
     * NONE draws no mark, IN and OUT draw one arrow, the ALL variants draw two arrows side by
     * side, and SORT draws bars.
     */
    enum Mark { NONE, SORT, OUT, OUT_ALL, IN, IN_ALL }

    private final List<String> itemIds;
    /**
     * Lazily resolved stack; an empty result is cached as well, so the candidates are looked up
     * only once per constant.
     */
    private ItemStack resolved;

    DtcItemSymbol(String... itemIds) {
        this.itemIds = List.of(itemIds);
    }

    List<String> itemIds() {
        return itemIds;
    }

    ItemStack stack() {
        if (resolved == null) {
            resolved = resolve(itemIds);
        }
        return resolved;
    }

    /**
     * Tries candidates in order and returns the first that maps to a non-empty stack. For
     * KNOWLEDGE, the magazine id wins when it is registered; otherwise the book is used.
     */
    private static ItemStack resolve(List<String> itemIds) {
        for (String rawId : itemIds) {
            Optional<ItemStack> stack = BuiltInRegistries.ITEM
                    .getOptional(Identifier.parse(rawId))
                    .map(ItemStack::new)
                    .filter(candidate -> !candidate.isEmpty());
            if (stack.isPresent()) {
                return stack.get();
            }
        }
        // An empty stack tells drawCentered to report failure, so the painter falls back to its
        // vector icon.
        return ItemStack.EMPTY;
    }

    boolean drawCentered(GuiGraphicsExtractor graphics, float size) {
        ItemStack stack = stack();
        if (stack.isEmpty()) {
            return false;
        }
        graphics.pose().pushMatrix();
        // Translates before scaling, so the offset stays in unscaled units and the icon's centre
        // lands on the current origin.
        graphics.pose().translate(-size / 2.0F, -size / 2.0F);
        // Item rendering uses a 16-pixel square, so 13 / 16 = 0.8125 shrinks it to the requested
        // size.
        graphics.pose().scale(size / 16.0F, size / 16.0F);
        graphics.fakeItem(stack, 0, 0);
        graphics.pose().popMatrix();
        return true;
    }

    DtcIconTabButton.IconPainter painter(DtcIconTabButton.IconPainter fallback) {
        return new ItemPainter(this, fallback, Mark.NONE);
    }

    /** Item icon with an action mark drawn over it. */
    DtcIconTabButton.IconPainter painter(DtcIconTabButton.IconPainter fallback, Mark mark) {
        return new ItemPainter(this, fallback, mark);
    }

    /**
     * Draws relative to the current origin, which in ItemPainter is the icon centre. A single mark
     * covers x 1..5 and y 0..4; stacked marks start at -3 and 2, so the two 5-wide copies sit side
     * by side over x -3..6.
     */
    static void drawMark(GuiGraphicsExtractor graphics, Mark mark, int color) {
        if (mark == Mark.NONE) {
            return;
        }
        boolean inward = mark == Mark.IN || mark == Mark.IN_ALL;
        boolean stacked = mark == Mark.OUT_ALL || mark == Mark.IN_ALL;
        String[] bitmap = mark == Mark.SORT ? SORT_BARS : ARROW_UP;
        int firstOffset = stacked ? -3 : 1;
        int secondOffset = 2;
        int[] offsets = stacked
                ? new int[] { firstOffset, secondOffset } : new int[] { firstOffset };
        // First pass draws the outline, second pass the mark itself.
        for (int pass = 0; pass < 2; pass++) {
            for (int offset : offsets) {
                for (int y = 0; y < bitmap.length; y++) {
                    // SORT and inward arrows keep the stored order, tip up. Outward arrows read
                    // the rows bottom-up, putting the tip at the bottom.
                    String row = bitmap[mark == Mark.SORT || inward ? y : bitmap.length - 1 - y];
                    for (int x = 0; x < row.length(); x++) {
                        if (row.charAt(x) != '#') {
                            continue;
                        }
                        int drawX = offset + x;
                        if (pass == 0) {
                            // The outline pass covers a 3x3 block around each pixel. Running it
                            // for all copies before any color pass keeps one arrow's outline from
                            // covering the other's color.
                            graphics.fill(drawX - 1, y - 1, drawX + 2, y + 2, ARROW_OUTLINE);
                        } else {
                            graphics.fill(drawX, y, drawX + 1, y + 1, color);
                        }
                    }
                }
            }
        }
    }

    /** Category bookmarks use a fixed lead item when the registry has one. */
    static DtcIconTabButton.IconPainter craftingCategory(CraftingBrowserModel.Category category) {
        // Switching over the enum forces every category to be handled; OTHER shares the supplies
        // icon.
        return switch (category) {
            case ALL -> ALL.painter(DtcUiIcon.CREATIVE_GRID);
            case BUILDING -> BUILDING.painter(DtcUiIcon.BUILDING_BRICKS);
            case WEAPONS -> WEAPONS.painter(DtcUiIcon.WEAPON_SWORD);
            case MEDICINE -> MEDICINE.painter(DtcUiIcon.FIRST_AID_CASE);
            case SUPPLIES, OTHER -> SUPPLIES.painter(DtcUiIcon.SUPPLY_CRATE);
        };
    }

    /** 5x5 bitmaps for the arrow and sort marks. */
    private static final String[] ARROW_UP = { "..#..", ".###.", "#####", "..#..", "..#.." };
    private static final String[] SORT_BARS = { "#####", ".....", "###..", ".....", "#...." };

    record ItemPainter(DtcItemSymbol symbol, DtcIconTabButton.IconPainter fallback, Mark mark)
            implements DtcIconTabButton.IconPainter {
        @Override
        public void draw(GuiGraphicsExtractor graphics, int color) {
            if (!symbol.drawCentered(graphics, CANVAS_SIZE)) {
                fallback.draw(graphics, color);
                return;
            }
            // An item stack ignores the tint passed for an inactive button,
            // so a veil over the icon marks it as disabled.
            int limit = CANVAS_SIZE / 2;
            // Matches only the muted tint DtcInventoryActionButton passes when inactive; any other
            // color, including the hover tint, leaves the item unveiled.
            if (color == 0xFF999488) {
                graphics.fill(-limit, -limit, limit + 1, limit + 1, DISABLED_VEIL);
            }
            drawMark(graphics, mark, color);
        }

        @Override
        public int nominalWidth() {
            return CANVAS_SIZE;
        }

        @Override
        public int nominalHeight() {
            return CANVAS_SIZE;
        }
    }
}
