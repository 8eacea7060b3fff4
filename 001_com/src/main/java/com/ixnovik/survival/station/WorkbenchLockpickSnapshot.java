/*
 * Freezes the terms of a workbench lockpick job into an NBT compound and checks that compound
 * strictly on every read. create encodes the owner, the quoted skill ranks, the timing, the
 * starting knowledge points and the paid stack pairs, then passes the tag through read, so a new
 * snapshot must pass the same checks as a loaded one. Instances never change: progress and
 * withCraft copy the raw tag, change one field and build a new snapshot. Digests of the inputs and
 * the result tie any attached craft evidence to these frozen terms, and refund hands back the
 * stacks of units not yet completed.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModItems;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

final class WorkbenchLockpickSnapshot {
    /**
     * The exact key set a valid tag must have. "craft" is the only optional extra key, so any
     * missing or unknown key causes the tag to be rejected.
     */
    private static final Set<String> KEYS = Set.of("schema", "owner", "recipe", "time", "progress", "quote", "knowledge_generation", "knowledge_points", "result", "units");
    private final CompoundTag raw;
    private final UUID owner;
    private final ItemStack result;
    private final List<List<ItemStack>> units;
    private final CharacterSkillRanks.Snapshot ranks;
    private final Optional<StationCraftEvidence> craft;

    /**
     * Copies the tag and the result stack so that later changes by the caller do not reach this
     * snapshot.
     */
    private WorkbenchLockpickSnapshot(CompoundTag raw, UUID owner, ItemStack result, List<List<ItemStack>> units, CharacterSkillRanks.Snapshot ranks, Optional<StationCraftEvidence> craft) {
        this.raw = raw.copy();
        this.owner = owner;
        this.result = result.copy();
        this.ranks = ranks;
        this.craft = craft;
        this.units = units.stream().map(StationStackPlan::copy).toList();
    }

    /**
     * Any RuntimeException while encoding becomes an empty Optional, for example a stack that
     * changes in the stackTag round trip. Progress always starts at 0.
     */
    static Optional<WorkbenchLockpickSnapshot> create(UUID owner, StationWorkshopAccess.Quote quote, long generation, int starting, ItemStack result, List<List<ItemStack>> units, HolderLookup.Provider registries) {
        try {
            CompoundTag raw = new CompoundTag();
            raw.putInt("schema", 1);
            raw.putString("owner", owner.toString());
            raw.putString("recipe", WorkbenchLockpickRules.ID.toString());
            raw.putInt("time", quote.ticks());
            raw.putInt("progress", 0);
            raw.putLong("knowledge_generation", generation);
            raw.putInt("knowledge_points", starting);
            raw.put("quote", quoteTag(quote.ranks()));
            raw.put("result", stackTag(result, registries));
            ListTag all = new ListTag();
            for (var unit : units) {
                ListTag copy = new ListTag();
                for (var stack : unit) copy.add(stackTag(stack, registries));
                all.add(copy);
            }
            raw.put("units", all);
            // Building through read rather than the constructor means a starting value outside
            // 12..100, or a time that disagrees with the quote, also gives an empty result here.
            return read(raw, registries);
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    static Optional<WorkbenchLockpickSnapshot> read(Tag input, HolderLookup.Provider registries) {
        try {
            if (!(input instanceof CompoundTag tag) || integer(tag, "schema") != 1) return Optional.empty();
            var keys = new HashSet<>(KEYS);
            // The optional "craft" key joins the expected set only when present, so the equality
            // check below accepts exactly KEYS or KEYS plus "craft".
            if (tag.contains("craft")) keys.add("craft");
            if (!tag.keySet().equals(keys) || !text(tag, "recipe").equals(WorkbenchLockpickRules.ID.toString())) return Optional.empty();
            UUID owner = uuid(tag, "owner");
            CharacterSkillRanks.Snapshot quote = quote(tag.get("quote"));
            int time = integer(tag, "time"), progress = integer(tag, "progress"), starting = integer(tag, "knowledge_points");
            // Time is not trusted as stored. It must equal the value lockpickTicks recomputes from
            // the frozen quote. Progress must lie in 0..time, and the knowledge generation must
            // not be negative.
            if (number(tag, "knowledge_generation") < 0 || starting < 12 || starting > 100 || progress < 0 || progress > time || time != StationWorkshopTiming.lockpickTicks(WorkbenchLockpickRules.ID.toString(), 120, Optional.of(quote))) return Optional.empty();
            ItemStack result = stack(tag.get("result"), registries, false);
            // ItemStack.matches compares count and components as well, so only a single plain
            // lockpick passes.
            if (!ItemStack.matches(result, new ItemStack(ModItems.LOCKPICK.get()))) return Optional.empty();
            if (!(tag.get("units") instanceof ListTag list) || !StationQuantityRules.jobCount(list.size())) return Optional.empty();
            var units = new ArrayList<List<ItemStack>>();
            for (Tag unitTag : list) {
                // Each unit must be exactly two stacks. stack is called with empty=false, so
                // neither stack may be an empty compound.
                if (!(unitTag instanceof ListTag pair) || pair.size() != 2) return Optional.empty();
                var unit = List.of(stack(pair.get(0), registries, false), stack(pair.get(1), registries, false));
                if (!WorkbenchLockpickRules.paymentUnit(unit)) return Optional.empty();
                units.add(unit);
            }
            Optional<StationCraftEvidence> craft = tag.contains("craft") ? Optional.of(StationCraftEvidence.read(tag.get("craft"))) : Optional.empty();
            // The snapshot is built before the craft check because the digests compared below are
            // computed from its raw tag.
            WorkbenchLockpickSnapshot snapshot = new WorkbenchLockpickSnapshot(tag, owner, result, units, quote, craft);
            if (craft.isPresent()) {
                var evidence = craft.orElseThrow();
                // The evidence must carry profile version 1, the same unit count, recipe and
                // digests. If every unit is completed, progress must also be back at 0.
                if (evidence.terms().profileVersion() != 1 || evidence.terms().units() != units.size() || !evidence.terms().recipeId().equals(WorkbenchLockpickRules.ID.toString()) || !evidence.terms().inputsDigest().equals(snapshot.inputDigest()) || !evidence.terms().outputDigest().equals(snapshot.outputDigest()) || (evidence.completed() == units.size() && progress != 0)) return Optional.empty();
            }
            return Optional.of(snapshot);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Writes the ranks as a compound keyed by role id. quote reads this back and accepts it only
     * if there are exactly 62 entries.
     */
    static CompoundTag quoteTag(CharacterSkillRanks.Snapshot quote) {
        CompoundTag out = new CompoundTag();
        CompoundTag ranks = new CompoundTag();
        out.putString("catalog", quote.catalogId());
        out.putInt("version", quote.catalogVersion());
        out.putLong("owner_revision", quote.ownerRevision());
        quote.ranks().forEach((role, rank) -> ranks.putInt(role.id(), rank));
        out.put("ranks", ranks);
        return out;
    }

    private static CharacterSkillRanks.Snapshot quote(Tag input) {
        // Needs exactly the four keys and 62 rank entries. An unknown role id makes orElseThrow
        // throw, which read turns into an empty result.
        if (!(input instanceof CompoundTag tag) || !tag.keySet().equals(Set.of("catalog", "version", "owner_revision", "ranks")) || !(tag.get("ranks") instanceof CompoundTag entries) || entries.size() != 62) throw new IllegalArgumentException("Incomplete frozen quote");
        EnumMap<CharacterSkillRanks.Role, Integer> ranks = new EnumMap<>(CharacterSkillRanks.Role.class);
        for (String id : entries.keySet()) ranks.put(CharacterSkillRanks.Role.fromId(id).orElseThrow(), integer(entries, id));
        return new CharacterSkillRanks.Snapshot(text(tag, "catalog"), integer(tag, "version"), number(tag, "owner_revision"), ranks);
    }

    /**
     * An empty stack becomes an empty compound. Any other stack is encoded, decoded back and
     * compared, and a difference throws. Note that stack with empty=false rejects the empty
     * compound this method can return.
     */
    static Tag stackTag(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) return new CompoundTag();
        Tag tag = ItemStack.CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), stack.copy()).result().orElseThrow();
        if (!ItemStack.matches(stack, stack(tag, registries, false))) throw new IllegalArgumentException("Stack changed in codec");
        return tag;
    }

    /**
     * When empty is true, an empty compound reads as ItemStack.EMPTY. Otherwise the tag needs a
     * string id and, if a count is given, a positive IntTag. A decode failure or an empty result
     * throws.
     */
    static ItemStack stack(Tag tag, HolderLookup.Provider registries, boolean empty) {
        if (empty && tag instanceof CompoundTag out && out.isEmpty()) return ItemStack.EMPTY;
        if (!(tag instanceof CompoundTag compound) || !(compound.get("id") instanceof StringTag) || (compound.contains("count") && (!(compound.get("count") instanceof IntTag count) || count.value() <= 0))) throw new IllegalArgumentException("Invalid stack shape");
        ItemStack stack = ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag.copy()).result().orElseThrow();
        if (stack.isEmpty() || stack.getCount() <= 0) throw new IllegalArgumentException("Empty paid/output stack");
        return stack;
    }

    static int integer(CompoundTag tag, String key) { if (tag.get(key) instanceof IntTag value) return value.value(); throw new IllegalArgumentException("Int required"); }
    static long number(CompoundTag tag, String key) { if (tag.get(key) instanceof LongTag value) return value.value(); throw new IllegalArgumentException("Long required"); }
    static String text(CompoundTag tag, String key) { if (tag.get(key) instanceof StringTag value) return value.value(); throw new IllegalArgumentException("String required"); }
    /**
     * The round-trip comparison rejects strings that UUID.fromString accepts but that print
     * differently, such as uppercase hex.
     */
    static UUID uuid(CompoundTag tag, String key) { String value = text(tag, key); UUID id = UUID.fromString(value); if (!id.toString().equals(value)) throw new IllegalArgumentException("Noncanonical UUID"); return id; }
    Tag raw() { return raw.copy(); }
    UUID owner() { return owner; }
    ItemStack result() { return result.copy(); }
    /**
     * These getters read the raw tag on every call, so they reflect the latest progress copy.
     */
    int time() { return integer(raw, "time"); }
    int progress() { return integer(raw, "progress"); }
    int knowledgePoints() { return integer(raw, "knowledge_points"); }
    /**
     * With no evidence, every unit counts as remaining. For example, 3 units with 1 completed
     * leaves 2.
     */
    int remaining() { return units.size() - craft.map(StationCraftEvidence::completed).orElse(0); }
    Optional<StationCraftEvidence> craft() { return craft; }
    /**
     * Schema, craft, progress and result are dropped so the digest stays the same while progress
     * advances and evidence is attached. Owner, recipe, time, quote, knowledge fields and units
     * still count.
     */
    String inputDigest() { CompoundTag copy = raw.copy(); for (String key : List.of("schema", "craft", "progress", "result")) copy.remove(key); return StationCraftDigest.of(copy); }
    String outputDigest() { return StationCraftDigest.of(raw.get("result")); }

    /**
     * Rejects evidence whose frozen terms differ from this snapshot's terms. When the completed
     * count changes, progress resets to 0, so moving from 1 to 2 completed units restarts the
     * timer.
     */
    WorkbenchLockpickSnapshot withCraft(StationCraftEvidence next) {
        if (next.terms().profileVersion() != 1 || next.terms().units() != units.size() || !next.terms().recipeId().equals(WorkbenchLockpickRules.ID.toString()) || !next.terms().inputsDigest().equals(inputDigest()) || !next.terms().outputDigest().equals(outputDigest())) throw new IllegalArgumentException("Changed frozen terms");
        CompoundTag copy = raw.copy();
        copy.put("craft", next.write());
        if (next.completed() != craft.map(StationCraftEvidence::completed).orElse(0)) copy.putInt("progress", 0);
        return new WorkbenchLockpickSnapshot(copy, owner, result, units, ranks, Optional.of(next));
    }

    /**
     * Progress may only stay the same or move forward, and never past time. For example, with time
     * 200 and progress 50, values 50..200 are accepted.
     */
    WorkbenchLockpickSnapshot progress(int next) {
        if (next < progress() || next > time()) throw new IllegalArgumentException("Changed progress");
        CompoundTag copy = raw.copy();
        copy.putInt("progress", next);
        return new WorkbenchLockpickSnapshot(copy, owner, result, units, ranks, craft);
    }

    /**
     * Refunds happen only when the evidence is marked paid. Completed units are skipped and the
     * rest are flattened, so 3 units with 1 completed gives the four stacks of units 2 and 3.
     */
    List<ItemStack> refund() { return craft.filter(StationCraftEvidence::paid).map(evidence -> units.stream().skip(evidence.completed()).flatMap(List::stream).map(ItemStack::copy).toList()).orElse(List.of()); }
}
