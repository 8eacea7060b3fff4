/*
 * Keeps a persistent, server-wide index of placed recovery backpacks, keyed by identity id and
 * grouped by owner. It lives in the overworld's saved data, so one instance serves every
 * dimension. register adds or confirms an entry, open marks it opened once for its owner, and
 * remove deletes it. Each first checks the caller's expected entry against the stored one by id,
 * owner and position, and every change marks the data dirty so it is saved.
 */
package com.ixnovik.survival.recovery;

import com.ixnovik.survival.DtcSurvivalMod;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-SavedData-Index für Positionen und Owner aller materialisierten Ablagekisten. */
public final class RecoveryMarkerLedger extends SavedData {
    /**
     * Saved as a list sorted by id; loading goes through the list constructor, which rejects
     * duplicate ids.
     */
    public static final Codec<RecoveryMarkerLedger> CODEC = Entry.CODEC.listOf().xmap(
            RecoveryMarkerLedger::new, RecoveryMarkerLedger::entries);
    public static final SavedDataType<RecoveryMarkerLedger> TYPE = new SavedDataType<>(
            DtcSurvivalMod.id("recovery_navigation"),
            RecoveryMarkerLedger::new,
            CODEC,
            null);
    /**
     * Both maps change only together, through put and remove, so byOwner holds the same entries
     * grouped by owner.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    private final Map<UUID, Map<UUID, Entry>> byOwner = new HashMap<>();

    public RecoveryMarkerLedger() {
    }

    public RecoveryMarkerLedger(List<Entry> loaded) {
        for (Entry entry : loaded) {
            if (this.entries.containsKey(entry.identity().id())) throw new IllegalArgumentException("duplicate recovery identity");
            put(entry);
        }
    }

    public static RecoveryMarkerLedger get(MinecraftServer server) {
        // Access is confined to the server thread, since the maps are plain HashMaps.
        if (!server.isSameThread()) throw new IllegalStateException("recovery index requires server thread");
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private void put(Entry entry) {
        this.entries.put(entry.identity().id(), entry);
        // put overwrites by id in both maps, which register and open rely on to replace an entry
        // with its updated copy.
        this.byOwner.computeIfAbsent(entry.identity().owner(), ignored -> new HashMap<>())
                .put(entry.identity().id(), entry);
    }

    private List<Entry> entries() {
        return this.entries.values().stream()
                .sorted(Comparator.comparing(entry -> entry.identity().id()))
                .toList();
    }

    public List<Entry> unopened(UUID owner) {
        // An unknown owner gets an empty list; order follows HashMap iteration and is not fixed.
        return this.byOwner.getOrDefault(owner, Map.of()).values().stream()
                .filter(entry -> !entry.identity().opened())
                .toList();
    }

    /** Registriert ein neues Ziel oder bestätigt exakt ein bereits vorhandenes Committed-Ziel. */
    public Entry register(Entry expected) {
        Entry current = this.entries.get(expected.identity().id());
        // null means a different bag already holds this id. A stored entry that is already opened
        // wins, so registering again never clears the opened state: stored opened plus expected
        // unopened for the same bag returns the stored entry without a write.
        if (current != null && !current.sameBag(expected)) return null;
        Entry result = current != null && current.identity().opened() ? current : expected;
        // Writes and marks dirty only on a real change; a null current never equals result, so a
        // new entry is always stored.
        if (!result.equals(current)) {
            put(result);
            setDirty();
        }
        return result;
    }

    public boolean open(Entry expected, UUID opener) {
        Entry current = this.entries.get(expected.identity().id());
        // Fails for an unknown or mismatched entry, an entry already opened, or an opener who is
        // not the owner, so each entry opens at most once.
        if (current == null || !current.sameBag(expected) || current.identity().opened()
                || !current.identity().owner().equals(opener)) return false;
        put(current.afterOpen());
        setDirty();
        return true;
    }

    public boolean remove(Entry expected) {
        Entry current = this.entries.get(expected.identity().id());
        if (current == null || !current.sameBag(expected)) return false;
        this.entries.remove(current.identity().id());
        Map<UUID, Entry> owned = this.byOwner.get(current.identity().owner());
        owned.remove(current.identity().id());
        // Empty owner buckets are removed, so byOwner never keeps owners without entries.
        if (owned.isEmpty()) this.byOwner.remove(current.identity().owner());
        setDirty();
        return true;
    }

    public record Entry(RecoveryMarkerIdentity identity, GlobalPos position) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        RecoveryMarkerIdentity.CODEC.fieldOf("identity").forGetter(Entry::identity),
                        GlobalPos.CODEC.fieldOf("position").forGetter(Entry::position))
                        .apply(instance, Entry::new));

        public Entry {
            Objects.requireNonNull(identity);
            Objects.requireNonNull(position);
        }

        public Entry afterOpen() {
            return new Entry(this.identity.afterOpen(), this.position);
        }

        /**
         * Compares id, owner and position but not the opened state, so an opened entry still
         * matches its unopened original.
         */
        boolean sameBag(Entry other) {
            return this.identity.id().equals(other.identity.id())
                    && this.identity.owner().equals(other.identity.owner())
                    && this.position.equals(other.position);
        }
    }
}
