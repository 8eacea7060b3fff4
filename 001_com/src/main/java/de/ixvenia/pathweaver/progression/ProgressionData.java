/*
 * The legacy per-skill ranks (skill id to level) and the receipt of the last upgrade paid in native
 * XP, which a later undo may refund. Immutable: every change returns a new instance. Saved in the
 * schema that CharacterLoadProvenance reads strictly: {levels:{id:int}, last_upgrade:{...}}.
 */
package de.ixvenia.pathweaver.progression;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Both components are normalized by the compact constructor below, so a record built from
 * untrusted maps or a null receipt still holds an ordered, read-only map and a non-null Optional.
 */
public record ProgressionData(Map<String, Integer> levels, Optional<UpgradeTransaction> lastUpgrade) {
    /**
     * Decoding goes through load, so an unknown skill id makes orElseThrow throw inside load; the
     * catch turns any such RuntimeException into a DataResult error instead of letting it escape
     * the codec.
     */
    public static final Codec<ProgressionData> CODEC = CompoundTag.CODEC.comapFlatMap(
            tag -> {
                try {
                    return DataResult.success(load(tag));
                } catch (RuntimeException invalid) {
                    return DataResult.error(() -> "Invalid progression data");
                }
            }, ProgressionData::save);

    /**
     * The wire layout is the entry count, then id and level pairs in map order, then a presence
     * flag and the five receipt fields; the reader must consume them in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProgressionData> STREAM_CODEC = StreamCodec.of(
            (buffer, data) -> {
                buffer.writeVarInt(data.levels.size());
                data.levels.forEach((id, level) -> {
                    buffer.writeUtf(id);
                    buffer.writeVarInt(level);
                });
                buffer.writeBoolean(data.lastUpgrade.isPresent());
                data.lastUpgrade.ifPresent(receipt -> {
                    buffer.writeUtf(receipt.transactionId());
                    buffer.writeUtf(receipt.skillId());
                    buffer.writeVarInt(receipt.previousLevel());
                    buffer.writeVarInt(receipt.paidExperience());
                    buffer.writeBoolean(receipt.refundable());
                });
            },
            buffer -> {
                int count = buffer.readVarInt();
                // The count is bounded by the number of Skill constants before any entries are
                // read, so a negative or oversized count is refused up front; a repeated id simply
                // overwrites the earlier entry.
                if (count < 0 || count > Skill.values().length) throw new IllegalArgumentException("Too many skills");
                Map<String, Integer> levels = new LinkedHashMap<>();
                for (int index = 0; index < count; index++) levels.put(buffer.readUtf(), buffer.readVarInt());
                // Java evaluates constructor arguments left to right, so the receipt fields are
                // read in the same order the writer wrote them.
                Optional<UpgradeTransaction> receipt = buffer.readBoolean()
                        ? Optional.of(new UpgradeTransaction(buffer.readUtf(), buffer.readUtf(), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readBoolean()))
                        : Optional.empty();
                return new ProgressionData(levels, receipt);
            });

    /**
     * The copy into a LinkedHashMap keeps insertion order for save and the stream codec, and
     * wrapping it means later changes to the caller's map do not reach this record.
     */
    public ProgressionData {
        levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
        lastUpgrade = lastUpgrade == null ? Optional.empty() : lastUpgrade;
    }

    public ProgressionData() {
        this(Map.of(), Optional.empty());
    }

    /**
     * A skill with no entry counts as rank 0.
     */
    public int level(Skill skill) {
        return levels.getOrDefault(skill.id(), 0);
    }

    /** Sets the rank (clamped to the skill's range); the receipt is kept. */
    public ProgressionData withLevel(Skill skill, int level) {
        Map<String, Integer> next = new LinkedHashMap<>(levels);
        // The clamp keeps ranks in range, e.g. a requested level of -1 is stored as 0.
        next.put(skill.id(), Math.clamp(level, 0, skill.maxLevel()));
        return new ProgressionData(next, lastUpgrade);
    }

    /** Raises the skill from previousLevel by one and records the native XP paid for it as the undo receipt. */
    public ProgressionData withPurchasedLevel(Skill skill, int previousLevel, int paidExperience, String transactionId) {
        // Only the levels of the withLevel result are kept; the receipt is replaced, marked
        // refundable, and records previousLevel even if the clamp left the rank unchanged at the
        // maximum.
        return new ProgressionData(withLevel(skill, previousLevel + 1).levels, Optional.of(new UpgradeTransaction(
                transactionId, skill.id(), previousLevel, paidExperience, true)));
    }

    public ProgressionData withoutReceipt() {
        return new ProgressionData(levels, Optional.empty());
    }

    /**
     * Refundable is stored as 1 or 0, and an empty receipt writes no last_upgrade key at all,
     * which load reads back as no receipt.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag levelTag = new CompoundTag();
        levels.forEach(levelTag::putInt);
        tag.put("levels", levelTag);
        lastUpgrade.ifPresent(receipt -> {
            CompoundTag receiptTag = new CompoundTag();
            receiptTag.putString("transaction_id", receipt.transactionId());
            receiptTag.putString("skill_id", receipt.skillId());
            receiptTag.putInt("previous_level", receipt.previousLevel());
            receiptTag.putInt("paid_experience", receipt.paidExperience());
            receiptTag.putInt("refundable", receipt.refundable() ? 1 : 0);
            tag.put("last_upgrade", receiptTag);
        });
        return tag;
    }

    /**
     * Levels are clamped to each skill's range on load, while an unknown skill id fails the whole
     * load; a missing refundable defaults to 1, and a receipt that fails isStructurallyValid is
     * dropped rather than failing the load.
     */
    static ProgressionData load(CompoundTag tag) {
        Map<String, Integer> levels = new LinkedHashMap<>();
        CompoundTag levelTag = tag.getCompoundOrEmpty("levels");
        for (String id : levelTag.keySet()) {
            Skill skill = Skill.byId(id).orElseThrow();
            levels.put(id, Math.clamp(levelTag.getIntOr(id, 0), 0, skill.maxLevel()));
        }
        Optional<UpgradeTransaction> receipt = tag.getCompound("last_upgrade").map(receiptTag -> new UpgradeTransaction(
                receiptTag.getStringOr("transaction_id", ""), receiptTag.getStringOr("skill_id", ""),
                receiptTag.getIntOr("previous_level", 0), receiptTag.getIntOr("paid_experience", 0),
                receiptTag.getIntOr("refundable", 1) == 1)).filter(UpgradeTransaction::isStructurallyValid);
        return new ProgressionData(levels, receipt);
    }

    /** Receipt of one upgrade paid in native XP. */
    public record UpgradeTransaction(String transactionId, String skillId, int previousLevel, int paidExperience,
                                     boolean refundable) {
        /** A non-blank id, a known skill, a previous level below that skill's maximum and a non-negative price. */
        public boolean isStructurallyValid() {
            // previousLevel must be below the maximum because the purchase it records raised the
            // skill to previousLevel + 1, e.g. with a maximum of 5 a receipt may hold 0 through 4.
            return transactionId != null && !transactionId.isBlank() && skillId != null
                    && Skill.byId(skillId).filter(skill -> previousLevel >= 0 && previousLevel < skill.maxLevel()).isPresent()
                    && paidExperience >= 0;
        }
    }
}
