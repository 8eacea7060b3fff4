/*
 * Indexes a batch of profiles by selector kind and resolves an item to exactly one profile,
 * falling through exact registry ID, highest-priority matching tag and namespace before ending on
 * a safe inherited profile. The constructor validates the batch as a whole (unique profile IDs,
 * unique exact and namespace keys, at most one inherit_safe profile that changes nothing, one
 * weight class per set) and throws IllegalArgumentException on the first violation, so a set
 * builds completely or not at all. It also derives per-set slot coverage and weight class, and
 * copies everything into immutable collections.
 */
package com.ixnovik.survival.equipment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class EquipmentProfileSet {

    private final Map<String, EquipmentProfile> exactProfiles;
    private final List<EquipmentProfile> tagProfiles;
    private final Map<String, EquipmentProfile> namespaceProfiles;
    /**
     * Null when the batch declares no inherit_safe profile; resolve then builds a safe fallback
     * per item.
     */
    private final EquipmentProfile declaredInheritSafe;
    /**
     * Every accepted profile in input order, including tag and inherit_safe ones.
     */
    private final List<EquipmentProfile> profiles;
    private final Map<String, SetDefinition> setDefinitions;
    private final Map<String, WeightClass> setWeightClasses;

    public EquipmentProfileSet(Collection<EquipmentProfile> profiles) {
        Objects.requireNonNull(profiles, "profiles");
        HashMap<String, EquipmentProfile> exact = new HashMap<>();
        HashMap<String, EquipmentProfile> namespaces = new HashMap<>();
        ArrayList<EquipmentProfile> tags = new ArrayList<>();
        HashMap<String, EquipmentProfile> profileIds = new HashMap<>();
        EquipmentProfile inheritSafe = null;
        for (EquipmentProfile profile : profiles) {
            Objects.requireNonNull(profile, "profile");
            // Profile IDs must be unique across all selector kinds, not only within one kind.
            if (profileIds.putIfAbsent(profile.profileId(), profile) != null) {
                throw new IllegalArgumentException("duplicate profile_id: "
                        + profile.profileId());
            }
            switch (profile.selector().kind()) {
                case EXACT_ID -> putUnique(exact, profile.selector().value(), profile, "exact selector");
                case TAG -> tags.add(profile);
                case NAMESPACE -> putUnique(namespaces, profile.selector().value(),
                        profile, "namespace selector");
                case INHERIT_SAFE -> {
                    if (inheritSafe != null) {
                        throw new IllegalArgumentException("duplicate inherit_safe profile");
                    }
                    // An inherit_safe profile keeps the native protection policy and claims no
                    // outer or climate slots, because it applies to every unmatched item.
                    if (profile.protectionPolicy() != NativeProtectionPolicy.INHERIT_SAFE
                            || !profile.outerSlots().isEmpty()
                            || !profile.climateSlots().isEmpty()) {
                        throw new IllegalArgumentException(
                                "inherit_safe profile may only preserve native behavior");
                    }
                    inheritSafe = profile;
                }
            }
        }
        // Tags are ordered by descending priority, ties broken by ascending profile ID, so resolve
        // takes the first match: priorities 10 for b, 10 for a and 5 for c give the order a, b, c.
        tags.sort(Comparator.comparingInt(
                        (EquipmentProfile profile) -> profile.selector().priority())
                .reversed()
                .thenComparing(EquipmentProfile::profileId));
        this.exactProfiles = Map.copyOf(exact);
        this.tagProfiles = List.copyOf(tags);
        this.namespaceProfiles = Map.copyOf(namespaces);
        this.declaredInheritSafe = inheritSafe;
        this.profiles = List.copyOf(profiles);

        var setSlots = new HashMap<String, Set<OuterEquipmentSlot>>();
        var setWeights = new HashMap<String, WeightClass>();
        // Profiles sharing a set ID contribute the union of their outer slots to one
        // SetDefinition; profiles with an empty set ID belong to no set.
        for (EquipmentProfile profile : this.profiles) {
            if (profile.setId().isEmpty()) {
                continue;
            }
            setSlots.computeIfAbsent(profile.setId(), ignored ->
                    EnumSet.noneOf(OuterEquipmentSlot.class)).addAll(profile.outerSlots());
            WeightClass existing = setWeights.putIfAbsent(
                    profile.setId(), profile.weightClass());
            // The first profile seen for a set fixes its weight class, and any later member with a
            // different class rejects the batch.
            if (existing != null && existing != profile.weightClass()) {
                throw new IllegalArgumentException("set " + profile.setId()
                        + " mixes weight classes");
            }
        }
        var definitions = new HashMap<String, SetDefinition>();
        setSlots.forEach((setId, slots) ->
                definitions.put(setId, new SetDefinition(setId, slots)));
        this.setDefinitions = Map.copyOf(definitions);
        this.setWeightClasses = Map.copyOf(setWeights);
    }

    /**
     * An unmatched item never throws; it falls through to an inherited profile. A malformed
     * registry ID throws IllegalArgumentException once a tag match test or the namespace stage
     * validates it.
     */
    public EquipmentResolution resolve(EquipmentItemFacts item) {
        Objects.requireNonNull(item, "item");
        EquipmentProfile candidate = exactProfiles.get(item.registryId());
        String source = "exact_id";
        if (candidate == null) {
            candidate = tagProfiles.stream()
                    .filter(profile -> profile.selector().matches(
                            item.registryId(), item.tags()))
                    .findFirst()
                    .orElse(null);
            source = "prioritized_tag";
        }
        if (candidate == null) {
            candidate = namespaceProfiles.get(
                    EquipmentSelector.namespaceOf(item.registryId()));
            source = "namespace_fallback";
        }
        // The inherit path skips the signature check since no profile targeted this item; a
        // declared inherit_safe profile takes precedence over the built-in fallback.
        if (candidate == null) {
            EquipmentProfile inherited = declaredInheritSafe == null
                    ? EquipmentProfile.safeFallback(item.registryId())
                    : declaredInheritSafe;
            return new EquipmentResolution(inherited,
                    EquipmentResolution.Status.INHERIT_SAFE_OPEN,
                    "No audited selector matched; native attributes are inherited once "
                            + "and this item remains OFFEN.");
        }
        // A matched profile whose expected stat signature differs from the item's is set aside:
        // the item gets the generic safe fallback with STALE_PROFILE, and the profile ID survives
        // only in the message.
        if (!candidate.semanticSignatureMatches(item.semanticSignature())) {
            return new EquipmentResolution(
                    EquipmentProfile.safeFallback(item.registryId()),
                    EquipmentResolution.Status.STALE_PROFILE,
                    "Profile " + candidate.profileId()
                            + " was disabled for this item because its semantic signature changed.");
        }
        // Evidence names the winning stage and profile, such as prioritized_tag, a colon, then the
        // profile ID.
        return new EquipmentResolution(candidate,
                EquipmentResolution.Status.ACTIVE,
                source + ":" + candidate.profileId());
    }

    /**
     * Every accepted profile lands in exactly one index, so this equals profiles().size().
     */
    public int size() {
        return exactProfiles.size() + tagProfiles.size() + namespaceProfiles.size()
                + (declaredInheritSafe == null ? 0 : 1);
    }

    public List<EquipmentProfile> profiles() {
        return profiles;
    }

    public Optional<SetDefinition> setDefinition(String setId) {
        return Optional.ofNullable(setDefinitions.get(setId));
    }

    public Optional<WeightClass> setWeightClass(String setId) {
        return Optional.ofNullable(setWeightClasses.get(setId));
    }

    /**
     * Claims a selector key for a profile and rejects the batch, naming both profile IDs, if
     * another profile already holds that key.
     */
    private static void putUnique(
            Map<String, EquipmentProfile> target,
            String key,
            EquipmentProfile candidate,
            String selectorName) {
        EquipmentProfile previous = target.putIfAbsent(key, candidate);
        if (previous != null) {
            throw new IllegalArgumentException("duplicate " + selectorName + " " + key
                    + " in " + previous.profileId() + " and " + candidate.profileId());
        }
    }
}
