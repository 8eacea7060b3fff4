package com.ixnovik.survival.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;

import de.calsator.deko.bunker.BunkerDoorBlock;
import de.calsator.deko.bunker.BunkerDoorBlockEntity;
import de.calsator.deko.bunker.BunkerDoorKind;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;
import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;

import org.junit.jupiter.api.Test;

/**
 * A sneaking player with a rank of quiet presence makes its own sounds more quietly: the quiet-sound
 * mixins lower the block sounds of its doors, trapdoors, bunker doors and placements and its own
 * player sounds, and EquipmentNoiseService the sounds NeoFab posts as played at it.
 */
class QuietSoundTest {
    private static final BlockPos POS = new BlockPos(3, 64, 3);

    /** The volumes of the sounds the level plays at a place. */
    private final List<Float> played = new ArrayList<>();

    @Test
    void aSneakingPlayerWithQuietPresenceOpensDoorsPlacesBlocksAndMovesAtNineTenthsOfTheVolume() {
        var programm = recording();
        var player = sneaking(programm, "creeper");
        programm.level.setBlock(POS, new DoorBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        programm.level.setBlock(POS.east(), new TrapDoorBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);

        use(player, POS);
        use(player, POS.east());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties()), 2));
        use(player, POS.west());
        player.playSound(SoundEvents.ITEM_PICKUP, 0.5F, 1.0F);

        assertEquals(List.of(0.9F, 0.9F, 0.9F, 0.45F), played);
    }

    @Test
    void aSoundPlayedAtTheSneakingPlayerIsLoweredByItsQuietPresence() {
        var programm = new Programm();
        var player = sneaking(programm, "prowler");
        List<Float> heard = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayLevelSoundEvent.AtEntity.class,
                event -> heard.add(event.getNewVolume()));

        programm.level.playSound(null, player, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);

        assertEquals(List.of(0.9F), heard);
    }

    @Test
    void aSneakingPlayersBunkerDoorsSoundQuieterAsTheyMove() {
        var programm = recording();
        var player = sneaking(programm, "vaulter");
        var hatch = door(programm, new BunkerDoorKind("hatch", false, 3, 2, new BunkerDoorKind.Motion(4, 4, 10, 10)), POS);
        var vault = door(programm, new BunkerDoorKind("vault", true, 3, 3, new BunkerDoorKind.Motion(5, 5, 10, 10)), POS.above(4));

        hatch.toggle(player);
        // The vault opens: its unlock and move sounds come at ticks 2 and 5 of the motion, as its ticker runs.
        vault.toggle(player);
        for (int tick = 1; tick <= 10; tick++) {
            programm.level.setGameTime(programm.level.getGameTime() + 1);
            BunkerDoorBlockEntity.serverTick(programm.level, vault.getBlockPos(), vault.getBlockState(), vault);
        }
        // It closes: the move sound comes at once.
        vault.toggle(player);

        assertArrayEquals(new float[] {0.9F, 1.4F * 0.9F, 1.5F * 0.9F, 1.5F * 0.9F}, volumes(), 1.0E-6F);
    }

    /** The player uses what it holds on the block at pos, as the game's game mode does. */
    private static void use(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private float[] volumes() {
        float[] volumes = new float[played.size()];
        for (int i = 0; i < volumes.length; i++) volumes[i] = played.get(i);
        return volumes;
    }

    private static BunkerDoorBlockEntity door(Programm programm, BunkerDoorKind kind, BlockPos pos) {
        var state = new BunkerDoorBlock(BlockBehaviour.Properties.of(), kind).defaultBlockState();
        programm.level.setBlock(pos, state, 3);
        var door = new BunkerDoorBlockEntity(new BlockEntityType<>((at, in) -> null), pos, state, kind);
        programm.level.setBlockEntity(door);
        return door;
    }

    /** A world whose level keeps the volume of each sound that it plays at a place. */
    private Programm recording() {
        return new Programm(server -> new ServerLevel(server, Level.OVERWORLD) {
            @Override
            public void playSeededSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound,
                    SoundSource source, float volume, float pitch, long seed) {
                played.add(volume);
            }
        });
    }

    private static ServerPlayer sneaking(Programm programm, String name) {
        var player = programm.beitreten(name);
        QuietPresenceTest.learn(player, "movement_attribute", "quiet_presence");
        player.setShiftKeyDown(true);
        // The player's tick makes it crouch.
        programm.ticks(1);
        return player;
    }
}
