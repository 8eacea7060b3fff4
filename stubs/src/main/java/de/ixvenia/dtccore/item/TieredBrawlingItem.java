// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.item;

import net.minecraft.world.item.Item;

/** b7_core's brawling weapons (knuckles and wraps) that carry a tool tier. */
public class TieredBrawlingItem extends Item {
    public TieredBrawlingItem(Item.Properties properties) {
        super(properties);
    }
}
