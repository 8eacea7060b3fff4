// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Keys of the game's entity type tags. */
public final class EntityTypeTags {
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> ZOMBIES = create("zombies");

    private EntityTypeTags() {
    }

    private static TagKey<net.minecraft.world.entity.EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
    }
}
