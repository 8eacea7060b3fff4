/*
 * Registers the block entity types for the recovery backpack, the placed publication and the
 * station blocks, each linking a constructor to the blocks allowed to host it. The suppliers call
 * get on ModBlocks holders, so they rely on blocks being registered before block entity types,
 * which the game's registry order provides.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.block.entity.PlacedPublicationBlockEntity;
import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;
import com.ixnovik.survival.station.StationBlockEntity;

import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "b7_survival");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RecoveryBackpackBlockEntity>>
            RECOVERY_BACKPACK = BLOCK_ENTITIES.register("recovery_backpack",
                    () -> new BlockEntityType<>(RecoveryBackpackBlockEntity::new,
                            ModBlocks.RECOVERY_BACKPACK.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlacedPublicationBlockEntity>>
            PLACED_PUBLICATION = BLOCK_ENTITIES.register("placed_publication",
                    () -> new BlockEntityType<>(PlacedPublicationBlockEntity::new,
                            ModBlocks.PLACED_PUBLICATION.get()));

    /**
     * One STATION type serves every StationKind: its valid-block set is gathered from all
     * ModBlocks.STATIONS entries, so a kind added to that map is covered here with no further
     * change.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StationBlockEntity>>
            STATION = BLOCK_ENTITIES.register("station",
                    () -> new BlockEntityType<>(StationBlockEntity::new,
                            ModBlocks.STATIONS.values().stream().map(block -> (Block) block.get())
                                    .collect(Collectors.toUnmodifiableSet())));

    private ModBlockEntities() {}

    /**
     * Must receive the mod event bus alongside ModBlocks.register.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
