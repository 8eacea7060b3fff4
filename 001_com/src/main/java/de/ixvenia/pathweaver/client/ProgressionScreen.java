/*
 * Shows a character's progression inside a container menu, as either a category-based skill tree
 * or a flat list of legacy skills, depending on the mode read from the player's progression
 * attachment. rebuildControls recreates all widgets when the layout, mode or category changes.
 * refreshButtons re-derives every label, tooltip and active flag from a fresh view on each tick,
 * each background draw and after each click. extractBackground draws the frame and extractLabels
 * draws the summary, the selected entry's details and a scrollable description. Buy and undo
 * clicks send payloads to the server. Tree purchases are gated by a SkillTreePurchaseUiState that
 * onTreePurchaseResult updates, and legacy requests are gated by legacyRequestRevision until the
 * ledger revision changes.
 */
package de.ixvenia.pathweaver.client;

import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.ixvenia.dtccore.client.ui.DtcUiKit;
import de.ixvenia.dtccore.client.ui.DtcUiText;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.PurchaseTreePayload;
import de.ixvenia.pathweaver.network.UndoUpgradePayload;
import de.ixvenia.pathweaver.network.UpgradeSkillPayload;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterTreeView;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public final class ProgressionScreen extends AbstractContainerScreen<ProgressionMenu> {
    /**
     * Prefix for every translation key built by text(), so text("buy") resolves under this
     * namespace.
     */
    private static final String UI = "tree_ui.b7_skills.";
    /**
     * Header and footer band heights in pixels; extractBackground uses them for the darker bands
     * and their dividers.
     */
    private static final int HEADER_HEIGHT = 25;
    private static final int FOOTER_HEIGHT = 25;
    /**
     * Built once at class load, index-aligned with CATEGORIES: for each category, the first
     * ATTRIBUTE node of that branch in catalog order. A category without one holds an empty
     * Optional, and showCategory then shows rank 0 of 0.
     */
    private static final List<Optional<SkillTreeNode>> CATEGORY_ATTRIBUTES = SkillTreeScreenModel.CATEGORIES.stream()
            .map(branch -> SkillTreeCatalog.nodes().stream()
                    .filter(node -> node.kind() == SkillTreeNode.Kind.ATTRIBUTE && node.branch().equals(branch))
                    .findFirst())
            .toList();

    /**
     * Captured at construction. view() and currentScreen() compare the live client player to it by
     * identity, so a different player object makes the screen read as unavailable.
     */
    private final Player screenPlayer;
    /**
     * Tracks the in-flight tree purchase. It is fed each tick through observe, consulted before
     * every tree buy, and closed in removed().
     */
    private final SkillTreePurchaseUiState purchase = new SkillTreePurchaseUiState();
    /**
     * One row button per visible slot. The buttons are reused across pages: a slot maps to entry
     * page * rows + slot.
     */
    private final List<SkillScreenWidgets.Row> rowButtons = new ArrayList<>();
    /**
     * Every widget added through own(), so rebuildControls can remove exactly these before
     * creating new ones.
     */
    private final List<Button> ownedButtons = new ArrayList<>();
    private final List<SkillScreenWidgets.Row> categoryButtons = new ArrayList<>();

    /**
     * Cache for descriptionLines: text is re-wrapped only when the source string or the wrap width
     * changes. The width starts at -1, which no real width of at least 1 can match.
     */
    private String wrappedSource;
    private int wrappedWidth = -1;
    private List<String> wrappedLines = List.of();
    /**
     * Index of the first description line drawn. It may be pushed past the end by clicks or
     * scrolling, but refreshButtons clamps it into 0..maxOffset.
     */
    private int descriptionOffset;
    private Button descriptionPrevious;
    private Button descriptionNext;
    /**
     * A provisional fit; init refits the panel to the real screen size.
     */
    private SkillTreeOverviewLayout panel = SkillTreeOverviewLayout.fit(612, 372);
    /**
     * The mode the current widgets were built for. While the live view reports another mode,
     * refreshButtons disables controls and drawing stops early, until containerTick rebuilds.
     */
    private SkillTreeScreenModel.Mode displayedMode = SkillTreeScreenModel.Mode.UNAVAILABLE;
    private int category;
    private int page;
    /**
     * Absolute entry index within the category or legacy skill list, not a slot number.
     */
    private int selected;
    /**
     * Ledger revision at which a legacy upgrade or undo was sent. While it is non-null, legacy buy
     * and undo stay disabled. containerTick clears it once the ledger revision differs, and a mode
     * change also clears it.
     */
    private Long legacyRequestRevision;
    private Button previousPage;
    private Button nextPage;
    private Button buyButton;
    private Button undoButton;

    /**
     * Routes every control through ownedButtons so that it is removed on the next rebuild.
     */
    private <T extends Button> T own(T button) {
        ownedButtons.add(button);
        return addRenderableWidget(button);
    }

    public ProgressionScreen(ProgressionMenu menu, Inventory inventory, Component title) {
        // The 600x360 passed here is not what the layout uses; getImageWidth and getImageHeight
        // report the fitted panel instead.
        super(menu, inventory, title, 600, 360);
        this.screenPlayer = inventory.player;
    }

    /**
     * Reads the real progression data only while the client player is this screen's player and
     * still has this menu open. Otherwise it falls back to SkillTreeScreenModel.read with no data.
     */
    private SkillTreeScreenModel.View view() {
        return minecraft != null && minecraft.player != null
                && minecraft.player == screenPlayer && minecraft.player.containerMenu == menu
                ? SkillTreeScreenModel.read(
                        minecraft.player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get()))
                : SkillTreeScreenModel.read(null);
    }

    /**
     * Stricter than view(): it also requires this screen to be the one shown. Request sending and
     * result handling use it as their guard.
     */
    private boolean currentScreen() {
        return minecraft != null && minecraft.gui.screen() == this
                && minecraft.player != null && minecraft.player == screenPlayer
                && minecraft.player.containerMenu == menu;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable(UI + key, args);
    }

    @Override
    protected void init() {
        // Paired with B7Skala.zurueck in removed(), and called before super.init.
        B7Skala.anwenden(this);
        super.init();
        // Centers the fitted panel. For example, a screen 800 wide and a panel 612 wide give
        // leftPos (800 - 612) / 2 = 94.
        panel = SkillTreeOverviewLayout.fit(width, height);
        leftPos = (width - panel.width()) / 2;
        topPos = (height - panel.height()) / 2;
        displayedMode = view().mode();
        rebuildControls();
    }

    /**
     * Discards all owned widgets and recreates them for the current panel, mode and category. The
     * fields are nulled first, so after an early return they stay null. refreshButtons null-checks
     * only buyButton and undoButton, and touches the other widgets only on the path that requires
     * a usable panel and a matching mode.
     */
    private void rebuildControls() {
        ownedButtons.forEach(this::removeWidget);
        ownedButtons.clear();
        // Drops focus so it does not remain on a widget that was just removed.
        clearFocus();
        rowButtons.clear();
        categoryButtons.clear();
        previousPage = null;
        nextPage = null;
        buyButton = null;
        undoButton = null;
        descriptionPrevious = null;
        descriptionNext = null;
        int panelWidth = panel.width();
        int panelHeight = panel.height();

        // The Done button exists on every layout, even when the panel is unusable.
        own(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(leftPos + Math.max(0, panelWidth - 62), topPos + Math.max(0, panelHeight - 24),
                        Math.max(1, Math.min(56, panelWidth)), Math.max(1, Math.min(20, panelHeight)))
                .build());

        // An unusable panel or an unavailable mode gets only the Done button.
        if (!panel.usable() || displayedMode == SkillTreeScreenModel.Mode.UNAVAILABLE) {
            return;
        }
        // Tree mode puts one button per category in the left column; legacy mode puts a single
        // undo button in the same place.
        if (displayedMode == SkillTreeScreenModel.Mode.TREE) {
            for (int i = 0; i < SkillTreeScreenModel.CATEGORIES.size(); i++) {
                // Copied into an effectively final local for the click lambda.
                int index = i;
                Component label = text("category." + SkillTreeScreenModel.CATEGORIES.get(i));
                categoryButtons.add(own(new SkillScreenWidgets.Row(Button.builder(
                        clippedRow(label, panel.categoryWidth() - 8),
                        button -> {
                    // Switching category resets paging, selection and scrolling. The rebuild
                    // re-normalises page and selection against the new category's entry count.
                    category = index;
                    page = 0;
                    selected = 0;
                    descriptionOffset = 0;
                    rebuildControls();
                        })
                                .bounds(leftPos + 8, topPos + 78 + i * panel.categoryHeight(),
                                        panel.categoryWidth(), panel.categoryHeight() - 1)
                                .tooltip(Tooltip.create(label)))));
            }
        } else {
            // Undo does not act directly; it opens a confirmation first.
            undoButton = own(Button.builder(Component.translatable("button.b7_skills.undo"),
                            button -> requestUndoConfirmation())
                    .bounds(leftPos + 8, topPos + 78, panel.categoryWidth(), 20).build());
        }
        // Normalises the kept page number by panel.page against the current entry count.
        page = panel.page(page, entryCount());
        // Forces the selection onto the current page: the bounds are page * rows and min(count,
        // (page + 1) * rows) - 1. With 6 rows, page 1 and 9 entries, a selection of 2 becomes 6,
        // and a selection of 20 becomes 8.
        selected = Math.max(page * panel.rows(), Math.min(selected,
                Math.min(entryCount(), (page + 1) * panel.rows()) - 1));
        // One button per row slot, with labels filled in later by refreshButtons.
        for (int rowIndex = 0; rowIndex < panel.rows(); rowIndex++) {
            int slot = rowIndex;
            rowButtons.add(own(new SkillScreenWidgets.Row(Button.builder(Component.empty(), button -> {
                // The entry is computed at click time from the current page. With page 2, 6 rows
                // and slot 1, this selects entry 13.
                selected = page * panel.rows() + slot;
                descriptionOffset = 0;
                refreshButtons();
            }).bounds(leftPos + panel.skillX(), topPos + 78 + rowIndex * 24, panel.skillWidth(), 22))));
        }
        // The paging arrows sit in the footer at the left and right edges of the skill column.
        previousPage = own(Button.builder(text("arrow_previous"),
                        button -> changePage(-1))
                .bounds(leftPos + panel.skillX(), topPos + panelHeight - 24, 20, 20)
                .tooltip(Tooltip.create(text("previous_page"))).build());
        nextPage = own(Button.builder(text("arrow_next"),
                        button -> changePage(1))
                .bounds(leftPos + panel.skillX() + panel.skillWidth() - 20,
                        topPos + panelHeight - 24, 20, 20)
                .tooltip(Tooltip.create(text("next_page"))).build());
        // The buy button fills the detail column except for 66 pixels on the right, where the Done
        // button sits.
        buyButton = own(new SkillScreenWidgets.Primary(Button.builder(
                        text("buy"), button -> requestSelected())
                .bounds(leftPos + panel.detailX(), topPos + panelHeight - 24,
                        Math.max(1, panel.detailWidth() - 66), 20)));
        // Scroll arrows for the description. Decrement floors at 0 here; the increment is
        // unbounded but refreshButtons clamps it to maxOffset.
        descriptionPrevious = own(Button.builder(text("arrow_previous"), button -> {
            descriptionOffset = Math.max(0, descriptionOffset - 1);
            refreshButtons();
        }).bounds(leftPos + panel.detailX() + panel.detailWidth() - 42,
                        topPos + panelHeight - 48, 18, 18).build());
        descriptionNext = own(Button.builder(text("arrow_next"), button -> {
            descriptionOffset++;
            refreshButtons();
        }).bounds(leftPos + panel.detailX() + panel.detailWidth() - 20,
                topPos + panelHeight - 48, 18, 18).build());
        // Fills labels and states right away instead of waiting for the next tick.
        refreshButtons();
    }

    private List<SkillTreeNode> nodes() {
        return SkillTreeScreenModel.category(category);
    }

    /**
     * Tree mode counts the nodes of the current category; legacy mode counts all skills.
     */
    private int entryCount() {
        return displayedMode == SkillTreeScreenModel.Mode.TREE
                ? nodes().size() : Skill.values().length;
    }

    private void changeCategory(int delta) {
        // floorMod wraps in both directions: with 5 categories, category 0 and delta -1 give 4.
        category = Math.floorMod(category + delta, SkillTreeScreenModel.CATEGORIES.size());
        page = 0;
        selected = 0;
        rebuildControls();
    }

    /**
     * Paging moves the selection to the first entry of the new page and resets the description
     * scroll.
     */
    private void changePage(int delta) {
        page = panel.page(page + delta, entryCount());
        selected = page * panel.rows();
        descriptionOffset = 0;
        refreshButtons();
    }

    @Override
    protected void containerTick() {
        // Runs each tick. It keeps the purchase state in step with the latest tree view and
        // rebuilds controls when the mode has changed.
        var view = view();
        purchase.observe(view.tree());
        if (view.mode() != displayedMode) {
            displayedMode = view.mode();
            page = 0;
            selected = 0;
            // A pending legacy request does not survive a mode switch.
            legacyRequestRevision = null;
            rebuildControls();
        }
        view.legacy().ifPresent(data -> {
            // Any change of the ledger revision ends the wait. The Long is unboxed, so the
            // comparison is numeric.
            if (legacyRequestRevision != null
                    && data.ledger().revision() != legacyRequestRevision) {
                legacyRequestRevision = null;
            }
        });
        refreshButtons();
    }

    /**
     * Recomputes all dynamic button state from a fresh view. It runs often, so it must stay
     * consistent with whatever controls the last rebuild created.
     */
    private void refreshButtons() {
        var view = view();
        // Covers the cases where rebuildControls returned early or the mode changed since the
        // rebuild. It returns before touching the arrow buttons, which may be null then.
        if (!panel.usable()
                || view.mode() != displayedMode
                || view.mode() == SkillTreeScreenModel.Mode.UNAVAILABLE) {
            rowButtons.forEach(button -> button.active = false);
            if (buyButton != null) {
                buyButton.active = false;
            }
            if (undoButton != null) {
                undoButton.active = false;
            }
            return;
        }
        int count = entryCount();
        // Renormalised because the entry count can shrink between calls.
        page = panel.page(page, count);
        for (int i = 0; i < rowButtons.size(); i++) {
            int entry = page * panel.rows() + i;
            SkillScreenWidgets.Row row = rowButtons.get(i);
            // Slots past the last entry are hidden and inactive. With 9 entries, 6 rows and page
            // 1, slots 0 to 2 show entries 6 to 8, and slots 3 to 5 are hidden.
            row.setVisible(entry < count);
            row.active = row.isVisible();
            if (!row.isVisible()) {
                continue;
            }
            Component rowText;
            if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
                // In tree mode the row data comes from the tree view and the node. The tooltip
                // joins name, rank and cost, prerequisite and block text.
                var data = SkillTreeScreenModel.row(view.tree().orElseThrow(), nodes().get(entry));
                MutableComponent name = Component.translatable(SkillTreeScreenModel.nameKey(data.node()));
                rowText = text("row", name, data.rank(), data.node().maxRank());
                row.setTooltip(Tooltip.create(joined(treeDetails(data))));
                row.show(name, data.rank(), data.node().maxRank(),
                        SkillScreenStyle.rowState(data.block()), entry == selected, true);
            } else {
                Skill skill = Skill.values()[entry];
                int level = view.legacy().orElseThrow().skills().level(skill);
                rowText = text("row", Component.translatable(skill.nameKey()),
                        level, skill.maxLevel());
                row.setTooltip(Tooltip.create(joined(List.of(
                        Component.translatable(skill.nameKey()),
                        Component.translatable(skill.descriptionKey(), formatEffect(skill, level))))));
                // A legacy skill is MAXED once its level reaches maxLevel, and OPEN otherwise.
                row.show(Component.translatable(skill.nameKey()), level, skill.maxLevel(),
                        level >= skill.maxLevel()
                                ? SkillScreenStyle.RowState.MAXED
                                : SkillScreenStyle.RowState.OPEN,
                        entry == selected, true);
            }
            // The selected row's text is wrapped in the selected_row template, then clipped to the
            // skill column minus 8 pixels.
            Component rowMessage = entry == selected ? text("selected_row", rowText) : rowText;
            row.setMessage(clippedRow(rowMessage, panel.skillWidth() - 8));
        }
        // Only tree mode creates category buttons, so this loop, and its orElseThrow on the tree
        // view, runs only then. The current category's button is inactive.
        for (int i = 0; i < categoryButtons.size(); i++) {
            categoryButtons.get(i).active = i != category;
            showCategory(categoryButtons.get(i), i, view.tree().orElseThrow());
        }
        previousPage.active = page > 0;
        nextPage.active = page + 1 < panel.pages(count);
        // The last offset that still fills the visible rows: 14 wrapped lines and 5 visible rows
        // give maxOffset 9.
        int maxOffset = Math.max(0, descriptionLines(view).size()
                - SkillScreenStyle.descriptionRows(panel.height(), panel.descriptionLines()));
        descriptionOffset = Math.max(0, Math.min(descriptionOffset, maxOffset));
        descriptionPrevious.active = descriptionOffset > 0;
        descriptionNext.active = descriptionOffset < maxOffset;
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            var row = SkillTreeScreenModel.row(view.tree().orElseThrow(), nodes().get(selected));
            // Tree buy needs both conditions: the purchase state must accept a new request for
            // this container and node, and the row must have no block.
            buyButton.active = purchase.canBegin(
                    menu.containerId, view.tree().orElseThrow(), row.node().id())
                    && row.block() == SkillTreeScreenModel.Block.NONE;
            // purchaseNotice returns a key suffix, which is resolved through text().
            buyButton.setTooltip(Tooltip.create(text(purchaseNotice(
                    view.tree().orElseThrow(), row))));
        } else {
            var owner = view.legacy().orElseThrow();
            Skill skill = Skill.values()[selected];
            // Legacy buy needs no pending request, a level below the maximum and at least one
            // available level point.
            buyButton.active = legacyRequestRevision == null
                    && owner.skills().level(skill) < skill.maxLevel()
                    && owner.ledger().availableLevelPoints() > 0;
            // Undo is only offered while nothing is pending and the ledger exposes an undo entry.
            // The tooltip key follows the active flag.
            undoButton.active = legacyRequestRevision == null && owner.undoView().isPresent();
            undoButton.setTooltip(Tooltip.create(Component.translatable(undoButton.active
                    ? "button.b7_skills.undo.tooltip"
                    : "button.b7_skills.undo.unavailable_tooltip")));
        }
    }

    /**
     * Picks a key suffix in priority order: a blocked purchase state's message, then
     * reopen_required when no request can begin, then the last purchase message if any, else the
     * row's block name.
     */
    private String purchaseNotice(CharacterTreeView tree, SkillTreeScreenModel.Row row) {
        if (purchase.blocked()) {
            return purchase.message();
        }
        if (!purchase.canBegin(menu.containerId, tree, row.node().id())) {
            return "reopen_required";
        }
        return purchase.hasHistory() ? purchase.message() : blockKey(row.block());
    }

    /**
     * Overlong rows go into the truncated_row template. The template's width with an empty
     * argument is reserved first: with maxWidth 100 and 8 pixels of overhead, the text is cut to
     * 92 pixels.
     */
    private Component clippedRow(Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        int overhead = font.width(text("truncated_row", ""));
        return text("truncated_row",
                font.plainSubstrByWidth(text.getString(), Math.max(1, maxWidth - overhead)));
    }

    /**
     * Reserves the ellipsis width before cutting, so the clipped result with "…" still fits in
     * maxWidth.
     */
    private String clip(String value, int maxWidth) {
        return font.width(value) <= maxWidth ? value
                : font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width("…"))) + "…";
    }

    /**
     * A category shows its attribute node's rank, is styled BUYABLE when any of its nodes has no
     * block, and shows the rank only when the column is wide enough.
     */
    private void showCategory(SkillScreenWidgets.Row button, int index, CharacterTreeView tree) {
        Optional<SkillTreeNode> attribute = CATEGORY_ATTRIBUTES.get(index);
        boolean buyable = SkillTreeScreenModel.category(index).stream()
                .anyMatch(node -> SkillTreeScreenModel.row(tree, node).block()
                        == SkillTreeScreenModel.Block.NONE);
        button.show(text("category." + SkillTreeScreenModel.CATEGORIES.get(index)),
                attribute.map(node -> tree.ranks().rank(node.id())).orElse(0),
                attribute.map(SkillTreeNode::maxRank).orElse(0),
                buyable
                        ? SkillScreenStyle.RowState.BUYABLE
                        : SkillScreenStyle.RowState.OPEN, index == category,
                SkillScreenStyle.showsCategoryRank(panel.categoryWidth()));
    }

    /**
     * Wraps the selected description at the detail width minus 8, splitting it into paragraphs
     * first. Both the row limit in refreshButtons and drawing read this cached result.
     */
    private List<String> descriptionLines(SkillTreeScreenModel.View view) {
        String source = selectedDescription(view).getString();
        int width = Math.max(1, panel.detailWidth() - 8);
        if (!source.equals(wrappedSource) || width != wrappedWidth) {
            wrappedSource = source;
            wrappedWidth = width;
            wrappedLines = DtcUiText.wrap(String.join("\n",
                    SkillScreenStyle.paragraphs(source)), width, font::width);
        }
        return wrappedLines;
    }

    /**
     * GOOD and BAD get their own colours; every other tone shares the colour used for secondary
     * labels.
     */
    private static int toneColor(SkillScreenStyle.Tone tone) {
        return switch (tone) {
            case GOOD -> 0xFF8DA870;
            case BAD -> 0xFFBA5442;
            default -> 0xFFA49E93;
        };
    }

    /**
     * Turns a block into a translation suffix, for example PREREQUISITE_UNMET into
     * "prerequisite_unmet".
     */
    private static String blockKey(SkillTreeScreenModel.Block block) {
        return block.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A required attribute rank of 0 means the node has no prerequisite. Otherwise the text names
     * the required attribute node and the rank it needs.
     */
    private Component prerequisite(SkillTreeScreenModel.Row row) {
        return row.requiredAttributeRank() == 0
                ? text("no_requirement")
                : text("requirement", Component.translatable(SkillTreeScreenModel.nameKey(
                        SkillTreeCatalog.require(row.node().requiredAttributeId()))), row.requiredAttributeRank());
    }

    /**
     * Joins the parts with newlines, so a tooltip shows one part per line.
     */
    private static Component joined(List<Component> parts) {
        MutableComponent result = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                result.append("\n");
            }
            result.append(parts.get(i));
        }
        return result;
    }

    private List<Component> treeDetails(SkillTreeScreenModel.Row row) {
        return List.of(
                Component.translatable(SkillTreeScreenModel.nameKey(row.node())),
                text("rank_cost", row.rank(), row.node().maxRank(), row.nextCost()),
                prerequisite(row),
                text(blockKey(row.block())));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics) {
        // refreshButtons runs before any drawing, so widgets draw with state from this frame's
        // data.
        int mouseX = graphics.mouseX();
        int mouseY = graphics.mouseY();
        float partial = graphics.partialTicks();
        refreshButtons();
        extractTransparentBackground(graphics);
        // Panel frame with header band; the footer band only on usable layouts.
        int left = leftPos;
        int top = topPos;
        int panelWidth = panel.width();
        int panelHeight = panel.height();
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xFF161513);
        // The header fill is capped at the panel height so that a very short panel is not
        // overdrawn.
        graphics.fill(left, top, left + panelWidth, top + Math.min(panelHeight, HEADER_HEIGHT), 0xFF100F0E);
        if (panelHeight > HEADER_HEIGHT) {
            DtcUiKit.divider(graphics, left, top + HEADER_HEIGHT, panelWidth);
        }
        // The footer band is drawn only on usable layouts, which are the only ones with footer
        // controls.
        if (panel.usable()) {
            graphics.fill(left, top + panelHeight - FOOTER_HEIGHT,
                    left + panelWidth, top + panelHeight, 0xFF100F0E);
            DtcUiKit.divider(graphics, left, top + panelHeight - FOOTER_HEIGHT, panelWidth);
        }
        graphics.outline(left, top, panelWidth, panelHeight, 0xFF423F3A);
        var view = view();
        // Mirrors the refreshButtons guard: outside a usable, matching mode only the frame is
        // drawn.
        if (!panel.usable()
                || view.mode() == SkillTreeScreenModel.Mode.UNAVAILABLE
                || view.mode() != displayedMode) {
            return;
        }

        // Both modes expose a ledger, taken from the tree view if present and from the legacy view
        // otherwise.
        CharacterProgressionData data = view.tree().map(CharacterTreeView::ledger)
                .orElseGet(() -> view.legacy().orElseThrow().ledger());
        DtcUiKit.progress(graphics, left + 8, top + 52, panelWidth - 16, 3,
                (float) data.progress().fraction(), 0xFF96A26C);
        DtcUiKit.divider(graphics, left + 8, top + 72, panel.categoryWidth());
        DtcUiKit.divider(graphics, left + panel.skillX(), top + 72, panel.skillWidth());
        // A 1-pixel vertical separator just left of the skill column.
        graphics.fill(left + panel.skillX() - 4, top + 60,
                left + panel.skillX() - 3, top + panelHeight - 28, 0xFF2F2D2A);

        int detailLeft = left + panel.detailX();
        int detailWidth = panel.detailWidth();
        // The detail box runs from y 58 to 28 pixels above the bottom edge.
        DtcUiKit.panel(graphics, detailLeft - 4, top + 58, detailWidth + 8, panelHeight - 28 - 58);
        DtcUiKit.divider(graphics, detailLeft, top + 72, detailWidth - 4);
        // Separates the name, cost and prerequisite lines at 78, 90 and 101 from the description,
        // which starts at 122.
        DtcUiKit.divider(graphics, detailLeft, top + 115, detailWidth - 4);
    }

    /**
     * selected must already be a valid index for the mode; refreshButtons and rebuildControls keep
     * it so.
     */
    private Component selectedDescription(SkillTreeScreenModel.View view) {
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            return Component.translatable(SkillTreeScreenModel.descriptionKey(
                    nodes().get(selected)));
        }
        if (view.mode() == SkillTreeScreenModel.Mode.LEGACY) {
            Skill skill = Skill.values()[selected];
            return Component.translatable(skill.descriptionKey(), formatEffect(skill,
                    view.legacy().orElseThrow().skills().level(skill)));
        }
        return Component.empty();
    }

    /**
     * Coordinates here are relative to the panel. The hover checks below add leftPos and topPos to
     * compare with screen-space mouse positions.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics) {
        int mouseX = graphics.mouseX();
        int mouseY = graphics.mouseY();
        var view = view();
        // The title is clipped to the panel width minus 242 pixels.
        int textLimit = Math.max(1, panel.width() - 242);
        graphics.text(font, clip(title.getString().toUpperCase(Locale.ROOT), textLimit), 8, 8, 0xFFE8E2D6, false);
        if (!panel.usable()) {
            // Fits as many 10-pixel lines as the height allows: a 142-pixel panel allows (142 -
            // 62) / 10 = 8.
            drawWrapped(graphics, text("small_gui"), 8, 30, panel.width() - 16,
                    Math.max(0, (panel.height() - 62) / 10), 0xFFE8E2D6);
            return;
        }
        if (view.mode() == SkillTreeScreenModel.Mode.UNAVAILABLE
                || view.mode() != displayedMode) {
            drawWrapped(graphics, text("unavailable"), 8, 34, panel.width() - 16, 6, 0xFFE8E2D6);
            return;
        }

        CharacterProgressionData data = view.tree().map(CharacterTreeView::ledger)
                .orElseGet(() -> view.legacy().orElseThrow().ledger());
        graphics.text(font, clip(Component.translatable("menu.b7_skills.character_summary",
                                data.level(), data.availableLevelPoints()).getString(),
                        panel.width() - 16), 8, 28, 0xFFE8E2D6, false);
        // At the maximum level only lifetime XP is shown; otherwise XP within the level, XP needed
        // for the next level, and the lifetime total.
        Component xp = data.progress().atMaximumLevel()
                ? text("xp_cap", data.lifetimeXp())
                : text("xp_progress", data.progress().xpInLevel(),
                        data.progress().xpForNextLevel(), data.lifetimeXp());
        graphics.text(font, clip(xp.getString(), panel.width() - 16), 8, 40, 0xFFA49E93, false);
        graphics.text(font, clip(text("categories").getString(), panel.categoryWidth()),
                8, 62, 0xFFA49E93, false);
        Component categoryLabel = view.mode() == SkillTreeScreenModel.Mode.TREE
                ? text("category." + SkillTreeScreenModel.CATEGORIES.get(category))
                : text("legacy");
        graphics.text(font, clip(categoryLabel.getString(), panel.skillWidth()),
                panel.skillX(), 62, 0xFFE8E2D6, false);

        int detailX = panel.detailX();
        int detailWidth = panel.detailWidth();
        graphics.text(font, clip(text("details").getString(), Math.max(1, detailWidth - 8)),
                detailX, 62, 0xFFA49E93, false);
        Component prereq = Component.empty();
        int costColor = 0xFFA49E93, prereqColor = 0xFF716C64;
        MutableComponent name;
        int rank, maxRank;
        Component cost;
        Component notice;
        SkillScreenStyle.Tone tone;
        // A node at maximum rank shows only the maximum_rank line and no prerequisite.
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            var row = SkillTreeScreenModel.row(view.tree().orElseThrow(), nodes().get(selected));
            name = Component.translatable(SkillTreeScreenModel.nameKey(row.node()));
            rank = row.rank();
            maxRank = row.node().maxRank();
            if (row.block() == SkillTreeScreenModel.Block.MAXIMUM_RANK) {
                cost = text("maximum_rank");
                costColor = 0xFF8DA870;
            } else {
                cost = text("rank_cost", row.rank(), row.node().maxRank(), row.nextCost());
                prereq = prerequisite(row);
                // Prerequisite colour: dim when there is none, the BAD colour when unmet, the GOOD
                // colour when met.
                prereqColor = row.requiredAttributeRank() == 0 ? 0xFF716C64
                        : row.block() == SkillTreeScreenModel.Block.PREREQUISITE_UNMET
                                ? 0xFFBA5442 : 0xFF8DA870;
            }
            String noticeKey = purchaseNotice(view.tree().orElseThrow(), row);
            notice = text(noticeKey);
            tone = SkillScreenStyle.noticeTone(noticeKey);
        } else {
            var owner = view.legacy().orElseThrow();
            Skill skill = Skill.values()[selected];
            name = Component.translatable(skill.nameKey());
            // A legacy upgrade costs 1 point, and 0 once the skill is at its maximum level.
            cost = text("legacy_cost",
                    owner.skills().level(skill) == skill.maxLevel() ? 0 : 1);
            rank = owner.skills().level(skill);
            maxRank = skill.maxLevel();
            // The legacy notice is shown only while a request is pending.
            notice = legacyRequestRevision != null
                    ? text("legacy_reply") : Component.empty();
            tone = legacyRequestRevision == null ? SkillScreenStyle.Tone.HIDDEN
                    : SkillScreenStyle.Tone.NEUTRAL;
        }
        int rightEdge = detailX + detailWidth - 8;
        int nameWidth = detailWidth - 8;
        // Rank is shown as pips when the indicator choice allows, otherwise as "rank/max" text.
        // Either way its width plus a 6-pixel gap is taken from the name's space.
        if (maxRank > 0) {
            if (SkillScreenStyle.indicator(detailWidth, maxRank)
                    == SkillScreenStyle.Indicator.PIPS) {
                int pipsLeft = rightEdge - SkillScreenStyle.pipsWidth(maxRank);
                for (int p = 0; p < maxRank; p++) {
                    // Pips are 4 pixels wide on a 6-pixel step. The first rank pips are filled:
                    // rank 2 of 5 fills pips 0 and 1.
                    int pipX = pipsLeft + p * 6;
                    graphics.fill(pipX, 80, pipX + 4, 84,
                            p < rank ? 0xFFD4CAB6 : 0xFF34322E);
                }
                nameWidth -= SkillScreenStyle.pipsWidth(maxRank) + 6;
            } else {
                String rankText = rank + "/" + maxRank;
                graphics.text(font, rankText, rightEdge - font.width(rankText),
                        78, 0xFFD4CAB6, false);
                nameWidth -= font.width(rankText) + 6;
            }
        }
        // Records whether any detail line was clipped, which decides whether hovering shows the
        // full-text tooltip.
        boolean truncated = false;
        String nameClipped = clip(name.getString(), Math.max(1, nameWidth));
        truncated |= !nameClipped.equals(name.getString());
        graphics.text(font, nameClipped, detailX, 78, 0xFFE8E2D6, false);
        String costClipped = clip(cost.getString(), Math.max(1, detailWidth - 8));
        truncated |= !costClipped.equals(cost.getString());
        graphics.text(font, costClipped, detailX, 90, costColor, false);
        if (!prereq.getString().isEmpty()) {
            String prereqClipped = clip(prereq.getString(), Math.max(1, detailWidth - 8));
            truncated |= !prereqClipped.equals(prereq.getString());
            graphics.text(font, prereqClipped, detailX, 101, prereqColor, false);
        }

        List<String> lines = descriptionLines(view);
        int rows = SkillScreenStyle.descriptionRows(panel.height(), panel.descriptionLines());
        // Draws at most the visible row count, starting at descriptionOffset, 10 pixels apart.
        for (int r = 0; r < rows && descriptionOffset + r < lines.size(); r++) {
            graphics.text(font, lines.get(descriptionOffset + r),
                    detailX, 122 + r * 10, 0xFFE8E2D6, false);
        }
        if (tone != SkillScreenStyle.Tone.HIDDEN) {
            // 48 pixels are left free on the right, where the description arrows sit.
            String noticeClipped = clip(notice.getString(), Math.max(1, detailWidth - 48));
            truncated |= !noticeClipped.equals(notice.getString());
            graphics.text(font, noticeClipped, detailX,
                    panel.height() - 44, toneColor(tone), false);
        }
        // The page number is shown 1-based.
        graphics.centeredText(font, text("page", page + 1, panel.pages(entryCount())),
                panel.skillX() + panel.skillWidth() / 2, panel.height() - 18, 0xFFA49E93);
        // Hovering over a clipped detail line shows the full texts as a tooltip.
        boolean hoveringText = mouseY >= topPos + 76 && mouseY < topPos + 112
                || mouseY >= topPos + panel.height() - 46 && mouseY < topPos + panel.height() - 34;
        // The hover bands cover the name, cost and prerequisite lines and the notice line. The
        // tooltip lists only the lines that are actually shown.
        if (truncated && hoveringText && mouseX >= leftPos + detailX
                && mouseX < leftPos + detailX + detailWidth) {
            var tooltip = new ArrayList<>(List.of(name, cost));
            if (!prereq.getString().isEmpty()) {
                tooltip.add(prereq);
            }
            if (tone != SkillScreenStyle.Tone.HIDDEN) {
                tooltip.add(notice);
            }
            graphics.setTooltipForNextFrame(font, tooltip, Optional.empty(), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the description area moves it one line per event, up for positive
        // scrollY. refreshButtons then clamps the offset.
        if (panel.usable() && scrollY != 0.0 && mouseX >= leftPos + panel.detailX()
                && mouseX < leftPos + panel.width() - 8
                && mouseY >= topPos + 122
                && mouseY < topPos + panel.height() - 28) {
            descriptionOffset += scrollY > 0.0 ? -1 : 1;
            refreshButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Lines are 9 pixels apart. When text exceeds maxLines, an ellipsis is drawn at the right end
     * of the last allowed line.
     */
    private void drawWrapped(GuiGraphicsExtractor graphics, Component text,
            int x, int y, int width, int maxLines, int color) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width - 8));
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.text(font, lines.get(i), x, y + i * 9, color, false);
            if (i == maxLines - 1 && lines.size() > maxLines) {
                graphics.text(font, "…", x + Math.max(0, width - 8),
                        y + i * 9, color, false);
            }
        }
    }

    /**
     * Click-outside is judged against the fitted panel, not the constructor size.
     */
    protected boolean hasClickedOutside(double mouseX, double mouseY) {
        int right = leftPos + panel.width();
        int bottom = topPos + panel.height();
        return mouseX < leftPos || mouseY < topPos
                || mouseX >= right || mouseY >= bottom;
    }

    // Report the fitted panel size rather than the size passed to the constructor.
    public int getImageWidth() {
        return panel.width();
    }

    public int getImageHeight() {
        return panel.height();
    }

    /**
     * The game keeps running while this screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Undoes B7Skala.anwenden from init, and closes the purchase state before the superclass
        // teardown.
        B7Skala.zurueck();
        purchase.close();
        super.removed();
    }

    /**
     * Every check is repeated at click time, because the data may have changed since the buttons
     * were last refreshed.
     */
    private void requestSelected() {
        if (!currentScreen()) {
            return;
        }
        var view = view();
        if (view.mode() != displayedMode) {
            return;
        }
        // The purchase state is updated with the latest tree before a new request may begin.
        purchase.observe(view.tree());
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            var tree = view.tree().orElseThrow();
            var node = nodes().get(selected);
            if (SkillTreeScreenModel.row(tree, node).block()
                    != SkillTreeScreenModel.Block.NONE) {
                return;
            }
            // The request is built from the displayed tree state. The server receives the expected
            // rank and revisions, so it can detect a stale request.
            var request = SkillTreePurchaseUiState.displayed(
                    menu.containerId, tree, node.id());
            if (!purchase.begin(request)) {
                return;
            }
            // The payload carries the values the request was built from.
            try {
                ClientPacketDistributor.sendToServer(new PurchaseTreePayload(
                        request.containerId(), request.requestId(), request.catalogId(),
                        request.catalogVersion(), request.nodeId(), request.expectedRank(),
                        request.expectedOwnerRevision(), request.expectedLedgerRevision()));
            } catch (RuntimeException exception) {
                // A failed send is reported to the purchase state instead of leaving a request
                // marked as in flight.
                purchase.sendFailed();
            }
        } else if (view.mode() == SkillTreeScreenModel.Mode.LEGACY) {
            var owner = view.legacy().orElseThrow();
            Skill skill = Skill.values()[selected];
            if (legacyRequestRevision != null
                    || owner.skills().level(skill) >= skill.maxLevel()
                    || owner.ledger().availableLevelPoints() < 1) {
                return;
            }
            // The revision is recorded before sending. Legacy buy and undo stay disabled until
            // containerTick sees a different ledger revision.
            legacyRequestRevision = owner.ledger().revision();
            ClientPacketDistributor.sendToServer(new UpgradeSkillPayload(
                    skill.id(), owner.skills().level(skill), legacyRequestRevision));
        }
        refreshButtons();
    }

    /**
     * Results for another container, or arriving after this screen stopped being current, are
     * ignored. The display refreshes only when the purchase state accepts the result.
     */
    public void onTreePurchaseResult(int containerId, UUID requestId, String catalogId, String nodeId, long ledgerRevision) {
        if (!currentScreen() || containerId != menu.containerId) {
            return;
        }
        if (purchase.result(containerId, requestId, catalogId, nodeId, ledgerRevision)) {
            purchase.observe(view().tree());
            refreshButtons();
        }
    }

    /**
     * Captures the ledger revision and undo entry before asking. When the player confirms, the
     * undo is sent only if both are still unchanged, so a changed ledger is not undone blindly.
     */
    private void requestUndoConfirmation() {
        if (!currentScreen() || legacyRequestRevision != null) {
            return;
        }
        var captured = view().legacy().orElse(null);
        if (captured == null) {
            return;
        }
        var undoView = captured.undoView().orElse(null);
        if (undoView == null) {
            return;
        }
        // The undo entry's skill id must resolve to a Skill, or orElseThrow throws.
        Skill skill = Skill.byId(undoView.skillId()).orElseThrow();
        long revision = captured.ledger().revision();
        // Closing the modal must reopen the menu, not drop to the bare game view.
        // Only this current menu can reopen; an asynchronously closed one remains closed.
        minecraft.setScreenAndShow(new ConfirmScreen(accepted -> {
            var current = view().legacy().orElse(null);
            if (accepted && current != null && current.ledger().revision() == revision
                    && current.undoView().equals(captured.undoView())) {
                legacyRequestRevision = revision;
                ClientPacketDistributor.sendToServer(new UndoUpgradePayload(
                        undoView.id().toString(), revision));
            }
            // Returns to this screen only if the same player still has this menu open.
            if (minecraft.player != null && minecraft.player == screenPlayer
                    && minecraft.player.containerMenu == menu) {
                minecraft.setScreenAndShow(this);
            }
        },
                Component.translatable("confirm.b7_skills.undo.title"),
                Component.translatable(undoView.legacy()
                                ? "confirm.b7_skills.undo.message"
                                : "confirm.b7_skills.undo.points_message",
                        Component.translatable(skill.nameKey()), undoView.amount()),
                Component.translatable("confirm.b7_skills.undo.accept"),
                Component.translatable("confirm.b7_skills.undo.cancel")));
    }

    /**
     * Text for the current effect of a skill at the given level.
     */
    private static Component formatEffect(Skill skill, int level) {
        // HIGHBOUND shows its jump multiplier, capped by the synced server setting and scaled by
        // 100; every other skill uses BalanceCurves.displayValue.
        double value = skill == Skill.HIGHBOUND
                ? BalanceCurves.jumpMultiplier(level,
                        ClientServerSettings.jumpMultiplierCap()) * 100.0
                : BalanceCurves.displayValue(skill, level);
        return switch (skill) {
            case STEADFAST -> Component.translatable("effect.b7_skills.points",
                    String.format(Locale.ROOT, "%.1f", value));
            // Hearts are half the value, rounded half-up by %.0f: a value of 7 shows as "4".
            case HEARTWOOD -> Component.translatable("effect.b7_skills.hearts",
                    String.format(Locale.ROOT, "%.0f", value / 2.0));
            // Levels of 0 or below show the "none" effect instead of a rate.
            case MENDING_PULSE -> level <= 0
                    ? Component.translatable("effect.b7_skills.none")
                    : Component.translatable("effect.b7_skills.per_second",
                            String.format(Locale.ROOT, "%.2f", value));
            case IRON_HAND -> Component.translatable("effect.b7_skills.melee",
                    String.format(Locale.ROOT, "%.1f", value),
                    String.format(Locale.ROOT, "%.1f", BalanceCurves.meleeFlatBonus(level)));
            default -> Component.translatable("effect.b7_skills.percent",
                    String.format(Locale.ROOT, "%.1f", value));
        };
    }
}
