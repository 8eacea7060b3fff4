// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.gamerules.GameRules;

import java.util.ArrayList;
import java.util.List;

/** A level on the server: belongs to a server, plays by its game rules, keeps chunk tickets, sends particles to clients;
 *  an entity joining it is told to Fabric (ENTITY_LOAD). */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        setServer(server);
        if (server != null) setRegistryAccess(server.registryAccess());
        this.chunkSource = new ServerChunkCache(super.getChunkSource());
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The difficulty at a position, which a spawning mob is finalized with. */
    public DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        return new DifficultyInstance();
    }

    @Override
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return getServer() == null ? null : getServer().getRecipeManager();
    }

    /** The world's game rules, which are the server's. */
    @Override
    public GameRules getGameRules() {
        return getServer() == null ? super.getGameRules() : getServer().getGameRules();
    }

    /** The entity joins the level; Fabric fires ENTITY_LOAD. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.players()) {
            if (player instanceof ServerPlayer serverPlayer) players.add(serverPlayer);
        }
        return players;
    }

    /** Sends particles to the players nearby; returns how many players were sent them (none here). */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist,
            double speed) {
        return false;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
