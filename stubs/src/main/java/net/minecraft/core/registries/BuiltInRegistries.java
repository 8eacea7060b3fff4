// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import java.util.List;

/** The game's built-in registries, each keeping what is registered into it. */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(Registries.ROOT_REGISTRY_NAME);

    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = make(Registries.BLOCK);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = make(Registries.FLUID);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = make(Registries.MENU);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB);
    public static final Registry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPE = make(Registries.RECIPE_TYPE);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = make(Registries.RECIPE_SERIALIZER);
    public static final Registry<net.minecraft.world.item.crafting.RecipeBookCategory> RECIPE_BOOK_CATEGORY = make(Registries.RECIPE_BOOK_CATEGORY);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE);
    public static final Registry<java.util.function.Consumer<net.minecraft.gametest.framework.GameTestHelper>> TEST_FUNCTION = make(Registries.TEST_FUNCTION);
    public static final Registry<net.minecraft.server.level.TicketType> TICKET_TYPE = make(Registries.TICKET_TYPE);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ((MappedRegistry) REGISTRY).register(ResourceKey.create(Registries.ROOT_REGISTRY_NAME, key.identifier()), registry);
        return registry;
    }

    static {
        // As the game's bootstrap: the vanilla fluids, items (with their tags), entity types and recipe serializers are there
        // before any data loads, and so are the items of the modpack's b7_core that the program names by id.
        for (String vanilla : List.of("net.minecraft.world.level.material.Fluids", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.item.crafting.RecipeSerializer",
                "de.ixvenia.dtccore.registry.ModItems")) {
            try {
                Class.forName(vanilla, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException missing) {
                throw new ExceptionInInitializerError(missing);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
