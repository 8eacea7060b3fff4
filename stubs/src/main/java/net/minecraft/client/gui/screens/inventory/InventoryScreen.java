// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Both entity helpers draw nothing here, unlike the game, which draws the entity in the given box.
 */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1,
            int y1, int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }

    public static void renderEntityInInventoryFollowsAngle(GuiGraphicsExtractor graphics, int x0, int y0, int x1,
            int y1, int scale, float yOffset, float angleX, float angleY, LivingEntity entity) {
    }
}
