/*
 * Produces a SHA-256 hex digest of an NBT tag tree through a canonical byte encoding. The encoding
 * writes a fixed label, then for each tag its type byte: compounds as a sorted, counted key list,
 * lists as a count followed by their children, and all other tags through their own write method.
 * Equal trees therefore hash the same whatever the insertion order of their compound keys.
 */
package com.ixnovik.survival.station;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Canonical, bounded evidence digest independent of NBT map order. */
final class StationCraftDigest {
    private StationCraftDigest() {}

    static String of(Tag value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestOutputStream output = new DigestOutputStream(OutputStream.nullOutputStream(), digest);
                 DataOutputStream data = new DataOutputStream(output)) {
                // The leading label sets these digests apart from any other hashing of the same
                // tags with this encoding.
                data.writeUTF("dtc/station-craft/1");
                write(value, data, 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            // The stream discards its bytes, and every Java platform must provide SHA-256, so this
            // path wraps failures that are not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    private static void write(Tag value, DataOutputStream output, int depth) throws IOException {
        // Nesting deeper than 128 levels throws; of() does not catch IllegalArgumentException, so
        // the error reaches its caller.
        if (depth > 128) throw new IllegalArgumentException("Craft evidence is too deep");
        output.writeByte(value.getId());
        if (value instanceof CompoundTag compound) {
            // Sorting the keys removes any dependence on the compound's internal map order, and
            // each key is written before its value, so regrouped content cannot produce the same
            // byte stream.
            List<String> keys = compound.keySet().stream().sorted().toList();
            output.writeInt(keys.size());
            for (String key : keys) {
                output.writeUTF(key);
                write(compound.get(key), output, depth + 1);
            }
        } else if (value instanceof ListTag list) {
            output.writeInt(list.size());
            for (Tag child : list) write(child, output, depth + 1);
        } else {
            value.write(output);
        }
    }
}
