/*
 * Shows a workbench crafting screen for an open CraftingMenu: a searchable recipe list on the
 * left, and on the right the station, the knowledge points, the materials, a quality selector and
 * craft and track buttons. All data comes from ClientSizedWorkbench.view(menu), which is read
 * again on every init, tick, click and search edit. refresh() rebuilds the visible rows from that
 * state, keeps selectedId valid and updates the widgets. The list has one row per recipe, while
 * selected() resolves the concrete quote for the chosen recipe at the current quality. When the
 * player's container is no longer this menu, the screen closes itself.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.station.SizedWorkbenchNetwork;
import com.ixnovik.survival.station.SizedWorkbenchRecipe;
import com.ixnovik.survival.station.SizedWorkbenchService;
import com.ixnovik.survival.station.StationRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;

/** Client-Oberfläche der Werkbank mit Vanilla-Widgets; Craft-Anfragen gehen über ClientSizedWorkbench. **/
final class DtcSizedWorkbenchScreen extends Screen {
    static final String KEY = "screen.b7_survival.motor_workbench.";
    private final Screen parent;
    private final CraftingMenu menu;
    private final List<Button> recipeButtons = new ArrayList<>();
    private EditBox search;
    private Button craft;
    private Button track;
    private CycleButton<Integer> qualityButton;
    private List<SizedWorkbenchNetwork.Quote> rows = List.of();
    private Identifier selectedId;
    private int quality;
    private int left;
    private int listWidth;
    private int right;

    DtcSizedWorkbenchScreen(Screen parent, CraftingMenu menu) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.menu = menu;
    }

    @Override
    protected void init() {
        // The panel is at most 440 px wide and keeps 8 px at each side; e.g. screen width 480
        // gives width 440, left 20, listWidth min(150, 146) = 146, right 178, and detailWidth 20 +
        // 440 - 178 = 282.
        int width = Math.min(this.width - 16, 440);
        left = (this.width - width) / 2;
        listWidth = Math.min(150, width / 3);
        right = left + listWidth + 12;
        int detailWidth = left + width - right;
        // Zero means no quality has been chosen yet, so this runs only on the first init and a
        // resize keeps the user's choice. It picks the highest quality among quality-bearing
        // quotes the player has enough points for, e.g. 30 points with qualities 1, 2, 3 needing
        // 0, 20, 40 gives 2. It falls back to 1 when there is no state or no match.
        if (quality == 0) {
            var state = ClientSizedWorkbench.view(menu);
            quality = state == null ? 1 : state.quotes().stream().filter(quote -> quote.quality() != 0
                    && state.points() >= quote.requiredPoints()).mapToInt(SizedWorkbenchNetwork.Quote::quality).max().orElse(1);
        }
        // Widgets are recreated on every init, for example after a resize, so the typed search
        // text is carried over from the old box.
        String searchText = search == null ? "" : search.getValue();
        search = addRenderableWidget(new EditBox(font, left, 33, listWidth, 19,
                Component.translatable(KEY + "search")));
        search.setMaxLength(64);
        search.setHint(Component.translatable(KEY + "search"));
        search.setValue(searchText);
        recipeButtons.clear();
        // There are only six fixed row buttons, so matches beyond the sixth can be reached only by
        // narrowing the search. Each button reads rows at click time, so it selects whatever
        // recipe the last refresh placed in its slot.
        for (int index = 0; index < 6; index++) {
            int row = index;
            recipeButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> {
                selectedId = rows.get(row).recipe().id();
                refresh();
            }).bounds(left, 58 + index * 23, listWidth, 20).build()));
        }
        qualityButton = addRenderableWidget(CycleButton.builder(DtcSizedWorkbenchScreen::qualityName, quality)
                .withValues(1, 2, 3, 4, 5, 6).create(right, 46, detailWidth, 20,
                        Component.translatable(KEY + "quality"), (button, value) -> {
                            quality = value;
                            refresh();
                        }));
        int actionY = height - 31;
        // The detail width is split into two buttons with a 4 px gap; e.g. 282 gives craft 139 and
        // track 282 - 139 - 4 = 139.
        int craftWidth = (detailWidth - 4) / 2;
        craft = addRenderableWidget(Button.builder(Component.translatable(KEY + "craft"), button -> {
            var quote = selected();
            if (quote != null) {
                ClientSizedWorkbench.craft(menu, quote);
                refresh();
            }
        }).bounds(right, actionY, craftWidth, 20).build());
        track = addRenderableWidget(Button.builder(Component.translatable(KEY + "track"), button ->
                toggleTracking()).bounds(right + craftWidth + 4, actionY,
                detailWidth - craftWidth - 4, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> onClose())
                .bounds(left, actionY, listWidth, 20).build());
        // The responder is attached only after craft, track and qualityButton exist. refresh()
        // touches those widgets, and the earlier setValue would otherwise trigger it too soon.
        search.setResponder(text -> refresh());
        refresh();
    }

    @Override
    public void tick() {
        // The screen closes once the player's open container is no longer this menu. Otherwise it
        // refreshes every tick so that state changes from the server appear without input.
        if (minecraft.player == null || minecraft.player.containerMenu != menu) {
            minecraft.gui.setScreen(null);
        } else {
            refresh();
        }
    }

    private void refresh() {
        var state = ClientSizedWorkbench.view(menu);
        String query = search.getValue().strip().toLowerCase(Locale.ROOT);
        // Keeping only quality 0 (no variants) and quality 1 quotes yields one row per recipe. A
        // row matches when the lowercased display name or the id string contains the query; an
        // empty query matches every quote.
        rows = state == null ? List.of() : state.quotes().stream().filter(quote -> quote.quality() <= 1)
                .filter(quote -> quote.recipe().result().getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
                        || quote.recipe().id().toString().contains(query)).toList();
        // If the selected recipe dropped out of the filter, the selection moves to the first row,
        // or to null when nothing matches.
        if (rows.stream().noneMatch(quote -> quote.recipe().id().equals(selectedId))) {
            selectedId = rows.isEmpty() ? null : rows.getFirst().recipe().id();
        }
        for (int index = 0; index < recipeButtons.size(); index++) {
            var button = recipeButtons.get(index);
            button.visible = index < rows.size();
            if (button.visible) {
                var quote = rows.get(index);
                var name = quote.recipe().result().getHoverName();
                button.setMessage(quote.recipe().id().equals(selectedId)
                        ? Component.literal("› ").append(name) : name);
                button.setTooltip(Tooltip.create(name));
            }
        }
        var quote = selected();
        // The quality selector appears only for recipes that have quality variants.
        qualityButton.visible = quote != null && quote.quality() != 0;
        qualityButton.active = qualityButton.visible;
        track.active = quote != null;
        track.setMessage(Component.translatable(KEY + (quote != null
                && RecipeMaterialTracker.tracks(minecraft, trackKey(quote)) ? "untrack" : "track")));
        // Crafting is allowed only when a quote is selected, state exists, no request is pending,
        // and the player has the required points. Every input count must also be present in the
        // inventory, unless the player has infinite materials.
        craft.active = quote != null && state != null && !ClientSizedWorkbench.pending()
                && state.points() >= quote.requiredPoints() && (minecraft.player.hasInfiniteMaterials()
                || quote.recipe().inputs().stream().allMatch(input -> have(input) >= input.count()));
    }

    private SizedWorkbenchNetwork.Quote selected() {
        var state = ClientSizedWorkbench.view(menu);
        if (state == null || selectedId == null) return null;
        // A quote matches by recipe id and either has no quality or has the current quality. If
        // the recipe has no quote at that quality, this yields null, which disables crafting and
        // shows the empty text.
        return state.quotes().stream().filter(quote -> (quote.quality() == 0 || quote.quality() == quality)
                && quote.recipe().id().equals(selectedId)).findFirst().orElse(null);
    }

    private int have(StationRecipes.Input input) {
        // Adds up the counts of all non-equipment inventory stacks that the input accepts, and
        // gives 0 when there is no player.
        return minecraft.player == null ? 0 : minecraft.player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> SizedWorkbenchService.accepts(input, stack)).mapToInt(ItemStack::getCount).sum();
    }

    private void toggleTracking() {
        var quote = selected();
        if (quote == null) return;
        ItemStack output = quote.recipe().result();
        Identifier itemId = BuiltInRegistries.ITEM.getKey(output.getItem());
        // Each material uses the same acceptance test as have(), so the tracker counts items the
        // same way this screen does.
        List<RecipeMaterialTracker.Material> materials = quote.recipe().inputs().stream()
                .map(input -> new RecipeMaterialTracker.Material(ingredientName(input), input.count(),
                        stack -> SizedWorkbenchService.accepts(input, stack))).toList();
        // The output item id is passed in two argument positions, and the knowledge tier is
        // derived from the quote's required points.
        KnowledgeRecipeGate gate = new KnowledgeRecipeGate(quote.recipe().id(), KnowledgeSeries.WERKBANK,
                KnowledgeTier.fromPoints(quote.requiredPoints()), itemId, stationKey(quote), itemId, List.of(),
                quote.requiredPoints());
        Component name = quote.quality() == 0 ? output.getHoverName()
                : Component.translatable(KEY + "tracked_name",
                output.getHoverName(), qualityName(quote.quality()));
        RecipeMaterialTracker.toggle(minecraft, trackKey(quote), output, name,
                Component.translatable(stationKey(quote)), gate, false, materials);
        // Refreshing right away switches the button label between track and untrack.
        refresh();
    }

    private static String trackKey(SizedWorkbenchNetwork.Quote quote) {
        // Recipes with quality variants are tracked per quality; e.g. a recipe at quality 3 gets
        // the key "<id>@3", so different qualities of one recipe are tracked separately.
        return quote.quality() == 0 ? quote.recipe().id().toString()
                : quote.recipe().id() + "@" + quote.quality();
    }

    private static String stationKey(SizedWorkbenchNetwork.Quote quote) {
        return KEY + (quote.place() == SizedWorkbenchRecipe.Place.CRAFTING_TABLE
                ? "station_table" : "station");
    }

    private static Component ingredientName(StationRecipes.Input input) {
        // A tag name is found only for non-custom ingredients whose values carry a key. Custom or
        // keyless ingredients give an empty string and use the default branch.
        String tag = input.ingredient().isCustom() ? ""
                : input.ingredient().getValues().unwrapKey()
                .map(key -> key.location().toString()).orElse("");
        // Four known tags get their own translated names; any other ingredient is named after the
        // hover name of its icon stack.
        return switch (tag) {
            case "b7_survival:station_pipe_stock" -> Component.translatable(KEY + "pipe_stock");
            case "b7_survival:station_glassware" -> Component.translatable(KEY + "glassware");
            case "minecraft:logs" -> Component.translatable(KEY + "logs");
            case "minecraft:planks" -> Component.translatable(KEY + "planks");
            default -> StationRecipes.View.icon(input.ingredient()).getHoverName();
        };
    }

    private static Component qualityName(int quality) {
        return Component.translatable(KEY + "quality_value", quality);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn first, then the title and the detail texts on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        var state = ClientSizedWorkbench.view(menu);
        var quote = selected();
        if (quote == null || state == null) {
            graphics.text(font, Component.translatable(KEY + "empty"), right, 75, 0xFFB0B0B0);
        } else {
            graphics.text(font, Component.translatable(stationKey(quote)), right, 31, 0xFFD4C5AB);
            boolean sufficient = state.points() >= quote.requiredPoints();
            graphics.text(font, Component.translatable(KEY + "knowledge", state.points(), quote.requiredPoints()),
                    right, 74, sufficient ? 0xFFA4D997 : 0xFFFF987F);
            // Materials are listed from y 91 in 18 px steps, with each icon 3 px above its text. A
            // count below the required amount is drawn in red.
            int y = 91;
            for (StationRecipes.Input input : quote.recipe().inputs()) {
                graphics.item(StationRecipes.View.icon(input.ingredient()), right, y - 3);
                int available = have(input);
                graphics.text(font, Component.translatable(KEY + "material", ingredientName(input),
                        available, input.count()), right + 20, y, available >= input.count()
                        ? 0xFFFFFFFF : 0xFFFF987F);
                y += 18;
            }
        }
        // A pending request takes precedence over the server status. READY shows nothing, CRAFTED
        // is green and every other status is red; the translation key comes from the lowercased
        // enum name.
        if (ClientSizedWorkbench.pending()) {
            graphics.text(font, Component.translatable(KEY + "status.waiting"), right,
                    height - 46, 0xFFD4C5AB);
        } else if (state != null && state.status() != SizedWorkbenchNetwork.Status.READY) {
            graphics.text(font, Component.translatable(KEY + "status." + state.status().name().toLowerCase(Locale.ROOT)),
                    right, height - 46, state.status() == SizedWorkbenchNetwork.Status.CRAFTED
                            ? 0xFFA4D997 : 0xFFFF987F);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // The screen returns to the parent only while the container is still open; otherwise it
        // closes all screens.
        minecraft.gui.setScreen(minecraft.player != null
                && minecraft.player.containerMenu == menu ? parent : null);
    }
}
