/*
 * Decides what a player at a crafting table or workbench block may craft, and performs one such
 * craft. `handle` checks the request against the open menu and then does one of two things. It
 * either publishes a fresh quote list under a random ticket, or it consumes the stored session and
 * crafts one quoted entry. Sessions live in one shared map keyed by player UUID, and each ticket
 * works once. After every attempt, a new list is published if the bench still holds. Crafting
 * rebuilds the quote from the live recipe and plans the new slot contents. It then rechecks bench,
 * recipe, points and inventory, and writes only the slots that changed.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.challenge.ChallengeRuntime;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModDataComponents;

import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

/** Owns sized-workbench sessions and performs one bound, transactional release. */
public final class SizedWorkbenchService {
    /**
     * Block id that maps to `Place.WORKBENCH`; any block other than this or a vanilla crafting
     * table yields no bench.
     */
    private static final Identifier WORKBENCH = Identifier.fromNamespaceAndPath("b7_furniture", "workbench");
    /**
     * Holds at most one session per player, replaced by every publish and removed when a ticket is
     * used.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private SizedWorkbenchService() {}

    static void handle(ServerPlayer player, SizedWorkbenchNetwork.Request request) {
        // Requests from a connection without the state channel, or for a container other than the
        // open one, get no reply at all.
        if (!NetworkRegistry.hasChannel(player.connection, SizedWorkbenchNetwork.State.TYPE.id())
                || player.containerMenu.containerId != request.containerId()) {
            return;
        }
        Bench bench = bench(player);
        if (bench == null) {
            // Without a valid bench the session is dropped, and an empty `UNAVAILABLE` state with
            // `NO_TICKET` tells the client nothing can be crafted.
            SESSIONS.remove(player.getUUID());
            send(player, request.containerId(), SizedWorkbenchNetwork.NO_TICKET, 0,
                    SizedWorkbenchNetwork.Status.UNAVAILABLE, List.of());
            return;
        }
        // Index -1 without a ticket asks for a fresh quote list.
        if (request.index() == -1 && request.ticket().equals(SizedWorkbenchNetwork.NO_TICKET)) {
            publish(player, bench, SizedWorkbenchNetwork.Status.READY);
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        // A wrong ticket, or a session from another bench, is ignored and the stored session
        // stays. `Bench` equality covers level, menu, connection, position and place.
        if (session == null || !session.bench().equals(bench) || !session.ticket().equals(request.ticket())) {
            return;
        }
        // The ticket is consumed before crafting, so replaying it fails even when the craft itself
        // fails; an index outside the quote list gives `UNAVAILABLE`.
        SESSIONS.remove(player.getUUID(), session);
        int index = request.index();
        SizedWorkbenchNetwork.Status status = index >= 0 && index < session.quotes().size()
                ? craft(player, bench, session.quotes().get(index))
                : SizedWorkbenchNetwork.Status.UNAVAILABLE;
        // A new ticket and the result status are sent only while the player still uses the same
        // bench; otherwise the player gets no reply and no session.
        if (bench.equals(bench(player))) {
            publish(player, bench, status);
        }
    }

    /**
     * Returns null unless the call is on the server thread and the player is alive, connected and
     * not spectating. The open menu must be a still-valid `CraftingMenu` that also implements
     * `WorkbenchCraftingAccess`. Its position must be present, loaded, and hold one of the two
     * permitted blocks.
     */
    private static Bench bench(ServerPlayer player) {
        ServerLevel level = player.level();
        if (!level.getServer().isSameThread() || player.hasDisconnected() || !player.isAlive()
                || player.isSpectator() || !(player.containerMenu instanceof CraftingMenu menu)
                || !(menu instanceof WorkbenchCraftingAccess access) || !menu.stillValid(player)) {
            return null;
        }
        var maybePosition = access.dtc$workbenchPosition(level);
        if (maybePosition.isEmpty() || !level.isLoaded(maybePosition.get())) {
            return null;
        }
        BlockState state = level.getBlockState(maybePosition.get());
        SizedWorkbenchRecipe.Place place = state.is(Blocks.CRAFTING_TABLE) ? SizedWorkbenchRecipe.Place.CRAFTING_TABLE
                : WORKBENCH.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
                ? SizedWorkbenchRecipe.Place.WORKBENCH : null;
        return place == null ? null : new Bench(level, menu, player.connection, maybePosition.get(), place);
    }

    /**
     * Takes recipes of `TYPE` permitted at this place, sorted by id, and keeps the first six
     * recipes, not the first six quotes. A tiered recipe yields one quote per quality from 1 up to
     * `THRESHOLDS.size()`, for example qualities 1, 2 and 3 with three thresholds. An untiered
     * recipe yields only quality 0. Rejected quotes are skipped, so the list may be shorter.
     */
    private static void publish(ServerPlayer player, Bench bench, SizedWorkbenchNetwork.Status status) {
        RecipeManager recipes = bench.level().getServer().getRecipeManager();
        List<SizedWorkbenchNetwork.Quote> quotes = new ArrayList<>();
        recipes.recipeMap().byType(SizedWorkbenchRecipe.TYPE).stream()
                .filter(holder -> holder.value().place().permits(bench.place()))
                .sorted(Comparator.comparing(holder -> holder.id().identifier()))
                .limit(6L)
                .forEach(holder -> {
                    boolean tiered = holder.value().hasQuality();
                    for (int quality = tiered ? 1 : 0; quality <= (tiered ? SizedWorkbenchRecipe.THRESHOLDS.size() : 0); quality++) {
                        SizedWorkbenchNetwork.Quote quote = quote(holder, quality);
                        if (quote != null) {
                            quotes.add(quote);
                        }
                    }
                });
        UUID ticket = UUID.randomUUID();
        // The immutable snapshot fixes the indices that the client later sends back with the
        // ticket.
        List<SizedWorkbenchNetwork.Quote> snapshot = List.copyOf(quotes);
        SESSIONS.put(player.getUUID(), new Session(bench, ticket, snapshot));
        send(player, bench.menu().containerId, ticket, points(player), status, snapshot);
    }

    private static void send(ServerPlayer player, int container, UUID ticket, int points,
            SizedWorkbenchNetwork.Status status, List<SizedWorkbenchNetwork.Quote> quotes) {
        PacketDistributor.sendToPlayer(player,
                new SizedWorkbenchNetwork.State(container, ticket, points, status, quotes));
    }

    // Only single results with default components are offered; tiered qualities must accept the tier.
    private static SizedWorkbenchNetwork.Quote quote(RecipeHolder<SizedWorkbenchRecipe> holder, int quality) {
        SizedWorkbenchRecipe recipe = holder.value();
        ItemStack output = recipe.result().create();
        // Rejects results with a count other than one, or with components that differ from the
        // item's default instance.
        if (output.getCount() != 1 || !ItemStack.matches(output, output.getItem().getDefaultInstance())) {
            return null;
        }
        if (quality != 0) {
            // A null from `setTier` means the item does not accept this tier, so that quality is
            // not offered.
            if (TieredToolSystem.setTier(output, quality) == null) return null;
            output.set(ModDataComponents.EQUIPMENT_QUALITY.get(), quality);
        }
        Identifier id = holder.id().identifier();
        StationRecipes.View view = new StationRecipes.View(id, recipe.cost(quality), output, 1);
        return new SizedWorkbenchNetwork.Quote(quality, recipe.threshold(quality), recipe.place(), view);
    }

    /**
     * Checks run in a fixed order, and the first failure gives the status. Missing knowledge
     * points give `LOCKED`. A changed recipe gives `STALE`, unpayable costs give `MISSING`, and no
     * room for outputs gives `NO_SPACE`. A last recheck can still give `STALE`; only after that is
     * the inventory written and `CRAFTED` returned.
     */
    private static SizedWorkbenchNetwork.Status craft(ServerPlayer player, Bench bench,
            SizedWorkbenchNetwork.Quote selected) {
        if (!KnowledgeRecipeGateManager.catalogReady() || points(player) < selected.requiredPoints()) {
            return SizedWorkbenchNetwork.Status.LOCKED;
        }
        MinecraftServer server = bench.level().getServer();
        RecipeManager manager = server.getRecipeManager();
        ResourceKey<Recipe<?>> key = selected.recipe().key();
        RecipeHolder<?> current = manager.byKey(key).orElse(null);
        // Gives `STALE` if the key is gone, the recipe is no longer this type, it is not permitted
        // here, or its tiered status no longer matches the quoted quality.
        if (!(current != null && current.value() instanceof SizedWorkbenchRecipe recipe
                && recipe.place().permits(bench.place())
                && recipe.hasQuality() == (selected.quality() != 0))) {
            return SizedWorkbenchNetwork.Status.STALE;
        }
        // Rebuilds the quote from the live recipe; the required points and the recipe terms must
        // equal what the client was shown.
        SizedWorkbenchNetwork.Quote authority = quote(
                new RecipeHolder<>(current.id(), recipe), selected.quality());
        if (authority == null || authority.requiredPoints() != selected.requiredPoints()
                || !StationRecipes.sameTerms(authority.recipe(), selected.recipe())) {
            return SizedWorkbenchNetwork.Status.STALE;
        }

        Inventory inventory = player.getInventory();
        NonNullList<ItemStack> backing = inventory.getNonEquipmentItems();
        // Plans payment from the main inventory list, taking the infinite-materials flag into
        // account; an empty result means the player cannot pay.
        StationStackPlan.Payment payment = StationStackPlan.pay(
                backing, authority.recipe(), 1, player.hasInfiniteMaterials()).orElse(null);
        if (payment == null) return SizedWorkbenchNetwork.Status.MISSING;
        ItemStack result = authority.recipe().result();
        // Fits the result plus any crafting remainders into the post-payment slots, respecting
        // each item's max stack size.
        List<ItemStack> stacks = StationStackPlan.insert(
                payment.after(), outputs(result, payment), ItemStack::getMaxStackSize).orElse(null);
        if (stacks == null) return SizedWorkbenchNetwork.Status.NO_SPACE;
        // Final recheck right before writing. The bench must be unchanged and the recipe must be
        // the very same holder object. The player must still have enough points, and the inventory
        // must still match the slots the payment was planned from.
        if (!bench.equals(bench(player))
                || manager.byKey(key).orElse(null) != current
                || points(player) < selected.requiredPoints()
                || !StationStackPlan.matches(backing, payment.before())) {
            return SizedWorkbenchNetwork.Status.STALE;
        }
        for (int i = 0; i < backing.size(); i++) {
            // Slots whose planned stack already matches are left untouched.
            if (!ItemStack.matches(backing.get(i), stacks.get(i))) backing.set(i, stacks.get(i));
        }
        inventory.setChanged();
        bench.menu().broadcastChanges();
        ChallengeRuntime.stationCrafted(player, result);
        return SizedWorkbenchNetwork.Status.CRAFTED;
    }

    /**
     * Lists the result first, then each used stack's crafting remainder scaled by that stack's
     * count. For example, a remainder of one for a used stack of three gives three.
     * `multiplyExact` throws if the count overflows.
     */
    private static List<ItemStack> outputs(ItemStack result, StationStackPlan.Payment payment) {
        List<ItemStack> outputs = new ArrayList<>();
        outputs.add(result);
        for (List<ItemStack> unit : payment.units()) {
            for (ItemStack used : unit) {
                ItemStackTemplate remainder = used.getItem().getCraftingRemainder();
                if (remainder == null) continue;
                ItemStack stack = remainder.create();
                if (!stack.isEmpty()) {
                    outputs.add(stack.copyWithCount(Math.multiplyExact(stack.getCount(), used.getCount())));
                }
            }
        }
        return outputs;
    }

    /**
     * Reports 0 points until the knowledge catalog is ready, so `craft` locks every quote that
     * requires points.
     */
    private static int points(ServerPlayer player) {
        return KnowledgeRecipeGateManager.catalogReady()
                ? KnowledgeService.data(player).points(KnowledgeSeries.WERKBANK) : 0;
    }

    /**
     * A stack counts as input only if it is non-empty, not flagged by `StationStackPlan.modded`,
     * and matches the ingredient.
     */
    public static boolean accepts(StationRecipes.Input input, ItemStack stack) {
        return !stack.isEmpty() && !StationStackPlan.modded(stack)
                && input.ingredient().test(stack);
    }

    static void closed(ServerPlayer player, AbstractContainerMenu menu) {
        Session session = SESSIONS.get(player.getUUID());
        // Removes the session only if it belongs to this exact menu, so closing an older menu
        // leaves a newer session in place.
        if (session != null && session.bench().menu() == menu) SESSIONS.remove(player.getUUID(), session);
    }

    static void clear(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    static void clearServer(MinecraftServer server) {
        // Drops every session whose bench level belongs to the given server.
        SESSIONS.values().removeIf(session -> session.bench().level().getServer() == server);
    }

    /**
     * Record equality over all five fields is what makes a session and a recheck specific to one
     * menu, connection and position.
     */
    private record Bench(ServerLevel level, CraftingMenu menu, ServerGamePacketListenerImpl connection,
            BlockPos pos, SizedWorkbenchRecipe.Place place) {}

    private record Session(Bench bench, UUID ticket, List<SizedWorkbenchNetwork.Quote> quotes) {}
}
