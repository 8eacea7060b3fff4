/*
 * Wraps Attachments so that writes through this class are pushed to clients. Builder.build stores
 * a per-type SyncSpec (recipient predicate plus codec) in SYNC. getData, setData and removeData
 * then call syncData, which sends a SyncPayload to the owning player and to nearby tracking
 * players that pass the predicate. Forge player events resend all existing synced data on login,
 * respawn, dimension change and start of tracking. On the client, apply writes the decoded value
 * back into the same attachment. init must run before any of this sends anything.
 */
package com.ixnovik.survival.port;

import com.ixnovik.survival.port.nf.IAttachmentSerializer;
import com.ixnovik.survival.port201.AttachmentType;
import com.ixnovik.survival.port201.Attachments;
import com.ixnovik.survival.port201.CustomPacketPayload;
import com.ixnovik.survival.port201.PacketDistributor;
import com.ixnovik.survival.port201.PayloadRegistrar;
import com.ixnovik.survival.port201.RegistryFriendlyByteBuf;
import com.ixnovik.survival.port201.StreamCodec;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Attachment helpers with owner-aware synchronization: data is sent to the
 * owner and tracking players on change, login, respawn, dimension change and
 * start of tracking.
 */
public final class AttachmentPort {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Filled only by Builder.build, and only for builders given the predicate form of sync.
     * Membership decides whether a type uses owner sync, and the stored codec is the one both
     * write and read use.
     */
    private static final Map<AttachmentType<?>, SyncSpec<?>> SYNC = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, AttachmentType<?>> SYNC_BY_ID = new ConcurrentHashMap<>();
    /**
     * Stays null until init. Every send path returns early while it is null, so syncing before
     * init is silently skipped.
     */
    private static CustomPacketPayload.Type<SyncPayload> syncType;

    private AttachmentPort() {}

    public static void init(String modId, PayloadRegistrar registrar) {
        // A second call returns at once, so the payload is not registered twice and the four
        // listeners are not added twice.
        if (syncType != null) return;
        syncType = new CustomPacketPayload.Type<>(new ResourceLocation(modId, "attachment_owner_sync"));
        // Registers SyncPayload in the play-to-client direction only; there is no reverse path
        // from client to server.
        registrar.playToClient(syncType, SyncPayload.CODEC);
        MinecraftForge.EVENT_BUS.addListener(AttachmentPort::onLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(AttachmentPort::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(AttachmentPort::onChangedDimension);
        MinecraftForge.EVENT_BUS.addListener(AttachmentPort::onStartTracking);
    }

    public static CustomPacketPayload.Type<SyncPayload> syncType() { return syncType; }

    /**
     * Each factory wraps the matching AttachmentType builder. The default-supplier and
     * holder-factory overloads differ only in how the inner builder creates default values.
     */
    public static <T> Builder<T> builder(Supplier<T> defaultSupplier) {
        return new Builder<>(AttachmentType.builder(defaultSupplier));
    }

    public static <T> Builder<T> builder(Function<Object, T> holderFactory) {
        return new Builder<>(AttachmentType.builderWithHolder(holderFactory));
    }

    public static <S extends INBTSerializable<? extends Tag>> Builder<S> serializable(Supplier<S> defaultSupplier) {
        return new Builder<>(AttachmentType.serializable(defaultSupplier));
    }

    public static final class Builder<T> {
        private final AttachmentType.Builder<T> inner;
        /**
         * Both fields stay null unless the predicate form of sync is called; build checks only
         * syncCodec.
         */
        private BiPredicate<Object, ServerPlayer> syncTo;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(AttachmentType.Builder<T> inner) {
            this.inner = inner;
        }

        public Builder<T> serialize(Codec<T> codec) { inner.serialize(codec); return this; }

        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> test) {
            inner.serialize(codec, test);
            return this;
        }

        public Builder<T> serialize(IAttachmentSerializer<? extends Tag, T> serializer) {
            inner.serialize(serializer);
            return this;
        }

        public Builder<T> copyOnDeath() { inner.copyOnDeath(); return this; }

        /** Synchronization handled by the attachment type itself. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            inner.sync(codec);
            return this;
        }

        /** Sends to the owner and tracking players that pass the predicate. */
        public Builder<T> sync(BiPredicate<Object, ServerPlayer> syncTo,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            // This does not call inner.sync, so the attachment type's own synchronization remains
            // off unless the single-argument form is also used.
            this.syncTo = syncTo;
            this.syncCodec = codec;
            return this;
        }

        /**
         * A type gets an entry in SYNC only when a codec was supplied here. Once it has an entry,
         * syncData uses owner sync for it and ignores the type's own isSynced path.
         */
        public AttachmentType<T> build() {
            AttachmentType<T> type = inner.build();
            if (syncCodec != null) {
                SYNC.put(type, new SyncSpec<>(syncTo, syncCodec));
            }
            return type;
        }
    }

    private record SyncSpec<T>(BiPredicate<Object, ServerPlayer> sendTo,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {}

    /**
     * Returns the running server's m_206579_() provider when a server exists. Otherwise it builds
     * one with RegistryAccess.m_206165_ over BuiltInRegistries.f_257047_, so callers always get a
     * lookup.
     */
    static HolderLookup.Provider lookup() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.m_206579_() : RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
    }

    /**
     * Presence is checked before and after the read because Attachments.getData may create a
     * default value. Only a read that created data triggers a sync: the first access to an absent
     * attachment sends once, and later reads send nothing.
     */
    public static <T> T getData(Object holder, Supplier<AttachmentType<T>> type) {
        AttachmentType<T> attachment = type.get();
        boolean present = Attachments.hasData(holder, attachment);
        T value = Attachments.getData(holder, attachment);
        if (!present && Attachments.hasData(holder, attachment)) {
            syncData(holder, attachment);
        }
        return value;
    }

    /**
     * Syncs after every write, even when the new value equals the previous one.
     */
    public static <T> T setData(Object holder, Supplier<AttachmentType<T>> type, T value) {
        AttachmentType<T> attachment = type.get();
        T previous = Attachments.setData(holder, attachment, value);
        syncData(holder, attachment);
        return previous;
    }

    /**
     * After removal, SyncPayload.of reads null, so clients receive an absent value and remove
     * their copy too.
     */
    public static <T> T removeData(Object holder, Supplier<AttachmentType<T>> type) {
        AttachmentType<T> attachment = type.get();
        T previous = Attachments.removeData(holder, attachment);
        syncData(holder, attachment);
        return previous;
    }

    public static boolean hasData(Object holder, Supplier<? extends AttachmentType<?>> type) {
        return Attachments.hasData(holder, type.get());
    }

    public static <T> T getExistingDataOrNull(Object holder, Supplier<AttachmentType<T>> type) {
        return Attachments.getExistingDataOrNull(holder, type.get());
    }

    public static <T> Optional<T> getExistingData(Object holder, Supplier<AttachmentType<T>> type) {
        return Attachments.getExistingData(holder, type.get());
    }

    public static void syncData(Object holder, Supplier<? extends AttachmentType<?>> type) {
        AttachmentType<?> attachment = type.get();
        // Only entities can be synced, and nothing is sent when the entity's level answers
        // m_5776_() true.
        if (!(holder instanceof Entity entity) || entity.m_9236_().m_5776_()) return;

        SyncSpec<?> sync = SYNC.get(attachment);
        if (sync == null) {
            // Types without an owner-sync spec use their own synchronization, if any.
            if (attachment.isSynced()) Attachments.syncData(entity, attachment);
            return;
        }
        // Owner sync needs the registered payload type; types that reach this line before init are
        // skipped rather than failing.
        if (syncType == null) return;

        // The owner counts as a recipient only when the entity itself is a ServerPlayer. The
        // predicate always receives the holder first and the candidate recipient second.
        if (entity instanceof ServerPlayer player && sync.sendTo().test(entity, player)) {
            PacketDistributor.sendToPlayer(player, SyncPayload.of(entity, attachment));
        }
        if (entity.m_9236_() instanceof ServerLevel level) {
            // Candidates are the players the chunk map returns for the entity's chunk. They are
            // filtered again by isTracking, and the entity itself is excluded because the owner
            // branch above already covered it.
            for (ServerPlayer tracker : level.m_7726_().f_8325_
                    .m_183262_(entity.m_146902_(), false)) {
                if (tracker != entity && isTracking(tracker, entity)
                        && sync.sendTo().test(entity, tracker)) {
                    PacketDistributor.sendToPlayer(tracker, SyncPayload.of(entity, attachment));
                }
            }
        }
    }

    private static boolean isTracking(ServerPlayer tracker, Entity entity) {
        // Requires the same level and compares m_20280_ against 128 times 128, which is 16384.
        return tracker.m_9236_() == entity.m_9236_()
                && tracker.m_20280_(entity) <= 128.0D * 128.0D;
    }

    /**
     * Sends every owner-synced type of one entity to one player. It is used by the event handlers
     * so that a player who was absent during earlier changes catches up.
     */
    private static void sendAll(Entity entity, ServerPlayer player) {
        if (syncType == null) return;
        for (Map.Entry<AttachmentType<?>, SyncSpec<?>> entry : SYNC.entrySet()) {
            // Only data that already exists is sent; no defaults are created here.
            if (Attachments.getExistingDataOrNull(entity, entry.getKey()) == null) continue;
            SyncSpec<?> raw = entry.getValue();
            if (raw.sendTo().test(entity, player)) {
                PacketDistributor.sendToPlayer(player, SyncPayload.of(entity, entry.getKey()));
            }
        }
    }

    private static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // On login, respawn and dimension change, the player receives its own data.
        if (event.getEntity() instanceof ServerPlayer player) sendAll(player, player);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendAll(player, player);
    }

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendAll(player, player);
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer tracker) {
            // The target may be any entity, not only a player; its existing data goes to the
            // player who started tracking it.
            sendAll(event.getTarget(), tracker);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void apply(Level level, SyncPayload payload) {
        if (level == null) return;
        Entity entity = level.m_6815_(payload.entityId());
        if (entity == null) return;
        // A null value mirrors a removal on the sender, and a non-null value overwrites the local
        // copy through a raw cast.
        if (payload.value() == null) {
            Attachments.removeData(entity, payload.attachment());
        } else {
            Attachments.setData(entity, (AttachmentType) payload.attachment(), payload.value());
        }
    }

    /**
     * A null value means the attachment is absent on the sender.
     */
    public record SyncPayload(int entityId, AttachmentType<?> attachment, Object value)
            implements CustomPacketPayload {
        static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC = StreamCodec.of(
                SyncPayload::write, SyncPayload::read);

        static SyncPayload of(Entity entity, AttachmentType<?> attachment) {
            return new SyncPayload(entity.m_19879_(), attachment,
                    Attachments.getExistingDataOrNull(entity, attachment));
        }

        /**
         * Writes the entity id, the attachment id, a presence flag, then the value through the
         * type's codec; read consumes the same four parts in the same order.
         */
        private static void write(RegistryFriendlyByteBuf buffer, SyncPayload payload) {
            buffer.m_130130_(payload.entityId);
            buffer.m_130085_(payload.attachment.id());
            buffer.writeBoolean(payload.value != null);
            if (payload.value != null) {
                // of is only called for types found in SYNC, so this lookup finds a spec whenever
                // a payload is built here.
                @SuppressWarnings({"unchecked", "rawtypes"})
                StreamCodec<RegistryFriendlyByteBuf, Object> codec =
                        (StreamCodec) AttachmentPort.SYNC.get(payload.attachment).codec();
                codec.encode(buffer, payload.value);
            }
        }

        private static SyncPayload read(RegistryFriendlyByteBuf buffer) {
            int entityId = buffer.m_130242_();
            ResourceLocation id = buffer.m_130281_();
            // An unknown id, or a type without an owner-sync spec, throws DecoderException, so
            // both sides must build the same types with the same sync specs.
            AttachmentType<?> attachment = AttachmentType.byId(id);
            SyncSpec<?> sync = attachment == null ? null : AttachmentPort.SYNC.get(attachment);
            if (sync == null) {
                throw new DecoderException("[b7_survival] unknown owner-synced attachment " + id);
            }
            Object value = buffer.readBoolean() ? sync.codec().decode(buffer) : null;
            return new SyncPayload(entityId, attachment, value);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return syncType;
        }
    }
}
