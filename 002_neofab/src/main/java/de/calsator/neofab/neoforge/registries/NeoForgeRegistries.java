/*
 * Holds the entries of registries known only to NeoForge, as a map from registry key to an
 * insertion-ordered name map. RegisterEvent fills it when its game registry is null, and eintraege
 * reads it back. Keys defines the two registry keys in the neoforge namespace that RegisterEvent
 * posts last.
 */
package de.calsator.neofab.neoforge.registries;

import com.mojang.serialization.MapCodec;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** NeoForges eigene Register, die das Spiel nicht kennt; ihre Einträge hält diese Klasse. */
public final class NeoForgeRegistries {
    private static final Map<ResourceKey<?>, Map<Identifier, Object>> EIGENE = new ConcurrentHashMap<>();

    private NeoForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                key("global_loot_modifier_serializers");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", name));
        }
    }

    /** Ein Eintrag in einem eigenen Register; Anhangsarten erhalten dabei ihren Namen. */
    static void eintragen(ResourceKey<?> register, Identifier name, Object value) {
        // The inner map is created on the first entry for a registry; it is synchronized for
        // concurrent writes and linked so reads keep insertion order.
        var eintraege = EIGENE.computeIfAbsent(register, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        if (eintraege.putIfAbsent(name, value) != null) {
            throw new IllegalStateException("Doppelter Eintrag " + name + " in " + register);
        }
        // Naming comes after the entry is stored, so a duplicate name throws before any type is
        // named a second time.
        if (value instanceof AttachmentType<?> art) {
            art.benennen(name);
        }
    }

    /** Die Einträge eines eigenen Registers, in Reihenfolge. */
    public static Map<Identifier, Object> eintraege(ResourceKey<?> register) {
        var eintraege = EIGENE.get(register);
        // An unknown registry gives an empty immutable map instead of null; otherwise a read-only
        // view that also shows later entries.
        return eintraege == null ? Map.of() : Collections.unmodifiableMap(eintraege);
    }
}
