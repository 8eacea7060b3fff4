/*
 * Records optional native gun stats together with the resource they came from and its SHA-256, and
 * supplies a codec for serialization. The compact constructor turns nulls into empty values,
 * rejects negative or non-finite numbers and malformed hashes, and requires any snapshot holding a
 * stat to name its source and hash. EMPTY is the all-absent form that isEmpty compares against.
 */
package com.ixnovik.survival.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

public record NativeStatSnapshot(
        Optional<Double> damage,
        Optional<Integer> roundsPerMinute,
        Optional<Integer> magazineCapacity,
        Optional<Double> weight,
        Optional<Integer> projectilesPerShot,
        Optional<Double> armorIgnore,
        Optional<Double> headshotMultiplier,
        String sourceResource,
        String sourceSha256
) {
    public static final NativeStatSnapshot EMPTY = new NativeStatSnapshot(
            Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), "", "");

    /**
     * Every stat is optional when encoded, and the two source strings default to empty, so a
     * decoded snapshot with stats but no source fails the constructor's check.
     */
    public static final Codec<NativeStatSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.DOUBLE.optionalFieldOf("damage").forGetter(NativeStatSnapshot::damage),
                    Codec.INT.optionalFieldOf("rounds_per_minute").forGetter(NativeStatSnapshot::roundsPerMinute),
                    Codec.INT.optionalFieldOf("magazine_capacity").forGetter(NativeStatSnapshot::magazineCapacity),
                    Codec.DOUBLE.optionalFieldOf("weight").forGetter(NativeStatSnapshot::weight),
                    Codec.INT.optionalFieldOf("projectiles_per_shot").forGetter(NativeStatSnapshot::projectilesPerShot),
                    Codec.DOUBLE.optionalFieldOf("armor_ignore").forGetter(NativeStatSnapshot::armorIgnore),
                    Codec.DOUBLE.optionalFieldOf("headshot_multiplier").forGetter(NativeStatSnapshot::headshotMultiplier),
                    Codec.STRING.optionalFieldOf("source_resource", "").forGetter(NativeStatSnapshot::sourceResource),
                    Codec.STRING.optionalFieldOf("source_sha256", "").forGetter(NativeStatSnapshot::sourceSha256)
            )
            .apply(instance, NativeStatSnapshot::new));

    public NativeStatSnapshot {
        damage = nonNegativeFinite(damage, "damage");
        roundsPerMinute = nonNegative(roundsPerMinute, "roundsPerMinute");
        magazineCapacity = nonNegative(magazineCapacity, "magazineCapacity");
        weight = nonNegativeFinite(weight, "weight");
        projectilesPerShot = nonNegative(projectilesPerShot, "projectilesPerShot");
        armorIgnore = nonNegativeFinite(armorIgnore, "armorIgnore");
        headshotMultiplier = nonNegativeFinite(headshotMultiplier, "headshotMultiplier");
        // Null source strings become empty so the checks below never see null; the hash is
        // lowercased, so uppercase hex input is accepted.
        sourceResource = sourceResource == null ? "" : sourceResource.trim();
        sourceSha256 = sourceSha256 == null ? "" : sourceSha256.trim().toLowerCase(Locale.ROOT);
        if (!sourceSha256.isEmpty() && !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceSha256 must be an empty value or 64 lowercase hex characters");
        }
        // Source fields are required only when at least one stat is present, which is what lets
        // EMPTY have no source or hash.
        boolean present = damage.isPresent()
                || roundsPerMinute.isPresent()
                || magazineCapacity.isPresent()
                || weight.isPresent()
                || projectilesPerShot.isPresent()
                || armorIgnore.isPresent()
                || headshotMultiplier.isPresent();
        if (present && (sourceResource.isEmpty() || sourceSha256.isEmpty())) {
            throw new IllegalArgumentException("native stat snapshots require a source resource and SHA-256");
        }
    }

    public boolean isEmpty() {
        // Equality works here because the constructor turns null optionals into empty ones and
        // trims strings, so any snapshot with no stats and blank sources equals EMPTY.
        return this.equals(EMPTY);
    }

    private static Optional<Integer> nonNegative(Optional<Integer> value, String name) {
        Optional<Integer> present = value == null ? Optional.empty() : value;
        // An empty optional streams nothing, so absent values always pass; zero is allowed.
        if (present.stream().anyMatch(number -> number < 0)) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return present;
    }

    private static Optional<Double> nonNegativeFinite(Optional<Double> value, String name) {
        Optional<Double> present = value == null ? Optional.empty() : value;
        // NaN and infinities are rejected as well as negatives; zero passes.
        if (present.stream().anyMatch(number -> !Double.isFinite(number) || number < 0.0D)) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
        return present;
    }
}
