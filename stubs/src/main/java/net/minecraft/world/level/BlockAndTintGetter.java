// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

/** A block getter that also knows tints and light (what block models are drawn from). */
public interface BlockAndTintGetter extends BlockGetter {
}
