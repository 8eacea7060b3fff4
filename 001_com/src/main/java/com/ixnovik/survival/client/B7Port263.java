/*
 * Exposes the item tag that a tag slot display refers to through a static accessor; the class
 * holds only constants and a private constructor, so it is never instantiated.
 */
package com.ixnovik.survival.client;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * Reads the item tag carried by a tag slot display.
 */
public final class B7Port263 {
    private static final TagKey<Item> KEIN = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("b7_survival", "port263_kein_tag"));
    private B7Port263() {}
    public static TagKey<Item> tag(SlotDisplay.TagSlotDisplay display) { return display.tag(); }
}
