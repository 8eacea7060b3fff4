/*
 * Checks two ways a thirsty player's hydration rises: sneaking over water and sending the
 * water-interaction packet, then letting the use run for thirty ticks; and finishing a honey
 * bottle held in the main hand. Both tests first set hydration to 40 through a SurvivalStateEditor
 * and store it back on the player, so the gain is measured from a known start. The static helpers
 * amWasser and sneaker build the world with water and the player placed over it, and they are
 * package-visible.
 */
package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.network.WaterInteractionPayload;
import com.ixnovik.survival.registry.ModAttachments;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class WaterDrinkingTest {
    /**
     * The water sits one block lower and one block further along +Z than where sneaker puts the
     * player, at (0.5, 64, 0.5). With the default yaw the player faces +Z, so a downward pitch
     * points into this block.
     */
    private static final BlockPos WASSER = new BlockPos(0, 63, 1);

    @Test
    void aSneakingPlayerDrinksFromTheWaterInFrontUntilTheUseCompletes() {
        var programm = amWasser();
        var player = sneaker(programm, "thirsty");
        // The state is edited on a SurvivalStateEditor and only reaches the player once build() is
        // stored with setData, which makes 40 the known starting value.
        var durstig = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE));
        durstig.hydration = 40.0F;
        player.setData(ModAttachments.SURVIVAL_STATE, durstig.build());
        float before = player.getData(ModAttachments.SURVIVAL_STATE).hydration();

        // Hands the water interaction for the main hand to the server, as a client packet would.
        ServerPlayNetworking.receive(player, new WaterInteractionPayload(InteractionHand.MAIN_HAND));
        // Thirty ticks, a second and a half, give the drinking use time to finish before hydration
        // is read again.
        programm.ticks(30);

        float after = player.getData(ModAttachments.SURVIVAL_STATE).hydration();
        assertTrue(after > before, before + " -> " + after);
    }

    @Test
    void aDrunkHoneyBottleGivesTheWaterOfItsProfile() {
        var programm = new Programm();
        var player = programm.beitreten("sweet");
        var durstig = new SurvivalStateEditor(player.getData(ModAttachments.SURVIVAL_STATE));
        durstig.hydration = 40.0F;
        player.setData(ModAttachments.SURVIVAL_STATE, durstig.build());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HONEY_BOTTLE));
        float before = player.getData(ModAttachments.SURVIVAL_STATE).hydration();

        programm.aufbrauchen(player, InteractionHand.MAIN_HAND);

        // The shipped profile's 4 points, less two seconds of thirst.
        assertEquals(before + 4.0F, player.getData(ModAttachments.SURVIVAL_STATE).hydration(), 0.5F);
        assertTrue(player.getMainHandItem().isEmpty());
    }

    /** A world with water in front of the player. */
    static Programm amWasser() {
        var programm = new Programm();
        // Flag 3 both updates neighbours and sends the change to clients, as a normal placement
        // does.
        programm.level.setBlock(WASSER, Blocks.WATER.defaultBlockState(), 3);
        return programm;
    }

    /** A player sneaking at the edge of that water, looking down into it. */
    static ServerPlayer sneaker(Programm programm, String name) {
        var player = programm.beitreten(name);
        // Feet at y 64 stand on the level just above the water at y 63. Sneaking and a 60 degree
        // downward pitch are the posture the drinking test relies on.
        player.setPos(0.5, 64, 0.5);
        player.setShiftKeyDown(true);
        player.setXRot(60.0F);
        return player;
    }
}
