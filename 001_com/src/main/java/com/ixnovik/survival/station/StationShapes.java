/*
 * Builds the collision shapes for each slot of a multi-block station by clipping the kind's model
 * boxes (in pixels, 16 per block) to that slot's cell and rotating them to the station's facing.
 * Results are computed once per kind and cached for all four horizontal directions.
 */
package com.ixnovik.survival.station;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Per-orientation slot shapes built from the station's model boxes. */
public final class StationShapes {
    /**
     * Concurrent map so lookups from several threads can fill it; each kind is built on first
     * request and never rebuilt.
     */
    private static final Map<StationKind, Map<Direction, VoxelShape[]>> CACHE =
            new ConcurrentHashMap<>();

    private StationShapes() {}

    public static VoxelShape shape(StationKind kind, int slot, Direction front) {
        Map<Direction, VoxelShape[]> horizontal = CACHE.computeIfAbsent(kind, StationShapes::build);
        VoxelShape[] shapes = horizontal.get(front);
        // Non-horizontal fronts and out-of-range slots fall back to a full block.
        if (shapes == null || slot < 0 || slot >= shapes.length) return Shapes.block();
        return shapes[slot];
    }

    private static Map<Direction, VoxelShape[]> build(StationKind kind) {
        Map<Direction, VoxelShape[]> result = new EnumMap<>(Direction.class);
        for (Direction front : Direction.Plane.HORIZONTAL) {
            VoxelShape[] values = new VoxelShape[kind.partCount()];
            for (int slot = 0; slot < kind.partCount(); slot++) {
                values[slot] = cellShape(kind, kind.cells().get(slot), front);
            }
            result.put(front, values);
        }
        return result;
    }

    /**
     * offset is the cell's position in blocks; a cell at {1,0,0} has originX 16, so a box spanning
     * 0 to 32 is clipped to 16 to 32 and becomes 0 to 1 within the cell.
     */
    private static VoxelShape cellShape(StationKind kind, int[] offset, Direction front) {
        float originX = offset[0] * 16;
        float originY = offset[1] * 16;
        float originZ = offset[2] * 16;
        VoxelShape local = Shapes.empty();
        for (float[] geometry : kind.boxes()) {
            float startX = Math.max(geometry[0], originX);
            float startY = Math.max(geometry[1], originY);
            float startZ = Math.max(geometry[2], originZ);
            float endX = Math.min(geometry[3], originX + 16.0F);
            float endY = Math.min(geometry[4], originY + 16.0F);
            float endZ = Math.min(geometry[5], originZ + 16.0F);
            // Boxes that don't overlap the cell, or overlap it by less than a thousandth of a
            // pixel, add nothing.
            if (endX - startX < 0.001F
                    || endY - startY < 0.001F
                    || endZ - startZ < 0.001F) continue;
            // X and Z are made cell-relative and centred on zero before rotating, then shifted
            // back by 0.5; min and max re-sort the corners, since rotated points may swap order. Y
            // is not rotated.
            double[] a = StationGeometry.rotatePoint(
                    front, (startX - originX) / 16.0 - 0.5,
                    (startZ - originZ) / 16.0 - 0.5);
            double[] b = StationGeometry.rotatePoint(
                    front, (endX - originX) / 16.0 - 0.5,
                    (endZ - originZ) / 16.0 - 0.5);
            local = Shapes.or(local, Shapes.box(
                    Math.min(a[0], b[0]) + 0.5, (startY - originY) / 16.0,
                    Math.min(a[1], b[1]) + 0.5, Math.max(a[0], b[0]) + 0.5,
                    (endY - originY) / 16.0, Math.max(a[1], b[1]) + 0.5));
        }
        // A cell that no box reaches still gets a thin two-pixel floor slab, so it is never empty.
        if (local.isEmpty()) return Shapes.box(0.0, 0.0, 0.0, 1.0, 2.0 / 16.0, 1.0);
        return local.optimize();
    }
}
