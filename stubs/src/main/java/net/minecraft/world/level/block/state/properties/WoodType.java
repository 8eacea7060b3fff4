// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.state.properties;

/** A wood kind: its name. */
public record WoodType(String name) {
    public static final WoodType OAK = new WoodType("oak");
}
