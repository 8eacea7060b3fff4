// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Keys of the game's item tags. */
public final class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = create("arrows");
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> COALS = create("coals");
    public static final TagKey<net.minecraft.world.item.Item> BOW_ENCHANTABLE = create("enchantable/bow");
    public static final TagKey<net.minecraft.world.item.Item> CREEPER_IGNITERS = create("creeper_igniters");
    public static final TagKey<net.minecraft.world.item.Item> CROSSBOW_ENCHANTABLE = create("enchantable/crossbow");
    public static final TagKey<net.minecraft.world.item.Item> HOES = create("hoes");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> SHOVELS = create("shovels");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");
    public static final TagKey<net.minecraft.world.item.Item> WEAPON_ENCHANTABLE = create("enchantable/weapon");

    private ItemTags() {
    }

    private static TagKey<net.minecraft.world.item.Item> create(String name) {
        // Unlike Minecraft, which interns tag keys, this stub returns a new record per call;
        // equals and hashCode still agree for equal keys.
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
