/*
 * Describes how a profile picks its items (by exact registry ID, tag, namespace, or as the
 * catch-all inherit_safe) and validates the selector when built. It also supplies the registry ID
 * check and namespace split used elsewhere in the package.
 */
package com.ixnovik.survival.equipment;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public record EquipmentSelector(
        Kind kind,
        String value,
        int priority) {

    /**
     * Namespaced IDs are lowercase namespace:path; the path may also contain slashes, the
     * namespace may not.
     */
    private static final Pattern ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    public EquipmentSelector {
        Objects.requireNonNull(kind, "kind");
        // Null becomes an empty string and whitespace is trimmed before validation; the trimmed
        // form is what the record stores.
        String normalized = value == null ? "" : value.trim();
        switch (kind) {
            case EXACT_ID, TAG -> {
                if (!ID.matcher(normalized).matches()) {
                    throw new IllegalArgumentException(
                            kind + " selector needs a namespaced ID");
                }
            }
            case NAMESPACE -> {
                if (!NAMESPACE.matcher(normalized).matches()) {
                    throw new IllegalArgumentException("invalid namespace selector");
                }
            }
            case INHERIT_SAFE -> {
                if (!normalized.isEmpty()) {
                    throw new IllegalArgumentException("inherit_safe has no selector value");
                }
            }
        }
        if (priority < 0) {
            throw new IllegalArgumentException("priority must be non-negative");
        }
        value = normalized;
    }

    /**
     * Validates the registry ID first, so even TAG and INHERIT_SAFE selectors throw on a malformed
     * ID; INHERIT_SAFE matches everything.
     */
    public boolean matches(String registryId, Set<String> tags) {
        validateRegistryId(registryId);
        Objects.requireNonNull(tags, "tags");
        return switch (kind) {
            case EXACT_ID -> value.equals(registryId);
            case TAG -> tags.contains(value);
            case NAMESPACE -> value.equals(namespaceOf(registryId));
            case INHERIT_SAFE -> true;
        };
    }

    public static void validateRegistryId(String registryId) {
        if (registryId == null || !ID.matcher(registryId).matches()) {
            throw new IllegalArgumentException("invalid registry ID: " + registryId);
        }
    }

    /**
     * Returns the text before the first colon, such as minecraft for minecraft:iron_helmet.
     */
    public static String namespaceOf(String registryId) {
        validateRegistryId(registryId);
        return registryId.substring(0, registryId.indexOf(':'));
    }

    public enum Kind {
        EXACT_ID,
        TAG,
        NAMESPACE,
        INHERIT_SAFE
    }
}
