/*
 * Records an armor piece's quality and its installed and unresolved mod strings. The save codec
 * validates and normalises them, while the network codec carries the four fields as they are.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record ArmorModificationData(int schemaVersion,
                                    int quality,
                                    List<String> installedMods,
                                    List<String> unresolvedMods) {
    public static final int CURRENT_SCHEMA = 1;
    private static final Codec<ArmorModificationData> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(ArmorModificationData::schemaVersion),
            ExtraCodecs.intRange(1, 6).fieldOf("quality").forGetter(ArmorModificationData::quality),
            Codec.STRING.listOf().optionalFieldOf("installed_mods", List.of()).forGetter(ArmorModificationData::installedMods),
            Codec.STRING.listOf().optionalFieldOf("unresolved_mods", List.of()).forGetter(ArmorModificationData::unresolvedMods)
    ).apply(instance, ArmorModificationData::new));
    /**
     * Decoding passes through validate; encoding writes the value unchanged.
     */
    public static final Codec<ArmorModificationData> CODEC =
            RAW_CODEC.comapFlatMap(ArmorModificationData::validate, value -> value);
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorModificationData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ArmorModificationData::schemaVersion,
            ByteBufCodecs.VAR_INT, ArmorModificationData::quality,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ArmorModificationData::installedMods,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ArmorModificationData::unresolvedMods,
            ArmorModificationData::new);

    /**
     * Both lists are copied into unmodifiable lists, so later changes to the lists a caller passed
     * in do not reach the record.
     */
    public ArmorModificationData {
        installedMods = List.copyOf(installedMods);
        unresolvedMods = List.copyOf(unresolvedMods);
    }

    private static DataResult<ArmorModificationData> validate(ArmorModificationData value) {
        // The limit counts both lists together before any entry moves, so three installed plus two
        // unresolved is rejected.
        if (value.installedMods.size() + value.unresolvedMods.size() > 4) {
            return DataResult.error(() -> "more than four armor mods");
        }
        List<String> parsed = new ArrayList<>();
        List<String> unresolved = new ArrayList<>(value.unresolvedMods);
        // Installed entries that do not parse as an Identifier are appended to unresolved after
        // the existing ones; installed ["a:b", "Bad Id"] becomes installed ["a:b"], with "Bad Id"
        // added to unresolved.
        for (String mod : value.installedMods) {
            if (Identifier.tryParse(mod) != null) {
                parsed.add(mod);
            } else {
                unresolved.add(mod);
            }
        }
        // Whatever schema_version was read, the result is stamped with CURRENT_SCHEMA.
        return DataResult.success(new ArmorModificationData(
                CURRENT_SCHEMA, value.quality, parsed, unresolved));
    }

    /**
     * Builds a current-schema value with no mods; quality is not range-checked on this path.
     */
    public static ArmorModificationData empty(int quality) {
        return new ArmorModificationData(CURRENT_SCHEMA, quality, List.of(), List.of());
    }
}
