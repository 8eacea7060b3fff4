// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

/** The loaded recipes, by key and by type. */
public final class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(List.of());

    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();

    private RecipeMap(Collection<RecipeHolder<?>> recipes) {
        for (RecipeHolder<?> holder : recipes) byKey.put(holder.id(), holder);
    }

    /**
     * A key given twice keeps the later recipe in the earlier one's place here, while the game's
     * immutable map builder throws on duplicate keys.
     */
    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        List<RecipeHolder<?>> list = new ArrayList<>();
        recipes.forEach(list::add);
        return new RecipeMap(list);
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : byKey.values()) {
            if (holder.value().getType() == type) result.add((RecipeHolder<T>) holder);
        }
        return result;
    }

    public RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) {
        return byKey.get(key);
    }

    public Collection<RecipeHolder<?>> values() {
        return byKey.values();
    }
}
