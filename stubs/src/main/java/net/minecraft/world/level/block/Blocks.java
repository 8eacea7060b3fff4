// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;

/** The vanilla blocks this program names. */
public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollision().noLootTable());
    /** A grown stem, facing the pumpkin it bore. */
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new Block(BlockBehaviour.Properties.of().noCollision()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }
    });
    /**
     * The anvils here are plain blocks with no behaviour, unlike the game's anvil blocks.
     */
    public static final Block ANVIL = register("anvil", BlockBehaviour.Properties.of());
    public static final Block BEDROCK = register("bedrock", BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F));
    /**
     * The blast furnace and smoker here are plain blocks with no block entity or menu, unlike the
     * game's furnace-type blocks.
     */
    public static final Block BLAST_FURNACE = register("blast_furnace", BlockBehaviour.Properties.of());
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of()));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", BlockBehaviour.Properties.of());
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(BlockBehaviour.Properties.of()));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", BlockBehaviour.Properties.of());
    /** The tip of a cave vine, with or without glow berries. */
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock(BlockBehaviour.Properties.of().noCollision()));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(BlockBehaviour.Properties.of()));
    public static final Block GRAVEL = register("gravel", BlockBehaviour.Properties.of());
    /**
     * Lava and water here are plain blocks, not the game's liquid blocks with fluid states.
     */
    public static final Block LAVA = register("lava", BlockBehaviour.Properties.of().noCollision().strength(100.0F));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", BlockBehaviour.Properties.of());
    public static final Block MAGMA_BLOCK = register("magma_block", BlockBehaviour.Properties.of());
    public static final Block PUMPKIN = register("pumpkin", BlockBehaviour.Properties.of());
    public static final Block SMOKER = register("smoker", BlockBehaviour.Properties.of());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.of()));
    /** A bush whose berries ripen through the ages 0 to 3. */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(BlockBehaviour.Properties.of().noCollision()));
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of());
    public static final Block WATER = register("water", BlockBehaviour.Properties.of().noCollision().strength(100.0F));
    /** A crop that grows through the ages 0 to 7. */
    public static final Block WHEAT = register("wheat", new Block(BlockBehaviour.Properties.of().noCollision()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Only the age is defined here, while the game's wheat is a crop block that grows by
            // itself.
            builder.add(BlockStateProperties.AGE_7);
        }
    });

    static {
        // The vanilla data's block tag that the program reads.
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(BlockTags.CAMPFIRES,
                List.of(BuiltInRegistries.BLOCK.wrapAsHolder(CAMPFIRE), BuiltInRegistries.BLOCK.wrapAsHolder(SOUL_CAMPFIRE)));
    }

    private Blocks() {
    }

    /**
     * Unlike the game, this stub never sets the block's id on its properties, and toString prints
     * the name instead.
     */
    private static Block register(String name, BlockBehaviour.Properties properties) {
        return register(name, new Block(properties) {
            @Override
            public String toString() {
                return "Block{minecraft:" + name + "}";
            }
        });
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block);
        return block;
    }
}
