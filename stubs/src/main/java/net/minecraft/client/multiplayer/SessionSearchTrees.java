// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

/** The item lists the creative search runs over, by key; the stand-in keeps the lists. */
public class SessionSearchTrees {
    private final Map<Key, List<ItemStack>> tooltipTrees = new HashMap<>();
    private final Map<Key, List<ItemStack>> tagTrees = new HashMap<>();

    public void updateCreativeTooltips(RegistryAccess registries, List<ItemStack> items, Key key) {
        tooltipTrees.put(key, List.copyOf(items));
    }

    public void updateCreativeTags(List<ItemStack> items, Key key) {
        tagTrees.put(key, List.copyOf(items));
    }

    /** Names one search tree. */
    public static final class Key {
    }
}
