// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block: its states and behaviour. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Override
    protected MapCodec<? extends Block> codec() { return null; }

    /** The codec of a block's settings, for block codecs; the stand-in encodes nothing. */
    protected static <B extends Block> RecordCodecBuilder<B, BlockBehaviour.Properties> propertiesCodec() {
        return MapCodec.unit(BlockBehaviour.Properties::of).forGetter(BlockBehaviour::properties);
    }

    /** The item form of the block, set when its block item registers. */
    public Item asItem() { return item; }

    public void setItem(Item item) { this.item = item; }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) { return new ItemStack(this); }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    /** The shape a state has (what BlockState.getShape asks). */
    public VoxelShape getShapeOf(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** Drops the loot of a broken block, rolled for its breaker and tool, at its position. */
    public static void dropResources(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            getDrops(state, server, pos, blockEntity, breaker, tool).forEach(stack -> popResource(level, pos, stack));
        }
    }

    /** What the block's loot table (blocks/ and its id) rolls for a break; nothing without a table. */
    public static java.util.List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
        var table = level.getServer().reloadableRegistries().getLootTable(key);
        if (table == null) return java.util.List.of();
        java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params = new java.util.HashMap<>();
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state);
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos));
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool);
        if (breaker != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, breaker);
        return table.getRandomItems(new net.minecraft.world.level.storage.loot.LootContext(level, level.getRandom(), 0.0F, key.identifier(), params));
    }

    /**
     * Drops what a block's interaction table rolls for the entity using it (sweet berries picked):
     * the stand-in's form names the table by id and drops at the block.
     */
    protected static void dropFromBlockInteractLootTable(net.minecraft.server.level.ServerLevel level, net.minecraft.resources.Identifier table,
            BlockState state, BlockPos pos, net.minecraft.world.entity.Entity interacting) {
        var loot = level.getServer().reloadableRegistries().getLootTable(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, table));
        if (loot == null) return;
        java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params = new java.util.HashMap<>();
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state);
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos));
        if (interacting != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.INTERACTING_ENTITY, interacting);
        loot.getRandomItems(new net.minecraft.world.level.storage.loot.LootContext(level, level.getRandom(), 0.0F, table, params))
                .forEach(stack -> popResource(level, pos, stack));
    }

    /** Drops a stack at a position: an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.isEmpty()) level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override
    public String toString() { return "Block{" + (properties.id() == null ? getClass().getSimpleName() : properties.id()) + "}"; }

    // The client's display tick for a block (particles, sounds): nothing by default.
    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
    }
}
