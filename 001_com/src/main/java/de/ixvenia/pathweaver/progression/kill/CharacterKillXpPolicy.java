/*
 * Kill XP for hostile mobs by entity type, and who may earn it: a present player in survival or
 * adventure mode. Unlisted types are worth nothing here (animals are priced separately).
 */
package de.ixvenia.pathweaver.progression.kill;

import java.util.Map;

public final class CharacterKillXpPolicy {
    private static final Map<String, Integer> MONSTERS = Map.ofEntries(
            Map.entry("minecraft:zombie", 10), Map.entry("minecraft:husk", 12), Map.entry("minecraft:drowned", 12),
            Map.entry("minecraft:zombie_villager", 10), Map.entry("minecraft:skeleton", 12),
            Map.entry("minecraft:stray", 14), Map.entry("minecraft:spider", 10), Map.entry("minecraft:cave_spider", 12),
            Map.entry("minecraft:creeper", 15), Map.entry("minecraft:witch", 20), Map.entry("minecraft:enderman", 20),
            Map.entry("minecraft:pillager", 15), Map.entry("minecraft:vindicator", 20), Map.entry("minecraft:slime", 5),
            Map.entry("minecraft:phantom", 15), Map.entry("minecraft:blaze", 20), Map.entry("minecraft:wither_skeleton", 25),
            Map.entry("minecraft:ravager", 50), Map.entry("minecraft:evoker", 40), Map.entry("minecraft:warden", 100));

    private CharacterKillXpPolicy() {}

    public static int baseExperience(String entityTypeId) {
        return MONSTERS.getOrDefault(entityTypeId, 0);
    }

    public static boolean eligiblePlayer(boolean present, boolean infiniteMaterials, boolean spectator, String victimId) {
        return present && !infiniteMaterials && !spectator && victimId != null && !victimId.equals("minecraft:player");
    }
}
