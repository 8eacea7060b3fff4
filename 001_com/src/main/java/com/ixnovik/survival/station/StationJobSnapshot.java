/*
 * An immutable, NBT-backed record of one station job: owner, creative flag, kind, recipe, result,
 * time, progress and the input stacks of each unit. create encodes these into a schema-1 compound
 * and reads it back through the same validator used for stored data, so every snapshot has passed
 * read. Schema 2 adds a "craft" evidence entry whose terms must agree with digests recomputed from
 * the job. With evidence, updates go through withCraft and refunds depend on payment; without it,
 * completedOne moves on by dropping the first unit. Progress is held apart from raw and merged
 * back by copyRaw.
 */
package com.ixnovik.survival.station;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

final class StationJobSnapshot {
    /**
     * Accepts any serialized form and converts it to an NBT Tag, so read can validate it
     * afterwards.
     */
    static final Codec<Tag> RAW_CODEC = Codec.PASSTHROUGH.xmap(
        dynamic -> dynamic.convert(NbtOps.INSTANCE).getValue(),
        tag -> new Dynamic<>(NbtOps.INSTANCE, tag)
    );
    /**
     * Schema 1 must have exactly these keys; any extra or missing key causes rejection.
     */
    private static final Set<String> KEYS = Set.of(
        "schema", "owner", "creative", "kind", "recipe",
        "result", "time", "progress", "units"
    );
    /**
     * Schema 2 has the schema-1 keys plus "craft".
     */
    private static final Set<String> TRACKED_KEYS = Set.of(
        "schema", "owner", "creative", "kind", "recipe", "result", "time",
        "progress", "units", "craft"
    );

    private final CompoundTag raw;
    /**
     * Kept outside raw because progress(int) shares raw, so raw's "progress" entry can be stale;
     * copyRaw writes the current value back.
     */
    private final int progress;
    private final UUID owner;
    private final StationKind kind;
    private final Identifier recipe;
    private final ItemStack result;
    private final List<List<ItemStack>> units;

    private StationJobSnapshot(
        CompoundTag fields,
        UUID owner,
        StationKind kind,
        Identifier recipe,
        ItemStack result,
        List<List<ItemStack>> units
    ) {
        // The tag and the result are copied, so later changes by the caller do not reach this
        // snapshot.
        this.raw = fields.copy();
        this.progress = readInt(raw, "progress");
        this.owner = owner;
        this.kind = kind;
        this.recipe = recipe;
        this.result = result.copy();
        this.units = units.stream().map(StationStackPlan::copy).toList();
    }

    /**
     * This progress-only copy shares raw, result and units with source. That works because no
     * method changes them in place; every other path copies them first.
     */
    private StationJobSnapshot(StationJobSnapshot source, int progress) {
        this.raw = source.raw;
        this.progress = progress;
        this.owner = source.owner;
        this.kind = source.kind;
        this.recipe = source.recipe;
        this.result = source.result;
        this.units = source.units;
    }

    private CompoundTag copyRaw() {
        CompoundTag tag = raw.copy();
        tag.putInt("progress", progress);
        return tag;
    }

    static Optional<StationJobSnapshot> create(
        UUID owner,
        boolean creative,
        StationKind kind,
        StationRecipes.View view,
        List<List<ItemStack>> units,
        HolderLookup.Provider registries
    ) {
        // Any exception during encoding or validation, for example a stack that does not
        // round-trip, becomes an empty result.
        try {
            CompoundTag tag = new CompoundTag();
            tag.putInt("schema", 1);
            tag.putString("owner", owner.toString());
            tag.putInt("creative", creative ? 1 : 0);
            tag.putString("kind", kind.id());
            tag.putString("recipe", view.id().toString());
            tag.putInt("time", view.time());
            tag.putInt("progress", 0);
            tag.put("result", encode(view.result(), registries));
            ListTag allUnits = new ListTag();
            for (List<ItemStack> unit : units) {
                ListTag encoded = new ListTag();
                for (ItemStack stack : unit) encoded.add(encode(stack, registries));
                allUnits.add(encoded);
            }
            tag.put("units", allUnits);
            // Reading back through read makes new and loaded snapshots pass the same checks.
            return read(tag, registries);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    static Optional<StationJobSnapshot> read(Tag input, HolderLookup.Provider registries) {
        try {
            // A missing or non-int schema makes readInt throw, and the catch turns that into an
            // empty result.
            return input instanceof CompoundTag tag
                && ((readInt(tag, "schema") == 1 && tag.keySet().equals(KEYS))
                    || (readInt(tag, "schema") == 2 && tag.keySet().equals(TRACKED_KEYS)))
                ? readValidated(tag, registries)
                : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<StationJobSnapshot> readValidated(CompoundTag tag, HolderLookup.Provider registries) {
        String rawOwner = readString(tag, "owner");
        UUID owner = UUID.fromString(rawOwner);
        // Rejects non-canonical spellings such as uppercase hex, which fromString accepts but
        // toString emits in lowercase.
        if (!owner.toString().equals(rawOwner)) return Optional.empty();
        int creative = readInt(tag, "creative");
        if (creative != 0 && creative != 1) return Optional.empty();
        // Kinds are matched by their id() strings; an unknown id throws, and read catches it.
        StationKind kind = switch (readString(tag, "kind")) {
            case "forge" -> StationKind.FORGE;
            case "chemistry_bench" -> StationKind.CHEMISTRY;
            case "cement_mixer" -> StationKind.CEMENT_MIXER;
            default -> throw new IllegalArgumentException("unknown station");
        };
        Identifier recipe = Identifier.parse(readString(tag, "recipe"));
        int time = readInt(tag, "time");
        int progress = readInt(tag, "progress");
        // With time 400, progress may run from 0 to 400; a time of 0 or less is rejected.
        if (time <= 0 || progress < 0 || progress > time) return Optional.empty();
        ItemStack result = decode(tag.get("result"), registries);
        // The number of units must pass StationQuantityRules.jobCount.
        if (!(tag.get("units") instanceof ListTag allUnits)
            || !StationQuantityRules.jobCount(allUnits.size())) return Optional.empty();
        List<List<ItemStack>> units = new ArrayList<>();
        for (Tag unitTag : allUnits) {
            // Each unit holds at most 216 stacks; creative jobs carry no inputs
            if (!(unitTag instanceof ListTag encoded)
                || encoded.size() > 216
                || (creative == 1 ? !encoded.isEmpty() : encoded.isEmpty())) return Optional.empty();
            List<ItemStack> unit = new ArrayList<>();
            for (Tag stackTag : encoded) {
                unit.add(decode(stackTag, registries));
            }
            // Each unit is stored as an immutable list.
            units.add(List.copyOf(unit));
        }
        StationJobSnapshot snapshot = new StationJobSnapshot(tag, owner, kind, recipe, result, units);
        // Schema 1 is complete at this point; schema 2 must also carry consistent evidence.
        if (readInt(tag, "schema") != 2) return Optional.of(snapshot);
        // The key-set check guarantees that "craft" is present here.
        StationCraftEvidence evidence = snapshot.craft().orElseThrow();
        var terms = evidence.terms();
        // Tracked jobs must be non-creative and use profile version 1. Their terms must match the
        // unit count, the recipe id and both digests recomputed from this tag. When every unit is
        // completed, progress must be 0.
        if (creative != 0 || terms.profileVersion() != 1
            || terms.units() != units.size() || !terms.recipeId().equals(recipe.toString())
            || !terms.inputsDigest().equals(snapshot.inputDigest())
            || !terms.outputDigest().equals(snapshot.outputDigest())
            || evidence.completed() == units.size() && progress != 0) return Optional.empty();
        return Optional.of(snapshot);
    }

    private static int readInt(CompoundTag tag, String key) {
        // Only an IntTag is accepted; other numeric tag types, such as a byte tag, are rejected.
        if (tag.get(key) instanceof IntTag value) return value.value();
        throw new IllegalArgumentException("integer required");
    }

    private static String readString(CompoundTag tag, String key) {
        if (tag.get(key) instanceof StringTag value) return value.value();
        throw new IllegalArgumentException("string required");
    }

    private static ItemStack decode(Tag tag, HolderLookup.Provider registries) {
        // Checks the shape before the codec runs: "id" must be a string and "count", if present, a
        // positive int.
        if (!(tag instanceof CompoundTag stack) || !(stack.get("id") instanceof StringTag)
            || (stack.contains("count")
                && (!(stack.get("count") instanceof IntTag count) || count.value() <= 0))) {
            throw new IllegalArgumentException("invalid stack shape");
        }
        ItemStack value = ItemStack.CODEC.parse(
            RegistryOps.create(NbtOps.INSTANCE, registries),
            tag
        ).result().orElseThrow();
        // Rejects codec results that come out as empty stacks.
        if (value.isEmpty() || value.getCount() <= 0) throw new IllegalArgumentException("empty stack");
        return value;
    }

    private static Tag encode(ItemStack stack, HolderLookup.Provider registries) {
        Tag tag = ItemStack.CODEC.encodeStart(
            RegistryOps.create(NbtOps.INSTANCE, registries),
            stack
        ).result().orElseThrow();
        // The encoded form is decoded again and must match the original's item and components, so
        // a stack that changes through encoding makes create fail.
        if (!ItemStack.matches(stack, decode(tag, registries))) {
            throw new IllegalArgumentException("stack does not roundtrip");
        }
        return tag;
    }

    /**
     * Returns a fresh copy that holds the current progress, so callers cannot change the shared
     * raw tag.
     */
    Tag raw() {
        return copyRaw();
    }

    UUID owner() {
        return owner;
    }

    StationKind kind() {
        return kind;
    }

    Identifier recipe() {
        return recipe;
    }

    ItemStack result() {
        return result.copy();
    }

    int time() {
        return readInt(raw, "time");
    }

    int progress() {
        return progress;
    }

    /**
     * Without evidence this is the full unit count; with evidence it is the unit count minus the
     * completed units.
     */
    int remaining() {
        return units.size() - craft().map(StationCraftEvidence::completed).orElse(0);
    }

    Optional<StationCraftEvidence> craft() {
        return readInt(raw, "schema") == 2
            ? Optional.of(StationCraftEvidence.read(raw.get("craft")))
            : Optional.empty();
    }

    /**
     * Digests owner, creative, kind, recipe, time and units through StationCraftDigest.of, so
     * progress changes and the evidence itself do not change it.
     */
    String inputDigest() {
        CompoundTag terms = raw.copy();
        terms.remove("schema");
        terms.remove("craft");
        terms.remove("progress");
        terms.remove("result");
        return StationCraftDigest.of(terms);
    }

    String outputDigest() {
        // Covers only the encoded result.
        return StationCraftDigest.of(raw.get("result"));
    }

    StationJobSnapshot withCraft(StationCraftEvidence evidence) {
        var terms = evidence.terms();
        // The evidence must describe this exact job, and a creative job can never carry it.
        if (readInt(raw, "creative") != 0 || terms.units() != units.size()
            || !terms.recipeId().equals(recipe.toString())
            || !terms.inputsDigest().equals(inputDigest())
            || !terms.outputDigest().equals(outputDigest())) {
            throw new IllegalArgumentException("Changed craft terms");
        }
        CompoundTag tag = copyRaw();
        tag.putInt("schema", 2);
        tag.put("craft", evidence.write());
        // Progress resets only when the completed count changes. Moving from 0 to 1 completed
        // starts the next unit at 0; the same count keeps the current progress.
        if (evidence.completed() != craft().map(StationCraftEvidence::completed).orElse(0)) {
            tag.putInt("progress", 0);
        }
        return new StationJobSnapshot(tag, owner, kind, recipe, result, units);
    }

    List<ItemStack> refund() {
        Optional<StationCraftEvidence> evidence = craft();
        // Evidence that is not paid refunds nothing. Otherwise copies of all units not yet
        // completed are returned; for example, 3 units with 1 completed refund the stacks of the
        // last 2.
        if (evidence.isPresent() && !evidence.orElseThrow().paid()) return List.of();
        return units.stream()
            .skip(evidence.map(StationCraftEvidence::completed).orElse(0))
            .flatMap(List::stream)
            .map(ItemStack::copy)
            .toList();
    }

    StationJobSnapshot progress(int value) {
        // Progress can only move forward, and never past time.
        if (value < progress() || value > time()) {
            throw new IllegalArgumentException("invalid progress");
        }
        return new StationJobSnapshot(this, value);
    }

    StationJobSnapshot completedOne() {
        // Tracked jobs must advance through withCraft instead.
        if (craft().isPresent()) {
            throw new IllegalStateException("Tracked output requires owner confirmation");
        }
        // The current unit must be finished and at least one more must follow: 3 units at progress
        // == time become 2 units at progress 0, while the last unit throws.
        if (progress() != time() || remaining() <= 1) {
            throw new IllegalStateException("not a continuing completed job");
        }
        CompoundTag tag = raw.copy();
        tag.putInt("progress", 0);
        ((ListTag) tag.get("units")).remove(0);
        return new StationJobSnapshot(tag, owner, kind, recipe, result, units.subList(1, units.size()));
    }
}
