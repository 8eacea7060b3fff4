// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.WorldData;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * The game server: its levels, players, recipes, rules and registries. It belongs to the thread
 * that made it; tasks from other threads wait for the next tick.
 */
public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess();
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameRules gameRules = new GameRules();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final WorldGenSettings worldGenSettings;
    private final WorldData worldData;
    /** The loaded data packs' resources (read by name through reflection). */
    private Object resources;
    /** Where players' saved data goes (read by name through reflection). */
    private final PlayerDataStorage playerDataStorage = new PlayerDataStorage();
    private PlayerList playerList;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        this(Path.of("world"), 0L, null);
    }

    public MinecraftServer(Path worldPath, long seed, UUID singlePlayer) {
        this.worldPath = worldPath;
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed, true, false));
        this.worldData = new WorldData() {
            @Override
            public UUID getSinglePlayerUUID() {
                return singlePlayer;
            }

            @Override
            public boolean isHardcore() {
                return false;
            }
        };
        this.playerList = new PlayerList(this);
        // Every constructor puts the overworld, the nether and the end in place, in that order,
        // and getAllLevels and each tick follow that order. The game instead creates its levels
        // from the world's settings when the server loads.
        addLevel(new ServerLevel(this, Level.OVERWORLD));
        addLevel(new ServerLevel(this, dimension("the_nether")));
        addLevel(new ServerLevel(this, dimension("the_end")));
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public Object getServerResources() {
        return resources;
    }

    public void setServerResources(Object resources) {
        this.resources = resources;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        // With no overworld this falls back to the first level added, where the game returns the
        // overworld entry as it is, null when absent.
        return overworld != null ? overworld : levels.values().stream().findFirst().orElse(null);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Collection<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isHardcore() {
        return worldData.isHardcore();
    }

    public boolean isDedicatedServer() {
        // Fixed false here, while in the game this method is abstract and each server kind answers
        // it.
        return false;
    }

    public boolean isDemo() {
        // Fixed false here, while the game reports whether the server was set to run a demo.
        return false;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return player != null && player.id().equals(worldData.getSinglePlayerUUID());
    }

    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    /** Runs the task now when on the server thread, otherwise at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
        }
    }

    public void schedule(TickTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * One server tick in the game's order, with Fabric's tick callbacks where its hooks fire them:
     * counts it, runs the tasks waiting for it, ticks each level (its time and entities); every 20 ticks each level's
     * players are sent its time first.
     */
    public void tickServer(BooleanSupplier haveTime) {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        List<Runnable> due;
        synchronized (pendingTasks) {
            due = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        // Every waiting task runs at the start of each tick here, whatever tick a TickTask
        // carries. The game drains its queue between ticks while time is left and may hold a task
        // back until it has aged a few ticks.
        due.forEach(Runnable::run);
        for (ServerLevel level : List.copyOf(levels.values())) {
            if (tickCount % 20 == 0) {
                var time = new net.minecraft.network.protocol.game.ClientboundSetTimePacket(level.getGameTime(), level.getOverworldClockTime());
                for (ServerPlayer player : playerList.getPlayers()) if (player.level() == level) player.connection.send(time);
            }
            ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
            level.tick(haveTime);
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
