// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Keys of the game's block tags. */
public final class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> CAMPFIRES = create("campfires");
    public static final TagKey<net.minecraft.world.level.block.Block> DRAGON_IMMUNE = create("dragon_immune");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INVALID_SPAWN_INSIDE = create("invalid_spawn_inside");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> PORTALS = create("portals");
    public static final TagKey<net.minecraft.world.level.block.Block> WITHER_IMMUNE = create("wither_immune");

    private BlockTags() {
    }

    private static TagKey<net.minecraft.world.level.block.Block> create(String name) {
        // Each call builds a fresh TagKey in this stub, unlike Minecraft, whose TagKey.create
        // interns keys; equal keys here match by record equals, not by identity.
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
