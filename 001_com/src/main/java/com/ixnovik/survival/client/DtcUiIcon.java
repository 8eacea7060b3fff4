/*
 * The menu tabs' and creative categories' icons. Their art is not part of this program, so each
 * draws a blank placeholder: a 12 by 12 frame around the current origin, the icon's centre.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

enum DtcUiIcon implements DtcIconTabButton.IconPainter {
    CRAFTING_HAMMER,
    INVENTORY_BACKPACK,
    SKILLS_TREE,
    KNOWLEDGE_BOOK,
    CHALLENGES_TROPHY,
    QUESTS_CHECKLIST,
    CREATIVE_GRID,
    BUILDING_BRICKS,
    WEAPON_SWORD,
    FIRST_AID_CASE,
    SUPPLY_CRATE;

    @Override
    public void draw(GuiGraphicsExtractor graphics, int color) {
        graphics.outline(-6, -6, 12, 12, color);
    }
}
