/*
 * Holds a firearm's durability stamp (gun id, quality tier, expected maximum wear and a pending
 * flag) and stores it as one pipe-separated string, both when saving and when syncing over the
 * network. The constructor ties maximum to FirearmDurabilityRules, so every stamp, however it was
 * built, carries the maximum for its gun and quality. parse rejects any text that does not
 * re-encode to exactly itself, which makes the string form and the record one-to-one.
 */
package com.ixnovik.survival.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record FirearmDurabilityData(
        String gunId,
        int quality,
        int maximum,
        boolean pending) {
    /**
     * On save the stamp is the encoded string; on load a parse failure becomes a DataResult error
     * instead of an exception escaping the decoder.
     */
    public static final Codec<FirearmDurabilityData> CODEC = Codec.STRING.comapFlatMap(
            stamp -> {
                try {
                    return DataResult.success(parse(stamp));
                } catch (IllegalArgumentException ignored) {
                    return DataResult.error(() -> "Invalid DTC firearm durability stamp");
                }
            },
            FirearmDurabilityData::encoded);

    /**
     * The network form is the same string capped at 96 characters, matching parse's length limit;
     * a bad stamp read from the buffer throws from parse.
     */
    public static final StreamCodec<FriendlyByteBuf, FirearmDurabilityData> STREAM_CODEC = StreamCodec.of(
            (buffer, data) -> buffer.writeUtf(data.encoded(), 96),
            buffer -> parse(buffer.readUtf(96)));

    public FirearmDurabilityData {
        // maximum also throws for an unsupported gun or a quality outside 1..6, so no record can
        // exist for those.
        if (maximum != FirearmDurabilityRules.maximum(gunId, quality)) {
            throw new IllegalArgumentException("firearm maximum");
        }
    }

    public FirearmDurabilityData withPending(boolean queued) {
        return new FirearmDurabilityData(gunId, quality, maximum, queued);
    }

    public String encoded() {
        // A leading version field, then the values; for example ("tacz:ak47", 3, 280, false)
        // encodes as "1|tacz:ak47|3|280|0".
        return "1|" + gunId + '|' + quality + '|' + maximum + '|' + (pending ? '1' : '0');
    }

    public static FirearmDurabilityData parse(String stamp) {
        if (stamp == null || stamp.length() > 96) {
            throw new IllegalArgumentException("stamp size");
        }
        // Limit -1 keeps trailing empty fields, so a trailing separator produces an extra or empty
        // part and fails the schema check instead of being dropped.
        String[] parts = stamp.split("\\|", -1);
        if (parts.length != 5
                || !"1".equals(parts[0])
                || !("0".equals(parts[4]) || "1".equals(parts[4]))) {
            throw new IllegalArgumentException("stamp schema");
        }
        // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, so the
        // codec's catch also covers bad numbers.
        FirearmDurabilityData data = new FirearmDurabilityData(
                parts[1],
                Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]),
                "1".equals(parts[4]));
        // Rejects text that parses to the same values but reads differently, such as "03" or "+3"
        // for quality.
        if (!data.encoded().equals(stamp)) {
            throw new IllegalArgumentException("non-canonical stamp");
        }
        return data;
    }
}
