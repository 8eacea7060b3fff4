/*
 * Turns a component patch into an insertion-ordered, read-only set of entries that pair each
 * component type in the patch's key set with an Optional of its value. The set is built fresh on
 * every call.
 */
package com.ixnovik.survival.util;

import de.calsator.neofab.Bruecke;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;

/**
 * Public snapshot of an opaque item-component patch.
 *
 * <p>The returned entry set is immutable and owned by the caller. Each {@link Optional} holds the
 * patch's value for its component type, or is empty when the patch holds no value for it.</p>
 */
public final class ComponentPatchView {
    private ComponentPatchView() {
    }

    /**
     * Returns an immutable entry snapshot for an opaque component patch.
     *
     * <p>The patch's keys and values are read through {@link Bruecke}; the entries keep the order of the
     * patch's key set.</p>
     */
    public static Set<Map.Entry<DataComponentType<?>, Optional<?>>> entries(DataComponentPatch patch) {
        // A LinkedHashSet keeps the key set's iteration order. The keys come from a set, so no two
        // entries share a type.
        Set<Map.Entry<DataComponentType<?>, Optional<?>>> entries = new LinkedHashSet<>();
        for (DataComponentType<?> type : (Set<DataComponentType<?>>) (Set<?>) Bruecke.patch_keySet(patch)) {
            // A null from patch_get becomes Optional.empty() rather than a null entry value.
            entries.add(new AbstractMap.SimpleImmutableEntry<>(type,
                    Optional.ofNullable(Bruecke.patch_get(patch, type))));
        }
        // The wrapper makes add and remove throw UnsupportedOperationException.
        return Collections.unmodifiableSet(entries);
    }
}
