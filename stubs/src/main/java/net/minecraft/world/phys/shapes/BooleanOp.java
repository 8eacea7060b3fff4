// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.phys.shapes;

/** How two shapes are joined. */
public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;

    boolean apply(boolean first, boolean second);
}
