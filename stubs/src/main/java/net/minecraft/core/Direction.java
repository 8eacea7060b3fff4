// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

public enum Direction {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public Direction getOpposite() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }

    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this; };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public Axis getAxis() { return this == UP || this == DOWN ? Axis.Y : this == NORTH || this == SOUTH ? Axis.Z : Axis.X; }

    public enum Axis { X, Y, Z }
}
