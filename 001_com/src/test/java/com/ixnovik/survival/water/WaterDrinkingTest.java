package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.network.WaterInteractionPayload;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WaterDrinkingTest {
    private static final BlockPos WASSER = new BlockPos(0, 63, 1);

    @Test
    void aSneakingPlayerDrinksFromTheWaterInFrontUntilTheUseCompletes() {
        var programm = amWasser();
        var player = sneaker(programm, "thirsty");
        var durstig = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE));
        durstig.hydration = 40.0F;
        player.setData(ModAttachments.SURVIVAL_STATE, durstig.build());
        float before = player.getData(ModAttachments.SURVIVAL_STATE).hydration();

        ServerPlayNetworking.receive(player, new WaterInteractionPayload(InteractionHand.MAIN_HAND));
        for (int i = 0; i < 30; i++) {
            programm.server.tickServer(() -> true);
            programm.ticks(1);
        }

        float after = player.getData(ModAttachments.SURVIVAL_STATE).hydration();
        assertTrue(after > before, before + " -> " + after);
    }

    /** A world with water in front of the player: what the vanilla data pack says (water is water) and the ray the stand-in cannot trace. */
    static Programm amWasser() {
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).bindTag(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER)));
        var programm = new Programm(server -> new ServerLevel(server, Level.OVERWORLD) {
            @Override
            public BlockHitResult clip(ClipContext context) {
                return new BlockHitResult(Vec3.atCenterOf(WASSER), Direction.UP, WASSER, false);
            }
        });
        programm.level.setBlock(WASSER, Blocks.WATER.defaultBlockState(), 3);
        return programm;
    }

    /** A player sneaking at the edge of that water, facing it. */
    static ServerPlayer sneaker(Programm programm, String name) {
        var player = programm.beitreten(name);
        player.setPos(0.5, 64, 0.5);
        player.setShiftKeyDown(true);
        return player;
    }
}
