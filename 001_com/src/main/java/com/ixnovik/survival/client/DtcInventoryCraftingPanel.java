/*
 * Builds the crafting browser shown inside the character screen: a scrollable, searchable recipe
 * list on the left and a detail pane with ingredients, stock counts and a status on the right.
 * Rows come from two sources, the client's knowledge gates and the player's recipe book, which
 * rebuild merges and filter narrows to the visible list and the selection. tick drives the work:
 * it rebuilds when the catalog or recipe book changes, sends paged recipe lookups for the selected
 * row and times them out. The static accept routes responses back through receive. init must run
 * before tick, render or input handling, since they use the font, menu and widgets it sets.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeCraftingQualityView;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.InventoryRecipeCraftPayload;
import com.ixnovik.survival.network.ItemRecipeRequestPayload;
import com.ixnovik.survival.network.ItemRecipeResponsePayload;
import com.ixnovik.survival.recipe.ItemRecipeIdentity;

import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.zusatz.ZusatzK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

import org.jspecify.annotations.Nullable;

/** Master list plus detail pane embedded in the DTC character page. */
final class DtcInventoryCraftingPanel {
    /**
     * Prefix for this panel's own translation keys; craftingText uses a separate shared crafting
     * prefix.
     */
    private static final String PREFIX = "screen.b7_survival.inventory_crafting.";
    /**
     * Only gates whose station key equals this count as craftable in the inventory; any other
     * station makes requiresSpecificStation true.
     */
    private static final String CRAFTING_STATION =
            "knowledge.station.b7_survival.crafting";
    /**
     * Output item that is treated as needing a specific station whether or not it is gated.
     */
    private static final Identifier LOCKPICK = Identifier.parse(
            "b7_survival:lockpick");
    /**
     * Tag location that gets its own fixed material label in materialLabel.
     */
    private static final Identifier STONE_AXE_BINDING =
            Identifier.parse("b7_gear:stone_axe_binding");
    private static final int TEXT = 0xFFE8E3DA;
    private static final int MUTED = 0xFFA49E85;
    private static final int ACCENT = 0xFFD4CAB6;
    private static final int GOOD = 0xFF74A572;
    private static final int BAD = 0xFFC47258;
    /**
     * Layout offsets are local to left and top; inside and text add those origins.
     */
    private static final int LIST_X = 6;
    private static final int LIST_WIDTH = 172;
    private static final int LIST_Y = 82;
    private static final int ROW_HEIGHT = 19;
    /**
     * Visible list rows; with ROW_HEIGHT 19 the list hit area is 13 × 19 = 247 pixels tall.
     */
    private static final int ROWS = 13;
    private static final int DETAIL_X = 184;
    private static final int DETAIL_WIDTH = 250;
    private static final int MATERIAL_Y = 78;
    /**
     * Four material rows of 16 pixels are visible at once; longer ingredient lists scroll via
     * materialScroll.
     */
    private static final int MATERIAL_ROWS = 4;
    private static final int MATERIAL_HEIGHT = 16;
    private static final List<CraftingBrowserModel.Category> CATEGORIES =
            List.of(CraftingBrowserModel.Category.values());
    /**
     * Request ids start at 2^30, and request wraps them back to that value after
     * Integer.MAX_VALUE, so every id sent lies between 2^30 and Integer.MAX_VALUE.
     */
    private static final AtomicInteger REQUEST_IDS =
            new AtomicInteger(1 << 30);
    /**
     * Most recently initialised panel, held weakly so a discarded panel can be collected; active
     * and accept compare against it so only that panel reacts.
     */
    private static WeakReference<DtcInventoryCraftingPanel> current =
            new WeakReference<>(null);

    /**
     * Layouts received from the server, keyed by gate recipe id; putIfAbsent in receive keeps the
     * first layout seen per recipe.
     */
    private final Map<Identifier, RecipeDisplayEntry> knownLayouts = new HashMap<>();
    /**
     * Recipe-book display index mapped to recipe id, learned from lookup responses; lets rebuild
     * drop a book row that duplicates a gated recipe.
     */
    private final Map<Integer, Identifier> knownIdentities = new HashMap<>();
    /**
     * Insertion-ordered, so rebuild walks gates in series and catalog order before sorting.
     */
    private final Map<Identifier, KnowledgeRecipeGate> gates = new LinkedHashMap<>();
    /**
     * Result items of all gates; an ungated book row producing one of these needs a lookup to
     * learn whether it is really a gated recipe.
     */
    private final Set<Identifier> gatedOutputs = new HashSet<>();
    /**
     * Row keys whose lookup failed, timed out or ran out of pages; such rows stop requesting and
     * report UNAVAILABLE.
     */
    private final Set<String> unavailable = new HashSet<>();

    private Minecraft minecraft;
    private Font font;
    private DTCCharacterMenu menu;
    private EditBox search;
    private Button categoryButton;
    private Button craftButton;
    private Button trackButton;
    private int left;
    private int top;
    /**
     * Counts only active ticks; the pending lookup's sentTick and nextRequestTick are measured
     * against it.
     */
    private int ticks;
    private int nextRequestTick;
    /**
     * Page of the next lookup for the current selection; receive advances it while more matches
     * remain.
     */
    private int lookupPage;
    private int listScroll;
    private int materialScroll;
    /**
     * Last catalog generation seen; any difference in tick forces a full rebuild.
     */
    private long generation = Long.MIN_VALUE;
    private List<RecipeCollection> collections = List.of();
    private List<Row> rows = List.of();
    private List<Row> filtered = List.of();
    private CraftingBrowserModel.Category category =
            CraftingBrowserModel.Category.ALL;
    /**
     * Current row; it is matched across rebuilds by key, not by object identity.
     */
    @Nullable private Row selection;
    /**
     * The single outstanding lookup; a response is applied only if it matches its key, request id
     * and page.
     */
    @Nullable private Lookup pending;

    /**
     * Creates the widgets at positions offset from left and top and hands each to the caller.
     * Search text from an earlier init is carried over; the responder is set only after setValue,
     * so restoring the text does not run filter, whose select writes craftButton before that
     * button exists on the first call. Registering in current last makes this panel the one active
     * and accept recognise.
     */
    void init(Minecraft minecraft, Font font, DTCCharacterMenu menu, int left,
              int top, Consumer<AbstractWidget> widgets) {
        String previousSearch = search == null ? "" : search.getValue();
        this.minecraft = minecraft;
        this.font = font;
        this.menu = menu;
        this.left = left;
        this.top = top;
        search = new EditBox(font, left + 12, top + 46, 160, 15,
                craftingText("search"));
        search.setHint(craftingText("search_hint"));
        search.setMaxLength(80);
        search.setValue(previousSearch);
        search.setResponder(value -> filter());
        widgets.accept(search);
        categoryButton = DtcSteelButton.compact(
                Component.translatable(category.translationKey()), left + 12,
                top + 64, 160, 14, button -> cycleCategory(), null);
        widgets.accept(categoryButton);
        craftButton = DtcSteelButton.compact(label("craft", "Craft"),
                left + 323, top + 146, 105, 14, button -> craft(), null);
        // Starts disabled; tick enables it only while the selection's status is READY.
        craftButton.active = false;
        widgets.accept(craftButton);
        trackButton = DtcSteelButton.compact(
                Component.translatable(PREFIX + "track"), left + 456,
                top + 104, 146, 14, button -> toggleTracking(), null);
        widgets.accept(trackButton);
        // Sets the track label and enabled state for whatever is currently selected.
        refreshTrackingButton();
        current = new WeakReference<>(this);
    }

    /**
     * Does nothing unless this panel is active and a player and level exist. Otherwise it rebuilds
     * on catalog or recipe-book changes, expires a stale lookup, starts the next lookup for the
     * selection when allowed, and refreshes both buttons.
     */
    void tick() {
        if (!active() || minecraft.player == null || minecraft.level == null) {
            return;
        }
        ticks++;
        long catalogGeneration = ClientKnowledgeCatalogState.generation();
        List<RecipeCollection> currentCollections =
                minecraft.player.getRecipeBook().getCollections();
        // The collections list is compared by reference, so a new list from the recipe book counts
        // as a change even with equal contents. All cached lookup results, the pending lookup and
        // the gate index are discarded and rebuilt from the current catalog.
        if (generation != catalogGeneration || collections != currentCollections) {
            generation = catalogGeneration;
            collections = currentCollections;
            knownLayouts.clear();
            knownIdentities.clear();
            unavailable.clear();
            pending = null;
            lookupPage = 0;
            gates.clear();
            gatedOutputs.clear();
            for (KnowledgeSeries series : KnowledgeSeries.values()) {
                for (KnowledgeRecipeGate gate : ClientKnowledgeCatalogState.gates(series)) {
                    gates.put(gate.recipeId(), gate);
                    gatedOutputs.add(gate.resultItemId());
                }
            }
            rebuild();
        }
        // A lookup unanswered for more than 60 ticks marks its row unavailable, which also stops
        // further requests for it; sent at tick 100, it expires on tick 161.
        if (pending != null && ticks - pending.sentTick() > 60) {
            unavailable.add(pending.key());
            pending = null;
        }
        // Keeps one request in flight at a time, spaced by nextRequestTick; after a reply or
        // timeout this sends the request for the current lookupPage, including a retry after
        // THROTTLED.
        if (pending == null && ticks >= nextRequestTick && selection != null
                && needsLookup(selection)) {
            request(selection, lookupPage);
        }
        craftButton.active = selection != null && status(selection) == Status.READY;
        refreshTrackingButton();
    }

    /**
     * Builds one row per gate first, using the server layout when known and the gate's own output
     * and materials otherwise, then one row per recipe-book entry not already covered. Gate rows
     * are keyed by recipe id and carry display id -1; book rows are keyed "display:" plus the
     * index. The combined list is ordered by Row.order and then refiltered.
     */
    private void rebuild() {
        ContextMap display = SlotDisplayContext.fromLevel(minecraft.level);
        List<Row> unordered = new ArrayList<>();
        for (KnowledgeRecipeGate gate : gates.values()) {
            RecipeDisplayEntry layout = knownLayouts.get(gate.recipeId());
            ItemStack output = layout == null ? RecipeItemPresentation.output(gate)
                    : output(layout, display);
            List<Material> materials = layout == null
                    ? gateMaterials(gate) : displayMaterials(layout, display);
            // An empty material list from a known layout falls back to the gate's materials so the
            // detail pane still lists something.
            if (materials.isEmpty()) {
                materials = gateMaterials(gate);
            }
            unordered.add(new Row(gate.recipeId().toString(), -1, gate, layout,
                    output, gate.resultItemId(), RecipeItemPresentation.outputName(
                            gate, output),
                    Component.translatable(gate.stationTranslationKey()),
                    CraftingBrowserModel.categoryFor(gate.series()), materials));
        }
        Set<Integer> seen = new HashSet<>();
        for (RecipeCollection collection : collections) {
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                int id = entry.id().index();
                Identifier identity = knownIdentities.get(id);
                // Skips indices already seen in an earlier collection, and entries a lookup has
                // tied to a gated recipe, since that recipe already has a gate row.
                if (!seen.add(id) || identity != null && gates.containsKey(identity)) {
                    continue;
                }
                ItemStack output = output(entry, display);
                // Entries with no non-empty result stack are left out entirely.
                if (output.isEmpty()) {
                    continue;
                }
                Identifier outputId = BuiltInRegistries.ITEM.getKey(output.getItem());
                // The station label comes from the first stack the station display resolves to, or
                // a generic unknown-station text when there is none.
                ItemStack station = entry.display().craftingStation()
                        .resolveForFirstStack(display);
                unordered.add(new Row("display:" + id, id, null, entry, output,
                        outputId, output.getHoverName(), station.isEmpty()
                                ? craftingText("station_unknown")
                                : station.getHoverName(), category(output, outputId),
                        displayMaterials(entry, display)));
            }
        }
        // filter then reselects by key, so the current selection survives the rebuild when its row
        // still exists.
        rows = CraftingBrowserModel.order(unordered, Row::order);
        filter();
    }

    /**
     * Applies the category and search text, then restores the selection by key, falling back to
     * the first visible row or to none. If the selected book row has since been identified as a
     * gated recipe, the gate row's key is sought instead, so the selection moves onto the merged
     * row. The list scroll is then clamped to the new row count.
     */
    private void filter() {
        String selectedKey = selection == null ? null : selection.key();
        if (selection != null && selection.displayId() >= 0) {
            Identifier identity = knownIdentities.get(selection.displayId());
            if (identity != null && gates.containsKey(identity)) {
                selectedKey = identity.toString();
            }
        }
        filtered = CraftingBrowserModel.filter(rows, category,
                search.getValue(), Row::category, Row::searchText);
        Row next = null;
        for (Row row : filtered) {
            if (row.key().equals(selectedKey)) {
                next = row;
                break;
            }
        }
        if (next == null && !filtered.isEmpty()) {
            next = filtered.getFirst();
        }
        select(next);
        listScroll = CraftingBrowserModel.clampRowScroll(listScroll,
                filtered.size(), ROWS);
    }

    /**
     * Any change of key, including to or from none, resets material scroll, drops the pending
     * lookup and its page, and disables crafting until tick re-evaluates; reselecting the same key
     * keeps them. Dropping pending means a late response for the old row fails the key check in
     * receive.
     */
    private void select(@Nullable Row next) {
        if (selection == null || next == null
                || !selection.key().equals(next.key())) {
            materialScroll = 0;
            pending = null;
            lookupPage = 0;
            craftButton.active = false;
        }
        selection = next;
        refreshTrackingButton();
    }

    /**
     * Returns early when init has not created the button yet. The button stays enabled for a
     * tracked row even when canTrack fails, so untracking stays possible.
     */
    private void refreshTrackingButton() {
        if (trackButton == null) {
            return;
        }
        boolean selected = selection != null
                && RecipeMaterialTracker.tracks(minecraft, selection.key());
        trackButton.active = selection != null && (selected || canTrack(selection));
        trackButton.setMessage(Component.translatable(
                PREFIX + (selected ? "untrack" : "track")));
    }

    /**
     * Tracking needs a catalog synchronised with the server, a finished lookup, a row not marked
     * unavailable and at least one material to follow.
     */
    private boolean canTrack(Row row) {
        return ClientKnowledgeCatalogState.synchronizedWithServer()
                && !needsLookup(row) && !unavailable.contains(row.key())
                && !row.materials().isEmpty();
    }

    /**
     * Rechecks the button's conditions so a click on a stale enabled state does nothing, then
     * copies each material's name, count and matcher into the tracker's own record type.
     */
    private void toggleTracking() {
        Row row = selection;
        if (row == null || !active()
                || !RecipeMaterialTracker.tracks(minecraft, row.key()) && !canTrack(row)) {
            return;
        }
        List<RecipeMaterialTracker.Material> tracked = row.materials().stream()
                .map(material -> new RecipeMaterialTracker.Material(
                        material.name(), material.need(), material.matches()))
                .toList();
        RecipeMaterialTracker.toggle(minecraft, row.key(), row.output(),
                row.name(), stationLabel(row), row.gate(),
                vanillaMaterials(row), tracked);
        refreshTrackingButton();
    }

    /**
     * Advances to the next category in enum order, wrapping from the last to the first; with five
     * categories, index 4 becomes (4 + 1) % 5 = 0. The list scroll resets to the top.
     */
    private void cycleCategory() {
        int index = CATEGORIES.indexOf(category);
        category = CATEGORIES.get((index + 1) % CATEGORIES.size());
        categoryButton.setMessage(Component.translatable(category.translationKey()));
        listScroll = 0;
        filter();
    }

    /**
     * True only for the panel most recently initialised while the open screen is a
     * DtcCharacterScreen for the same menu; tick, craft, toggleTracking and accept check this.
     */
    private boolean active() {
        return minecraft != null && current.get() == this
                && minecraft.gui.screen() instanceof DtcCharacterScreen screen
                && screen.getMenu() == menu;
    }

    /**
     * Entry point for lookup responses; the payload reaches the current panel only if it is still
     * active and is otherwise dropped.
     */
    static void accept(ItemRecipeResponsePayload payload) {
        DtcInventoryCraftingPanel panel = current.get();
        if (panel != null && panel.active()) {
            panel.receive(payload);
        }
    }

    /**
     * Rows with no output, a specific station or a prior failure never look up. A gate row needs a
     * lookup until its layout is known. A book row needs one only when its output is also some
     * gate's result and its index is not yet resolved, since it might be that gated recipe.
     */
    private boolean needsLookup(Row row) {
        if (row.output().isEmpty() || requiresSpecificStation(row)
                || unavailable.contains(row.key())) {
            return false;
        }
        return row.gate() != null ? !knownLayouts.containsKey(row.gate().recipeId())
                : gatedOutputs.contains(row.outputId())
                        && !knownIdentities.containsKey(row.displayId());
    }

    /**
     * Records the lookup and spaces the next request at least three ticks later. If sending
     * throws, the row is marked unavailable at once instead of waiting for the 60-tick timeout.
     */
    private void request(Row row, int page) {
        int requestId = REQUEST_IDS.updateAndGet(
                value -> value == Integer.MAX_VALUE ? 1 << 30 : value + 1);
        pending = new Lookup(row.key(), requestId, page, ticks);
        nextRequestTick = ticks + 3;
        try {
            ClientPacketDistributor.sendToServer(new ItemRecipeRequestPayload(
                    requestId, row.output().copy(), page));
        } catch (RuntimeException exception) {
            unavailable.add(row.key());
            pending = null;
        }
    }

    /**
     * Ignores any response not belonging to the pending lookup of the current selection. THROTTLED
     * schedules a retry of the same page three ticks later. READY stores each entry whose results
     * match the selected output and, while the row still needs a lookup and more matches remain,
     * moves to the next page for tick to request. Otherwise a row still unresolved is marked
     * unavailable, the page resets and the rows are rebuilt.
     */
    private void receive(ItemRecipeResponsePayload payload) {
        if (pending == null || selection == null || !selection.key().equals(pending.key())
                || payload.requestId() != pending.requestId()
                || payload.page() != pending.page()) {
            return;
        }
        Row expected = selection;
        // Cleared before handling so tick is free to send the next request.
        pending = null;
        if (payload.status() == ItemRecipeResponsePayload.Status.THROTTLED) {
            nextRequestTick = ticks + 3;
            return;
        }
        if (payload.status() == ItemRecipeResponsePayload.Status.READY) {
            ContextMap display = SlotDisplayContext.fromLevel(minecraft.level);
            for (ItemRecipeResponsePayload.Entry entry : payload.entries()) {
                boolean matches = entry.display().resultItems(display).stream()
                        .anyMatch(result -> ItemRecipeIdentity.matches(
                                expected.output(), result));
                // Entries producing a different item are skipped, so only recipes for the selected
                // output are cached.
                if (!matches) {
                    continue;
                }
                // Maps the book's display index to the recipe id, which rebuild and filter use to
                // fold that book row into its gate row.
                knownIdentities.put(entry.display().id().index(), entry.recipeId());
                knownLayouts.putIfAbsent(entry.recipeId(), entry.display());
            }
            // Responses are paged eight entries at a time.
            if (needsLookup(expected)
                    && (payload.page() + 1) * 8 < payload.totalMatches()) {
                // With 20 total matches, page 0 moves on since 8 < 20, page 1 since 16 < 20, and
                // page 2 stops because 24 is not below 20.
                lookupPage = payload.page() + 1;
                return;
            }
        }
        // Reached for non-READY statuses other than THROTTLED, and for READY once the pages run
        // out; only a row still lacking data is marked unavailable.
        if (needsLookup(expected)) {
            unavailable.add(expected.key());
        }
        lookupPage = 0;
        rebuild();
    }

    /**
     * Sends only when the row is READY right now. Gate rows always carry display id -1, so for
     * them the optional gate recipe id names the recipe; book rows send their index and an empty
     * optional.
     */
    private void craft() {
        Row row = selection;
        if (row == null || !active() || status(row) != Status.READY) {
            return;
        }
        ClientPacketDistributor.sendToServer(new InventoryRecipeCraftPayload(
                menu.containerId, row.displayId(), Optional.ofNullable(row.gate())
                        .map(KnowledgeRecipeGate::recipeId)));
    }

    /**
     * Checks run in a fixed order so the most basic blocker is reported: station needs, then
     * pending data, a missing recipe, knowledge, a busy grid and finally materials. A locked gate
     * row whose layout is still being fetched therefore shows CHECKING, not LOCKED.
     */
    private Status status(Row row) {
        if (requiresSpecificStation(row)) {
            return Status.STATION;
        }
        if (row.display() != null && !fitsInventory(row.display())) {
            return Status.STATION;
        }
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()
                || needsLookup(row)) {
            return Status.CHECKING;
        }
        if (row.display() == null || unavailable.contains(row.key())) {
            return Status.UNAVAILABLE;
        }
        if (row.gate() != null && !row.gate().isUnlocked(points(row.gate()))) {
            return Status.LOCKED;
        }
        // Anything held on the cursor or lying in the menu's crafting input slots blocks crafting.
        if (!menu.getCarried().isEmpty()
                || menu.getInputGridSlots().stream().anyMatch(Slot::hasItem)) {
            return Status.BUSY;
        }
        // Counts the player's non-equipment stacks and asks the display entry whether they satisfy
        // its requirements.
        StackedItemContents items = new StackedItemContents();
        inventory().forEach(items::accountSimpleStack);
        return row.display().canCraft(items) ? Status.READY : Status.MATERIALS;
    }

    /**
     * True for a lockpick output or for any gate whose station key is not the inventory crafting
     * station; ungated book rows pass unless they make a lockpick.
     */
    private static boolean requiresSpecificStation(Row row) {
        return row.outputId().equals(LOCKPICK) || row.gate() != null
                && !CRAFTING_STATION.equals(row.gate().stationTranslationKey());
    }

    private int points(KnowledgeRecipeGate gate) {
        return minecraft.player == null ? 0
                : KnowledgeService.points(minecraft.player, gate.series());
    }

    private List<ItemStack> inventory() {
        return minecraft.player == null ? List.of()
                : minecraft.player.getInventory().getNonEquipmentItems();
    }

    /**
     * Only crafting displays qualify: shaped recipes up to 3 wide and 3 high, and shapeless ones
     * with at most nine ingredients; every other display type counts as station-only.
     */
    private static boolean fitsInventory(RecipeDisplayEntry entry) {
        return switch (entry.display()) {
            case ShapedCraftingRecipeDisplay shaped ->
                shaped.width() <= 3 && shaped.height() <= 3;
            case ShapelessCraftingRecipeDisplay shapeless ->
                shapeless.ingredients().size() <= 9;
            default -> false;
        };
    }

    /**
     * First non-empty result stack, or EMPTY when the entry resolves to nothing.
     */
    private static ItemStack output(RecipeDisplayEntry entry, ContextMap display) {
        return entry.resultItems(display).stream().filter(stack -> !stack.isEmpty())
                .findFirst().orElse(ItemStack.EMPTY);
    }

    /**
     * One material per gate requirement, with its count and the requirement's own matcher.
     */
    private static List<Material> gateMaterials(KnowledgeRecipeGate gate) {
        return gate.materials().stream().map(requirement -> {
            RecipeItemPresentation.Material material =
                    RecipeItemPresentation.material(requirement);
            return new Material(material.icon(), material.name(),
                    requirement.count(), requirement::matches);
        }).toList();
    }

    /**
     * Prefers the entry's crafting requirements, merging equal ingredients into one line with a
     * count; a recipe using the same plank ingredient three times and a stick once yields two
     * lines needing 3 and 1, in first-seen order. Without requirements it falls back to the
     * layout's inputs, one line per input with need 1, matching by same item and components, and
     * drops inputs that resolve to no stacks.
     */
    private static List<Material> displayMaterials(RecipeDisplayEntry entry,
                                                   ContextMap display) {
        Map<Ingredient, Integer> requirements = new LinkedHashMap<>();
        entry.craftingRequirements().orElse(List.of()).forEach(ingredient ->
                requirements.merge(ingredient, 1, Integer::sum));
        if (!requirements.isEmpty()) {
            return requirements.entrySet().stream().map(requirement -> {
                Ingredient ingredient = requirement.getKey();
                SlotDisplay materialDisplay = ingredient.display();
                List<ItemStack> alternatives =
                        materialDisplay.resolveForStacks(display);
                ItemStack icon = alternatives.isEmpty()
                        ? ItemStack.EMPTY : alternatives.getFirst();
                return new Material(icon, materialLabel(
                        materialDisplay, alternatives), requirement.getValue(),
                        ingredient::test);
            }).toList();
        }
        return ItemRecipeDisplayLayout.from(entry.display()).inputs().stream()
                .map(input -> {
                    List<ItemStack> alternatives =
                            input.display().resolveForStacks(display);
                    return alternatives.isEmpty() ? null : new Material(
                            alternatives.getFirst(), materialLabel(input.display(),
                                    alternatives), 1, stack -> alternatives.stream()
                                    .anyMatch(candidate -> ItemStack.isSameItemSameComponents(
                                            candidate, stack)));
                })
                .filter(Objects::nonNull).toList();
    }

    /**
     * Two tags get fixed labels. Otherwise the label is the first alternative's name, or, with
     * several, a translated form given that name and the count of the others; four alternatives
     * pass the first name and 3. No alternatives gives a generic text.
     */
    private static Component materialLabel(SlotDisplay display,
                                           List<ItemStack> alternatives) {
        if (display instanceof SlotDisplay.TagSlotDisplay tag) {
            if (B7Port263.tag(tag).equals(ItemTags.PLANKS)) {
                return Component.translatable(PREFIX + "any_planks");
            }
            if (B7Port263.tag(tag).location().equals(STONE_AXE_BINDING)) {
                return Component.translatable(PREFIX + "stone_axe_binding");
            }
        }
        if (alternatives.isEmpty()) {
            return craftingText("ingredient_alternative");
        }
        Component primary = alternatives.getFirst().getHoverName();
        return alternatives.size() == 1 ? primary
                : Component.translatable("screen.b7_survival.recipe.item_alternatives",
                primary, alternatives.size() - 1);
    }

    /**
     * True for rows craftable in the inventory with a shaped or shapeless crafting display; passed
     * to the tracker and to stock counting.
     */
    private static boolean vanillaMaterials(Row row) {
        return !requiresSpecificStation(row) && row.display() != null
                && (row.display().display() instanceof ShapedCraftingRecipeDisplay
                || row.display().display() instanceof ShapelessCraftingRecipeDisplay);
    }

    /**
     * Heuristic bucket for ungated book rows, tested in order so the first match wins: potions and
     * items whose path mentions bandage, medkit or splint, then weapons and tools, then any block
     * item, then food, consumables and water buckets. A block item that is also edible therefore
     * lands in BUILDING.
     */
    private static CraftingBrowserModel.Category category(ItemStack output,
                                                          Identifier id) {
        String path = id.getPath();
        if (output.has(DataComponents.POTION_CONTENTS)
                || path.contains("bandage") || path.contains("medkit")
                || path.contains("splint")) {
            return CraftingBrowserModel.Category.MEDICINE;
        }
        if (output.has(DataComponents.WEAPON)
                || output.is(ItemTags.WEAPON_ENCHANTABLE)
                || output.is(ItemTags.BOW_ENCHANTABLE)
                || output.is(ItemTags.CROSSBOW_ENCHANTABLE)
                || output.is(ItemTags.PICKAXES) || output.is(ItemTags.AXES)
                || output.is(ItemTags.SHOVELS) || output.is(ItemTags.HOES)
                || output.is(ItemTags.ARROWS)) {
            return CraftingBrowserModel.Category.WEAPONS;
        }
        if (output.getItem() instanceof BlockItem) {
            return CraftingBrowserModel.Category.BUILDING;
        }
        if (output.has(DataComponents.FOOD)
                || output.has(DataComponents.CONSUMABLE)
                || output.is(Items.WATER_BUCKET)) {
            return CraftingBrowserModel.Category.SUPPLIES;
        }
        return CraftingBrowserModel.Category.OTHER;
    }

    /**
     * Draws the visible slice of the filtered list, then the detail pane for the selection. Row
     * backgrounds alternate by slot parity, with hover and selection overriding; names are clipped
     * at 130 pixels and shown in full as a tooltip when wider. Stock counts are recomputed from
     * the inventory every frame and coloured by whether they reach the need.
     */
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        text(graphics, label("recipes", "Recipes"), 12, 33, 160, TEXT);
        if (filtered.isEmpty()) {
            text(graphics, craftingText("no_results"), 12, LIST_Y + 5, 160, MUTED);
        }
        // Stops at ROWS or at the end of the list; 20 rows with listScroll 10 draws entries 10 to
        // 19 in slots 0 to 9.
        for (int slot = 0; slot < ROWS && listScroll + slot < filtered.size(); slot++) {
            Row row = filtered.get(listScroll + slot);
            int y = LIST_Y + slot * ROW_HEIGHT;
            boolean selected = selection != null && row.key().equals(selection.key());
            boolean hovered = inside(mouseX, mouseY, LIST_X + 3, y,
                    LIST_WIDTH - 8, ROW_HEIGHT);
            graphics.fill(left + LIST_X + 3, top + y,
                    left + LIST_X + LIST_WIDTH - 5,
                    top + y + ROW_HEIGHT - 1, selected ? 0x664C4B32
                    : hovered ? 0x503D3B31 : slot % 2 == 0
                    ? 0x353B392D : 0x252A2924);
            if (selected) {
                graphics.fill(left + LIST_X + 3, top + y + 1,
                        left + LIST_X + 5, top + y + ROW_HEIGHT - 2, ACCENT);
            }
            if (!row.output().isEmpty()) {
                graphics.item(row.output(), left + 12, top + y + 1);
            }
            // Locked gate rows are drawn in the muted colour.
            boolean locked = row.gate() != null
                    && !row.gate().isUnlocked(points(row.gate()));
            text(graphics, row.name(), 32, y + 5, 130, locked ? MUTED : TEXT);
            if (hovered && font.width(row.name()) > 130) {
                graphics.setComponentTooltipForNextFrame(font,
                        List.of(row.name()), mouseX, mouseY);
            }
        }
        if (selection == null) {
            text(graphics, craftingText("select_recipe"), DETAIL_X + 8, 36,
                    234, MUTED);
            return;
        }
        Row row = selection;
        if (!row.output().isEmpty()) {
            graphics.item(row.output(), left + DETAIL_X + 7, top + 33);
        }
        text(graphics, row.name(), DETAIL_X + 27, 34, 215, TEXT);
        Component station = stationLabel(row);
        text(graphics, station, DETAIL_X + 27, 46, 215, MUTED);
        // Knowledge line: points known over points required while locked, or a quality badge once
        // unlocked where the quality view supports the gate.
        Component knowledge = null;
        if (row.gate() != null) {
            int knownPoints = points(row.gate());
            if (!row.gate().isUnlocked(knownPoints)) {
                knowledge = Component.translatable(row.gate().series().translationKey())
                        .append(" · " + knownPoints + "/"
                                + row.gate().requiredPoints());
            } else if (KnowledgeCraftingQualityView.supports(row.gate())) {
                knowledge = KnowledgeCraftingQualityPresentation.badge(
                        row.gate(), knownPoints);
            }
        }
        if (knowledge != null) {
            text(graphics, knowledge, DETAIL_X + 27, 57, 215, ACCENT);
        }
        // Hovering the header area shows the full item tooltip extended with the station and
        // knowledge lines.
        if (inside(mouseX, mouseY, DETAIL_X + 6, 31, 238, 35)) {
            description(graphics, row, station, knowledge, mouseX, mouseY);
        }
        text(graphics, craftingText("ingredients"), DETAIL_X + 8, 68,
                147, TEXT);
        text(graphics, craftingText("need"), 352, 68, 37, MUTED);
        text(graphics, craftingText("have"), 389, 68, 39, MUTED);
        List<ItemStack> stacks = inventory();
        for (int slot = 0; slot < MATERIAL_ROWS
                && materialScroll + slot < row.materials().size(); slot++) {
            Material material = row.materials().get(materialScroll + slot);
            int y = MATERIAL_Y + slot * MATERIAL_HEIGHT;
            // Stock counts follow the tracker's rule, which also takes whether the row is a plain
            // crafting recipe.
            int have = RecipeMaterialTracker.stock(stacks, material.matches(),
                    vanillaMaterials(row));
            if (!material.icon().isEmpty()) {
                graphics.item(material.icon(), left + DETAIL_X + 8, top + y);
            }
            text(graphics, material.name(), DETAIL_X + 28, y + 4, 136, TEXT);
            text(graphics, Component.literal(Integer.toString(material.need())),
                    360, y + 4, 25, MUTED);
            text(graphics, Component.literal(Integer.toString(have)), 398, y + 4,
                    29, have >= material.need() ? GOOD : BAD);
            if (inside(mouseX, mouseY, DETAIL_X + 6, y, 238, MATERIAL_HEIGHT)) {
                graphics.setComponentTooltipForNextFrame(font, List.of(
                        material.name(), craftingText("need").copy()
                                .append(" " + material.need()),
                        craftingText("have").copy().append(" " + have)),
                        mouseX, mouseY);
            }
        }
        // Status is recomputed each frame, so it can briefly differ from the craft button state,
        // which only changes on tick or selection.
        Status status = status(row);
        Component statusText = label(status.key, status.fallback);
        text(graphics, statusText, 192, 150, 126,
                status == Status.READY ? GOOD : MUTED);
        if (inside(mouseX, mouseY, DETAIL_X + 8, 146, 126, 15)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(statusText),
                    mouseX, mouseY);
        }
    }

    /**
     * Shows the inventory label only for rows with a layout that fits the inventory and no
     * specific station; otherwise the row's own station text.
     */
    private static Component stationLabel(Row row) {
        return row.display() == null || !fitsInventory(row.display())
                || requiresSpecificStation(row)
                ? row.station() : label("in_inventory", "Inventory · 2×2");
    }

    /**
     * Starts from the item tooltip, or just the row name when that is empty, then inserts the
     * station after the first line and the knowledge line after that; the list holds at least one
     * line before insertion, so index 1 and then 2 are valid.
     */
    private void description(GuiGraphicsExtractor graphics, Row row, Component station,
                             @Nullable Component knowledge, int mouseX, int mouseY) {
        ItemStack output = row.output();
        List<Component> tooltip = new ArrayList<>();
        if (!output.isEmpty()) {
            tooltip.addAll(Screen.getTooltipFromItem(minecraft, output));
        }
        if (tooltip.isEmpty()) {
            tooltip.add(row.name());
        }
        tooltip.add(1, station);
        if (knowledge != null) {
            tooltip.add(2, knowledge);
        }
        ZusatzK.tooltip(graphics, font,
                tooltip, output.getTooltipImage(), output, mouseX, mouseY);
    }

    /**
     * Draws unwrapped, unshadowed text cut to width pixels at a position relative to the panel
     * origin.
     */
    private void text(GuiGraphicsExtractor graphics, Component value, int localX,
                      int localY, int width, int color) {
        String clipped = font.plainSubstrByWidth(value.getString(), width);
        graphics.text(font, clipped, left + localX, top + localY, color, false);
    }

    /**
     * Handles clicks on the list area only, selecting the row under the cursor; clicks below the
     * last row are consumed without changing the selection.
     */
    boolean mouseClicked(MouseButtonEvent event) {
        if (event.button() != 0
                || !inside(event.x(), event.y(), LIST_X + 3, LIST_Y,
                LIST_WIDTH - 8, ROWS * ROW_HEIGHT)) {
            return false;
        }
        // With listScroll 5 and a click 40 pixels below the list top, 40 / 19 = 2 selects filtered
        // entry 7.
        int row = listScroll + (int) (event.y() - top - LIST_Y) / ROW_HEIGHT;
        if (row < filtered.size()) {
            select(filtered.get(row));
        }
        return true;
    }

    /**
     * Moves one row per scroll event regardless of amount, with positive amounts moving up. The
     * list takes priority, and the material area scrolls only while something is selected. The
     * list hit area here starts at LIST_X, slightly wider than the click area.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (amount == 0.0D) {
            return false;
        }
        int direction = amount > 0.0D ? -1 : 1;
        if (inside(mouseX, mouseY, LIST_X, LIST_Y, LIST_WIDTH, ROWS * ROW_HEIGHT)) {
            listScroll = CraftingBrowserModel.clampRowScroll(
                    listScroll + direction, filtered.size(), ROWS);
            return true;
        }
        Row row = selection;
        if (row != null && inside(mouseX, mouseY, DETAIL_X, MATERIAL_Y,
                DETAIL_WIDTH, MATERIAL_ROWS * MATERIAL_HEIGHT)) {
            materialScroll = CraftingBrowserModel.clampRowScroll(
                    materialScroll + direction, row.materials().size(),
                    MATERIAL_ROWS);
            return true;
        }
        return false;
    }

    boolean searchFocused() {
        return search != null && search.isFocused();
    }

    /**
     * Half-open test in screen coordinates against a rectangle given in panel-local offsets.
     */
    private boolean inside(double mouseX, double mouseY, int localX, int localY,
                           int width, int height) {
        return mouseX >= left + localX && mouseX < left + localX + width
                && mouseY >= top + localY && mouseY < top + localY + height;
    }

    /**
     * Shared crafting keys, separate from this panel's PREFIX.
     */
    private static Component craftingText(String key) {
        return Component.translatable("screen.b7_survival.crafting." + key);
    }

    /**
     * Panel key with an English fallback used when the translation is missing.
     */
    private static Component label(String key, String fallback) {
        return Component.translatableWithFallback(PREFIX + key, fallback);
    }

    /**
     * Outcome of status, each carrying a panel translation key and a fallback text for render.
     */
    private enum Status {
        CHECKING("checking", "Checking recipe…"),
        STATION("station_required", "Station required"),
        LOCKED("locked", "Knowledge required"),
        MATERIALS("missing_materials", "Missing materials"),
        BUSY("busy", "Clear crafting grid"),
        UNAVAILABLE("unavailable", "Recipe unavailable"),
        READY("ready", "Materials ready");

        final String key;
        final String fallback;

        Status(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    /**
     * One in-flight lookup: the row key, request id and page a response must match, and the tick
     * it was sent, used for the timeout.
     */
    private record Lookup(String key, int requestId, int page, int sentTick) {
    }

    /**
     * One ingredient line: icon, label, required count and the test used to count matching stacks.
     */
    private record Material(ItemStack icon, Component name, int need,
                            Predicate<ItemStack> matches) {
    }

    /**
     * A list entry. Gate rows have the recipe id as key and displayId -1, with display set once a
     * layout is known; book rows have "display:" plus the index as key, no gate, and always a
     * display.
     */
    private record Row(String key, int displayId,
                       @Nullable KnowledgeRecipeGate gate,
                       @Nullable RecipeDisplayEntry display, ItemStack output,
                       Identifier outputId, Component name, Component station,
                       CraftingBrowserModel.Category category,
                       List<Material> materials) {
        /**
         * Text the search filter is applied to: name, station, output id and key, so a registry id
         * or recipe id can also match.
         */
        String searchText() {
            return name.getString() + " " + station.getString() + " "
                    + outputId + " " + key;
        }

        /**
         * Sort key built from the output id, row key, whether the row is gated or has a layout,
         * and the gate's required points, with 0 for book rows.
         */
        CraftingRecipeOrder.Key order() {
            return CraftingRecipeOrder.inventoryKey(outputId.toString(), key,
                    gate != null, display != null,
                    gate == null ? 0 : gate.requiredPoints(), 0);
        }
    }
}
