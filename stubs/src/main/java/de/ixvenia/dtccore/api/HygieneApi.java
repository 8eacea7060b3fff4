// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Blood on hands and butchering tools, as b7_core marks it; it keeps the marks set and cleared. */
public final class HygieneApi {
    private static final Set<ServerPlayer> BLOODY_PLAYERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Set<ItemStack> BLOODY_TOOLS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private HygieneApi() {
    }

    public static void markBloody(ServerPlayer player) {
        BLOODY_PLAYERS.add(player);
    }

    public static boolean isBloody(ServerPlayer player) {
        return BLOODY_PLAYERS.contains(player);
    }

    /** Washes the player's hands; true when they were bloody. */
    public static boolean clearBloody(ServerPlayer player) {
        return BLOODY_PLAYERS.remove(player);
    }

    public static void markButcheringToolBloody(ItemStack tool) {
        BLOODY_TOOLS.add(tool);
    }

    public static boolean isButcheringToolBloody(ItemStack tool) {
        return tool != null && BLOODY_TOOLS.contains(tool);
    }

    public static boolean clearButcheringToolBlood(ItemStack tool) {
        return tool != null && BLOODY_TOOLS.remove(tool);
    }
}
