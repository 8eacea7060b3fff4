/*
 * Lists the three station types, each with its stored id and whether it uses fuel. All kinds share
 * one 2×2×1 footprint, the same cell list and the same anchor. boxes gives the collision shape for
 * each kind. CODEC uses getSerializedName, the lowercase enum name such as "chemistry", which is
 * not the same as id() such as "chemistry_bench" that job snapshots store.
 */
package com.ixnovik.survival.station;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum StationKind implements StringRepresentable {
    FORGE("forge", true),
    CHEMISTRY("chemistry_bench", false),
    CEMENT_MIXER("cement_mixer", false);

    public static final Codec<StationKind> CODEC = StringRepresentable.fromEnum(StationKind::values);
    public static final int WIDTH = 2;
    public static final int HEIGHT = 2;
    public static final int DEPTH = 1;
    /**
     * These are local {x,y,z} cells that fill WIDTH × HEIGHT × DEPTH; partCount is the size of
     * this list.
     */
    private static final List<int[]> CELLS = List.of(
        new int[]{0, 0, 0},
        new int[]{1, 0, 0},
        new int[]{0, 1, 0},
        new int[]{1, 1, 0}
    );
    /**
     * StationItem rotates this local cell and subtracts it from the clicked position to find the
     * origin.
     */
    private static final int[] ANCHOR = new int[]{1, 0, 0};

    private final String id;
    private final boolean usesFuel;

    StationKind(String id, boolean usesFuel) {
        this.id = id;
        this.usesFuel = usesFuel;
    }

    public String id() {
        return id;
    }

    public boolean usesFuel() {
        return usesFuel;
    }

    public List<int[]> cells() {
        return CELLS;
    }

    public int partCount() {
        return CELLS.size();
    }

    public int[] anchor() {
        return ANCHOR;
    }

    /**
     * Each box is {minX,minY,minZ,maxX,maxY,maxZ}. An x and y of up to 32 and a z of up to 16 fit
     * WIDTH 2, HEIGHT 2 and DEPTH 1 at 16 units per block.
     */
    public float[][] boxes() {
        return switch (this) {
            case FORGE -> new float[][]{
                {0, 0, 0, 32, 2, 16},
                {0, 2, 1, 32, 19, 15},
                {7.5F, 19, 0, 32, 26.5F, 16},
                {14, 26.5F, 5, 26, 32, 11}
            };
            case CHEMISTRY -> new float[][]{
                {0, 0, 0.5F, 32, 15.2F, 16},
                {0, 15.2F, 13, 32, 32, 16},
                {0, 24, 9.5F, 32, 24.8F, 16}
            };
            case CEMENT_MIXER -> new float[][]{
                {0, 0, 0, 32, 8.5F, 16},
                {6, 8.5F, 1, 28, 27, 15}
            };
        };
    }

    @Override
    public String getSerializedName() {
        // CEMENT_MIXER gives "cement_mixer" and CHEMISTRY gives "chemistry".
        return name().toLowerCase(Locale.ROOT);
    }
}
