// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.math;

/** A quarter turn count: 0, 90, 180 or 270 degrees. */
public enum Quadrant {
    R0(0),
    R90(1),
    R180(2),
    R270(3);

    public final int shift;

    Quadrant(int shift) {
        this.shift = shift;
    }
}
