/*
 * The inventory screen's small icons: the view tabs, the armor slot markers and the bulk actions.
 * Their art is not part of this program, so each draws a blank placeholder: a 12 by 12 frame
 * around the current origin, which callers place at the icon's centre.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

enum DtcInventoryIcon implements DtcIconTabButton.IconPainter {
    VIEW_ARMOR,
    VIEW_CLOTHING,
    VIEW_GEAR,
    VIEW_VALUES,
    VIEW_DETAILS,
    SLOT_HEAD,
    SLOT_CHEST,
    SLOT_LEGS,
    SLOT_FEET,
    SORT,
    TAKE_ALL,
    TAKE_MATCHING,
    DEPOSIT_ALL,
    DEPOSIT_MATCHING;

    @Override
    public void draw(GuiGraphicsExtractor graphics, int color) {
        graphics.outline(-6, -6, 12, 12, color);
    }

    /** Draws the icon centred on the given point. */
    void drawAt(GuiGraphicsExtractor graphics, int centerX, int centerY, int color) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY);
        draw(graphics, color);
        graphics.pose().popMatrix();
    }
}
