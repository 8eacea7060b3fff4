// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A level: keeps its dimension, side, game time and clock, the blocks and block entities set in
 * it, its entities, game rules, saved data, world border and attached data. No world is
 * generated or simulated: an unset position holds air.
 */
public class Level implements LevelAccessor, AttachmentTarget {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final RandomSource random = new LegacyRandomSource(0L);
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final SavedDataStorage dataStorage = new SavedDataStorage();
    private final DamageSources damageSources = new DamageSources();
    private final LevelData levelData = new LevelData() { };
    private final FuelValues fuelValues = new FuelValues();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public LevelChunk getChunkNow(int x, int z) {
            return chunks.computeIfAbsent(ChunkPos.pack(x, z), packed -> new LevelChunk(Level.this, new ChunkPos(x, z)));
        }
    };
    private MinecraftServer server;
    private RegistryAccess registryAccess;
    private long gameTime;
    private long dayTime;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    /** An overworld level on the server side (for subclasses that do not name theirs). */
    protected Level() {
        this(OVERWORLD, false);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public MinecraftServer getServer() { return server; }

    public void setServer(MinecraftServer server) { this.server = server; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public void setRegistryAccess(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    @Override
    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return damageSources; }

    public GameRules getGameRules() { return gameRules; }

    /** The level's saved data (a server level's store). */
    public SavedDataStorage getDataStorage() { return dataStorage; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public LevelData getLevelData() { return levelData; }

    public DimensionType dimensionType() { return DimensionType.DEFAULT; }

    public FeatureFlagSet enabledFeatures() { return FeatureFlags.DEFAULT_FLAGS; }

    public FuelValues fuelValues() { return fuelValues; }

    /** The recipes; a server level answers with its server's recipe manager, the plain level has none. */
    public RecipeManager recipeAccess() { return null; }

    // --- time ---

    public long getGameTime() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /**
     * One level tick: the game time moves on and each entity still in the level counts a tick and ticks, then each
     * block entity whose block gives it a ticker ticks.
     */
    public void tick(java.util.function.BooleanSupplier haveTime) {
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved()) continue;
            entity.xo = entity.getX();
            entity.yo = entity.getY();
            entity.zo = entity.getZ();
            entity.tickCount++;
            entity.tick();
        }
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            tickBlockEntity(blockEntity);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (blockEntity.isRemoved() || !(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker ticker = block.getTicker(this, state, blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    public long getOverworldClockTime() { return dayTime; }

    /**
     * The light at a place: the open sky's by the time of day (no light engine: no block shades or
     * lights it). The sun rises at 0, stands highest at 6000 and sets at 12000: 15 while it is up,
     * darkening after sunset to 4 by about 13700 and lightening again from about 22300.
     */
    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        double sun = Math.sin(Math.floorMod(dayTime, 24000L) / 24000.0 * 2.0 * Math.PI);
        return 15 - (int) Math.round(11.0 * (1.0 - Math.clamp(sun * 2.4 + 1.0, 0.0, 1.0)));
    }

    public boolean isRainingAt(BlockPos pos) { return false; }

    public TickRateManager tickRateManager() { return TickRateManager.NORMAL; }

    // --- blocks ---

    @Override
    public int getMinY() { return -64; }

    @Override
    public int getHeight() { return 384; }

    public boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= getMinY() && pos.getY() < getMinY() + getHeight() && worldBorder.isWithinBounds(pos); }

    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets the state in the chunk at pos, as the game does, with neighbour shape updates up to 512 steps deep. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Sets the state in the chunk at pos. A changed state set without UPDATE_KNOWN_SHAPE, while depth is left, asks
     * each of the six neighbours' updateShape (towards pos) and sets what it answers, when it differs, one step deeper:
     * a neighbour that answers air is destroyed with its drops.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        LevelChunk chunk = getChunkAt(pos); // the game's shape, where NeoFab adds its markAndNotifyBlock call
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null || old == state || (flags & Block.UPDATE_KNOWN_SHAPE) != 0 || depth <= 0) return true;
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            BlockState current = getBlockState(neighbour);
            BlockState updated = current.updateShape(this, this, neighbour, direction.getOpposite(), pos, state, random);
            if (updated == current) continue;
            if (updated.isAir()) Block.dropResources(current, this, neighbour, getBlockEntity(neighbour), null, net.minecraft.world.item.ItemStack.EMPTY);
            setBlock(neighbour, updated, flags, depth - 1);
        }
        return true;
    }

    /**
     * The chunk's part of setting a state (the stand-in keeps blocks in the level): a block with a
     * block entity gets a new one, unless the block stays the same. On the server, a replaced block's
     * entity gets its removal side effects once the new state is in, before it is removed. Returns the
     * state before.
     */
    public BlockState setBlockInChunk(BlockPos pos, BlockState state) {
        BlockState old = blocks.put(pos.immutable(), state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && old != null && old.getBlock() == state.getBlock()) {
            existing.setBlockState(state);
        } else {
            if (existing != null && old != null && !isClientSide) existing.preRemoveSideEffects(pos, old);
            if (existing != null) existing.setRemoved();
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) setBlockEntity(created);
            }
        }
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** The block entities set in the chunk at x, z. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        blockEntities.forEach((pos, entity) -> {
            if (pos.getX() >> 4 == chunk.x() && pos.getZ() >> 4 == chunk.z()) found.put(pos, entity);
        });
        return found;
    }

    public ChunkSource getChunkSource() { return chunkSource; }

    public LevelChunk getChunkAt(BlockPos pos) { return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); }

    public boolean hasChunk(int x, int z) { return chunkSource.hasChunk(x, z); }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(new Biome(0.8F)); }

    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    /**
     * Traces a ray through the blocks set in the level: the nearest block or fluid shape it meets,
     * on the face it enters (inside when it starts there), else a miss at the ray's end.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        BlockHitResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            BlockPos pos = block.getKey();
            var shapes = new ArrayList<>(context.getBlockShape(block.getValue(), this, pos).toAabbs());
            shapes.addAll(context.getFluidShape(block.getValue().getFluidState(), this, pos).toAabbs());
            for (AABB shape : shapes) {
                AABB box = shape.move(pos.getX(), pos.getY(), pos.getZ());
                var hit = box.clip(from, to);
                if (hit.isEmpty() || from.distanceToSqr(hit.get()) >= best) continue;
                best = from.distanceToSqr(hit.get());
                nearest = new BlockHitResult(hit.get(), face(box, hit.get()), pos, box.contains(from));
            }
        }
        return nearest != null ? nearest : BlockHitResult.miss(to, null, BlockPos.containing(to.x, to.y, to.z));
    }

    /** The face of the box the point lies on (the nearest one). */
    private static Direction face(AABB box, Vec3 at) {
        double[] gaps = {at.y - box.minY, box.maxY - at.y, at.z - box.minZ, box.maxZ - at.z, at.x - box.minX, box.maxX - at.x};
        int nearest = 0;
        for (int i = 1; i < gaps.length; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[nearest])) nearest = i;
        return Direction.values()[nearest];
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    // --- sounds and particles: nothing to play or show them in ---

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(except, x, y, z, Holder.direct(sound), source, volume, pitch, 0L);
    }

    public void playSound(Entity except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSeededSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, 0L);
    }

    /** A sound that follows an entity. */
    public void playSound(Entity except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(except, entity, Holder.direct(sound), source, volume, pitch, 0L);
    }

    /** Where every sound at a place ends: the game sends it to the players near, with a seed for its variant; the
     *  stand-in has none to send to (the seed is 0). */
    public void playSeededSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
    }

    /** Where every sound at an entity ends. */
    public void playSeededSound(Entity except, Entity entity, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Adds an entity the client was told about. */
    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public Entity getEntity(int id) { return entities.get(id); }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities.values()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    /** The entity is removed (while still in the level, so a server level tells Fabric it left), then taken out. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity removed = entities.get(id);
        if (removed != null) removed.remove(reason);
        entities.remove(id);
    }

    public List<? extends Player> players() { // a ServerLevel lists ServerPlayers
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : players()) {
            double distance = player.distanceToSqr(x, y, z);
            if (distance < best && (filter == null || filter.test(player))) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && area.intersects(entity.getBoundingBox()) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) { return getEntitiesOfClass(type, area, entity -> true); }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter, List<? super T> output, int limit) {
        for (Entity entity : entities.values()) {
            T cast = test.tryCast(entity);
            if (cast != null && area.intersects(entity.getBoundingBox()) && filter.test(cast)) {
                output.add(cast);
                if (output.size() >= limit) return;
            }
        }
    }

    // --- data attachments (Fabric's AttachmentTarget; the NeoForge-style members below are what NeoFab injects) ---

    @Override
    public Map<AttachmentType<?>, Object> attachmentTable() { return attachments; }

    public <T> T getData(AttachmentType<T> type) { return getAttachedOrCreate(type); }

    public <T> T getData(Supplier<? extends AttachmentType<T>> type) { return getData(type.get()); }

    public <T> T setData(AttachmentType<T> type, T value) { return setAttached(type, value); }

    public <T> T setData(Supplier<? extends AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    public boolean hasData(AttachmentType<?> type) { return hasAttached(type); }

    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return getAttached(type); }

    /**
     * A block capability at a position (NeoForge's lookup, which NeoFab injects into Level). The
     * stand-in level has no blocks that expose capabilities, so there is none.
     */
    public <T> T getCapability(Object capability, BlockPos pos, Object context) { return null; }
}
