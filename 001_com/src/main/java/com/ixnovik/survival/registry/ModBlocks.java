/*
 * Registers the mod's blocks: a recovery backpack, a publication block without collision, and one
 * station block per StationKind. The static initializer fills STATIONS while the class loads, so
 * every station is already queued on BLOCKS by the time register hands that register to the mod
 * bus.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.block.PlacedPublicationBlock;
import com.ixnovik.survival.block.RecoveryBackpackBlock;
import com.ixnovik.survival.station.StationBlock;
import com.ixnovik.survival.station.StationKind;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("b7_survival");

    /**
     * Hardness 0.25 lets it break almost at once, while blast resistance 1200 keeps explosions
     * from destroying it; pistons cannot move it.
     */
    public static final DeferredBlock<RecoveryBackpackBlock> RECOVERY_BACKPACK = BLOCKS.registerBlock(
            "recovery_backpack",
            RecoveryBackpackBlock::new,
            properties -> properties
                    .strength(0.25F, 1_200.0F)
                    .sound(SoundType.WOOL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
    );

    /**
     * World representation of placed publication items. Not collidable,
     * drops no loot, not pushable by pistons.
     */
    public static final DeferredBlock<PlacedPublicationBlock> PLACED_PUBLICATION =
            BLOCKS.registerBlock(
                    "placed_publication",
                    PlacedPublicationBlock::new,
                    properties -> properties
                            .instabreak()
                            .sound(SoundType.WOOL)
                            .noCollision()
                            .noOcclusion()
                            .noLootTable()
                            .pushReaction(PushReaction.BLOCK)
            );

    /**
     * One station block per kind, registered under the kind's id.
     */
    public static final Map<StationKind, DeferredBlock<StationBlock>> STATIONS =
            new EnumMap<>(StationKind.class);

    static {
        // STATIONS is filled in StationKind declaration order, and EnumMap iteration follows that
        // order, so anything walking STATIONS.values() sees the kinds in that order.
        for (StationKind kind : StationKind.values()) {
            // Only the forge differs: red map colour, stone sounds and brighter light.
            boolean forge = kind == StationKind.FORGE;
            // Each block is registered under kind.id(), so ids must be distinct across kinds.
            // Light comes from the LIT state property: a lit forge gives 13, any other lit station
            // 7, and an unlit one 0. The three false predicates keep these non-occluding stations
            // from conducting redstone, suffocating entities or blocking the view.
            STATIONS.put(kind, BLOCKS.registerBlock(
                    kind.id(),
                    properties -> new StationBlock(kind, properties),
                    properties -> properties
                            .mapColor(forge ? MapColor.COLOR_RED : MapColor.METAL)
                            .strength(3.5F, 6.0F)
                            .requiresCorrectToolForDrops()
                            .sound(forge ? SoundType.STONE : SoundType.METAL)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)
                            .isRedstoneConductor((s, l, p) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false)
                            .lightLevel(state -> state.getValue(StationBlock.LIT)
                                    ? (forge ? 13 : 7)
                                    : 0)
            ));
        }
    }

    private ModBlocks() {}

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
