// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

public interface ItemLike {
    // added by the items stand-in (issue 8): Item and ItemStack need it
    net.minecraft.world.item.Item asItem();
}
