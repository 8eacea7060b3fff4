// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

/** The materials b7_core's block HP profiles sort blocks into. */
public enum BlockMaterial {
    EARTH,
    SOFT,
    ORGANIC,
    WOOD,
    REINFORCED_WOOD,
    STONE,
    BRICK,
    MASONRY,
    CONCRETE,
    REINFORCED_CONCRETE,
    METAL,
    STEEL,
    REINFORCED_METAL,
    GLASS,
    THIN_DECOR,
    MACHINE,
    LOOT_CONTAINER,
    DOOR_WOOD,
    DOOR_METAL,
    GARAGE_DOOR,
    VAULT_DOOR
}
