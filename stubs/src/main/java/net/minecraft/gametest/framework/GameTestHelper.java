// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * What a game test works with: its level, its origin, and tasks run at given ticks. The runner
 * calls {@link #tick()} each tick.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> everyTick = new ArrayList<>();
    private final TreeMap<Long, List<Runnable>> atTick = new TreeMap<>();
    private long tick;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    /** A player with no client, placed in the server's player list and the test's level as a joining player is. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        var profile = new GameProfile(UUID.randomUUID(), "test-mock-player");
        var player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
        level.getServer().getPlayerList().placeNewPlayer(new Connection(), player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    public void setBlock(int x, int y, int z, Block block) {
        level.setBlock(absolutePos(new BlockPos(x, y, z)), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Spawns the entity at the relative position; the stand-in's mobs have no AI to switch off. */
    public <E extends Entity> E spawnWithNoFreeWill(EntityType<E> type, BlockPos relative) {
        E entity = type.create(level, EntitySpawnReason.STRUCTURE);
        if (entity == null) throw new GameTestAssertException("Failed to create entity " + type);
        BlockPos pos = absolutePos(relative);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        return entity;
    }

    public void hurt(Entity entity, DamageSource source, float amount) {
        entity.hurtServer(level, source, amount);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    public long getTick() {
        return tick;
    }

    public void runAtTickTime(long time, Runnable task) {
        atTick.computeIfAbsent(time, t -> new ArrayList<>()).add(task);
    }

    public void runAfterDelay(long delay, Runnable task) {
        runAtTickTime(tick + delay, task);
    }

    public void onEachTick(Runnable task) {
        everyTick.add(task);
    }

    /** Advances one tick: runs the every-tick tasks, then those due now. */
    public void tick() {
        tick++;
        new ArrayList<>(everyTick).forEach(Runnable::run);
        while (!atTick.isEmpty() && atTick.firstKey() <= tick) {
            atTick.pollFirstEntry().getValue().forEach(Runnable::run);
        }
    }
}
