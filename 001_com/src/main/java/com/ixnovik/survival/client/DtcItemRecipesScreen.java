/*
 * Shows the recipes that produce one item, fetched page by page from the server, and falls back to
 * the local knowledge catalog when the server has no match or the query fails. initContent sends
 * the first request, and sendRequest tags every send with a fresh id. The static accept routes a
 * response to this screen only when its id and page match what is awaited; receive then turns the
 * entries into Variants. tick drives throttle retries, the 200-tick timeout and gate refreshes
 * when the catalog changes. Each frame redraws the selected variant into a scrolling body and
 * rebuilds the Hit regions that tooltips and right-click inspection read.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeMaterialRequirement;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.network.ItemRecipeRequestPayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload;
import com.ixnovik.survival.recipe.ItemRecipeIdentity;
import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.event.ClientResourceLoadFinishedEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class DtcItemRecipesScreen extends DtcResponsiveScreen {
    private static final String PREFIX = "screen.b7_survival.item_recipes.";
    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int ACCENT = 0xFFE2DACA;
    private static final int GOOD = 0xFF72A986;
    private static final int WARNING = 0xFFC08A78;
    private static final int CELL = 22;
    private static final int LINE = 11;
    /**
     * Shared by every instance, including nested screens, so ids stay distinct across screens;
     * after Integer.MAX_VALUE it wraps to 1, so an id is never 0 or negative.
     */
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
    /**
     * Static and only touched inside the synchronized registerReloadListener, so the listener is
     * added once per process rather than once per screen.
     */
    private static boolean reloadListenerRegistered;
    /**
     * Written by the reload event handler and read during drawing; AlternativesCache.scope
     * compares it to drop stacks resolved before a resource reload.
     */
    private static volatile long resourceGeneration;

    /**
     * Copied so later changes to the caller's stack cannot alter what is queried or drawn.
     */
    private final ItemStack target;
    private final Runnable returnAction;
    private final List<Hit> hits = new ArrayList<>();
    private final ThrottleRetry retry = new ThrottleRetry();
    private final AlternativesCache alternatives = new AlternativesCache();
    /**
     * Built lazily in drawVariant; null forces a rebuild from the current level.
     */
    @Nullable private ContextMap displayContext;
    private RecipeLayout layout;
    private List<Variant> variants = List.of();
    /**
     * Index into variants on the current page; page is the last page received and requestedPage
     * the one awaited.
     */
    private int selected;
    private int page;
    private int requestedPage;
    private int requestId;
    private int totalMatches;
    /**
     * Selection to apply once the awaited page arrives; 7 means the last entry of an 8-entry page
     * when paging backwards.
     */
    private int pendingSelection;
    /**
     * Counts ticks since the last send while not waiting on a retry; 200 of them fail the query.
     */
    private int waitTicks;
    private int ticks;
    private int scroll;
    private int contentHeight;
    private boolean requested;
    private boolean loading;
    private boolean incomplete;
    private boolean failed;
    private boolean catalogFallback;
    /**
     * Starts at Long.MIN_VALUE so the first tick always sees a changed catalog generation.
     */
    private long catalogGeneration = Long.MIN_VALUE;
    @Nullable private DtcSteelButton previous;
    @Nullable private DtcSteelButton next;
    @Nullable private DtcSteelButton knowledge;

    public DtcItemRecipesScreen(ItemStack target, Runnable returnAction) {
        super(tr("title"));
        this.target = Objects.requireNonNull(target).copy();
        this.returnAction = Objects.requireNonNull(returnAction);
        registerReloadListener();
    }

    private static synchronized void registerReloadListener() {
        if (!reloadListenerRegistered) {
            Bruecke.addListener(NeoForge.EVENT_BUS, DtcItemRecipesScreen::resourcesReloaded,
                    ClientResourceLoadFinishedEvent.class);
            reloadListenerRegistered = true;
        }
    }

    private static void resourcesReloaded(ClientResourceLoadFinishedEvent event) {
        resourceGeneration++;
    }

    @Override
    protected void initContent() {
        // Recomputed on every init, so a window resize re-centres the panel and buttons.
        layout = RecipeLayout.forViewport(width, height);
        addRenderableWidget(DtcSteelButton.create(CommonComponents.GUI_BACK, layout.bodyX(),
                layout.footerY(), 90, 20, button -> onClose()));
        previous = addRenderableWidget(DtcSteelButton.create(Component.literal("<"), layout.bodyX(),
                layout.navigationY(), 28, 20, button -> select(-1), Tooltip.create(tr("previous"))));
        next = addRenderableWidget(DtcSteelButton.create(Component.literal(">"),
                layout.right() - 40, layout.navigationY(), 28, 20, button -> select(1),
                Tooltip.create(tr("next"))));
        knowledge = addRenderableWidget(DtcSteelButton.create(
                Component.translatable("screen.b7_survival.crafting.open_knowledge"),
                layout.bodyX() + 98, layout.footerY(), layout.bodyWidth() - 98, 20,
                button -> openKnowledge()));
        // Re-init after a resize or on returning from a nested screen keeps the shown page instead
        // of querying again.
        if (!requested) {
            requestPage(0, 0);
        }
        updateButtons();
    }

    /**
     * Resetting the retry state gives each navigation its own three throttle retries.
     */
    private void requestPage(int page, int selected) {
        requested = true;
        requestedPage = page;
        pendingSelection = selected;
        retry.reset();
        sendRequest();
    }

    private void sendRequest() {
        // A new id on every send, retries included, makes late responses to an earlier attempt
        // fail acceptsResponse.
        requestId = REQUEST_IDS.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
        waitTicks = 0;
        loading = true;
        failed = false;
        // Without a player, level or connection, or with an empty target, nothing can be sent, so
        // the query fails at once and the catalog fallback takes over.
        if (minecraft.player == null || minecraft.level == null || minecraft.getConnection() == null
                || target.isEmpty()) {
            failQuery();
            return;
        }
        try {
            ClientPacketDistributor.sendToServer(
                    new ItemRecipeRequestPayload(requestId, target.copy(), requestedPage));
        } catch (RuntimeException exception) {
            failQuery();
        }
        updateButtons();
    }

    /**
     * Every response is forwarded to the crafting panel first; this screen takes it only while
     * loading, with no retry counting down, and with a matching id and page.
     */
    public static void accept(ItemRecipeResponsePayload payload) {
        DtcInventoryCraftingPanel.accept(payload);
        if (Minecraft.getInstance().gui.screen() instanceof DtcItemRecipesScreen screen
                && acceptsResponse(screen.loading && !screen.retry.pending(), screen.requestId,
                        screen.requestedPage, payload.requestId(), payload.page())) {
            screen.receive(payload);
        }
    }

    /**
     * Pure check kept static so it can be tested without a screen, e.g. (true, 5, 2, 5, 2) accepts
     * but (true, 5, 2, 4, 2) rejects a stale reply.
     */
    static boolean acceptsResponse(boolean loading, int expectedRequest, int expectedPage,
            int responseRequest, int responsePage) {
        return loading && expectedRequest == responseRequest && expectedPage == responsePage;
    }

    private void receive(ItemRecipeResponsePayload payload) {
        // A throttled reply schedules a retry while attempts remain and leaves loading true; once
        // three attempts are used, schedule returns false and the non-READY status below fails the
        // query.
        if (payload.status() == ItemRecipeResponsePayload.Status.THROTTLED && retry.schedule()) {
            waitTicks = 0;
            updateButtons();
            return;
        }
        if (payload.status() != ItemRecipeResponsePayload.Status.READY) {
            failQuery();
            return;
        }
        loading = false;
        retry.reset();
        // New entries bring new SlotDisplay objects, so stacks resolved for the old ones are
        // dropped.
        clearResolvedDisplays();
        failed = false;
        page = payload.page();
        totalMatches = payload.totalMatches();
        incomplete = payload.incomplete();
        catalogFallback = false;
        List<Variant> resolved = new ArrayList<>();
        for (ItemRecipeResponsePayload.Entry entry : payload.entries()) {
            // The knowledge gate comes from the local catalog by recipe id and is null when the
            // catalog lacks it.
            resolved.add(new Variant(entry.recipeId(), entry,
                    ClientKnowledgeCatalogState.gate(entry.recipeId()).orElse(null)));
        }
        variants = List.copyOf(resolved);
        // A READY reply with zero matches still falls back to the catalog, which can list gated
        // recipes the server did not return.
        if (totalMatches == 0) {
            installCatalogFallback();
        }
        // For example, pendingSelection 7 on a page of 5 entries selects 4; an empty list selects
        // 0.
        selected = Math.clamp(pendingSelection, 0, Math.max(0, variants.size() - 1));
        scroll = 0;
        updateButtons();
    }

    /**
     * Variants already shown stay visible after a failure; the catalog fallback is installed only
     * when there is nothing to show.
     */
    private void failQuery() {
        loading = false;
        retry.reset();
        failed = true;
        if (variants.isEmpty()) {
            installCatalogFallback();
        }
        updateButtons();
    }

    private void installCatalogFallback() {
        clearResolvedDisplays();
        // The generation is recorded before the sync check, so while the catalog is unsynchronized
        // tick retries only after the generation changes, not every tick; the early return leaves
        // variants and catalogFallback as they were.
        catalogGeneration = ClientKnowledgeCatalogState.generation();
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
            return;
        }
        List<Variant> local = new ArrayList<>();
        for (KnowledgeSeries series : KnowledgeSeries.values()) {
            for (KnowledgeRecipeGate gate : ClientKnowledgeCatalogState.gates(series)) {
                if (ItemRecipeIdentity.matchesGate(target, gate)) {
                    local.add(new Variant(gate.recipeId(), null, gate));
                }
            }
        }
        // Gates are gathered series by series, so sorting by id string gives a stable order for
        // selection and numbering.
        local.sort(Comparator.comparing(entry -> entry.recipeId().toString()));
        variants = List.copyOf(local);
        catalogFallback = true;
        selected = Math.clamp(selected, 0, Math.max(0, variants.size() - 1));
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
        // While a retry counts down, its expiry resends; otherwise 200 ticks without a reply end
        // the wait, about ten seconds at 20 ticks per second.
        if (loading) {
            if (retry.pending()) {
                if (retry.tick()) {
                    sendRequest();
                }
            } else if (++waitTicks >= 200) {
                failQuery();
            }
        }
        // A catalog change rebuilds the fallback list when the fallback is shown or the server
        // found nothing.
        if (!loading && (catalogFallback || totalMatches == 0)
                && catalogGeneration != ClientKnowledgeCatalogState.generation()) {
            installCatalogFallback();
        }
        // For server results only the gates are refreshed and entries are kept; the branch above
        // already updated catalogGeneration, so the two never both run in one tick.
        if (!catalogFallback && catalogGeneration != ClientKnowledgeCatalogState.generation()) {
            clearResolvedDisplays();
            catalogGeneration = ClientKnowledgeCatalogState.generation();
            variants = variants.stream().map(variant -> new Variant(variant.recipeId(),
                    variant.entry(), ClientKnowledgeCatalogState.gate(variant.recipeId()).orElse(null)))
                    .toList();
        }
        updateButtons();
    }

    private void select(int delta) {
        if (loading) {
            return;
        }
        // Shadows the target field; it is the candidate selection index.
        int target = selected + delta;
        if (target >= 0 && target < variants.size()) {
            selected = target;
            scroll = 0;
        } else if (!catalogFallback && target < 0 && page > 0) {
            requestPage(page - 1, 7);
        } else if (!catalogFallback && target >= variants.size() && (page + 1) * 8 < totalMatches
                && page < 511) {
            requestPage(page + 1, 0);
        }
        updateButtons();
    }

    @Nullable private Variant current() {
        return selected >= 0 && selected < variants.size() ? variants.get(selected) : null;
    }

    private void updateButtons() {
        if (previous != null) {
            // && binds tighter than ||, so the page test applies only outside the catalog
            // fallback; these conditions mirror the ones in select.
            previous.active = !loading && (selected > 0 || !catalogFallback && page > 0);
        }
        if (next != null) {
            next.active = !loading && (selected + 1 < variants.size() || !catalogFallback
                    && page < 511 && (page + 1) * 8 < totalMatches);
        }
        Variant variant = current();
        if (knowledge != null) {
            // The knowledge button appears only when the selected variant has a gate, and is
            // usable only once the catalog is synchronized.
            knowledge.visible = variant != null && variant.gate() != null;
            knowledge.active = !loading && knowledge.visible
                    && ClientKnowledgeCatalogState.synchronizedWithServer();
        }
    }

    private void openKnowledge() {
        Variant variant = current();
        // The conditions are checked again because button state is only refreshed on tick and on
        // state changes.
        if (!loading && variant != null && variant.gate() != null
                && ClientKnowledgeCatalogState.synchronizedWithServer()) {
            KnowledgeRecipeGate gate = variant.gate();
            minecraft.gui.setScreen(new DtcKnowledgeUnlockScreen(this, gate.series(),
                    gate.requiredTier(), gate.recipeId()));
        }
    }

    @Override
    protected void extractResponsiveBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Hits are rebuilt while drawing, so tooltips and clicks always use the regions of the
        // latest frame.
        hits.clear();
        PostApocalypticUiTheme.drawMaterialPanel(graphics, layout.left(), layout.top(),
                layout.width(), layout.height(), true);
        fitted(graphics, DtcFrontendTypography.heading(title), layout.bodyX(), layout.top() + 10,
                layout.bodyWidth(), ACCENT);
        graphics.item(target, layout.bodyX(), layout.top() + 29);
        fitted(graphics, target.getHoverName(), layout.bodyX() + 24, layout.top() + 32,
                layout.bodyWidth() - 24, TEXT);
        // In server mode the number is absolute, e.g. page 2 with selected 3 shows 20 of
        // totalMatches; in fallback mode it counts within the local list.
        int total = catalogFallback ? variants.size() : totalMatches;
        int index = variants.isEmpty() ? 0 : (catalogFallback ? selected : page * 8 + selected) + 1;
        fitted(graphics, tr("variant", index, total), layout.bodyX() + 36,
                layout.navigationY() + 6, layout.bodyWidth() - 72, MUTED);

        graphics.fill(layout.bodyX(), layout.bodyY() - 5, layout.right() - 12,
                layout.bodyY() - 4, 0xFF5A5650);
        // The scissor clips the scrolling body, and the finally block disables it even if drawing
        // throws.
        graphics.enableScissor(layout.bodyX(), layout.bodyY(), layout.right() - 12, layout.bodyBottom());
        int y = layout.bodyY() - scroll;
        try {
            if (loading) {
                y = wrapped(graphics, tr("loading"), y, ACCENT);
            }
            if (failed) {
                y = wrapped(graphics, tr("error"), y, WARNING);
            }
            if (incomplete) {
                y = wrapped(graphics, tr("partial"), y, MUTED);
            }
            Variant variant = current();
            if (variant != null && minecraft.level != null) {
                // Drawing a variant can throw while resolving displays or the catalog, so any
                // RuntimeException or LinkageError shows the unknown-inputs line instead.
                try {
                    y = drawVariant(graphics, variant, y);
                } catch (LinkageError | RuntimeException exception) {
                    y = wrapped(graphics, tr("unknown_inputs"), y, MUTED);
                }
            } else if (!loading) {
                y = wrapped(graphics, tr("unavailable"), y, MUTED);
                if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
                    y = wrapped(graphics,
                            Component.translatable("screen.b7_survival.crafting.synchronizing"), y, ACCENT);
                }
            }
        } finally {
            graphics.disableScissor();
        }
        // The height is measured from where drawing ended, and scroll is clamped afterwards, so
        // shorter content pulls the view back in the next frame.
        contentHeight = Math.max(0, y + scroll - layout.bodyY());
        scroll = clampScroll(scroll, contentHeight, layout.bodyHeight());
        if (contentHeight > layout.bodyHeight()) {
            int viewport = layout.bodyHeight();
            // The thumb is proportional with a 12-pixel minimum: viewport 150 and content 300 give
            // a thumb of 75, and at the maximum scroll of 150 the travel is (150-75)*150/150 = 75.
            int thumb = Math.max(12, viewport * viewport / contentHeight);
            int travel = (viewport - thumb) * scroll / Math.max(1, contentHeight - viewport);
            graphics.fill(layout.right() - 8, layout.bodyY(), layout.right() - 6,
                    layout.bodyBottom(), 0xFF2A2825);
            graphics.fill(layout.right() - 8, layout.bodyY() + travel, layout.right() - 6,
                    layout.bodyY() + travel + thumb, ACCENT);
        }
    }

    private int drawVariant(GuiGraphicsExtractor graphics, Variant variant, int y) {
        // scope returns true, clearing the cache, when the level or resource generation changed;
        // the context is also rebuilt after clearResolvedDisplays nulled it.
        if (alternatives.scope(minecraft.level, resourceGeneration) || displayContext == null) {
            displayContext = SlotDisplayContext.fromLevel(minecraft.level);
        }
        ContextMap context = displayContext;
        KnowledgeRecipeGate gate = variant.gate();
        ItemRecipeResponsePayload.Entry entry = variant.entry();
        // Catalog variants take the output from the gate; server variants take the first resolved
        // result stack matching the target. When neither resolves, one target item is shown and
        // the count line says unavailable.
        ItemStack output = entry == null
                ? RecipeItemPresentation.output(Objects.requireNonNull(gate))
                : cachedStacks(entry.display().display().result(), context).stream()
                        .filter(stack -> ItemRecipeIdentity.matches(target, stack)).findFirst()
                        .orElse(ItemStack.EMPTY);
        boolean resolvedOutput = !output.isEmpty();
        if (!resolvedOutput) {
            output = target.copyWithCount(1);
        }
        // Only the first resolved station stack is used; the second lookup hits the cache.
        Component station = entry == null
                ? Component.translatable(gate.stationTranslationKey())
                : cachedStacks(entry.display().display().craftingStation(), context).stream().findFirst()
                        .orElse(ItemStack.EMPTY).isEmpty()
                        ? Component.translatable("screen.b7_survival.crafting.station_unknown")
                        : cachedStacks(entry.display().display().craftingStation(), context).stream()
                                .findFirst().orElse(ItemStack.EMPTY).getHoverName();
        y = wrapped(graphics, tr("station", station), y, TEXT);
        y = wrapped(graphics, entry != null && resolvedOutput
                ? tr("output_count", output.getCount())
                : tr("output_count_unavailable"), y, MUTED);
        // Three layouts: catalog material requirements, a server material list, or a grid derived
        // from the recipe display.
        if (entry == null) {
            y = wrapped(graphics, tr("catalog"), y, MUTED);
            if (gate.materials().isEmpty()) {
                y = wrapped(graphics, tr("unknown_inputs"), y, MUTED);
            }
            for (KnowledgeMaterialRequirement requirement : gate.materials()) {
                RecipeItemPresentation.Material material = RecipeItemPresentation.material(requirement);
                y = ingredientRow(graphics, material.icon(), material.name(), requirement.count(), y, true);
            }
        } else if (!entry.materials().isEmpty()) {
            y = wrapped(graphics, tr("ingredients"), y, ACCENT);
            for (ItemRecipeResponsePayload.Material material : entry.materials()) {
                Resolved resolved = resolve(material.ingredient(), context);
                y = ingredientRow(graphics, resolved.shown(), resolved.name(), material.count(), y, true);
            }
        } else {
            ItemRecipeDisplayLayout card = ItemRecipeDisplayLayout.from(entry.display().display());
            y = wrapped(graphics, tr(card.kind()), y, ACCENT);
            if (!card.inputs().isEmpty()) {
                y = drawGrid(graphics, card, output, context, y);
                for (ItemRecipeDisplayLayout.Input input : card.inputs()) {
                    if (!(input.display() instanceof SlotDisplay.Empty)) {
                        Resolved resolved = resolve(input.display(), context);
                        Component name = input.role().equals("ingredients")
                                ? resolved.name()
                                : tr(input.role()).copy().append(": ").append(resolved.name());
                        // Fuel gets count 0 so ingredientRow omits the count prefix; other inputs
                        // show at least 1.
                        int count = input.role().equals("fuel") ? 0 : Math.max(1, resolved.shown().getCount());
                        y = ingredientRow(graphics, resolved.shown(), name, count, y, true);
                    }
                }
            }
        }
        y += 5;
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
            y = wrapped(graphics,
                    Component.translatable("screen.b7_survival.crafting.synchronizing"), y, ACCENT);
        } else if (gate != null) {
            // missingPoints of 0 shows the ready line in GOOD; otherwise the shortfall appears in
            // WARNING.
            int missing = gate.missingPoints(knowledgeData().points(gate.series()));
            MutableComponent series = Component.translatable(gate.series().translationKey());
            y = wrapped(graphics, missing == 0
                    ? tr("knowledge_ready", series, gate.requiredPoints())
                    : tr("knowledge_locked", series, gate.requiredPoints(), missing),
                    y, missing == 0 ? GOOD : WARNING);
        }
        return y + 6;
    }

    private int drawGrid(GuiGraphicsExtractor graphics, ItemRecipeDisplayLayout card,
            ItemStack output, ContextMap context, int y) {
        int gridWidth = Math.max(CELL, card.columns() * CELL);
        // The grid shrinks to leave 86 pixels for the arrow and output: a 3-column grid is 66 wide
        // and fits a 576-wide body at scale 1, while a 100-wide body gives 14/66.
        float scale = Math.min(1.0F, (layout.bodyWidth() - 86) / (float) gridWidth);
        int gridHeight = Math.max(CELL, (int) Math.ceil(card.rows() * CELL * scale));
        int scaledGridWidth = (int) Math.ceil(gridWidth * scale);
        for (ItemRecipeDisplayLayout.Input input : card.inputs()) {
            int x = layout.bodyX() + Math.round(input.column() * CELL * scale);
            int slotY = y + Math.round(input.row() * CELL * scale);
            Resolved resolved = resolve(input.display(), context);
            // Each slot is drawn at 20 pixels in scaled local coordinates; the matrix is popped
            // before the hit is recorded, so the hit uses screen coordinates and the scaled size.
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, slotY);
            graphics.pose().scale(scale, scale);
            graphics.fill(0, 0, 20, 20, 0xFF141311);
            graphics.outline(0, 0, 20, 20, 0xFF5A5650);
            if (!resolved.shown().isEmpty()) {
                graphics.item(resolved.shown(), 2, 2);
            }
            graphics.pose().popMatrix();
            if (!resolved.shown().isEmpty()) {
                hits.add(new Hit(x, slotY, Math.max(1, Math.round(20 * scale)),
                        Math.max(1, Math.round(20 * scale)), resolved.shown(), true, tr(input.role())));
            }
        }
        // Centres the output slot vertically beside the grid.
        int outputY = y + Math.max(0, (gridHeight - 20) / 2);
        DtcStatusGlyph.ARROW_RIGHT.drawAt(graphics, layout.bodyX() + scaledGridWidth + 16,
                outputY + 6, ACCENT);
        int outputX = layout.bodyX() + scaledGridWidth + 38;
        graphics.outline(outputX, outputY, 20, 20, ACCENT);
        graphics.item(output, outputX + 2, outputY + 2);
        graphics.itemDecorations(font, output, outputX + 2, outputY + 2);
        // inspect is false for the output, so right-clicking it never opens a nested screen for
        // the same recipe.
        hits.add(new Hit(outputX, outputY, 20, 20, output, false, output.getHoverName()));
        return y + gridHeight + 6;
    }

    private Resolved resolve(SlotDisplay display, ContextMap context) {
        List<ItemStack> stacks = cachedStacks(display, context);
        if (stacks.isEmpty()) {
            return new Resolved(ItemStack.EMPTY,
                    display instanceof SlotDisplay.Empty ? Component.empty() : tr("unknown_inputs"));
        }
        // Alternatives cycle every 30 ticks, e.g. at tick 65 with 3 stacks (65/30)%3 = 2 shows the
        // third; the name then adds how many others exist.
        ItemStack shown = stacks.get((ticks / 30) % stacks.size());
        Component name = stacks.size() > 1
                ? Component.translatable("screen.b7_survival.recipe.item_alternatives",
                        shown.getHoverName(), stacks.size() - 1)
                : shown.getHoverName();
        return new Resolved(shown, name);
    }

    /**
     * Empty stacks are dropped and the rest copied; a failed resolve is cached as an empty list,
     * which resolve shows as unknown inputs.
     */
    private List<ItemStack> cachedStacks(SlotDisplay display, ContextMap context) {
        return alternatives.get(display, () -> {
            try {
                return display.resolveForStacks(context).stream()
                        .filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
            } catch (LinkageError | RuntimeException exception) {
                return List.of();
            }
        });
    }

    /**
     * Clearing the cache also resets its level and generation, so the next drawVariant rebuilds
     * the context.
     */
    private void clearResolvedDisplays() {
        alternatives.clear();
        displayContext = null;
    }

    private int ingredientRow(GuiGraphicsExtractor graphics, ItemStack stack, Component name, int required, int y,
            boolean recursiveLookupAllowed) {
        if (!stack.isEmpty()) {
            graphics.item(stack, layout.bodyX() + 2, y + 2);
            // The hit spans the full body width and 20 pixels high, so the whole row gives a
            // tooltip and right-click target.
            hits.add(new Hit(layout.bodyX(), y, layout.bodyWidth(), 20, stack,
                    recursiveLookupAllowed, name));
        }
        Component row = required > 0
                ? Component.literal(required + " × ").append(name)
                : name;
        List<FormattedCharSequence> lines = font.split(row, layout.bodyWidth() - 26);
        for (int index = 0; index < lines.size(); index++) {
            graphics.text(font, lines.get(index), layout.bodyX() + 25, y + 4 + index * LINE, TEXT, false);
        }
        // Each row is at least 22 pixels; a two-line name takes max(22, 2*11+7) = 29.
        return y + Math.max(22, lines.size() * LINE + 7);
    }

    private int wrapped(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        List<FormattedCharSequence> lines = font.split(text, layout.bodyWidth());
        for (int index = 0; index < lines.size(); index++) {
            graphics.text(font, lines.get(index), layout.bodyX(), y + index * LINE, color, false);
        }
        // Advances 11 pixels per line plus a 5-pixel gap, e.g. two lines move y by 27.
        return y + lines.size() * LINE + 5;
    }

    private void fitted(GuiGraphicsExtractor graphics, Component text, int left, int top, int maxWidth, int color) {
        DtcFrontendTypography.drawFittedText(graphics, font, text, left, top, maxWidth, color);
    }

    @Override
    protected void extractResponsiveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractResponsiveRenderState(graphics, mouseX, mouseY, partialTick);
        // The target icon gets its own item tooltip before body hits are checked.
        if (inside(mouseX, mouseY, layout.bodyX(), layout.top() + 29, 16, 16)) {
            graphics.setTooltipForNextFrame(font, target, mouseX, mouseY);
            return;
        }
        Hit hit = hitAt(mouseX, mouseY);
        if (hit != null) {
            graphics.setTooltipForNextFrame(font, List.of(hit.label(), hit.stack().getHoverName()),
                    Optional.empty(), mouseX, mouseY);
        }
    }

    @Override
    protected boolean responsiveMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.responsiveMouseClicked(event, doubleClick)) {
            return true;
        }
        // Only a right-click (button 1) inspects an ingredient, and never while a page is loading.
        if (event.button() != 1 || loading) {
            return false;
        }
        Hit hit = hitAt(event.x(), event.y());
        if (hit == null || !hit.inspect()) {
            return false;
        }
        // The nested screen's return action reopens this instance, and requested stays true, so
        // the current page is kept without a new query.
        minecraft.gui.setScreen(new DtcItemRecipesScreen(hit.stack(),
                () -> minecraft.gui.setScreen(this)));
        return true;
    }

    @Nullable private Hit hitAt(double mouseX, double mouseY) {
        // Hits scrolled out of the clipped body still exist in the list, so the body bounds are
        // checked first.
        if (!inside(mouseX, mouseY, layout.bodyX(), layout.bodyY(), layout.bodyWidth(), layout.bodyHeight())) {
            return null;
        }
        for (Hit hit : hits) {
            if (inside(mouseX, mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                return hit;
            }
        }
        return null;
    }

    @Override
    protected boolean responsiveMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && inside(mouseX, mouseY, layout.bodyX(), layout.bodyY(), layout.bodyWidth(),
                layout.bodyHeight())) {
            // Each scroll notch moves three lines, 33 pixels.
            scroll = clampScroll(scroll + (scrollY > 0 ? -3 * LINE : 3 * LINE), contentHeight,
                    layout.bodyHeight());
            return true;
        }
        return super.responsiveMouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // P and O step through variants, K and N scroll by one body height; other keys go to the
        // parent.
        return switch (event.key()) {
            case GLFW.GLFW_KEY_P -> { select(-1); yield true; }
            case GLFW.GLFW_KEY_O -> { select(1); yield true; }
            case GLFW.GLFW_KEY_K -> {
                scroll = clampScroll(scroll - layout.bodyHeight(), contentHeight, layout.bodyHeight());
                yield true;
            }
            case GLFW.GLFW_KEY_N -> {
                scroll = clampScroll(scroll + layout.bodyHeight(), contentHeight, layout.bodyHeight());
                yield true;
            }
            default -> super.keyPressed(event);
        };
    }

    private KnowledgeData knowledgeData() {
        // Without a player no points are known, so every gate reads as locked.
        return minecraft.player == null
                ? KnowledgeData.empty()
                : minecraft.player.getData(ModAttachments.KNOWLEDGE.get());
    }

    /**
     * Content shorter than the viewport allows no scroll, e.g. content 100 and viewport 150 clamp
     * everything to 0.
     */
    static int clampScroll(int value, int contentHeight, int viewportHeight) {
        return Math.clamp(value, 0, Math.max(0, contentHeight - viewportHeight));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static Component tr(String key, Object... arguments) {
        return Component.translatable(PREFIX + key, arguments);
    }

    @Override
    public void onClose() {
        // Clearing the loading state stops this screen from accepting further responses.
        loading = false;
        // Any retry countdown is dropped, then the return action decides which screen comes next.
        retry.reset();
        returnAction.run();
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /** Identity-keyed cache of resolved slot display stacks, scoped to a level and resource generation. */
    static final class AlternativesCache {
        /**
         * Keyed by object identity, so each SlotDisplay from a payload is resolved once, even when
         * distinct displays compare equal.
         */
        private final IdentityHashMap<SlotDisplay, List<ItemStack>> values = new IdentityHashMap<>();
        @Nullable private Object level;
        private long generation = Long.MIN_VALUE;

        /**
         * Returns true, after clearing, when the level object or resource generation differs from
         * the cached scope.
         */
        boolean scope(Object currentLevel, long currentGeneration) {
            if (level == currentLevel && generation == currentGeneration) {
                return false;
            }
            clear();
            level = currentLevel;
            generation = currentGeneration;
            return true;
        }

        List<ItemStack> get(SlotDisplay display, Supplier<List<ItemStack>> resolve) {
            // The resolved list is stored as an immutable copy, so later draws reuse it unchanged.
            return values.computeIfAbsent(display, key -> List.copyOf(resolve.get()));
        }

        void clear() {
            values.clear();
            level = null;
            generation = Long.MIN_VALUE;
        }
    }

    /**
     * entry is null for catalog fallback variants; gate is null when the catalog has no gate for
     * the recipe.
     */
    private record Variant(Identifier recipeId, ItemRecipeResponsePayload.@Nullable Entry entry,
            @Nullable KnowledgeRecipeGate gate) {}
    /**
     * inspect decides whether right-clicking the region opens a nested recipe screen; label is the
     * tooltip's first line.
     */
    private record Hit(int x, int y, int width, int height, ItemStack stack, boolean inspect, Component label) {}
    private record Resolved(ItemStack shown, Component name) {}

    /**
     * Bounded retry state for throttled responses; each attempt uses a fresh request id so stale
     * packets cannot overwrite the visible page.
     */
    static final class ThrottleRetry {
        private int attempts;
        private int remaining;

        /**
         * Delays grow 4, 8 and 12 ticks for attempts one to three; a request is refused while one
         * is pending or after the third.
         */
        boolean schedule() {
            if (pending() || attempts >= 3) {
                return false;
            }
            attempts++;
            remaining = attempts * 4;
            return true;
        }

        boolean pending() {
            return remaining > 0;
        }

        boolean tick() {
            // True only on the tick the countdown reaches zero, which triggers the resend.
            return remaining > 0 && --remaining == 0;
        }

        void reset() {
            attempts = 0;
            remaining = 0;
        }
    }

    /** Responsive geometry carved from the live viewport. */
    record RecipeLayout(int left, int top, int width, int height) {
        /**
         * A 427x240 viewport gives a 419x232 panel at (4, 4); large viewports cap it at 600x320,
         * centred.
         */
        static RecipeLayout forViewport(int viewportWidth, int viewportHeight) {
            int width = Math.min(600, viewportWidth - 8);
            int height = Math.min(320, viewportHeight - 8);
            return new RecipeLayout((viewportWidth - width) / 2, (viewportHeight - height) / 2,
                    width, height);
        }

        int right() { return left + width; }
        int bodyX() { return left + 12; }
        int bodyWidth() { return width - 24; }
        int navigationY() { return top + 53; }
        /**
         * With height 320, the body runs from top+84 to top+286 (the footer at top+292 minus 6), a
         * body height of 202.
         */
        int bodyY() { return top + 84; }
        int bodyBottom() { return footerY() - 6; }
        int bodyHeight() { return bodyBottom() - bodyY(); }
        int footerY() { return top + height - 28; }
    }
}
