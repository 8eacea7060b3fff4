// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/** Anything in a level: keeps its id, UUID, level, position, rotation, motion, tags and attached data. */
public class Entity implements AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final Set<String> tags = new HashSet<>();
    private final RandomSource random = new LegacyRandomSource(ENTITY_COUNTER.get());
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    public int tickCount;
    public double xo, yo, zo;
    public boolean hurtMarked;
    private boolean glowing;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Holder<EntityType<?>> typeHolder() { return type == null ? null : type.builtInRegistryHolder(); }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public RegistryAccess registryAccess() { return level == null ? null : level.registryAccess(); }

    public DamageSources damageSources() { return level == null ? null : level.damageSources(); }

    public RandomSource getRandom() { return random; }

    /** One tick of this entity (its level counts it first): its base tick; the stand-in simulates nothing else. */
    public void tick() { baseTick(); }

    /** The tick every entity shares (a living entity's air); nothing for a plain entity. */
    public void baseTick() { }

    /** A player touches this entity; nothing happens for a plain entity. */
    public void playerTouch(Player player) { }

    // --- position, rotation, motion ---

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void move(MoverType type, Vec3 movement) { setPos(position().add(movement)); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getEyeHeight() { return type == null ? 0.0F : type.getDimensions().eyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(xRot, yRot); }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getHeadLookAngle() { return getLookAngle(); }

    public AABB getBoundingBox() { return type == null ? new AABB(x, y, z, x, y, z) : type.getDimensions().makeBoundingBox(position()); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public Vec3 getKnownMovement() { return deltaMovement; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceToSqr(double px, double py, double pz) { return position().distanceToSqr(px, py, pz); }

    public double distanceToSqr(Vec3 pos) { return position().distanceToSqr(pos); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /** The block (by its outline, and any fluid when asked) a look ray meets in the level, or a miss. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // --- state ---

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSwimming() { return false; }

    /** Whether the fluid in the block it stands in is water. */
    public boolean isInWater() {
        return level != null && level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    /** Whether the fluid in the block at the eyes is in the tag. */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level != null && level.getFluidState(BlockPos.containing(getEyePosition())).is(fluid);
    }

    public double getFluidHeight(TagKey<Fluid> fluid) { return 0.0; }

    public boolean isInLava() { return false; }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public boolean fireImmune() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isPickable() { return false; }

    public float getPickRadius() { return 0.0F; }

    public boolean isAttackable() { return true; }

    public boolean isInvisible() { return false; }

    public boolean isInvisibleTo(Player player) { return isInvisible(); }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    /** Removed while in a server level, it leaves it: Fabric fires ENTITY_UNLOAD (once). */
    public void remove(RemovalReason reason) {
        boolean leaves = removalReason == null && level instanceof ServerLevel && level.getEntity(getId()) == this;
        this.removalReason = reason;
        if (leaves) net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(this, (ServerLevel) level);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /** A hit: on the server it hurts the entity; a client only shows it. */
    public boolean hurtOrSimulate(DamageSource source, float amount) {
        return level() instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, amount);
    }

    public boolean isPassenger() { return false; }

    public boolean isVehicle() { return false; }

    /** The entity's scoreboard team; the stand-in has no scoreboard, so none. */
    public PlayerTeam getTeam() { return null; }

    public boolean isAlliedTo(Entity other) { return false; }

    public String getScoreboardName() { return uuid.toString(); }

    public Component getName() { return Component.translatable(type == null ? "entity.notFound" : type.getDescriptionId()); }

    public Component getDisplayName() { return getName(); }

    public SoundSource getSoundSource() { return null; }

    public void sendSystemMessage(Component message) {
    }

    // --- tags and saved data ---

    public Set<String> entityTags() { return tags; }

    /** NeoForge's per-entity compound, declared for the callers only: NeoFab's entity mixin puts its own
     *  (a persistent attachment) in its place, and the stand-in keeps none. */
    public CompoundTag getPersistentData() { return new CompoundTag(); }

    /** Writes the entity's record: here only what Fabric saves with it, its persistent attachments. */
    public void saveWithoutId(ValueOutput output) {
        net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.write(this, output);
    }

    /** Reads the entity's record: its own values, then its persistent attachments, as Fabric loads them. */
    public void load(ValueInput input) {
        readAdditionalSaveData(input);
        net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.read(this, input);
    }

    /** The entity's own saved values; the stand-in keeps none. */
    protected void readAdditionalSaveData(ValueInput input) {
    }

    // --- data attachments (Fabric's AttachmentTarget; the NeoForge-style members below are what NeoFab injects) ---

    @Override
    public Map<AttachmentType<?>, Object> attachmentTable() { return attachments; }

    public <T> T getData(AttachmentType<T> type) { return getAttachedOrCreate(type); }

    public <T> T getData(Supplier<? extends AttachmentType<T>> type) { return getData(type.get()); }

    /** Sets the value; a synced type's value then goes to the clients as with syncData (the form NeoFab injects). */
    public <T> T setData(AttachmentType<T> type, T value) {
        T old = setAttached(type, value);
        SYNC_DATA.get().accept(this, type);
        return old;
    }

    public <T> T setData(Supplier<? extends AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    public boolean hasData(AttachmentType<?> type) { return hasAttached(type); }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }

    public <T> T removeData(AttachmentType<T> type) { return removeAttached(type); }

    public <T> T removeData(Supplier<? extends AttachmentType<T>> type) { return removeData(type.get()); }

    public <T> T getExistingDataOrNull(AttachmentType<T> type) { return getAttached(type); }

    /**
     * NeoForge's syncData on entities, which NeoFab injects when it starts: it sets SYNC_DATA to
     * its own sending (entity, NeoFab's AttachmentType); before that nothing is sent.
     */
    public static final AtomicReference<BiConsumer<Entity, AttachmentType<?>>> SYNC_DATA = new AtomicReference<>((entity, type) -> { });

    /** Sends the attached value to the clients the type admits (the form NeoFab injects). */
    public void syncData(AttachmentType<?> type) { SYNC_DATA.get().accept(this, type); }

    public void syncData(Supplier<? extends AttachmentType<?>> type) { syncData(type.get()); }

    public <T> T getExistingDataOrNull(Supplier<? extends AttachmentType<T>> type) { return getExistingDataOrNull(type.get()); }

    public <T> java.util.Optional<T> getExistingData(AttachmentType<T> type) { return java.util.Optional.ofNullable(getAttached(type)); }

    public <T> java.util.Optional<T> getExistingData(Supplier<? extends AttachmentType<T>> type) { return getExistingData(type.get()); }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }
}
