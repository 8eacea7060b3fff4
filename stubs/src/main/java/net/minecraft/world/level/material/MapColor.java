// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.material;

/** A block's colour on maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
