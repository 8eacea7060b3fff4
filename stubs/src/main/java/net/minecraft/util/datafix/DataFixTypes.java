// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util.datafix;

/** Kinds of saved data the game can upgrade; no upgrades are run here. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_MAP_DATA,
    SAVED_DATA_RAIDS,
    SAVED_DATA_SCOREBOARD,
    SAVED_DATA_STRUCTURE_FEATURE_INDICES
}
