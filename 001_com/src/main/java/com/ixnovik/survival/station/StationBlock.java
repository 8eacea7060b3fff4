/*
 * Models one cell of a multi-block crafting station whose state is only its facing, its part index
 * and a lit flag, with the station kind fixed per block instance. masterPos and cellPos convert
 * between any cell and the part-0 master through the kind's cell table rotated by facing. intact
 * checks the whole pattern, and updateShape uses that check to turn a cell into air once the
 * pattern breaks. Only the master cell gets a StationBlockEntity and a server ticker. Using any
 * cell opens a menu bound to the master's entity, and animateTick draws effects from the master
 * alone.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One cell of a multi-block station. The block itself owns no state beyond facing, part index, and the
 * lit flag; only the master cell (part 0) carries a block entity.
 */
public final class StationBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Part indices run from 0 to 3, so a kind can use at most four cells; masterPos clamps indices
     * that exceed the kind's own count.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /**
     * Serializes the station kind alongside the block properties, in the same order the
     * constructor takes them.
     */
    public static final MapCodec<StationBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            StationKind.CODEC.fieldOf("kind").forGetter(StationBlock::kind),
            propertiesCodec()).apply(instance, StationBlock::new));

    private final StationKind kind;

    public StationBlock(StationKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // A freshly placed default state is the unlit master cell facing north; other parts and
        // facings must be set explicitly.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0).setValue(LIT, false));
    }

    public StationKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, LIT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block draws no model of its own; only the outline and collision shapes below apply.
        return RenderShape.INVISIBLE;
    }

    // The shape depends on the station kind, the cell's part index and the facing.
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StationShapes.shape(kind, state.getValue(PART), state.getValue(FACING));
    }

    /** Position of the master cell (part 0's block) given any cell of the structure. */
    public BlockPos masterPos(BlockPos cellPos, BlockState cellState) {
        // Clamps the part index so a state whose part exceeds this kind's cell count maps to the
        // last cell instead of overrunning the list; with two cells, part 3 becomes min(3, 1) = 1.
        int part = Math.min(cellState.getValue(PART), kind.partCount() - 1);
        final int[] cell = kind.cells().get(part);
        // Inverts cellPos: subtracting the same rotated offset that cellPos adds gives
        // cellPos(masterPos(p, s), facing, part) == p for any in-range part.
        return cellPos.subtract(StationGeometry.cellOffset(cellState.getValue(FACING), cell[0], cell[1], cell[2]));
    }

    /** World position of one cell, given the master position and facing. */
    public BlockPos cellPos(BlockPos master, Direction facing, int part) {
        // Unlike masterPos there is no clamp, so part must be below kind.partCount() or the list
        // lookup fails.
        final int[] cell = kind.cells().get(part);
        return master.offset(StationGeometry.cellOffset(facing, cell[0], cell[1], cell[2]));
    }

    /** The pattern holds: every cell is a matching station block with this facing and its part index. */
    public boolean intact(LevelReader level, BlockPos master, Direction facing) {
        // Checks every cell, including the one asking, and stops at the first cell that is not
        // this block or has the wrong facing or part.
        for (int part = 0; part < kind.partCount(); part++) {
            final BlockState state = level.getBlockState(cellPos(master, facing, part));
            if (!state.is(this) || state.getValue(FACING) != facing || state.getValue(PART) != part) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected BlockState updateShape(
            BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random
    ) {
        // A broken pattern dissolves: every surviving cell erases.
        if (!intact(level, masterPos(pos, state), state.getValue(FACING))) {
            // Runs on any neighbour change, not just changes to cells. Replacing this cell with
            // air in turn notifies its neighbours, so adjacent cells repeat this check and also
            // fail it.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    /**
     * Breaking a non-master cell in survival with the correct tool pops the station item at that cell.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Drops an item here only on the server, only outside creative mode, only for non-master
        // cells and only when the player's tool is correct for drops.
        if (!level.isClientSide() && !player.isCreative()
                && state.getValue(PART) != 0
                && player.hasCorrectToolForDrops(state, level, pos)) {
            Block.popResource(level, pos, new ItemStack(this.asItem()));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // On the client the click just reports success; the menu is opened only by the server
            // branch below.
            return InteractionResult.SUCCESS;
        }
        // Every cell resolves to the same master, so clicking any cell of the structure opens the
        // same block entity.
        final BlockPos master = masterPos(pos, state);
        // If the master holds no StationBlockEntity or the player is not a server player, nothing
        // opens and the click passes on.
        if (level.getBlockEntity(master) instanceof StationBlockEntity station && player instanceof ServerPlayer serverPlayer) {
            // The recipe list is taken once per opening and given both to the server-side menu and
            // to the open data sent to the client, so both sides start from the same list.
            final List<StationRecipes.View> recipes = StationRecipes.list((ServerLevel) level, kind);
            final MutableComponent title = Component.translatable("block.b7_survival." + kind.id());
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new StationMenu(containerId, inventory, station, recipes),
                    title
            ), extra -> StationMenu.writeOpenData(extra, kind, master, recipes));
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never treat any station cell as walkable or passable during pathfinding.
        return false;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only a lit master cell emits effects, so a multi-cell station does not spawn one set per
        // cell.
        if (state.getValue(PART) != 0 || !state.getValue(LIT)) {
            return;
        }
        final Direction facing = state.getValue(FACING);
        if (kind == StationKind.FORGE) {
            // rotatePoint turns a point given in the station's own frame into x and z offsets for
            // this facing, which are added to the block centre (pos + 0.5).
            final double[] mouth = StationGeometry.rotatePoint(facing, 0.75, 0.0);
            level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.5 + mouth[0], pos.getY() + 2.05, pos.getZ() + 0.5 + mouth[1], 0.0, 0.04, 0.0);
            // Cosy smoke adds on one tick in four, and lava sparks from the bed point on one tick
            // in three.
            if (random.nextInt(4) == 0) {
                level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5 + mouth[0], pos.getY() + 2.1, pos.getZ() + 0.5 + mouth[1], 0.0, 0.03, 0.0);
            }
            if (random.nextInt(3) == 0) {
                final double[] bed = StationGeometry.rotatePoint(facing, 0.75, -0.4375);
                level.addParticle(ParticleTypes.LAVA, pos.getX() + 0.5 + bed[0], pos.getY() + 0.5, pos.getZ() + 0.5 + bed[1], 0.0, 0.0, 0.0);
            }
            return;
        }
        // For every non-forge kind, bubbles appear on half of the calls and white smoke on a third
        // of those, so one call in six overall.
        if (random.nextInt(2) == 0) {
            final double[] turbine = StationGeometry.rotatePoint(facing, 0.96875, -0.0625);
            level.addParticle(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5 + turbine[0], pos.getY() + 1.45, pos.getZ() + 0.5 + turbine[1], 0.0, 0.02, 0.0);
            if (random.nextInt(3) == 0) {
                level.addParticle(ParticleTypes.WHITE_SMOKE, pos.getX() + 0.5 + turbine[0], pos.getY() + 1.7, pos.getZ() + 0.5 + turbine[1], 0.0, 0.02, 0.0);
            }
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation changes only the facing; the part index stays the same, so masterPos and
        // cellPos keep working in the new orientation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-master cells carry no block entity; all interaction and ticking go through the
        // master.
        return state.getValue(PART) == 0 ? new StationBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Ticks only on the server and only for the master; createTickerHelper also yields null
        // when the requested type is not the station block entity type.
        return !level.isClientSide() && state.getValue(PART) == 0
                ? createTickerHelper(type, ModBlockEntities.STATION.get(), (tickLevel, tickPos, tickState, entity) ->
                StationBlockEntity.serverTick(tickLevel, tickPos, tickState, entity))
                : null;
    }
}
