// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** Makes and joins shapes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.boxes);
        for (VoxelShape other : others) boxes.addAll(other.boxes);
        return new VoxelShape(boxes);
    }

    /** Whether the two shapes, joined by the operation, leave anything: neutral, compares the boxes only. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        boolean overlap = false;
        for (AABB a : first.boxes) for (AABB b : second.boxes) overlap |= a.intersects(b);
        // Some point lies in both shapes where boxes overlap, in one alone where it is not empty and
        // (the stand-in subtracts no boxes) the other does not overlap it.
        return op.apply(true, true) && overlap
                || op.apply(true, false) && !first.isEmpty() && !overlap
                || op.apply(false, true) && !second.isEmpty() && !overlap;
    }
}
