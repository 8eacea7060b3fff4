/*
 * Kill XP for animals: only grown, untamed animals that spawned naturally, by the breeding-free
 * routes, are worth XP, so farms of bred or spawned animals give none.
 */
package de.ixvenia.pathweaver.progression.kill;

import java.util.Map;

import net.minecraft.world.entity.EntitySpawnReason;

public final class CharacterAnimalKillXpPolicy {
    private static final Map<String, Integer> ANIMALS = Map.ofEntries(
            Map.entry("minecraft:cow", 3), Map.entry("minecraft:pig", 3), Map.entry("minecraft:sheep", 3),
            Map.entry("minecraft:chicken", 2), Map.entry("minecraft:rabbit", 2), Map.entry("minecraft:goat", 4),
            Map.entry("minecraft:horse", 4), Map.entry("minecraft:polar_bear", 6));

    private CharacterAnimalKillXpPolicy() {}

    public static int baseExperience(String entityTypeId, Class<?> type, EntitySpawnReason reason, boolean baby,
                                     boolean tame) {
        if (type == null || baby || tame || reason == null) return 0;
        if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) return 0;
        return ANIMALS.getOrDefault(entityTypeId, 0);
    }
}
