/*
 * Wraps a player's backpack attachment as one of four kinds: missing, server-validated contents
 * with their encoded tag, client copies decoded from the network, or quarantined tags with no
 * usable contents. Server contents only come from owned, which accepts data only if it survives an
 * encode and decode round trip. replaceExact and installDeathRecovery compare the installed
 * instance by identity against a Snapshot, mark the player in WRITING, write, and read back to
 * confirm. When a write cannot be confirmed, hold registers a journal lock with BackpackLifecycle
 * and installs it, so the before, planned and observed tags persist; Snapshot is the read handle
 * other classes use, revalidated on each access.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.recovery.DeathRecoveryData;
import com.ixnovik.survival.registry.ModAttachments;
import com.mojang.serialization.MapCodec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;
import de.calsator.neofab.neoforge.attachment.IAttachmentSerializer;

import org.jspecify.annotations.Nullable;

/**
 * Holds either validated backpack contents or a quarantine lock preserving an unusable payload,
 * stored as a player data attachment.
 */
public final class BackpackStorage {

    /**
     * SERVER carries data and raw, CLIENT only data, QUARANTINED only raw, and MISSING neither.
     */
    private enum Kind { MISSING, SERVER, CLIENT, QUARANTINED }

    /**
     * Shared instance returned when the attachment is absent; the serializer never saves it.
     */
    private static final BackpackStorage MISSING = new BackpackStorage(Kind.MISSING, null, null);

    /** Players whose backpack attachment is currently being written. */
    private static final Set<ServerPlayer> WRITING = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Kind kind;
    private final @Nullable BackpackContentsData data;
    /**
     * Always a private copy, and raw(...) returns copies, so no caller holds a reference to a
     * stored tag.
     */
    private final @Nullable CompoundTag raw;

    public static final IAttachmentSerializer<BackpackStorage> SERIALIZER =
            new IAttachmentSerializer<>() {
                @Override
                public BackpackStorage read(IAttachmentHolder holder, ValueInput input) {
                    try {
                        return input.read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC))
                                .map(tag -> fromPersisted(tag, input.lookup()))
                                .orElseGet(() -> locked("unreadable_outer", null));
                    } catch (RuntimeException failure) {
                        return locked("unreadable_outer", null);
                    }
                }

                @Override
                public boolean write(BackpackStorage value, ValueOutput output) {
                    // Returning false stores nothing for a missing backpack.
                    if (value.kind == Kind.MISSING) {
                        return false;
                    }
                    // Client-side projections carry no raw payload and are saved as a lock instead.
                    if (value.raw == null) {
                        value = locked("client_projection_save", null);
                    }
                    output.store(value.raw.copy());
                    return true;
                }
            };

    /**
     * Wire format: version byte 1, then kind 1 with owner, revision and the stacks for server or
     * client contents, or kind 0 for anything else.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BackpackStorage> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BackpackStorage value) {
                    buffer.writeByte(1);
                    // Quarantined storage is sent as kind 0, which the client decodes as a
                    // server_unavailable lock without receiving the quarantined tag.
                    boolean physical = value.data != null
                            && (value.kind == Kind.SERVER || value.kind == Kind.CLIENT);
                    buffer.writeByte(physical ? 1 : 0);
                    if (physical) {
                        buffer.writeUUID(value.data.owner());
                        buffer.writeLong(value.data.revision());
                        // Writes as many stacks as data holds, while decode reads exactly
                        // eighteen, so the two sides agree only when the list has eighteen
                        // entries.
                        for (ItemStack stack : value.data.items()) {
                            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
                        }
                    }
                }

                @Override
                public BackpackStorage decode(RegistryFriendlyByteBuf buffer) {
                    if (buffer.readUnsignedByte() != 1) {
                        throw new DecoderException("backpack wire version");
                    }
                    int kind = buffer.readUnsignedByte();
                    if (kind == 0) {
                        return locked("server_unavailable", null);
                    }
                    if (kind != 1) {
                        throw new DecoderException("backpack wire kind");
                    }
                    UUID owner = buffer.readUUID();
                    long revision = buffer.readLong();
                    // Negative revisions are refused; the result is CLIENT kind with no raw tag,
                    // so authoritative never accepts it.
                    if (revision < 0) {
                        throw new DecoderException("backpack revision");
                    }
                    ArrayList<ItemStack> items = new ArrayList<>(18);
                    for (int index = 0; index < 18; index++) {
                        items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                    }
                    return new BackpackStorage(Kind.CLIENT,
                            new BackpackContentsData(owner, revision, items), null);
                }
            };

    private BackpackStorage(Kind kind, @Nullable BackpackContentsData data,
            @Nullable CompoundTag raw) {
        this.kind = kind;
        this.data = data;
        this.raw = raw == null ? null : raw.copy();
    }

    public static BackpackStorage missing() {
        return MISSING;
    }

    /** Encodes the contents and accepts them only if decoding yields the same contents. */
    static BackpackStorage owned(BackpackContentsData data, HolderLookup.Provider registries) {
        // Compared by equals after decoding, so a stack whose data changes through the codec
        // rejects the whole storage.
        CompoundTag raw = BackpackContentsCodec.encode(data, registries);
        if (!data.equals(BackpackContentsCodec.decode(raw, registries))) {
            throw new IllegalArgumentException("backpack roundtrip changed contents");
        }
        return new BackpackStorage(Kind.SERVER, data, raw);
    }

    public static BackpackStorage fromPersisted(Tag tag, HolderLookup.Provider registries) {
        // A compound that fails decoding or the round trip keeps its exact tag as QUARANTINED,
        // without the lock marker; a non-compound is wrapped in a lock under preserved.
        if (tag instanceof CompoundTag raw) {
            try {
                return owned(BackpackContentsCodec.decode(raw, registries), registries);
            } catch (RuntimeException failure) {
                return new BackpackStorage(Kind.QUARANTINED, null, raw);
            }
        }
        return locked("invalid_outer_type", tag);
    }

    /** Builds a quarantine lock that preserves the given payload but has no usable contents. */
    static BackpackStorage locked(String reason, @Nullable Tag preserved) {
        CompoundTag raw = new CompoundTag();
        raw.putInt("_dtc_backpack_lock", 1);
        raw.putString("reason", reason);
        if (preserved != null) {
            raw.put("preserved", preserved.copy());
        }
        // The recovery flag is set for reasons starting with death_ and kept when the preserved
        // compound already carries it, so wrapping a death journal in another lock stays flagged.
        if (reason.startsWith("death_") || preserved instanceof CompoundTag existing
                && recoveryRisk(existing)) {
            raw.putBoolean("_dtc_recovery_hold", true);
        }
        return new BackpackStorage(Kind.QUARANTINED, null, raw);
    }

    /** Builds a lock recording the state before, the planned state and extra context of a failed write. */
    static BackpackStorage journal(String reason, BackpackStorage original,
            BackpackStorage planned, @Nullable CompoundTag context) {
        CompoundTag raw = new CompoundTag();
        if (original.raw != null) {
            raw.put("before", original.raw.copy());
        }
        if (planned.raw != null) {
            raw.put("planned", planned.raw.copy());
        }
        if (context != null) {
            raw.put("context", context.copy());
        }
        // The journal is itself a lock whose preserved tag holds before, planned and context; it
        // is also flagged if original or planned was flagged, e.g. a write planned over a death_
        // lock.
        BackpackStorage result = locked(reason, raw);
        if (recoveryRisk(original) || recoveryRisk(planned)) {
            result.raw.putBoolean("_dtc_recovery_hold", true);
        }
        return result;
    }

    static boolean recoveryRisk(BackpackStorage storage) {
        return storage.raw != null && recoveryRisk(storage.raw);
    }

    private static boolean recoveryRisk(CompoundTag raw) {
        // With an empty default, a tag without reason counts only through its flag.
        return raw.getBooleanOr("_dtc_recovery_hold", false)
                || raw.getStringOr("reason", "").startsWith("death_");
    }

    /**
     * Returns the attachment instance as stored, which lets callers detect any replacement by
     * identity.
     */
    static BackpackStorage peek(Player player) {
        return player.hasData(ModAttachments.BACKPACK_CONTENTS.get())
                ? player.getData(ModAttachments.BACKPACK_CONTENTS.get()) : MISSING;
    }

    static boolean managed(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Server thread, not removed, and still the same object the player list holds for this
        // UUID; any other entity with the same UUID fails the last test.
        return server.isSameThread() && !player.isRemoved()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    static boolean beginWrite(ServerPlayer player) {
        // add returns false when the player is already present, so a second concurrent write for
        // the same player is refused.
        return WRITING.add(player);
    }

    static void endWrite(ServerPlayer player) {
        WRITING.remove(player);
    }

    static boolean writing(ServerPlayer player) {
        return WRITING.contains(player);
    }

    static boolean authoritative(Player player, BackpackStorage value) {
        return value.kind == Kind.SERVER && value.data != null
                && value.data.owner().equals(player.getUUID());
    }

    static @Nullable BackpackContentsData data(BackpackStorage value) {
        return value.data;
    }

    static boolean isMissing(BackpackStorage value) {
        return value.kind == Kind.MISSING;
    }

    static @Nullable CompoundTag raw(BackpackStorage value) {
        return value.raw == null ? null : value.raw.copy();
    }

    public static Snapshot read(Player player) {
        return new Snapshot(player, peek(player));
    }

    public static boolean prepare(ServerPlayer player) {
        return BackpackLifecycle.prepare(player);
    }

    public static boolean hasLegacyContents(Player player) {
        return BackpackLifecycle.hasLegacyContents(player);
    }

    /** Replaces the contents only if the snapshot is still the installed state; an unconfirmed write is held. */
    public static boolean replaceExact(ServerPlayer player, Snapshot expected,
            List<ItemStack> items) {
        // Refuses without writing unless the snapshot belongs to this player and is usable, the
        // installed instance is still the snapshot's, and no write is marked; beginWrite is tested
        // last so every later path reaches endWrite.
        if (expected.player != player || !expected.usable() || !player.isAlive()
                || player.isSpectator() || !managed(player)
                || peek(player) != expected.storage || !beginWrite(player)) {
            return false;
        }
        BackpackStorage next;
        try {
            // Encoded before the final checks, so a rejected round trip returns false with nothing
            // written.
            next = owned(expected.storage.data.next(items), player.registryAccess());
        } catch (RuntimeException encodeRejected) {
            endWrite(player);
            return false;
        }
        try {
            // Rechecked after encoding, immediately before the write.
            if (!managed(player) || peek(player) != expected.storage || BackpackLifecycle.blocked(player)
                    || !player.isAlive()|| player.isSpectator()) {
                return false;
            }
            player.setData(ModAttachments.BACKPACK_CONTENTS.get(), next);
            // Read-back identity confirms the write; a throw from setData or from this check both
            // lead to the journal.
            if (!managed(player) || peek(player) != next) {
                throw new IllegalStateException("backpack installation not confirmed");
            }
            return true;
        } catch (RuntimeException installFailed) {
            // The journal keeps the snapshot's storage as before, the encoded next as planned and
            // the now-installed tag as observed; the original exception is rethrown after hold.
            BackpackStorage observed = peek(player);
            CompoundTag raw = new CompoundTag();
            if (observed.raw != null) {
                raw.put("observed", observed.raw.copy());
            }
            hold(player,
                    journal("unconfirmed_write", expected.storage, next, raw), installFailed);
            throw installFailed;
        } finally {
            endWrite(player);
        }
    }

    public static boolean rollbackExact(ServerPlayer player, Snapshot staged,
            Snapshot previous) {
        // Writes the items of previous over the state of staged, so it succeeds only while staged
        // is still installed; previous need not be current.
        return previous.player == player && previous.storage.data != null
                && previous.storage.data.owner().equals(player.getUUID())
                && replaceExact(player, staged, previous.storage.data.items());
    }

    /** Holds the given items and locks the backpack with a journal of the ambiguous transfer. */
    public static void quarantineTransfer(ServerPlayer player, Snapshot expected,
            List<ItemStack> items, String reason) {
        // Unlike the other writers, a wrong player or thread throws rather than returning false.
        if (expected.player != player || !player.level().getServer().isSameThread()) {
            throw new IllegalArgumentException("wrong backpack transfer owner/thread");
        }
        // The items go to BackpackLifecycle before any encoding that could fail.
        BackpackLifecycle.holdItems(player, items);
        BackpackStorage observed = peek(player);
        IllegalStateException terminal =
                new IllegalStateException("ambiguous backpack transfer");
        BackpackStorage planned;
        try {
            if (expected.storage.data == null) {
                throw new IllegalStateException("missing transfer basis");
            }
            planned = owned(expected.storage.data.next(items), player.registryAccess());
        } catch (RuntimeException encodeRejected) {
            // When the planned contents cannot be encoded, a lock takes the planned place and the
            // encode failure is attached to the terminal exception.
            terminal.addSuppressed(encodeRejected);
            planned = locked("planned_encoding_failed", null);
        }
        CompoundTag raw = new CompoundTag();
        // The caller's reason is cut to 128 characters; null becomes unspecified.
        raw.putString("caller_reason", reason == null ? "unspecified"
                : reason.substring(0, Math.min(reason.length(), 128)));
        if (observed.raw != null) {
            raw.put("observed", observed.raw.copy());
        }
        // No identity check or beginWrite here: the journal replaces whatever is installed.
        hold(player, journal("transfer_uncertain", expected.storage, planned, raw), terminal);
        if (terminal.getSuppressed().length > 0) {
            throw terminal;
        }
    }

    public static boolean recoveryHeld(ServerPlayer player) {
        return BackpackLifecycle.recoveryHeld(player);
    }

    /**
     * Empties the backpack and installs the planned death recovery data, passing through a journal
     * lock so that an interrupted sequence stays recoverable.
     */
    public static boolean installDeathRecovery(ServerPlayer player, Snapshot expected,
            DeathRecoveryData recoveryExpected, DeathRecoveryData recoveryPlanned) {
        // DEATH_RECOVERY is compared by identity to recoveryExpected, like the backpack, so a
        // changed recovery value refuses the install.
        if (expected.player != player || !expected.usable() || !managed(player)
                || player.getData(ModAttachments.DEATH_RECOVERY.get()) != recoveryExpected
                || !beginWrite(player)) {
            return false;
        }
        BackpackStorage cleared;
        CompoundTag raw;
        try {
            // The cleared backpack and both recovery values are encoded up front; any encode
            // failure returns false with nothing written.
            cleared = owned(expected.storage.data.next(BackpackContentsData.emptyItems()),
                    player.registryAccess());
            RegistryOps<Tag> ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            raw = new CompoundTag();
            raw.put("recovery_before", DeathRecoveryData.CODEC.codec()
                    .encodeStart(ops, recoveryExpected).result().orElseThrow());
            raw.put("recovery_planned", DeathRecoveryData.CODEC.codec()
                    .encodeStart(ops, recoveryPlanned).result().orElseThrow());
        } catch (RuntimeException encodeRejected) {
            endWrite(player);
            return false;
        }
        // This journal is flagged for recovery because its reason starts with death_.
        BackpackStorage prepared = journal("death_transfer_incomplete", expected.storage, cleared, raw);
        try {
            if (!managed(player) || peek(player) != expected.storage
                    || player.getData(ModAttachments.DEATH_RECOVERY.get()) != recoveryExpected) {
                return false;
            }
            // Three writes in order: the journal lock, the planned recovery data, then the cleared
            // backpack, each read back. A failure after the first write leaves the journal, with
            // before, cleared and both recovery values, installed through hold.
            player.setData(ModAttachments.BACKPACK_CONTENTS.get(), prepared);
            if (!managed(player) || peek(player) != prepared
                    || player.getData(ModAttachments.DEATH_RECOVERY.get()) != recoveryExpected) {
                throw new IllegalStateException("death transfer preparation not confirmed");
            }
            player.setData(ModAttachments.DEATH_RECOVERY.get(), recoveryPlanned);
            if (!managed(player) || peek(player) != prepared
                    || player.getData(ModAttachments.DEATH_RECOVERY.get()) != recoveryPlanned) {
                throw new IllegalStateException("death journal installation not confirmed");
            }
            player.setData(ModAttachments.BACKPACK_CONTENTS.get(), cleared);
            if (!managed(player) || peek(player) != cleared
                    || player.getData(ModAttachments.DEATH_RECOVERY.get()) != recoveryPlanned) {
                throw new IllegalStateException("death backpack clearing not confirmed");
            }
            return true;
        } catch (RuntimeException failure) {
            // hold reinstalls the prepared journal even if cleared was already written.
            hold(player, prepared, failure);
            throw failure;
        } finally {
            endWrite(player);
        }
    }

    static void hold(ServerPlayer player, BackpackStorage recovery, RuntimeException uncertainty) {
        // The lock is registered with BackpackLifecycle before the attachment write; a write
        // failure is added to uncertainty as suppressed unless it is that same exception, and is
        // not thrown.
        BackpackLifecycle.hold(player, recovery);
        try {
            player.setData(ModAttachments.BACKPACK_CONTENTS.get(), recovery);
        } catch (RuntimeException failure) {
            if (failure != uncertainty) {
                uncertainty.addSuppressed(failure);
            }
        }
    }

    /** The backpack state of a player as read at one moment. */
    public static final class Snapshot {
        private final Player player;
        private final BackpackStorage storage;

        private Snapshot(Player player, BackpackStorage storage) {
            this.player = player;
            this.storage = storage;
        }

        public boolean usable() {
            // Rechecked on every access: data present and owned by this player, still the
            // installed instance; on the client only CLIENT kind counts, on the server the storage
            // must be authoritative, the player managed, not in WRITING and not blocked.
            if (storage.data == null || !storage.data.owner().equals(player.getUUID())
                    || peek(player) != storage) {
                return false;
            }
            // Because of the WRITING test, every snapshot of a player reads as unusable between
            // beginWrite and endWrite.
            return player.level().isClientSide() ? storage.kind == Kind.CLIENT
                    : player instanceof ServerPlayer server && authoritative(player, storage)
                            && managed(server) && !writing(server)
                    && !BackpackLifecycle.blocked(server);
        }

        public long revision() {
            // -1 marks a snapshot without data.
            return storage.data == null ? -1L : storage.data.revision();
        }

        public ItemStack item(int slot) {
            // Throws rather than returning stacks from a snapshot that is no longer usable.
            if (!usable()) {
                throw new IllegalStateException("backpack unavailable");
            }
            return storage.data.item(slot);
        }

        public List<ItemStack> items() {
            if (!usable()) {
                throw new IllegalStateException("backpack unavailable");
            }
            return storage.data.items();
        }

        public boolean contentMatches(List<ItemStack> candidate) {
            return usable() && storage.data.contentMatches(candidate);
        }

        public boolean sameState(Snapshot other) {
            // Requires the same player and the same storage instance, both still usable; equal
            // contents in different instances do not count.
            return other != null && player == other.player && storage == other.storage
                    && usable() && other.usable();
        }
    }
}
