/*
 * Holds at most one tracked crafting target on the client and turns it into HUD text lines. toggle
 * sets or clears the target. target() drops it once the client connection object or the knowledge
 * catalog generation differs from the ones captured when it was set, and the logout event clears
 * it as well. texts rebuilds every line from the live inventory on each call, so the shown counts
 * follow the player's items without any stored stock.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;

import org.jspecify.annotations.Nullable;

/** Single client-only recipe target whose materials are tracked against the player's inventory. */
@EventBusSubscriber(modid = "b7_survival", value = Dist.CLIENT)
public final class RecipeMaterialTracker {
    /**
     * Static shared state. It is read only through target(minecraft), so a stale value is
     * discarded before anyone uses it.
     */
    private static Target target;

    /**
     * matches decides which stacks count toward the stock, and needed is the amount shown beside
     * that stock.
     */
    record Material(Component name, int needed, Predicate<ItemStack> matches) {}

    record Target(
            ClientPacketListener connection,
            long catalogGeneration,
            String recipeKey,
            ItemStack output,
            Component name,
            Component station,
            @Nullable KnowledgeRecipeGate gate,
            boolean vanillaMaterials,
            List<Material> ingredients) {}

    private RecipeMaterialTracker() {}

    /** 回傳仍屬於目前連線與 catalog 世代的 target；任一不符即清除。 */
    static Target target(Minecraft minecraft) {
        // The connection is compared by identity, so a different listener object, as after
        // reconnecting, discards the target. So does any change in catalog generation.
        if (target != null
                && (minecraft.getConnection() != target.connection()
                || ClientKnowledgeCatalogState.generation() != target.catalogGeneration())) {
            target = null;
        }
        return target;
    }

    /** Whether the current target is the recipe with the given key. */
    static boolean tracks(Minecraft minecraft, String key) {
        Target current = target(minecraft);
        return current != null && current.recipeKey().equals(key);
    }

    /** Stops tracking the recipe if it is already tracked, otherwise tracks it when connected and it has ingredients. */
    static void toggle(Minecraft minecraft, String recipeKey, ItemStack output, Component name,
                       Component station, @Nullable KnowledgeRecipeGate gate, boolean vanillaMaterials,
                       List<Material> ingredients) {
        ClientPacketListener connection = minecraft.getConnection();
        // tracks also validates, so a stale target with the same key is cleared first and then
        // recreated instead of being toggled off.
        if (tracks(minecraft, recipeKey)) {
            target = null;
        } else if (connection != null && !ingredients.isEmpty()) {
            // Stacks, components and the ingredient list are copied, so later changes made by the
            // caller do not alter the tracked target. The gate is stored as given.
            target = new Target(
                    connection,
                    ClientKnowledgeCatalogState.generation(),
                    recipeKey,
                    output.copy(),
                    name.copy(),
                    station.copy(),
                    gate,
                    vanillaMaterials,
                    List.copyOf(ingredients));
        }
    }

    /**
     * Sums the counts of non-empty matching stacks. When vanillaMaterials is true, stacks that
     * Inventory.isUsableForCrafting rejects are excluded as well. For example, matching stacks of
     * 16 and 5 give 21.
     */
    static int stock(List<ItemStack> items, Predicate<ItemStack> matches, boolean vanillaMaterials) {
        return items.stream()
                .filter(stack -> !stack.isEmpty()
                        && (!vanillaMaterials || Inventory.isUsableForCrafting(stack))
                        && matches.test(stack))
                .mapToInt(ItemStack::getCount)
                .sum();
    }

    static List<String> texts(LocalPlayer player, Target target) {
        // Sized for the heading, name and station lines plus one per ingredient. The optional lock
        // line may grow it by one.
        List<String> lines = new ArrayList<>(target.ingredients().size() + 3);
        lines.add(Component.translatable("hud.b7_survival.craft_tracking.heading").getString());
        lines.add(target.name().getString());
        lines.add(Component.translatable("hud.b7_survival.craft_tracking.station", target.station()).getString());
        KnowledgeRecipeGate gate = target.gate();
        // The lock line appears only when a gate exists and the player's points in its series do
        // not unlock it. It shows the required points against the current points.
        if (gate != null) {
            int points = KnowledgeService.points(player, gate.series());
            if (!gate.isUnlocked(points)) {
                lines.add(Component.translatable(
                        "screen.b7_survival.crafting.knowledge_locked",
                        Component.translatable(gate.series().translationKey()),
                        gate.requiredPoints(),
                        points)
                        .getString());
            }
        }
        // Counts only non-equipment slots, so worn items do not add to stock.
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        for (Material material : target.ingredients()) {
            // Stock is recomputed against the inventory on every call, with no caching between
            // frames.
            int have = stock(items, material.matches(), target.vanillaMaterials());
            lines.add(Component.translatable("hud.b7_survival.craft_tracking.material",
                            material.name(), have, material.needed())
                    .getString());
        }
        return lines;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        target = null;
    }
}
