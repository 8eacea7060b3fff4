/*
 * Holds a station craft job's local progress: its contract key, job id and terms, the units
 * completed, and whether it has been paid and is held. The compact constructor allows only
 * consistent combinations, and each transition method returns a new instance that passes through
 * the same check. write flattens everything into one compound, and read accepts only a compound
 * with exactly those keys and tag types, rebuilding it through the constructor.
 */
package com.ixnovik.survival.station;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Immutable record of a station craft job's local progress, stored as a strict NBT envelope. */
record StationCraftEvidence(
        CharacterCraftContract.Key key,
        UUID jobId,
        CharacterCraftContract.Terms terms,
        int completed,
        boolean paid,
        boolean held
) {
    /**
     * Must list exactly the keys that write() produces; read rejects a compound that has any key
     * missing or any extra key.
     */
    private static final Set<String> KEYS = Set.of(
            "epoch", "sequence", "job", "station", "dimension", "position", "profile",
            "recipe", "units", "inputs", "output", "completed", "paid", "held");

    StationCraftEvidence {
        Objects.requireNonNull(key);
        Objects.requireNonNull(jobId);
        Objects.requireNonNull(terms);
        // Allowed states: completed stays within 0 to units, an unpaid job must be held with
        // nothing completed, and a finished job must be held. For example, with units 3, completed
        // 3 and held false is rejected, as is unpaid with completed 1.
        if (completed < 0 || completed > terms.units() || (!paid && (completed != 0 || !held))
                || completed == terms.units() && !held) {
            throw new IllegalArgumentException("Invalid local craft progress");
        }
    }

    /**
     * Keeps the completed count; marking as paid is still subject to the constructor check.
     */
    StationCraftEvidence paidAndHeld() {
        return new StationCraftEvidence(key, jobId, terms, completed, true, true);
    }

    StationCraftEvidence hold() {
        return new StationCraftEvidence(key, jobId, terms, completed, paid, true);
    }

    /**
     * Releases the hold so a unit can be attempted; it requires payment and at least one unit
     * left.
     */
    StationCraftEvidence ready() {
        if (!paid || completed == terms.units()) throw new IllegalStateException("No remaining paid work");
        return new StationCraftEvidence(key, jobId, terms, completed, true, false);
    }

    /**
     * Counts the next unit before it is confirmed and holds again; with units 3 and completed 1
     * the result is completed 2, held. It requires a released, paid job with work left.
     */
    StationCraftEvidence attemptingUnit() {
        if (!paid || held || completed == terms.units()) throw new IllegalStateException("Not ready");
        return new StationCraftEvidence(key, jobId, terms, completed + 1, true, true);
    }

    /**
     * Jumps the count to units and holds, which puts the record in the finished state used for a
     * refund attempt.
     */
    StationCraftEvidence attemptingRefund() {
        if (!paid || held || completed == terms.units()) throw new IllegalStateException("Not ready");
        return new StationCraftEvidence(key, jobId, terms, terms.units(), true, true);
    }

    CompoundTag write() {
        CompoundTag value = new CompoundTag();
        value.putString("epoch", key.epoch().toString());
        value.putLong("sequence", key.sequence());
        value.putString("job", jobId.toString());
        value.putString("station", terms.stationId().toString());
        value.putString("dimension", terms.dimension());
        value.putLong("position", terms.position());
        value.putInt("profile", terms.profileVersion());
        value.putString("recipe", terms.recipeId());
        value.putInt("units", terms.units());
        value.putString("inputs", terms.inputsDigest());
        value.putString("output", terms.outputDigest());
        value.putInt("completed", completed);
        // Booleans are stored as ints 0 or 1; bool() rejects any other value on read.
        value.putInt("paid", paid ? 1 : 0);
        value.putInt("held", held ? 1 : 0);
        return value;
    }

    static StationCraftEvidence read(Tag value) {
        // Comparing the whole key set rejects both missing and extra entries before any field is
        // parsed.
        if (!(value instanceof CompoundTag tag) || !tag.keySet().equals(KEYS)) {
            throw new IllegalArgumentException("Invalid craft envelope");
        }
        // Values that parse but break the progress rules throw from the constructor, so read never
        // returns an inconsistent record.
        return new StationCraftEvidence(
                new CharacterCraftContract.Key(uuid(tag, "epoch"), number(tag, "sequence")),
                uuid(tag, "job"),
                new CharacterCraftContract.Terms(uuid(tag, "station"), text(tag, "dimension"), number(tag, "position"),
                        integer(tag, "profile"), text(tag, "recipe"), integer(tag, "units"),
                        text(tag, "inputs"), text(tag, "output")),
                integer(tag, "completed"), bool(tag, "paid"), bool(tag, "held"));
    }

    private static UUID uuid(CompoundTag tag, String key) {
        String text = text(tag, key);
        UUID value = UUID.fromString(text);
        // The round trip rejects strings that UUID.fromString accepts but that are not in its own
        // output form, such as uppercase hex digits.
        if (!value.toString().equals(text)) throw new IllegalArgumentException("Noncanonical UUID");
        return value;
    }

    private static String text(CompoundTag tag, String key) {
        // Wrong tag types, for example an IntTag where a string is expected, fail here instead of
        // being converted.
        if (!(tag.get(key) instanceof StringTag value)) throw new IllegalArgumentException("String required");
        return value.value();
    }

    private static int integer(CompoundTag tag, String key) {
        if (!(tag.get(key) instanceof IntTag value)) throw new IllegalArgumentException("Int required");
        return value.value();
    }

    private static long number(CompoundTag tag, String key) {
        if (!(tag.get(key) instanceof LongTag value)) throw new IllegalArgumentException("Long required");
        return value.value();
    }

    private static boolean bool(CompoundTag tag, String key) {
        int value = integer(tag, key);
        if (value != 0 && value != 1) throw new IllegalArgumentException("Boolean required");
        return value == 1;
    }
}
