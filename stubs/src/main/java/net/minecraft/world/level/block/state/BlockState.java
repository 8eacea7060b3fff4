// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block and its property values. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() { return owner; }

    /** Using this block with the item in a hand goes to its block. */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** Using this block with an empty hand (or an item that passes on it) goes to its block. */
    public net.minecraft.world.InteractionResult useWithoutItem(Level level, Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public boolean is(Block block) { return owner == block; }

    /** Whether its block's registry holder is in the tag. */
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

    public boolean is(Holder<Block> block) { return block.value() == owner; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        BlockState state = definition.get(Map.copyOf(changed));
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return state;
    }

    public boolean isAir() { return owner == Blocks.AIR; }

    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

    /**
     * Only water and lava blocks give a fluid here; in the game a waterlogged block's state also
     * gives water.
     */
    public FluidState getFluidState() {
        return owner == Blocks.WATER ? Fluids.WATER.defaultFluidState() : owner == Blocks.LAVA ? Fluids.LAVA.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    /**
     * Only air, water and lava count here; in the game any block marked replaceable, such as short
     * grass, also counts.
     */
    public boolean canBeReplaced() { return isAir() || owner == Blocks.WATER || owner == Blocks.LAVA; }

    public boolean canBeReplaced(BlockPlaceContext context) { return canBeReplaced(); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    /** The state this one takes at pos after its neighbour in direction changed: its block answers. */
    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float speed = getDestroySpeed(level, pos);
        // Ignores the player; the game divides the player's dig speed by the hardness and by 30
        // with the right tool, 100 without. Hardness 1.5 here gives 1/1.5/30 ≈ 0.022 per tick, so
        // 45 ticks.
        return speed < 0.0F ? 0.0F : speed == 0.0F ? 1.0F : 1.0F / speed / 30.0F;
    }

    /**
     * Empty here; the game passes the hit on to the block's attack.
     */
    public void attack(Level level, BlockPos pos, Player player) {
    }

    public SoundType getSoundType() { return owner.properties().soundType(); }

    /** The sound type at a position (the form NeoFab injects). */
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return getSoundType(); }

    /**
     * Any non-air colliding block is sturdy on every face here, slabs too; the game checks the
     * support shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) { return !isAir() && owner.properties().hasCollision(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShapeOf(this, level, pos, context); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.properties().hasCollision() ? getShape(level, pos, context) : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    @Override
    public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
}
