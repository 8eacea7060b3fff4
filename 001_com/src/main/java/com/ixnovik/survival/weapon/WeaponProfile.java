/*
 * Holds one item's weapon profile: a base definition plus, when needed, variant definitions chosen
 * through a custom-data key on the stack. The compact constructor checks the schema version and
 * trims the key and evidence text. It also fixes the variant order and enforces that the key and
 * the variants go together, so the resolver can trust the profile's shape.
 */
package com.ixnovik.survival.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.util.ExtraCodecs;

/**
 * Audited interpretation of a DTC weapon item family. An item carries one inline definition and,
 * optionally, variants selected by a custom-data key; variant containers must be read-only
 * resource-snapshot profiles.
 */
public record WeaponProfile(int schemaVersion, WeaponDefinition definition, String variantComponentKey,
                            Map<String, WeaponDefinition> variants, String auditEvidence) {
    /**
     * Only this exact schema version is accepted; any other value, older or newer, makes
     * construction fail.
     */
    public static final int CURRENT_SCHEMA = 1;
    private static final Codec<Map<String, WeaponDefinition>> VARIANTS =
            Codec.unboundedMap(ExtraCodecs.NON_EMPTY_STRING, WeaponDefinition.CODEC);

    public static final Codec<WeaponProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(WeaponProfile::schemaVersion),
            WeaponDefinition.CODEC.fieldOf("definition").forGetter(WeaponProfile::definition),
            Codec.STRING.optionalFieldOf("variant_component_key", "").forGetter(WeaponProfile::variantComponentKey),
            VARIANTS.optionalFieldOf("variants", Map.of()).forGetter(WeaponProfile::variants),
            ExtraCodecs.NON_EMPTY_STRING.fieldOf("audit_evidence").forGetter(WeaponProfile::auditEvidence))
            .apply(instance, WeaponProfile::new));

    public WeaponProfile {
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported weapon profile schema: " + schemaVersion);
        }
        Objects.requireNonNull(definition, "definition");
        variantComponentKey = variantComponentKey == null ? "" : variantComponentKey.trim();
        // Copying through a TreeMap orders the variants by key, and the LinkedHashMap keeps that
        // sorted order behind an unmodifiable view, so iteration and encoding do not depend on the
        // input map's order.
        Map<String, WeaponDefinition> sorted = new TreeMap<>(variants);
        variants = Collections.unmodifiableMap(new LinkedHashMap<>(sorted));
        auditEvidence = auditEvidence == null ? "" : auditEvidence.trim();
        if (auditEvidence.isEmpty()) throw new IllegalArgumentException("auditEvidence must not be blank");
        // A key without variants, or variants without a key, is rejected: for example, key
        // "dtc_variant" with an empty map fails here.
        if (variants.isEmpty() != variantComponentKey.isEmpty()) {
            throw new IllegalArgumentException("variant_component_key and variants must either both be present or both be absent");
        }
        // When variants exist, the base definition must use RESOURCE_SNAPSHOT_READ_ONLY; the
        // variants' own policies are not checked here.
        if (!variants.isEmpty() && definition.nativeValuePolicy() != NativeValuePolicy.RESOURCE_SNAPSHOT_READ_ONLY) {
            throw new IllegalArgumentException("variant containers must fail closed as resource-snapshot profiles");
        }
        variants.keySet().forEach(WeaponProfile::validateIdentifier);
    }

    private static void validateIdentifier(String identifier) {
        // Keys must be lowercase namespace:path ids, such as "dtc:rifle/long"; "Dtc:Rifle" and
        // "rifle" are both rejected.
        if (identifier == null || !identifier.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid variant identifier: " + identifier);
        }
    }
}
