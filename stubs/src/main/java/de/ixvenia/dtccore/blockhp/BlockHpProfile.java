// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

/** The hit points and material b7_core gives one kind of block. */
public record BlockHpProfile(String id, BlockMaterial material, double maxHp, double armor) {
}
