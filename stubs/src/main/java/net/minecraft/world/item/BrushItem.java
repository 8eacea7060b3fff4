// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

public class BrushItem extends Item {
    public BrushItem(Properties properties) {
        super(properties);
    }
}
