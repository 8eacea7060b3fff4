/*
 * Loads data attachments for registry entries from datapack JSON, resolves them into each
 * DataMapType's values, and sends them to clients. Types gather in TYPES, and init must run before
 * any of the listeners are wired. The reload listener builds one Raw per type and stores the whole
 * map in pending. tagsUpdated later reads pending, parses each entry with the type's codec and
 * replaces the type's values wholesale. Datapack sync encodes those values with the network codec
 * into SyncPayload, and applySync decodes them on the receiving side.
 */
package com.ixnovik.survival.port.nf.datamaps;

import com.ixnovik.survival.port201.CustomPacketPayload;
import com.ixnovik.survival.port201.PacketDistributor;
import com.ixnovik.survival.port201.PayloadRegistrar;
import com.ixnovik.survival.port201.RegistryFriendlyByteBuf;
import com.ixnovik.survival.port201.StreamCodec;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import io.netty.handler.codec.DecoderException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;

/**
 * Data-driven registry-object -> data attachments (data maps).
 *
 * <p>JSON files under {@code data/<ns>/data_maps/<registry path>/<id>.json} are
 * read and conditions-filtered during the {@code AddReloadListenerEvent} prepare
 * phase, resolved against the registry (incl. {@code #tag} entries) with the
 * {@link DataMapType}'s codec at {@code TagsUpdatedEvent}, synced to clients as
 * NBT ({@link OnDatapackSyncEvent} + the {@code data_map_sync} payload), and
 * broadcast via {@link DataMapsUpdatedEvent}.
 *
 * <p>Must be {@linkplain #init(String, PayloadRegistrar) initialized} before use.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DataMaps {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /** Registered via {@link RegisterDataMapTypesEvent}, in registration order. */
    private static final List<DataMapType<?, ?>> TYPES = new CopyOnWriteArrayList<>();

    /** Per-load staging, published to {@link DataMapType#values} at {@code TagsUpdatedEvent}. */
    private static volatile Map<DataMapType<?, ?>, Raw> pending = Map.of();

    // Stays null until init runs, so datapackSync sends nothing and SyncPayload.type() returns
    // null before then.
    private static CustomPacketPayload.Type<SyncPayload> syncType;
    // Set inside the synchronized init before any wiring happens, so a second call returns without
    // registering the payload or the listeners again.
    private static boolean initialized;

    private DataMaps() {
    }

    static void register(DataMapType<?, ?> type) {
        TYPES.add(type);
    }

    /** The types registered so far, in registration order. */
    public static List<DataMapType<?, ?>> types() {
        // Returns the live copy-on-write list rather than a snapshot, so callers see types
        // registered later and can iterate it while it is being appended to.
        return TYPES;
    }

    /**
     * Wires the listeners and registers the {@link SyncPayload} codec; idempotent.
     */
    public static synchronized void init(String modId, PayloadRegistrar registrar) {
        if (initialized) {
            return;
        }
        initialized = true;
        // Every SyncPayload reports this type through type(), so the id is fixed by the first
        // modId passed in.
        syncType = new CustomPacketPayload.Type<>(new ResourceLocation(modId, "data_map_sync"));
        registrar.playToClient(syncType, SyncPayload.CODEC);
        MinecraftForge.EVENT_BUS.addListener(DataMaps::addReloadListener);
        MinecraftForge.EVENT_BUS.addListener(DataMaps::tagsUpdated);
        MinecraftForge.EVENT_BUS.addListener(DataMaps::datapackSync);
    }

    /** The broadcast payload type; registered by {@link #init}. */
    public static CustomPacketPayload.Type<SyncPayload> syncType() {
        return syncType;
    }

    // ────────────────────────────── loading ──────────────────────────────

    /** Raw (conditions-filtered) JSON entries of one data map; later files merge over earlier ones. */
    private static final class Raw {
        /**
         * Insertion order matters: resolve walks this map in order, so for an element named by two
         * keys the later key's value wins.
         */
        final LinkedHashMap<String, JsonElement> values = new LinkedHashMap<>();
        /**
         * Removals are kept apart from values and are applied only after every value in resolve,
         * so a removal beats a value from any file unless a later "replace" clears it.
         */
        final List<String> removals = new ArrayList<>();
    }

    private static void addReloadListener(AddReloadListenerEvent event) {
        ICondition.IContext context = event.getConditionContext();
        // Each reload gets a new listener that captures this event's condition context, so
        // conditions are checked against the reload being performed.
        event.addListener(new SimplePreparableReloadListener<Map<DataMapType<?, ?>, Raw>>() {
            @Override
            protected Map<DataMapType<?, ?>, Raw> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                // Keyed by object identity, so two distinct type instances never share a Raw, even
                // if they compare equal.
                Map<DataMapType<?, ?>, Raw> raws = new IdentityHashMap<>();
                for (DataMapType<?, ?> type : TYPES) {
                    raws.put(type, load(manager, type, context));
                }
                return raws;
            }

            @Override
            protected void m_5787_(Map<DataMapType<?, ?>, Raw> prepared, ResourceManager manager, ProfilerFiller profiler) {
                // Publishes the prepared map by a single volatile assignment, and tagsUpdated
                // later reads it as one snapshot.
                pending = prepared;
            }
        });
    }

    /** Reads, conditions-filters and merges every JSON file for {@code type}. */
    private static Raw load(ResourceManager manager, DataMapType<?, ?> type, ICondition.IContext context) {
        Raw raw = new Raw();
        // With the type mymod:fuel on the registry minecraft:item, dir becomes "item" and the path
        // is mymod:data_maps/item/fuel.json. A registry outside "minecraft", such as
        // othermod:gems, gives data_maps/othermod/gems/fuel.json.
        ResourceLocation registryName = type.registryKey().m_135782_();
        String dir = registryName.m_135827_().equals("minecraft")
                ? registryName.m_135815_()
                : registryName.m_135827_() + "/" + registryName.m_135815_();
        ResourceLocation folder = new ResourceLocation(type.id().m_135827_(),
                "data_maps/" + dir + "/" + type.id().m_135815_() + ".json");
        // Each resource found for the one file location is processed in the order returned, and
        // later files merge over earlier ones.
        for (Resource resource : manager.m_213829_(folder)) {
            // Any failure (bad JSON, a non-boolean "replace", a non-string removal) is logged and
            // skips the rest of that file only. Changes the file already made to raw are kept.
            try (Reader reader = resource.m_215508_()) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // A file whose root is not an object is skipped silently.
                if (!parsed.isJsonObject()) {
                    continue;
                }
                JsonObject root = parsed.getAsJsonObject();
                // If the file-level conditions fail, the whole file is ignored, including its
                // "replace".
                if (!CraftingHelper.processConditions(root, "forge:conditions", context)) {
                    continue;
                }
                // "replace": true drops both the values and the removals gathered from earlier
                // files, so only this file and later ones count.
                if (root.has("replace") && root.get("replace").getAsBoolean()) {
                    raw.values.clear();
                    raw.removals.clear();
                }
                if (root.has("values")) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("values").entrySet()) {
                        JsonElement value = entry.getValue();
                        // Only object values that carry "forge:conditions" are checked. A failing
                        // entry is skipped and leaves any earlier value for that key in place.
                        if (value.isJsonObject() && value.getAsJsonObject().has("forge:conditions")
                                && !CraftingHelper.processConditions(value.getAsJsonObject(), "forge:conditions", context)) {
                            continue;
                        }
                        // Removing before putting moves a re-specified key to the end of the
                        // insertion order. A plain put would keep its old position.
                        raw.values.remove(entry.getKey());
                        raw.values.put(entry.getKey(), value);
                    }
                }
                if (root.has("remove")) {
                    JsonElement removal = root.get("remove");
                    // "remove" may be an array of key strings or an object whose keys are the
                    // removals. Any other form is ignored.
                    if (removal.isJsonArray()) {
                        for (JsonElement element : removal.getAsJsonArray()) {
                            raw.removals.add(element.getAsString());
                        }
                    } else if (removal.isJsonObject()) {
                        raw.removals.addAll(removal.getAsJsonObject().keySet());
                    }
                }
            } catch (Exception e) {
                LOGGER.error("[b7_survival] data map {}: cannot read {} from {}", type.id(), folder, resource.m_215506_(), e);
            }
        }
        return raw;
    }

    /** Resolves the staged raw lines once the server registry (and its tags) is ready. */
    private static void tagsUpdated(TagsUpdatedEvent event) {
        // Tag updates with any other cause do not touch the data maps.
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            return;
        }
        // Reads the volatile once, so every type resolves against the same reload's data.
        Map<DataMapType<?, ?>, Raw> staged = pending;
        for (DataMapType<?, ?> type : TYPES) {
            // A type with no staged Raw, such as one registered after the last reload, resolves to
            // an empty map and so loses its previous values.
            resolve(type, staged.getOrDefault(type, new Raw()));
            // The event is posted right after each type resolves. A listener for an early type may
            // therefore still see old values in types that come later.
            MinecraftForge.EVENT_BUS.post(new DataMapsUpdatedEvent(event.getRegistryAccess(),
                    type.registryKey(), DataMapsUpdatedEvent.UpdateCause.SERVER_RELOAD));
        }
    }

    /** Parses one data map's staged entries against its registry and publishes them. */
    private static <R, T> void resolve(DataMapType<R, T> type, Raw raw) {
        // The registry is looked up through BuiltInRegistries, not through the event's
        // RegistryAccess.
        Registry<R> registry = (Registry<R>) BuiltInRegistries.f_257047_.m_6246_(type.registryKey());
        // On a missing registry the type keeps its previous values unchanged.
        if (registry == null) {
            LOGGER.error("[b7_survival] data map {}: registry {} not found", type.id(), type.registryKey().m_135782_());
            return;
        }
        Map<R, T> resolved = new IdentityHashMap<>();
        for (Map.Entry<String, JsonElement> entry : raw.values.entrySet()) {
            JsonElement value = entry.getValue();
            // Unwrap {"value": .., "replace": ..} wrapper objects to the bare value.
            if (value.isJsonObject() && value.getAsJsonObject().has("value")
                    && value.getAsJsonObject().size() <= 3
                    && (value.getAsJsonObject().has("replace")
                    || value.getAsJsonObject().size() == 1
                    || value.getAsJsonObject().has("forge:conditions"))) {
                value = value.getAsJsonObject().get("value");
            }
            // A partial result is still used after its error is logged. Only a total failure makes
            // the value null, and that entry is skipped.
            T parsed = type.codec()
                    .parse(JsonOps.INSTANCE, value)
                    .resultOrPartial(error -> LOGGER.error("[b7_survival] data map {} entry {}: {}", type.id(), entry.getKey(), error))
                    .orElse(null);
            if (parsed == null) {
                continue;
            }
            // For a #tag key, every member of the tag receives the same parsed instance.
            for (R element : elements(registry, entry.getKey())) {
                resolved.put(element, parsed);
            }
        }
        for (String removal : raw.removals) {
            for (R element : elements(registry, removal)) {
                resolved.remove(element);
            }
        }
        // Replaced in one assignment, so readers of values see either the old map or the new one.
        type.values = resolved;
    }

    /** A registry id, or — with a leading {@code #} — every entry of that tag. */
    private static <R> List<R> elements(Registry<R> registry, String key) {
        List<R> result = new ArrayList<>();
        // A key like "#ns:path" lists the tag's members. An id that does not parse yields an empty
        // list with no log.
        if (key.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.m_135820_(key.substring(1));
            if (tag != null) {
                for (Holder<R> holder : registry.m_206058_(TagKey.m_203882_(registry.m_123023_(), tag))) {
                    result.add(holder.m_203334_());
                }
            }
        } else {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            // An id that does not parse, or that m_7804_ rejects, yields nothing, so unknown
            // entries are dropped without a log.
            if (id != null && registry.m_7804_(id)) {
                result.add(registry.m_7745_(id));
            }
        }
        return result;
    }

    // ────────────────────────────── syncing ──────────────────────────────

    private static void datapackSync(OnDatapackSyncEvent event) {
        // Before init there is no payload type to send.
        if (syncType == null) {
            return;
        }
        // A single player means a join, and only that player is sent the data. Otherwise every
        // player in the list is sent every synced type.
        List<ServerPlayer> players = event.getPlayer() != null
                ? List.of(event.getPlayer())
                : event.getPlayerList().m_11314_();
        for (DataMapType<?, ?> type : TYPES) {
            // Types without a network codec are not synced.
            if (type.networkCodec() == null) {
                continue;
            }
            for (ServerPlayer player : players) {
                // One payload goes out per type per player. When the player-side flag is true the
                // payload is marked local and carries no entries.
                PacketDistributor.sendToPlayer(player, SyncPayload.of(type, player.f_8906_.f_9742_.m_129531_()));
            }
        }
    }

    /**
     * Applies a synced payload on the client (local payloads keep the values already
     * present) and posts {@link DataMapsUpdatedEvent}.
     */
    public static void applySync(SyncPayload payload, RegistryAccess registries) {
        // A local payload leaves the values untouched, but the CLIENT_SYNC event is still posted.
        if (!payload.local) {
            applyValues(payload.mapType, payload.data);
        }
        MinecraftForge.EVENT_BUS.post(new DataMapsUpdatedEvent(registries,
                payload.mapType.registryKey(), DataMapsUpdatedEvent.UpdateCause.CLIENT_SYNC));
    }

    private static <R, T> void applyValues(DataMapType<R, T> type, ListTag list) {
        // If the registry is not found here, the current values are kept and nothing is decoded.
        Registry<R> registry = (Registry<R>) BuiltInRegistries.f_257047_.m_6246_(type.registryKey());
        if (registry == null) {
            return;
        }
        Codec<T> codec = type.networkCodec();
        Map<R, T> values = new IdentityHashMap<>();
        for (Tag tag : list) {
            // Assumes compound entries, which read guarantees by asking for a compound list under
            // "e".
            CompoundTag entry = (CompoundTag) tag;
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("k"));
            // Entries with an unknown id, or whose value fails to decode, are dropped without a
            // log.
            if (id != null && registry.m_7804_(id)) {
                codec.parse(NbtOps.f_128958_, entry.m_128423_("v"))
                        .result().ifPresent(value -> values.put(registry.m_7745_(id), value));
            }
        }
        // Replaces the map wholesale, so any element missing from the payload loses its value.
        type.values = values;
    }

    /**
     * Sync payload carrying one data map's values as NBT entries ({@code k} = id,
     * {@code v} = encoded value); empty when {@code local} is set.
     */
    public record SyncPayload(DataMapType<?, ?> mapType, boolean local, ListTag data) implements CustomPacketPayload {
        static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC =
                StreamCodec.of(SyncPayload::write, SyncPayload::read);

        /**
         * For a non-local payload, every value that has an id and encodes is turned into a {k, v}
         * compound. A missing registry or a failed encode drops the affected entries.
         */
        static SyncPayload of(DataMapType<?, ?> type, boolean local) {
            ListTag list = new ListTag();
            if (!local) {
                Registry<Object> registry = (Registry<Object>) BuiltInRegistries.f_257047_.m_6246_(type.registryKey());
                Codec<Object> codec = (Codec<Object>) type.networkCodec();
                for (Map.Entry<?, ?> entry : type.values().entrySet()) {
                    ResourceLocation id = registry == null ? null : registry.m_7981_(entry.getKey());
                    Tag value = id == null ? null : codec.encodeStart(NbtOps.f_128958_, entry.getValue()).result().orElse(null);
                    if (value != null) {
                        CompoundTag entryTag = new CompoundTag();
                        entryTag.m_128359_("k", id.toString());
                        entryTag.m_128365_("v", value);
                        list.add(entryTag);
                    }
                }
            }
            return new SyncPayload(type, local, list);
        }

        private static void write(RegistryFriendlyByteBuf buf, SyncPayload payload) {
            // Wire order is the type id, the local flag, then one compound holding the entry list
            // under "e". read must consume them in the same order.
            buf.m_130085_(payload.mapType.id());
            buf.writeBoolean(payload.local);
            CompoundTag root = new CompoundTag();
            root.m_128365_("e", payload.data);
            buf.m_130079_(root);
        }

        private static SyncPayload read(RegistryFriendlyByteBuf buf) {
            ResourceLocation id = buf.m_130281_();
            // The receiving side must have registered a type with the same id, or decoding fails
            // with a DecoderException.
            DataMapType<?, ?> type = TYPES.stream().filter(t -> t.id().equals(id)).findFirst()
                    .orElseThrow(() -> new DecoderException("unknown data map " + id));
            boolean local = buf.readBoolean();
            CompoundTag root = buf.m_130260_();
            // A null compound becomes an empty list, so a non-local payload without it clears the
            // values when applied.
            return new SyncPayload(type, local, root == null ? new ListTag() : root.m_128437_("e", 10));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            // Returns the shared type set by init, and null if init has not run.
            return syncType;
        }
    }
}
