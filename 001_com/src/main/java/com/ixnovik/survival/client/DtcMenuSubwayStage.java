/*
 * Builds and draws a fixed subway-station scene out of block models for a UI view. A static list
 * of StagePlacement records is built once at class load, each holding a prop, an alignment rule, a
 * layer, an anchor point and a depth tint. On each render call, palette() resolves every Prop to
 * baked model parts from the current block model set, measures their bounds and turns each anchor
 * into a draw origin. It caches that result until the model set instance changes. render then
 * submits every quad of every resolved prop, tinted by depth and by a per-face shade, and
 * recomputes the broken lamp's tint from secondsOfDay on every frame.
 */
package com.ixnovik.survival.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Static-only holder; stage space has y growing downward (rows step up by subtracting BLOCK_SCALE)
 * and z growing away from the viewer, which depthTint darkens.
 */
public final class DtcMenuSubwayStage {
    /**
     * Packed light value given to every quad through stageLitQuad, so props do not depend on world
     * light.
     */
    private static final int STAGE_LIGHT = 15728880;
    /**
     * Screen y of the floor surface; floor tiles are TOP-aligned here and furniture is
     * FLOOR-aligned here, so both meet at this height.
     */
    static final float FLOOR_Y = 1.62F;
    /**
     * Size of one block in stage units; every grid step, anchor offset and model scale uses it, so
     * changing it rescales the whole scene.
     */
    static final float BLOCK_SCALE = 0.72F;

    static final int ROOM_COLUMNS = 10;
    static final int ROOM_DEPTH_ROWS = 7;
    static final int WALL_ROWS = 4;
    /**
     * Centre x of column 0; column n sits at -2.52 + n * 0.72, so column 9 lands at 3.96.
     */
    static final float ROOM_FIRST_CENTER_X = -2.52F;
    /**
     * Equals CORRIDOR_FIRST_CENTER_Z minus one block (1.28 - 0.72), so the rear floor row sits
     * directly in front of the portal wall.
     */
    static final float ROOM_REAR_FLOOR_CENTER_Z = 0.56F;
    /**
     * Near face of the portal wall: the wall centre 1.28 minus half a block, 0.36. Wall decals are
     * anchored just in front of it.
     */
    static final float WALL_NEAR_Z = 0.92F;
    static final float FOREGROUND_REAR_LIMIT_Z = 0.88F;
    /**
     * Equals x(8), the door column, so the door and the conduit run line up with the grid.
     */
    static final float SIDE_WALL_CENTER_X = 3.24F;

    static final int PORTAL_FIRST_COLUMN = 2;
    static final int PORTAL_LAST_COLUMN = 5;

    static final int CORRIDOR_ROWS = 10;
    /**
     * Same z as the portal wall row, so corridor bay 0 shares its plane with that wall.
     */
    static final float CORRIDOR_FIRST_CENTER_Z = 1.28F;
    /**
     * Centre z of the last bay: 1.28 + 9 * 0.72 = 7.76.
     */
    static final float CORRIDOR_LAST_CENTER_Z =
            CORRIDOR_FIRST_CENTER_Z + (CORRIDOR_ROWS - 1) * BLOCK_SCALE;
    /**
     * Four blocks above the floor: 1.62 - 2.88 = -1.26.
     */
    static final float CEILING_TOP_Y = FLOOR_Y - 4 * BLOCK_SCALE;
    /**
     * One block below the ceiling top, -0.54, which is also the y of wall row 3, so beams line up
     * with the portal lintel.
     */
    static final float BEAM_UNDERSIDE_Y = CEILING_TOP_Y + BLOCK_SCALE;

    static final int DOOR_COLUMN = 8;
    /**
     * 3.24, the same value as SIDE_WALL_CENTER_X.
     */
    static final float DOOR_CENTER_X = ROOM_FIRST_CENTER_X + DOOR_COLUMN * BLOCK_SCALE;
    /**
     * Sits 0.18 in front of the wall row centre, so the door is not hidden inside the wall blocks
     * it replaces.
     */
    static final float DOOR_CENTER_Z = 1.1F;

    static final float SURVIVOR_X = 1.22F;
    static final float SURVIVOR_Z = -0.08F;

    static final float SURVIVOR_CLEAR_MIN_X = 0.7F;
    static final float SURVIVOR_CLEAR_MAX_X = 1.72F;
    static final float SURVIVOR_CLEAR_MIN_Z = -0.62F;
    static final float SURVIVOR_CLEAR_MAX_Z = 0.32F;

    static final float LEFT_SEAT_X = -2.34F;
    static final float RIGHT_SEAT_X = -1.62F;
    static final float SEAT_CENTER_Z = 0.50F;
    static final float WOOD_CRATE_X = -1.82F;
    static final float WOOD_CRATE_Z = -1.58F;
    static final float SUPPLY_CRATE_X = -0.96F;
    static final float SUPPLY_CRATE_Z = -1.35F;
    static final float BARRIER_X = 2.64F;
    static final float BARRIER_Z = -1.62F;

    static final float RADIO_DESK_X = 1.10F;
    static final float RADIO_DESK_Z = -0.68F;
    /**
     * One block above the floor, 0.90; the desk top and the door's upper half are both anchored at
     * this height.
     */
    static final float DESK_SURFACE_Y = FLOOR_Y - BLOCK_SCALE;
    static final float OFFICE_CHAIR_X = 1.38F;
    static final float OFFICE_CHAIR_Z = 0.020000003F;
    static final float ELECTRIC_PANEL_X = 2.64F;
    static final float ELECTRIC_PANEL_Y = 0.12F;

    static final String MODEL_FACING_TO_VIEWER = "south";
    /**
     * Pulls wall-mounted props slightly toward the viewer from WALL_NEAR_Z so their faces do not
     * sit in the wall's face plane.
     */
    static final float WALL_DECAL_INSET = 0.003F;

    /**
     * Cached once, because Direction.values() returns a new array on every call and the bounds and
     * draw loops iterate it per model part.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final QuadInstance QUAD_INSTANCE = stageLitQuad();
    /**
     * Built once during class initialisation and immutable afterwards; its order is also the draw
     * order.
     */
    private static final List<StagePlacement> STAGE_LAYOUT = createLayout();

    /**
     * Model set that the current palette was built from, compared by identity to detect reloads;
     * null until the first successful lookup.
     */
    private static @Nullable BlockStateModelSet inspectedModels;
    /**
     * Cached result for inspectedModels; stays EMPTY until the models can be read.
     */
    private static Palette palette = Palette.EMPTY;

    private DtcMenuSubwayStage() {
    }

    /**
     * Draws nothing until palette() can read the model set; otherwise every resolved prop is drawn
     * in layout order with its cached origin.
     */
    public static void render(PoseStack pose, SubmitNodeCollector collector, double secondsOfDay) {
        Palette palette = palette();
        if (palette == Palette.EMPTY) {
            return;
        }

        for (PlacedProp placed : palette.props) {
            // Only the broken lamp has flickering set, so only it ignores its stored depth tint.
            int tint = placed.flickering ? brokenLightTint(secondsOfDay) : placed.tint;
            draw(placed.prop, pose, collector, placed.placement, BLOCK_SCALE, tint);
        }
    }

    static List<StagePlacement> stageLayout() {
        return STAGE_LAYOUT;
    }

    /**
     * Lays out, in order: the room floor, the portal wall, the door, ten corridor bays, the far
     * mesh and the foreground furniture and decals.
     */
    private static List<StagePlacement> createLayout() {
        ArrayList<StagePlacement> props = new ArrayList<>(320);

        // Rows step toward the viewer: row 0 is at z 0.56 and row 6 at 0.56 - 6 * 0.72 = -3.76.
        for (int row = 0; row < ROOM_DEPTH_ROWS; row++) {
            float z = ROOM_REAR_FLOOR_CENTER_Z - row * BLOCK_SCALE;
            for (int column = 0; column < ROOM_COLUMNS; column++) {
                Prop floor = Prop.FLOOR;
                // A three-tile broken patch: columns 3 and 4 of the rear row and column 3 of the
                // next row.
                if (row == 0 && (column == 3 || column == 4) || row == 1 && column == 3) {
                    floor = Prop.BROKEN_FLOOR;
                }
                add(props, floor, Alignment.TOP, Layer.CONCOURSE, x(column), FLOOR_Y, z);
            }
        }

        // Portal wall: four rows of ten columns in one plane at CORRIDOR_FIRST_CENTER_Z, with row
        // 0 at the floor and row 3 at y -0.54.
        for (int row = 0; row < WALL_ROWS; row++) {
            for (int column = 0; column < ROOM_COLUMNS; column++) {
                // Leaves gaps for the corridor mouth (columns 2 to 5, rows 0 to 2) and for the
                // two-block door at column 8.
                if (isPortalOpening(row, column) || isDoorOpening(row, column)) {
                    continue;
                }
                // Row 3 alternates rusted and plain steel, rusted where column % 3 == 0. Lower
                // rows use steel for column 7, tile for row 0, brick at column 0 row 2, and
                // concrete elsewhere.
                Prop wall = row == 3
                        ? column % 3 == 0 ? Prop.RUSTED_STEEL : Prop.STEEL
                        : column == PORTAL_FIRST_COLUMN || column == PORTAL_LAST_COLUMN + 2
                        ? Prop.STEEL
                        : row == 0
                        ? Prop.LOWER_TILE
                        : column == 0 && row == 2 ? Prop.EXPOSED_BRICK : Prop.CONCRETE;
                // Column 7 ends up rusted in rows 0 to 2 through this check and the row 2 check
                // below; column 2 never reaches here in those rows because they are part of the
                // portal opening.
                if (wall == Prop.STEEL && row < 2 && (column == PORTAL_FIRST_COLUMN || column == PORTAL_LAST_COLUMN + 2)) {
                    wall = Prop.RUSTED_STEEL;
                }
                // Single-block overrides placed after the general rule, so they win over it.
                if (column == 6 && row == 2) {
                    wall = Prop.PALE_CEMENT;
                }
                if (column == 6 && row == 1) {
                    wall = Prop.EXPOSED_BRICK;
                }
                if (column == PORTAL_LAST_COLUMN + 2 && row == 2) {
                    wall = Prop.RUSTED_STEEL;
                }
                // FLOOR alignment puts each block's bottom at its row height, so the rows stack
                // without gaps.
                add(props, wall, Alignment.FLOOR, Layer.PORTAL, x(column), FLOOR_Y - row * BLOCK_SCALE, CORRIDOR_FIRST_CENTER_Z);
            }
        }

        // The two door halves are stacked one block apart, filling the two rows that isDoorOpening
        // leaves empty.
        add(props, Prop.DOOR_LOWER, Alignment.FLOOR, Layer.SERVICE, DOOR_CENTER_X, FLOOR_Y, DOOR_CENTER_Z);
        add(props, Prop.DOOR_UPPER, Alignment.FLOOR, Layer.SERVICE, DOOR_CENTER_X, DESK_SURFACE_Y, DOOR_CENTER_Z);

        // Bay z runs from 1.28 to 7.76 in steps of 0.72. Bays 0, 3, 6 and 9 are structural and
        // carry a beam and a lamp instead of a ceiling panel.
        for (int bay = 0; bay < CORRIDOR_ROWS; bay++) {
            float z = CORRIDOR_FIRST_CENTER_Z + bay * BLOCK_SCALE;

            for (int column = PORTAL_FIRST_COLUMN; column <= PORTAL_LAST_COLUMN; column++) {
                // The right two corridor columns, 4 and 5, get the route floor.
                Prop floor = usesRouteFloor(column) ? Prop.ROUTE_FLOOR : Prop.FLOOR;
                add(props, floor, Alignment.TOP, Layer.CORRIDOR, x(column), FLOOR_Y, z);

                if (isStructuralBay(bay)) {
                    // Bay 0 gets no beam because wall row 3 of the portal already fills the same
                    // spot (y -0.54 at the same z).
                    if (bay > 0) {
                        add(props, Prop.STEEL, Alignment.FLOOR, Layer.CORRIDOR, x(column), BEAM_UNDERSIDE_Y, z);
                    }
                } else if (!isMissingRoofPanel(bay, column)) {
                    add(props, Prop.CEILING, Alignment.TOP, Layer.CORRIDOR, x(column), CEILING_TOP_Y, z);
                }
            }

            // Side walls start at bay 1, because columns 1 and 6 of bay 0 are already covered by
            // the portal wall.
            if (bay > 0) {
                for (int row = 0; row < WALL_ROWS; row++) {
                    for (int column : new int[]{PORTAL_FIRST_COLUMN - 1, PORTAL_LAST_COLUMN + 1}) {
                        // Plain bays use tile at the bottom, brick in bays 4 and 5 and concrete
                        // above, while the top row and structural bays are steel. For example, bay
                        // 4 row 2 gives EXPOSED_BRICK and bay 3 row 2 gives STEEL.
                        Prop wall = !isStructuralBay(bay) && row != WALL_ROWS - 1
                                ? row == 0
                                ? Prop.LOWER_TILE
                                : bay == 4 || bay == 5 ? Prop.EXPOSED_BRICK : Prop.CONCRETE
                                : Prop.STEEL;
                        // Structural bays get a rusted base instead of plain steel.
                        if (isStructuralBay(bay) && row == 0) {
                            wall = Prop.RUSTED_STEEL;
                        }
                        add(props, wall, Alignment.FLOOR, Layer.CORRIDOR, x(column), FLOOR_Y - row * BLOCK_SCALE, z);
                    }
                }
            }

            // The duct is FLOOR-aligned at the ceiling top, so it rests on the upper face of the
            // ceiling over column 5.
            add(props, Prop.DUCT, Alignment.FLOOR, Layer.CORRIDOR, x(PORTAL_LAST_COLUMN), CEILING_TOP_Y, z);
            // The lamp is TOP-aligned at the beam's underside, so it hangs directly below the
            // beam; in bay 0 it hangs below the lintel and flickers.
            if (isStructuralBay(bay)) {
                Prop light = bay == 0 ? Prop.BROKEN_LIGHT : Prop.LIGHT;
                add(props, light, Alignment.TOP, Layer.CORRIDOR, x(4), BEAM_UNDERSIDE_Y, z);
            }
        }

        // Two rows of mesh across the corridor width, just past the last bay, closing off the far
        // end.
        for (int column = PORTAL_FIRST_COLUMN; column <= PORTAL_LAST_COLUMN; column++) {
            for (int row = 0; row < 2; row++) {
                add(props, Prop.MESH, Alignment.FLOOR, Layer.DISTANT, x(column), FLOOR_Y - row * BLOCK_SCALE, 8.084001F);
            }
        }

        add(props, Prop.OFFICE_CHAIR, Alignment.FLOOR, Layer.CONCOURSE, OFFICE_CHAIR_X, FLOOR_Y, OFFICE_CHAIR_Z);
        add(props, Prop.DESK, Alignment.FLOOR, Layer.FOREGROUND, RADIO_DESK_X, FLOOR_Y, RADIO_DESK_Z);
        add(props, Prop.RADIO, Alignment.FLOOR, Layer.FOREGROUND, 0.65F, DESK_SURFACE_Y, RADIO_DESK_Z);
        add(props, Prop.RECORDER, Alignment.FLOOR, Layer.FOREGROUND, 1.43F, DESK_SURFACE_Y, RADIO_DESK_Z);
        add(props, Prop.TOOLBOX, Alignment.FLOOR, Layer.FOREGROUND, 0.0F, FLOOR_Y, -1.2F);
        // Wall decals use WALL alignment: centred vertically on their y and with their rear face
        // at the given z.
        add(props, Prop.ELECTRIC_BOX, Alignment.WALL, Layer.SERVICE, ELECTRIC_PANEL_X, ELECTRIC_PANEL_Y, WALL_NEAR_Z - WALL_DECAL_INSET);
        add(props, Prop.FIRE_EXTINGUISHER, Alignment.FLOOR, Layer.SERVICE, SIDE_WALL_CENTER_X - 0.72F, FLOOR_Y, 0.68F);
        // Two conduit segments at x(7) and x(8), one block apart.
        for (int i = 0; i < 2; i++) {
            add(props, Prop.CONDUIT, Alignment.WALL, Layer.SERVICE, SIDE_WALL_CENTER_X - 0.72F + i * BLOCK_SCALE, -0.05F, WALL_NEAR_Z - WALL_DECAL_INSET);
        }
        add(props, Prop.CORKBOARD, Alignment.WALL, Layer.SERVICE, 1.94F, 0.01F, WALL_NEAR_Z - WALL_DECAL_INSET);
        add(props, Prop.EXIT, Alignment.WALL, Layer.PORTAL, 0.0F, -0.8F, WALL_NEAR_Z - WALL_DECAL_INSET);

        // Returns an immutable copy, so STAGE_LAYOUT cannot be changed later.
        return List.copyOf(props);
    }

    /**
     * Appends one placement and fixes its tint at layout time from its z.
     */
    private static void add(
            List<StagePlacement> props,
            Prop prop,
            Alignment alignment,
            Layer layer,
            float x,
            float y,
            float z
    ) {
        // Lit lamps and the exit sign keep a constant bright tint whatever their depth; every
        // other prop, including the broken lamp, is darkened by depthTint.
        props.add(new StagePlacement(
                prop,
                alignment,
                layer,
                x,
                y,
                z,
                prop == Prop.LIGHT || prop == Prop.EXIT ? 0xFFE1EFF0 : depthTint(z)
        ));
    }

    /**
     * True for columns 4 and 5.
     */
    static boolean usesRouteFloor(int column) {
        return column == PORTAL_FIRST_COLUMN + 2 || column == PORTAL_FIRST_COLUMN + 3;
    }

    /**
     * Rows 0 to 2 of columns 2 to 5; row 3 stays solid as the lintel.
     */
    static boolean isPortalOpening(int row, int column) {
        return row < WALL_ROWS - 1 && column >= PORTAL_FIRST_COLUMN && column <= PORTAL_LAST_COLUMN;
    }

    /**
     * Rows 0 and 1 of column 8, the two door halves.
     */
    static boolean isDoorOpening(int row, int column) {
        return row < 2 && column == DOOR_COLUMN;
    }

    /**
     * True for bays 0, 3, 6 and 9 of the ten bays.
     */
    static boolean isStructuralBay(int bay) {
        return bay % 3 == 0;
    }

    /**
     * Only plain bays from 2 to 7, in columns 3 and 4; structural bays never have a ceiling panel
     * to remove.
     */
    static boolean isMissingRoofPanel(int bay, int column) {
        return !isStructuralBay(bay)
                && (column == PORTAL_FIRST_COLUMN + 1 || column == PORTAL_FIRST_COLUMN + 2)
                && bay >= 2
                && bay <= 7;
    }

    /**
     * Grid column to stage x; for example x(4) = -2.52 + 2.88 = 0.36.
     */
    private static float x(int column) {
        return ROOM_FIRST_CENTER_X + column * BLOCK_SCALE;
    }

    /**
     * Linear fade from a light tint at the wall face to a dark one eight units deeper. At z 0.92
     * the result is (218, 228, 230); at z 4.92, depth 0.5 gives (143, 156, 165) after rounding;
     * from z 8.92 onward it is (67, 83, 99).
     */
    static int depthTint(float z) {
        // Clamping keeps the foreground rows, which have z below WALL_NEAR_Z, at full brightness,
        // and keeps the colour channels between 0 and 255.
        float depth = Math.clamp((z - WALL_NEAR_Z) / 8.0F, 0.0F, 1.0F);
        int red = Math.round(218.0F - depth * 151.0F);
        int green = Math.round(228.0F - depth * 145.0F);
        int blue = Math.round(230.0F - depth * 131.0F);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Returns the first tint inside any of the four phase windows and the second one otherwise.
     * Windows are half-open, so a phase of exactly 3.56 is off.
     */
    static int brokenLightTint(double secondsOfDay) {
        double phase = DtcMenuOperatorMotion.phase(secondsOfDay);
        // Short windows of the motion cycle in which the broken lamp flickers on
        boolean on = phase >= 3.45 && phase < 3.56
                || phase >= 3.65 && phase < 3.82
                || phase >= 14.10 && phase < 14.34
                || phase >= 19.28 && phase < 19.38;

        return on ? 0xFFCEDFDC : 0xFF596B6D;
    }

    /**
     * Swaps north and south and keeps east and west, matching the z flip that draw applies, under
     * which a model's north face ends up facing +z. Vertical directions throw.
     */
    static Direction renderedHorizontalFacing(Direction faceDirection) {
        return switch (faceDirection) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH;
            case EAST, WEST -> faceDirection;
            case UP, DOWN -> throw new IllegalArgumentException("Only horizontal facings are supported");
        };
    }

    /**
     * Any RuntimeException while reading the model set returns EMPTY without touching the cache,
     * so a later frame tries again.
     */
    private static Palette palette() {
        BlockStateModelSet models;
        try {
            models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        } catch (RuntimeException ignored) {
            return Palette.EMPTY;
        }

        // Identity check: the palette is rebuilt only when a different model set instance appears,
        // such as after a resource reload.
        if (models == inspectedModels) {
            return palette;
        }

        inspectedModels = models;
        // Indexed by ordinal, so each Prop is resolved at most once per rebuild no matter how many
        // placements use it. Null marks a prop not yet resolved, and NativeProp.EMPTY marks one
        // that failed.
        NativeProp[] nativeProps = new NativeProp[Prop.values().length];
        for (StagePlacement placed : STAGE_LAYOUT) {
            int index = placed.prop.ordinal();
            if (nativeProps[index] == null) {
                nativeProps[index] = resolve(models, placed.prop.spec);
            }
        }

        ArrayList<PlacedProp> placedProps = new ArrayList<>(STAGE_LAYOUT.size());
        for (StagePlacement placed : STAGE_LAYOUT) {
            NativeProp nativeProp = nativeProps[placed.prop.ordinal()];
            // Props that could not be resolved are dropped, so a missing block leaves a gap rather
            // than an error.
            if (nativeProp == NativeProp.EMPTY) {
                continue;
            }
            // Each alignment uses the measured model bounds to place a different point of the
            // model on the anchor.
            Placement placement = switch (placed.alignment) {
                case FLOOR -> floorPlacement(
                        nativeProp.bounds,
                        placed.x,
                        placed.y,
                        placed.z,
                        BLOCK_SCALE
                );
                case TOP -> topPlacement(
                        nativeProp.bounds,
                        placed.x,
                        placed.y,
                        placed.z,
                        BLOCK_SCALE
                );
                case WALL -> wallPlacement(
                        nativeProp.bounds,
                        placed.x,
                        placed.y,
                        placed.z,
                        BLOCK_SCALE
                );
            };
            placedProps.add(new PlacedProp(
                    nativeProp,
                    placement,
                    placed.tint,
                    placed.prop == Prop.BROKEN_LIGHT
            ));
        }

        // The palette is stored before returning, so later calls with the same model set skip all
        // resolving and measuring.
        palette = new Palette(List.copyOf(placedProps));
        return palette;
    }

    /**
     * Uses the preferred block when it is registered and the fallback otherwise. If baking the
     * preferred block fails, it retries once with the fallback; if the fallback itself failed, it
     * gives up with EMPTY.
     */
    private static NativeProp resolve(BlockStateModelSet models, PropSpec spec) {
        Identifier block = spec.preferred;
        if (!BuiltInRegistries.BLOCK.containsKey(block)) {
            block = spec.fallback;
        }

        NativeProp baked = bake(models, block, spec.properties);
        if (baked != NativeProp.EMPTY) {
            return baked;
        }
        if (block.equals(spec.fallback)) {
            return NativeProp.EMPTY;
        }
        return bake(models, spec.fallback, spec.properties);
    }

    /**
     * Returns EMPTY when the block is unregistered, its state has only the missing model, the
     * model has no parts, or the parts hold no quads.
     */
    private static NativeProp bake(
            BlockStateModelSet models,
            Identifier blockId,
            List<StateProperty> stateProperties
    ) {
        if (!BuiltInRegistries.BLOCK.containsKey(blockId)) {
            return NativeProp.EMPTY;
        }

        Block block = BuiltInRegistries.BLOCK.getValue(blockId);
        if (block == null) {
            return NativeProp.EMPTY;
        }

        BlockState state = block.defaultBlockState();
        // Properties the block lacks, or values it cannot parse, are skipped and leave the state
        // unchanged.
        for (StateProperty property : stateProperties) {
            state = withProperty(state, property.name, property.value);
        }

        BlockStateModel model = models.get(state);
        if (model == models.missingModel()) {
            return NativeProp.EMPTY;
        }

        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        // The fixed seed means blocks with random model variants always give the same parts on
        // every rebuild.
        model.collectParts(RandomSource.create(42L), parts);
        if (parts.isEmpty()) {
            return NativeProp.EMPTY;
        }

        // The frozen list is kept and drawn on every frame, so it must not change after its bounds
        // are measured.
        List<BlockStateModelPart> frozenParts = List.copyOf(parts);
        ModelBounds bounds = measureBounds(frozenParts);
        if (bounds == null) {
            return NativeProp.EMPTY;
        }

        return new NativeProp(state, frozenParts, bounds);
    }

    /**
     * Finds the property by name and uses the first match; an unknown name returns the state
     * unchanged.
     */
    private static BlockState withProperty(BlockState state, String name, String value) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(name)) {
                return withProperty(state, property, value);
            }
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to its property so that setValue type-checks; a
     * value that does not parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState withProperty(
            BlockState state,
            Property<T> property,
            String value
    ) {
        return property.getValue(value)
                .map(parsed -> state.setValue(property, parsed))
                .orElse(state);
    }

    /**
     * Axis-aligned box over every vertex of every quad, both face-culled and unculled, in the
     * model's own coordinates. Returns null when there are no quads at all.
     */
    private static @Nullable ModelBounds measureBounds(List<BlockStateModelPart> parts) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // Needed because infinities alone would make an empty model look like an inverted box.
        boolean measured = false;

        for (BlockStateModelPart part : parts) {
            for (Direction direction : DIRECTIONS) {
                for (BakedQuad quad : part.getQuads(direction)) {
                    for (int vertex = 0; vertex < 4; vertex++) {
                        Vector3fc position = quad.position(vertex);
                        minX = Math.min(minX, position.x());
                        maxX = Math.max(maxX, position.x());
                        minY = Math.min(minY, position.y());
                        maxY = Math.max(maxY, position.y());
                        minZ = Math.min(minZ, position.z());
                        maxZ = Math.max(maxZ, position.z());
                        measured = true;
                    }
                }
            }
            // Quads with no cull face are kept in the null list and would be missed by the loop
            // over directions.
            for (BakedQuad quad : part.getQuads(null)) {
                for (int vertex = 0; vertex < 4; vertex++) {
                    Vector3fc position = quad.position(vertex);
                    minX = Math.min(minX, position.x());
                    maxX = Math.max(maxX, position.x());
                    minY = Math.min(minY, position.y());
                    maxY = Math.max(maxY, position.y());
                    minZ = Math.min(minZ, position.z());
                    maxZ = Math.max(maxZ, position.z());
                    measured = true;
                }
            }
        }

        return measured ? new ModelBounds(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    /**
     * Draws every part's quads with the model origin at the placement point, scaled uniformly; the
     * pose is pushed and popped so the caller's transform is left as it was.
     */
    private static void draw(
            NativeProp prop,
            PoseStack pose,
            SubmitNodeCollector collector,
            Placement placement,
            float scale,
            int tint
    ) {
        if (prop == NativeProp.EMPTY) {
            return;
        }

        pose.pushPose();
        pose.translate(placement.x, placement.y, placement.z);
        // Flips y and z: model up becomes smaller stage y (up on screen), and model +z moves
        // toward the viewer. The placement methods compensate by adding scale * bound rather than
        // subtracting it.
        pose.scale(scale, -scale, -scale);
        for (int partIndex = 0; partIndex < prop.parts.size(); partIndex++) {
            BlockStateModelPart part = prop.parts.get(partIndex);
            for (Direction direction : DIRECTIONS) {
                drawQuads(part.getQuads(direction), pose, collector, QUAD_INSTANCE, tint);
            }
            drawQuads(part.getQuads(null), pose, collector, QUAD_INSTANCE, tint);
        }
        pose.popPose();
    }

    /**
     * Submits each quad as its own custom geometry call in order 0, using the render type from the
     * quad's material.
     */
    private static void drawQuads(
            List<BakedQuad> quads,
            PoseStack pose,
            SubmitNodeCollector collector,
            QuadInstance ignoredQuadInstance,
            int tint
    ) {
        for (int index = 0; index < quads.size(); index++) {
            BakedQuad quad = quads.get(index);
            // Each quad needs its own instance, since the colour differs per face and the callback
            // may run after this loop has moved on.
            QuadInstance instance = stageLitQuad();
            // Face shade times prop tint. For example, a DOWN face (173, 182, 185) under the wall
            // tint (218, 228, 230) gives (147, 162, 166).
            instance.setColor(multiplyColor(shade(quad.direction()), tint));
            collector.order(0).submitCustomGeometry(
                    pose,
                    quad.materialInfo().itemRenderType(),
                    (pose1, vertexConsumer) -> {
                        // Sets UI entity lighting right before the quad is written, inside the
                        // callback, so it is in effect when the vertices are emitted.
                        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
                        vertexConsumer.putBakedQuad(pose1, quad, instance);
                    }
            );
        }
    }

    /**
     * Per-channel product divided by 255 with integer truncation; the inputs' alpha is ignored and
     * the result is always opaque.
     */
    private static int multiplyColor(int color, int tint) {
        int red = ((color >>> 16) & 0xFF) * ((tint >>> 16) & 0xFF) / 255;
        int green = ((color >>> 8) & 0xFF) * ((tint >>> 8) & 0xFF) / 255;
        int blue = (color & 0xFF) * (tint & 0xFF) / 255;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Fixed per-face brightness so the sides of a block read differently under the uniform stage
     * light; top faces stay untinted.
     */
    private static int shade(Direction direction) {
        return switch (direction) {
            case UP -> 0xFFFFFFFF;
            case DOWN -> 0xFFADB6B9;
            case NORTH, SOUTH -> 0xFFE2E7E8;
            case EAST, WEST -> 0xFFC9D0D2;
        };
    }

    /**
     * Shared setup for quad instances: full stage light and no overlay.
     */
    private static QuadInstance stageLitQuad() {
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(STAGE_LIGHT);
        instance.setOverlayCoords(OverlayTexture.NO_OVERLAY);
        return instance;
    }

    /**
     * Reads the trailing strings as name and value pairs; an odd last string has no partner and is
     * ignored.
     */
    private static PropSpec spec(String preferred, String fallback, String... states) {
        ArrayList<StateProperty> properties = new ArrayList<>(states.length / 2);
        for (byte index = 0; index + 1 < states.length; index += 2) {
            properties.add(new StateProperty(states[index], states[index + 1]));
        }
        return new PropSpec(
                Identifier.parse(preferred),
                Identifier.parse(fallback),
                List.copyOf(properties)
        );
    }

    /**
     * Builds a spec whose fallback is minecraft:air.
     */
    private static PropSpec optionalSpec(String preferred, String... states) {
        return spec(preferred, "minecraft:air", states);
    }

    /**
     * Puts the model's x and z centre and its bottom face (minY) on the anchor. With bounds 0 to 1
     * on each axis, scale 0.72 and anchor (1.22, 1.62, 0.5), the origin is (0.86, 1.62, 0.86) and
     * the model spans y 1.62 up to 0.90.
     */
    static Placement floorPlacement(ModelBounds bounds, float anchorX, float anchorY, float anchorZ, float scale) {
        return new Placement(
                anchorX - scale * bounds.centerX(),
                anchorY + scale * bounds.minY,
                anchorZ + scale * bounds.centerZ()
        );
    }

    /**
     * Puts the model's top face (maxY) on the anchor instead. With the same unit bounds and anchor
     * y -1.26, the origin y is -0.54 and the model spans y -0.54 up to -1.26.
     */
    static Placement topPlacement(ModelBounds bounds, float anchorX, float anchorY, float anchorZ, float scale) {
        return new Placement(
                anchorX - scale * bounds.centerX(),
                anchorY + scale * bounds.maxY,
                anchorZ + scale * bounds.centerZ()
        );
    }

    /**
     * Centres the model vertically on anchorY and puts its minZ face on anchorZ; because z is
     * flipped, the body extends toward the viewer from there.
     */
    static Placement wallPlacement(ModelBounds bounds, float anchorX, float anchorY, float anchorZ, float scale) {
        return new Placement(
                anchorX - scale * bounds.centerX(),
                anchorY + scale * bounds.centerY(),
                anchorZ + scale * bounds.minZ
        );
    }

    /**
     * Stage y of the model's top when its bottom sits at anchorY; the height is subtracted because
     * y grows downward.
     */
    static float topSurfaceY(ModelBounds bounds, float anchorY, float scale) {
        return anchorY - scale * (bounds.maxY - bounds.minY);
    }

    /**
     * Chooses which point of the measured bounds is pinned to a placement's anchor; see the
     * matching placement methods.
     */
    enum Alignment {
        FLOOR,
        TOP,
        WALL
    }

    /**
     * Recorded on every placement; render draws every placement in list order whatever its layer.
     */
    enum Layer {
        FOREGROUND,
        CONCOURSE,
        PORTAL,
        SERVICE,
        CORRIDOR,
        DISTANT
    }

    /**
     * Model-space box; the centre helpers return midpoints used to centre props on their anchors.
     */
    record ModelBounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        float centerX() {
            return (minX + maxX) * 0.5F;
        }

        float centerY() {
            return (minY + maxY) * 0.5F;
        }

        float centerZ() {
            return (minZ + maxZ) * 0.5F;
        }
    }

    /**
     * State and parts baked for one Prop, with their measured bounds.
     */
    private record NativeProp(
            @Nullable BlockState state,
            List<BlockStateModelPart> parts,
            ModelBounds bounds
    ) {
        /**
         * Sentinel compared by identity; its unit bounds are never used for drawing because
         * palette() and draw skip it.
         */
        private static final NativeProp EMPTY = new NativeProp(
                null,
                List.of(),
                new ModelBounds(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F)
        );
    }

    /**
     * Resolved props in layout order; EMPTY is compared by identity in render to mean the models
     * are not ready yet.
     */
    private record Palette(List<PlacedProp> props) {
        private static final Palette EMPTY = new Palette(List.of());
    }

    /**
     * One drawable entry with its origin already computed; flickering swaps the stored tint for
     * brokenLightTint each frame.
     */
    private record PlacedProp(
            NativeProp prop,
            Placement placement,
            int tint,
            boolean flickering
    ) {
    }

    /**
     * Draw origin for a model. The helpers undo the y and z flip of draw, mapping a model bound
     * back to the stage coordinate where it appears.
     */
    record Placement(float x, float y, float z) {
        /**
         * For a floorPlacement this gives back the anchor y, since the placement added scale *
         * minY.
         */
        float screenBottomY(ModelBounds bounds, float scale) {
            return y - scale * bounds.minY;
        }

        float screenTopY(ModelBounds bounds, float scale) {
            return y - scale * bounds.maxY;
        }

        /**
         * For a wallPlacement this gives back the anchor z, the plane where the decal's rear face
         * sits.
         */
        float wallContactZ(ModelBounds bounds, float scale) {
            return z - scale * bounds.minZ;
        }
    }

    /**
     * Each constant has a preferred block and a fallback, plus block-state properties. The specs
     * are built once when the enum initialises, and the palette resolves each one per model set.
     */
    enum Prop {
        FLOOR(spec(
                "doomsday_decoration:blackandgreyceramictilessteps",
                "minecraft:polished_deepslate_slab",
                "type", "bottom"
        )),
        ROUTE_FLOOR(spec(
                "doomsday_decoration:greyandblueceramictilessteps",
                "minecraft:polished_deepslate_slab",
                "type", "bottom"
        )),
        BROKEN_FLOOR(spec(
                "minecraft:cobbled_deepslate_slab",
                "minecraft:polished_deepslate_slab",
                "type", "bottom"
        )),
        CONCRETE(spec(
                "doomsday_decoration:cement_2",
                "minecraft:deepslate_bricks"
        )),
        PALE_CEMENT(spec(
                "doomsday_decoration:cement",
                "minecraft:stone"
        )),
        LOWER_TILE(spec(
                "doomsday_decoration:blackandblueceramictiles",
                "minecraft:deepslate_bricks"
        )),
        EXPOSED_BRICK(spec(
                "doomsday_decoration:brickwall",
                "minecraft:cracked_deepslate_bricks"
        )),
        STEEL(spec(
                "doomsday_decoration:ironsheet_3",
                "minecraft:polished_deepslate"
        )),
        RUSTED_STEEL(spec(
                "doomsday_decoration:ironsheet_2",
                "minecraft:polished_deepslate"
        )),
        CEILING(spec(
                "doomsday_decoration:ceiling_steps",
                "minecraft:smooth_stone_slab",
                "type", "bottom"
        )),
        DOOR_LOWER(spec(
                "doomsday_decoration:door_8",
                "minecraft:iron_door",
                "facing", "south",
                "half", "lower",
                "hinge", "left",
                "open", "false"
        )),
        DOOR_UPPER(spec(
                "doomsday_decoration:door_8",
                "minecraft:iron_door",
                "facing", "south",
                "half", "upper",
                "hinge", "left",
                "open", "false"
        )),
        SEAT(optionalSpec("doomsday_decoration:subwayseats", "facing", "south")),
        NOTICE(optionalSpec("doomsday_decoration:missingpersonnotice", "facing", "south")),
        CRACK(optionalSpec("doomsday_decoration:crack", "facing", "south")),
        TRANSIT_PLAN(optionalSpec("doomsday_decoration:bus_stop_board", "facing", "south")),
        ELECTRIC_BOX(optionalSpec("doomsday_decoration:electricbox", "facing", "south")),
        EXIT(optionalSpec("doomsday_decoration:exit", "facing", "south")),
        LIGHT(optionalSpec("doomsday_decoration:fluorescentlamp_1", "facing", "south")),
        BROKEN_LIGHT(optionalSpec("doomsday_decoration:fluorescentlamp_2", "facing", "south")),
        DUCT(optionalSpec("doomsday_decoration:ventilationduct", "axis", "z")),
        MESH(optionalSpec("doomsday_decoration:ironnetting", "facing", "south")),
        WOOD_CRATE(optionalSpec("doomsday_decoration:woodencrate", "facing", "south")),
        SUPPLY_CRATE(optionalSpec("doomsday_decoration:acrate")),
        BARRIER(optionalSpec("doomsday_decoration:isolationbarrier_1", "facing", "south")),
        RAIL(optionalSpec("doomsday_decoration:guardrail", "facing", "south")),
        BAG(optionalSpec("doomsday_decoration:trashbag_2", "facing", "south")),
        DESK(optionalSpec("doomsday_decoration:desk", "facing", "south")),
        OFFICE_CHAIR(optionalSpec("doomsday_decoration:office_chair", "facing", "south")),
        RADIO(optionalSpec("doomsday_decoration:radio", "facing", "south")),
        RECORDER(optionalSpec("doomsday_decoration:recordingmachine", "facing", "south")),
        TOOLBOX(optionalSpec("doomsday_decoration:toolbox", "facing", "south")),
        FIRE_EXTINGUISHER(optionalSpec("doomsday_decoration:fire_extinguisher", "facing", "south")),
        TABLE_LAMP(optionalSpec("doomsday_decoration:tablelamp", "facing", "south")),
        LOGBOOK(optionalSpec("doomsday_decoration:newspaper", "facing", "south")),
        GENERATOR(optionalSpec("doomsday_decoration:generator", "facing", "south")),
        CONDUIT(optionalSpec("doomsday_decoration:steelpipe", "facing", "east")),
        METAL_CABINET(optionalSpec("doomsday_decoration:metalcabinet", "facing", "south")),
        SHELF(optionalSpec("doomsday_decoration:shelf", "facing", "south")),
        CORKBOARD(optionalSpec("doomsday_decoration:corkboard", "facing", "south")),
        BOOK_PILE(optionalSpec("doomsday_decoration:bookpile", "facing", "south"));

        /**
         * Read through ordinal-indexed lookups in palette() and by StagePlacement.blockId.
         */
        private final PropSpec spec;

        Prop(PropSpec spec) {
            this.spec = spec;
        }
    }

    /**
     * Block ids and state pairs used to bake one Prop; the fallback is tried when the preferred
     * block is unregistered or fails to bake.
     */
    private record PropSpec(
            Identifier preferred,
            Identifier fallback,
            List<StateProperty> properties
    ) {
    }

    /**
     * One layout entry before model lookup: anchor point, alignment rule, layer and the tint fixed
     * by add.
     */
    record StagePlacement(
            Prop prop,
            Alignment alignment,
            Layer layer,
            float x,
            float y,
            float z,
            int tint
    ) {
        /**
         * Always reports the preferred id, even when rendering ends up using the fallback block.
         */
        String blockId() {
            return prop.spec.preferred.toString();
        }
    }

    /**
     * Raw name and value strings, matched to real properties only when the state is baked.
     */
    private record StateProperty(String name, String value) {
    }
}
