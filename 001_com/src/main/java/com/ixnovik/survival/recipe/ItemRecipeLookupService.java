/*
 * Answers a player's request for the recipes that produce a given item stack, eight entries per
 * page. handle throttles each player through admitRequest, then reuses or rebuilds an Index for
 * the server's RecipeManager. It filters the candidates listed for the target's item with
 * ItemRecipeIdentity.matches and sends back page's slice, or an UNAVAILABLE response on failure.
 * index walks all recipes in identifier order and feeds their displays to Builder, which resolves
 * result stacks, groups them by item, enforces size caps and sets an incomplete flag whenever
 * something is dropped. LAST_REQUEST and INDICES are shared static state, and forget and clear
 * trim it.
 */
package com.ixnovik.survival.recipe;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.network.ItemRecipeRequestPayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.connection.ConnectionType;

public final class ItemRecipeLookupService {
    /**
     * 100,000,000 nanoseconds is 100 ms, the minimum gap between two admitted requests from one
     * player.
     */
    private static final long MIN_REQUEST_INTERVAL_NANOS = 100_000_000L;

    /**
     * Caps on index building: at most this many displays are added, each contributes at most
     * MAX_OUTPUTS_PER_DISPLAY result stacks, the whole index holds at most MAX_INDEX_OUTPUTS
     * stacks, and an entry whose encoding exceeds MAX_ENTRY_BYTES is skipped. Hitting any cap
     * marks the index incomplete.
     */
    private static final int MAX_DISPLAYS = 32_768;
    private static final int MAX_OUTPUTS_PER_DISPLAY = 128;
    private static final int MAX_INDEX_OUTPUTS = 131_072;
    private static final int MAX_ENTRY_BYTES = 32_768;
    /**
     * Time of each player's last admitted request on the System.nanoTime clock; an entry stays
     * until forget or clear removes it.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * Weak keys let an index be dropped once nothing else references its RecipeManager.
     */
    private static final Map<RecipeManager, Index> INDICES = new WeakHashMap<>();

    private ItemRecipeLookupService() {
    }

    public static void handle(ServerPlayer player, ItemRecipeRequestPayload payload) {
        long now = System.nanoTime();
        if (!admitRequest(player.getUUID(), now)) {
            PacketDistributor.sendToPlayer(player, empty(payload, ItemRecipeResponsePayload.Status.THROTTLED));
            return;
        }
        try {
            RecipeManager manager = player.level().getServer().getRecipeManager();
            Index index = INDICES.get(manager);
            // The index is rebuilt when none exists or when the manager's recipe map is no longer
            // the same object it was built from; the check is by reference, not by content.
            if (index == null || index.recipeMap() != manager.recipeMap()) {
                index = index(manager, SlotDisplayContext.fromLevel(player.level()), player.registryAccess());
                INDICES.put(manager, index);
            }
            ItemStack target = payload.target();
            var entries = new java.util.ArrayList<ItemRecipeResponsePayload.Entry>();
            boolean incomplete = index.incomplete();
            // Only candidates indexed under the target's item are examined, so an item with no
            // recipes gets a READY response with zero matches.
            for (IndexedEntry candidate : index.byItem().getOrDefault(target.getItem(), List.of())) {
                if (candidate.outputs().stream().noneMatch(output -> ItemRecipeIdentity.matches(target, output))) {
                    continue;
                }
                // 한 응답이 다루는 일치 항목은 4096개까지다.
                if (entries.size() == 4096) {
                    incomplete = true;
                    break;
                }
                entries.add(candidate.entry());
            }
            PacketDistributor.sendToPlayer(player, page(payload.requestId(), payload.page(), entries, incomplete));
        } catch (RuntimeException | LinkageError exception) {
            DtcSurvivalMod.LOGGER.debug("Item recipe presentation unavailable: {}", exception.toString());
            PacketDistributor.sendToPlayer(player, empty(payload, ItemRecipeResponsePayload.Status.UNAVAILABLE));
        }
    }

    public static void forget(UUID playerId) {
        LAST_REQUEST.remove(playerId);
    }

    public static void clear() {
        LAST_REQUEST.clear();
        INDICES.clear();
    }

    static boolean admitRequest(UUID playerId, long now) {
        Long last = LAST_REQUEST.get(playerId);
        // Subtracting the times rather than comparing them keeps the check correct if nanoTime
        // wraps. Example: last 1,000,000,000 and now 1,050,000,000 differ by 50 ms, which is under
        // the gap, so the request is refused and the stored time stays unchanged; the next request
        // is then measured from the last admitted one.
        if (last != null && now - last < MIN_REQUEST_INTERVAL_NANOS) {
            return false;
        }
        LAST_REQUEST.put(playerId, now);
        return true;
    }

    static ItemRecipeResponsePayload page(int requestId, int requestedPage, List<ItemRecipeResponsePayload.Entry> matches,
                                          boolean incomplete) {
        // Example: with 20 matches and page 2, offset is min(16, 20) = 16 and end is min(24, 20) =
        // 20, so four entries are sent. A page past the end has offset equal to safeSize and sends
        // an empty list. The reported count is safeSize, and any matches beyond 4096 also set
        // incomplete.
        int safeSize = Math.min(matches.size(), 4096);
        // 페이지당 8개 항목
        int offset = Math.min(requestedPage * 8, safeSize);
        int end = Math.min(offset + 8, safeSize);
        return new ItemRecipeResponsePayload(
                requestId,
                requestedPage,
                safeSize,
                incomplete || matches.size() > safeSize,
                ItemRecipeResponsePayload.Status.READY,
                matches.subList(offset, end)
        );
    }

    private static ItemRecipeResponsePayload empty(ItemRecipeRequestPayload request, ItemRecipeResponsePayload.Status status) {
        // Throttled and unavailable responses report zero matches and always set the incomplete
        // flag.
        return new ItemRecipeResponsePayload(request.requestId(), request.page(), 0, true, status, List.of());
    }

    private static Index index(RecipeManager manager, ContextMap context, RegistryAccess registries) {
        Builder builder = new Builder(context, registries);
        var seenRecipeIds = new HashSet<Identifier>();
        // Sorting by identifier string fixes the order in which displays reach the builder, so the
        // same entries fall past the caps on every rebuild.
        List<RecipeHolder<?>> recipes = manager.getRecipes().stream()
                .sorted(Comparator.comparing(holder -> holder.id().identifier().toString()))
                .toList();
        for (RecipeHolder<?> holder : recipes) {
            if (builder.displayCount >= MAX_DISPLAYS) {
                builder.incomplete = true;
                break;
            }
            var recipeDisplays = new java.util.ArrayList<RecipeDisplayEntry>();
            manager.listDisplaysForRecipe(holder.id(), recipeDisplays::add);
            // A recipe with no displays cannot be shown, so the index is marked incomplete and the
            // loop moves on to the next recipe.
            if (recipeDisplays.isEmpty()) {
                builder.incomplete = true;
                continue;
            }
            for (RecipeDisplayEntry display : recipeDisplays) {
                // Index entries carry no materials, so fitsWireBudget measures only the identifier
                // and the display.
                builder.add(new ItemRecipeResponsePayload.Entry(holder.id().identifier(), display, List.of()));
            }
            seenRecipeIds.add(holder.id().identifier());
        }
        var byItem = new HashMap<net.minecraft.world.item.Item, List<IndexedEntry>>();
        // The lists are copied into immutable ones so the cached Index cannot change after it is
        // built.
        builder.byItem.forEach((item, entries) -> byItem.put(item, List.copyOf(entries)));
        return new Index(manager.recipeMap(), Map.copyOf(byItem), builder.incomplete);
    }

    /**
     * recipeMap is kept only for the reference check in handle that decides whether to rebuild.
     */
    private record Index(
            Object recipeMap,
            Map<net.minecraft.world.item.Item, List<IndexedEntry>> byItem,
            boolean incomplete
    ) {
    }

    /**
     * outputs holds the entry's result stacks of a single item, which handle tests against the
     * target with ItemRecipeIdentity.matches.
     */
    private record IndexedEntry(ItemRecipeResponsePayload.Entry entry, List<ItemStack> outputs) {
    }

    private static final class Builder {
        final ContextMap context;
        final RegistryAccess registries;
        final Map<net.minecraft.world.item.Item, List<IndexedEntry>> byItem = new HashMap<>();
        int displayCount;
        int outputCount;
        boolean incomplete;

        Builder(ContextMap context, RegistryAccess registries) {
            this.context = context;
            this.registries = registries;
        }

        void add(ItemRecipeResponsePayload.Entry entry) {
            if (displayCount >= MAX_DISPLAYS || outputCount >= MAX_INDEX_OUTPUTS) {
                incomplete = true;
                return;
            }
            // The count rises before the budget check, so oversized or failing displays still use
            // up the display cap.
            displayCount++;
            try {
                if (!fitsWireBudget(entry)) {
                    incomplete = true;
                    return;
                }
                // limit(MAX_OUTPUTS_PER_DISPLAY + 1) resolves at most one extra stack, which is
                // enough to detect that a display exceeds the per-display cap without expanding it
                // fully.
                List<ItemStack> displayed = entry.display().display().result()
                        .resolve(context, SlotDisplay.ItemStackContentsFactory.INSTANCE)
                        .filter(output -> !output.isEmpty())
                        .limit(MAX_OUTPUTS_PER_DISPLAY + 1L)
                        .toList();
                if (displayed.size() > MAX_OUTPUTS_PER_DISPLAY) {
                    incomplete = true;
                }
                // Insertion order keeps items in first-seen order. A display whose outputs span
                // several items is indexed once under each item with only that item's stacks, and
                // the copies detach the indexed stacks from the resolved ones.
                Map<net.minecraft.world.item.Item, List<ItemStack>> grouped = new LinkedHashMap<>();
                for (ItemStack output : displayed.subList(0, Math.min(displayed.size(), MAX_OUTPUTS_PER_DISPLAY))) {
                    if (outputCount >= MAX_INDEX_OUTPUTS) {
                        incomplete = true;
                        break;
                    }
                    outputCount++;
                    grouped.computeIfAbsent(output.getItem(), ignored -> new ArrayList<>()).add(output.copy());
                }
                grouped.forEach((item, outputs) -> byItem
                        .computeIfAbsent(item, ignored -> new ArrayList<>())
                        .add(new IndexedEntry(entry, List.copyOf(outputs))));
                // A display with no non-empty outputs ends up under no item, so the index counts
                // as incomplete.
                if (grouped.isEmpty()) {
                    incomplete = true;
                }
            } catch (RuntimeException | LinkageError exception) {
                // 이 범위는 제작 디스플레이 확장만 홀드해 단일 오류가 전체 인덱스를 취소하지 않게 한다.
                incomplete = true;
            }
        }

        private boolean fitsWireBudget(ItemRecipeResponsePayload.Entry entry) {
            // The buffer starts at 256 bytes and may grow only to MAX_ENTRY_BYTES, so a write
            // beyond that throws and the method returns false. The finally block releases the
            // buffer whether encoding succeeded or not.
            ByteBuf buffer = Unpooled.buffer(256, MAX_ENTRY_BYTES);
            try {
                // The identifier, the display, the material count and each material's ingredient
                // and count are encoded only to measure their size; the bytes are then discarded.
                RegistryFriendlyByteBuf friendly = new RegistryFriendlyByteBuf(buffer, registries, ConnectionType.NEOFORGE);
                friendly.writeIdentifier(entry.recipeId());
                RecipeDisplayEntry.STREAM_CODEC.encode(friendly, entry.display());
                friendly.writeVarInt(entry.materials().size());
                for (ItemRecipeResponsePayload.Material material : entry.materials()) {
                    SlotDisplay.STREAM_CODEC.encode(friendly, material.ingredient());
                    friendly.writeVarInt(material.count());
                }
                return true;
            } catch (RuntimeException exception) {
                return false;
            } finally {
                buffer.release();
            }
        }
    }
}
