/*
 * Builds the player's character screen: a 2x2 crafting grid with its result, armor, supplemental
 * equipment, the 27 main inventory slots, 18 pocket slots, the hotbar and the offhand. They are
 * added in that fixed index order, which every range constant and quickMoveStack rely on. On the
 * client, equipment slots are shown or hidden by the selected CharacterView tab; on the server
 * they always stay active. The server recomputes the craft result whenever the grid changes and
 * syncs the number of unlocked pocket slots through a data slot on each broadcast. clicked wraps
 * normal click handling to track cursor and shift-click craft takes, then reports the items the
 * player actually gained through ConfirmedItemReceipt.
 */
package com.ixnovik.survival.menu;

import com.ixnovik.survival.engine.LoadBalanceRules;
import com.ixnovik.survival.engine.LoadBalanceSkillService;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.PlayerBackpackContainer;
import com.ixnovik.survival.equipment.PocketStorage;
import com.ixnovik.survival.equipment.SupplementalEquipmentSlot;
import com.ixnovik.survival.knowledge.KnowledgeGuardedResultSlot;
import com.ixnovik.survival.registry.ModMenus;
import com.ixnovik.survival.station.WorkbenchInstantResultGuard;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.jspecify.annotations.Nullable;

public final class DTCCharacterMenu extends AbstractCraftingMenu {
    /**
     * The result is menu slot 0 and the 2x2 grid fills slots 1 to 4; getInputGridSlots takes the
     * sublist up to ARMOR_START. The four armor slots fill 5 to 8.
     */
    private static final int RESULT_SLOT = 0;

    private static final int CRAFT_START = 1;

    private static final int ARMOR_START = 5;

    public static final int SUPPLEMENTAL_START = 9;

    /**
     * Every later boundary shifts with the number of SupplementalEquipmentSlot values, and all END
     * constants are exclusive. With N of them, main inventory is 9+N to 35+N, pockets 36+N to
     * 53+N, hotbar 54+N to 62+N and the offhand 63+N.
     */
    public static final int SUPPLEMENTAL_END = SUPPLEMENTAL_START + SupplementalEquipmentSlot.values().length;

    public static final int PLAYER_MAIN_START = SUPPLEMENTAL_END;

    public static final int PLAYER_MAIN_END = PLAYER_MAIN_START + 27;

    public static final int EXTRA_START = PLAYER_MAIN_END;

    public static final int EXTRA_END = EXTRA_START + 18;

    public static final int HOTBAR_START = EXTRA_END;

    public static final int HOTBAR_END = HOTBAR_START + 9;

    public static final int OFFHAND_SLOT = HOTBAR_END;

    /**
     * GUI coordinates for the slots. Equipment columns step 28 vertically, and inventory grids
     * step 21 per row and column.
     */
    public static final int ARMOR_SLOT_X = 28;

    public static final int EQUIPMENT_SLOT_Y = 76;

    public static final int EQUIPMENT_SLOT_STEP = 28;

    public static final int SURVIVAL_GEAR_SLOT_Y = 118;

    public static final int OFFHAND_SLOT_X = 144;

    public static final int BACKPACK_SLOT_X = 218;

    public static final int BACKPACK_SLOT_Y = 192;

    public static final int BACKPACK_SLOT_STEP = 21;

    public static final int EXTRA_SLOT_Y = 255;

    public static final int HOTBAR_SLOT_Y = 319;

    public static final int CRAFTING_GRID_X = 487;

    public static final int CRAFTING_GRID_Y = 182;

    public static final int CRAFTING_RESULT_X = 555;

    /**
     * Places the result 9 below the grid's top edge, at y 191.
     */
    public static final int CRAFTING_RESULT_Y = CRAFTING_GRID_Y + 9;

    /**
     * Top-to-bottom order of the armor slots. Position i maps to player inventory index 39 - i and
     * to menu slot ARMOR_START + i.
     */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    /**
     * Empty-slot background sprites, looked up by the armor slot each CharacterArmorSlot is built
     * for.
     */
    private static final Map<EquipmentSlot, Identifier> ICONS = Map.of(
            EquipmentSlot.HEAD, Identifier.withDefaultNamespace("container/slot/helmet"),
            EquipmentSlot.CHEST, Identifier.withDefaultNamespace("container/slot/chestplate"),
            EquipmentSlot.LEGS, Identifier.withDefaultNamespace("container/slot/leggings"),
            EquipmentSlot.FEET, Identifier.withDefaultNamespace("container/slot/boots"));

    private final Player owner;

    /**
     * Tab selected on the client. It is only set there and only read through visibleOnThisSide,
     * which ignores it on the server.
     */
    private CharacterView clientView = CharacterView.ARMOR;

    /**
     * True while the client shows the crafting browser, which hides every view-gated slot.
     */
    private boolean craftingBrowser;

    /**
     * Synced count of unlocked pocket slots. It is written on the server before each broadcast and
     * read on the client through unlockedExtraSlots.
     */
    private final DataSlot carryUnlocked = DataSlot.standalone();

    /**
     * Set only while takeInventoryRecipeResult runs. It routes the result-slot quick move through
     * moveInventoryRecipeResult and blocks reentry.
     */
    private boolean takingInventoryRecipeResult;

    /**
     * Records that the current inventory-recipe take moved a result; takeInventoryRecipeResult
     * resets it in its finally block.
     */
    private boolean tookInventoryRecipeResult;

    /**
     * True only while super.clicked runs for a click classified as a cursor take of the craft
     * result.
     */
    private boolean cursorCraftTakeActive;

    /**
     * Copy of the result reported by the result slot's callback during a cursor take. It stays
     * empty when no take, or more than one take, was seen.
     */
    private ItemStack cursorCraftTakeWitness = ItemStack.EMPTY;

    // 0 = no take seen, 1 = exactly one take recorded, 2 = ambiguous
    private int cursorCraftTakeEvents;

    /**
     * Shift-click receipt session owned by the outermost tracked click. Any nested click
     * invalidates it, and clicked clears it in its finally block.
     */
    private CharacterCraftReceiptProof.@Nullable ShiftSession pendingShiftCraftReceipts;

    public DTCCharacterMenu(int id, Inventory inventory) {
        super(ModMenus.CHARACTER.get(), id, 2, 2);
        this.owner = inventory.player;
        // Runs on the server only, and before any pocket slot is built from the player's backpack
        // container.
        if (owner instanceof ServerPlayer serverPlayer) BackpackStorage.prepare(serverPlayer);

        // The result slot calls recordCompletedCraftTake whenever a craft is taken, which feeds
        // cursor-take receipt tracking.
        addSlot(new KnowledgeGuardedResultSlot(
                owner, craftSlots, resultSlots, RESULT_SLOT,
                CRAFTING_RESULT_X, CRAFTING_RESULT_Y, this::recordCompletedCraftTake));
        addCraftingGridSlots(CRAFTING_GRID_X, CRAFTING_GRID_Y);
        for (int i = 0; i < 4; i++) {
            // Armor slots use inventory indices 39 down to 36, so HEAD is 39 and FEET is 36,
            // stacked 28 apart starting at y 76.
            addSlot(new CharacterArmorSlot(this, inventory, owner, ARMOR[i], 39 - i, ARMOR_SLOT_X,
                    EQUIPMENT_SLOT_Y + i * EQUIPMENT_SLOT_STEP, ICONS.get(ARMOR[i])));
        }
        SupplementalEquipmentContainer supplemental = new SupplementalEquipmentContainer(owner);
        for (SupplementalEquipmentSlot slot : SupplementalEquipmentSlot.values()) {
            // GLOVES sits in the survival gear row. Every other supplemental slot takes the armor
            // column position ordinal - 1, so ordinal 1 lines up with the helmet at y 76 and
            // ordinal 2 with the chestplate at y 104.
            int y = slot == SupplementalEquipmentSlot.GLOVES
                    ? SURVIVAL_GEAR_SLOT_Y
                    : EQUIPMENT_SLOT_Y + (slot.ordinal() - 1) * EQUIPMENT_SLOT_STEP;
            addSlot(new SupplementalSlot(this, supplemental, slot, ARMOR_SLOT_X, y));
        }
        // Main inventory rows map to player inventory indices 9 to 35.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9,
                        BACKPACK_SLOT_X + column * BACKPACK_SLOT_STEP,
                        BACKPACK_SLOT_Y + row * BACKPACK_SLOT_STEP));
        // The data slot adds no menu slot index, so the pocket slots still start right after the
        // main inventory.
        addDataSlot(carryUnlocked);
        PlayerBackpackContainer pockets = new PlayerBackpackContainer(owner);
        // Pocket slots form two rows of nine: i % 9 gives the column and i / 9 the row, so pocket
        // 10 sits in column 1 of row 1.
        for (int i = 0; i < 18; i++)
            addSlot(new PocketSlot(this, pockets, i,
                    BACKPACK_SLOT_X + i % 9 * BACKPACK_SLOT_STEP,
                    EXTRA_SLOT_Y + i / 9 * BACKPACK_SLOT_STEP));
        // Hotbar slots are player inventory indices 0 to 8.
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, BACKPACK_SLOT_X + column * BACKPACK_SLOT_STEP, HOTBAR_SLOT_Y));
        // The offhand is inventory index 40. It tells the owner about equip changes before
        // storing, and it shows on the survival gear tab.
        addSlot(new Slot(inventory, 40, OFFHAND_SLOT_X, SURVIVAL_GEAR_SLOT_Y) {
            @Override
            public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                owner.onEquipItem(EquipmentSlot.OFFHAND, oldStack, newStack);
                super.setByPlayer(newStack, oldStack);
            }

            @Override
            public Identifier getNoItemIcon() {
                return Identifier.withDefaultNamespace("container/slot/shield");
            }

            @Override
            public boolean isActive() {
                return visibleOnThisSide(CharacterView.SURVIVAL_GEAR);
            }
        });
    }

    @Override
    public void broadcastChanges() {
        // Refreshing first means the data slot already holds the current value when the superclass
        // compares and sends changed data.
        refreshCarryPermission();
        super.broadcastChanges();
    }

    @Override
    public void broadcastFullState() {
        // Same refresh before a full resync, so a resynced client also receives the current count.
        refreshCarryPermission();
        super.broadcastFullState();
    }

    private void refreshCarryPermission() {
        if (owner instanceof ServerPlayer player) {
            // Only the server can query the skill service, and a negative result is stored as 0.
            int unlocked = LoadBalanceSkillService.unlockedExtraSlots(player);
            carryUnlocked.set(Math.max(0, unlocked));
        }
    }

    public int unlockedExtraSlots() {
        // Clamps to the 18 pocket slots, so a synced value of 25 reads as 18.
        return Math.clamp(carryUnlocked.get(), 0, 18);
    }

    public void setClientView(CharacterView view) {
        // Ignored on the server, so server-side slot activity never depends on the client's tab. A
        // null view throws on the client.
        if (owner.level().isClientSide()) clientView = Objects.requireNonNull(view);
    }

    public CharacterView clientView() {
        return clientView;
    }

    public void setCraftingBrowser(boolean craftingBrowser) {
        if (owner.level().isClientSide()) this.craftingBrowser = craftingBrowser;
    }

    private boolean visibleOnThisSide(CharacterView view) {
        // Always true on the server, so activity checks there never reject moves because of the
        // client's tab. On the client a slot shows only when the crafting browser is closed and
        // its view is selected.
        return !owner.level().isClientSide() || !craftingBrowser && clientView == view;
    }

    @Override
    public void slotsChanged(Container container) {
        // The result is calculated only on the server; the client learns it from the packet sent
        // in updateCraftingResult.
        if (owner.level() instanceof ServerLevel level) updateCraftingResult(level);
    }

    private void updateCraftingResult(ServerLevel level) {
        CraftingInput input = craftSlots.asCraftInput();
        ServerPlayer player = (ServerPlayer) owner;
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level);
        // setRecipeUsed decides whether this player may use the matched recipe. If not, or if no
        // recipe matches, the result stays empty.
        if (recipe.isPresent() && resultSlots.setRecipeUsed(player, recipe.get())) {
            ItemStack assembled = recipe.get().value().assemble(input);
            // Items whose feature flags are disabled in this world are never offered as a result.
            if (assembled.isItemEnabled(level.enabledFeatures())) result = assembled;
        }
        // Every candidate, including an empty one, passes through the filter before it is stored.
        result = WorkbenchInstantResultGuard.filter(result);
        resultSlots.setItem(RESULT_SLOT, result);
        // Marking the value as already known to the client keeps the next broadcastChanges from
        // resending it. The direct packet carries a fresh state id.
        setRemoteSlot(RESULT_SLOT, result);
        player.connection.send(new ClientboundContainerSetSlotPacket(
                containerId, incrementStateId(), RESULT_SLOT, result));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The result is derived from the grid, so it is simply discarded. Grid items are returned
        // to the player only on the server.
        resultSlots.clearContent();
        if (!player.level().isClientSide()) clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the owner can use this menu, and it closes when the owner dies.
        return player == owner && player.isAlive();
    }

    @Override
    public Slot getResultSlot() {
        return slots.get(RESULT_SLOT);
    }

    @Override
    public List<Slot> getInputGridSlots() {
        // Menu slots 1 to 4, the 2x2 grid.
        return slots.subList(CRAFT_START, ARMOR_START);
    }

    @Override
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    protected Player owner() {
        return owner;
    }

    /**
     * Called by the result slot after each completed take. Outside a tracked cursor take, or for
     * another player, it does nothing. The first take stores a copy of the result with events set
     * to 1. A second take, or a failed copy, sets events to 2 with an empty witness, so no cursor
     * receipt is reported.
     */
    private void recordCompletedCraftTake(Player player, ItemStack result) {
        if (!cursorCraftTakeActive || player != owner) return;
        if (cursorCraftTakeEvents != 0) {
            cursorCraftTakeEvents = 2;
            cursorCraftTakeWitness = ItemStack.EMPTY;
            return;
        }
        cursorCraftTakeEvents = 1;
        try {
            cursorCraftTakeWitness = result.copy();
        } catch (LinkageError | RuntimeException ex) {
            cursorCraftTakeEvents = 2;
            cursorCraftTakeWitness = ItemStack.EMPTY;
        }
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Any click arriving while a shift session is pending, such as one nested inside a shift
        // click, makes that session unusable for receipts.
        if (pendingShiftCraftReceipts != null) pendingShiftCraftReceipts.invalidate();
        // Likewise, a click nested inside an active cursor take makes that take ambiguous.
        if (cursorCraftTakeActive) {
            cursorCraftTakeEvents = 2;
            cursorCraftTakeWitness = ItemStack.EMPTY;
        }
        // Only top-level clicks by the owning server player in this open menu are tracked. Nested
        // clicks are excluded by the active-take and pending-session checks.
        boolean trackedServerPlayer = player instanceof ServerPlayer && player == owner
                && player.containerMenu == this && !cursorCraftTakeActive && pendingShiftCraftReceipts == null;
        // CharacterCraftReceiptProof decides from slot, button and input whether the click is a
        // cursor take or a shift take of the result.
        boolean cursorTake = trackedServerPlayer
                && CharacterCraftReceiptProof.cursorClick(slotIndex, button, input);
        boolean shiftTake = trackedServerPlayer
                && CharacterCraftReceiptProof.shiftClick(slotIndex, button, input);
        ItemStack before = ItemStack.EMPTY;
        // The carried stack is copied before the click so cursorGain can compare it with the
        // carried stack afterwards. If this setup throws, the click proceeds untracked.
        if (cursorTake) {
            try {
                before = getCarried().copy();
                cursorCraftTakeWitness = ItemStack.EMPTY;
                cursorCraftTakeEvents = 0;
                cursorCraftTakeActive = true;
            } catch (LinkageError | RuntimeException ex) {
                cursorTake = false;
                cursorCraftTakeActive = false;
            }
        }
        CharacterCraftReceiptProof.ShiftSession shiftSession = null;
        // The new session becomes pending so quickMoveStack can record into it. If creating it
        // fails, shift tracking is simply disabled for this click.
        if (shiftTake) {
            try {
                shiftSession = new CharacterCraftReceiptProof.ShiftSession();
                pendingShiftCraftReceipts = shiftSession;
            } catch (LinkageError | RuntimeException ex) {
                shiftTake = false;
            }
        }
        ItemStack candidate = ItemStack.EMPTY;
        int events = 0;
        boolean completed = false;
        List<ItemStack> shiftReceipts = List.of();
        // completed stays false if the superclass throws. The finally block still clears all
        // tracking state, so a failed click leaves nothing active for the next one.
        try {
            super.clicked(slotIndex, button, input, player);
            completed = true;
        } finally {
            if (cursorTake) {
                cursorCraftTakeActive = false;
                candidate = cursorCraftTakeWitness;
                events = cursorCraftTakeEvents;
                cursorCraftTakeWitness = ItemStack.EMPTY;
                cursorCraftTakeEvents = 0;
            }
            if (shiftSession != null) {
                // owned is false if the pending session was replaced or cleared during the click.
                // finish then receives false, as it also does when the click threw.
                boolean owned = pendingShiftCraftReceipts == shiftSession;
                if (owned) pendingShiftCraftReceipts = null;
                shiftReceipts = shiftSession.finish(completed && owned);
            }
        }
        // cursorGain turns the carried stack before and after, the witnessed result and the event
        // count into an amount, and only a positive amount is reported. Errors here are swallowed
        // so reporting never breaks the click itself.
        if (cursorTake) {
            try {
                int amount = CharacterCraftReceiptProof.cursorGain(
                        before, getCarried(), candidate, events);
                if (amount > 0) {
                    ConfirmedItemReceipt.confirmedPlayerAcquisition(
                            (ServerPlayer) player, candidate, amount);
                }
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
        // Each shift receipt is reported with its own count, and a failure on one does not stop
        // the others.
        for (ItemStack received : shiftReceipts) {
            try {
                ConfirmedItemReceipt.confirmedPlayerAcquisition(
                        (ServerPlayer) player, received, received.getCount());
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
    }

    /**
     * True only when a non-empty result fits in hotbar and main inventory combined; pocket slots
     * are not counted.
     */
    public boolean canStoreInventoryRecipeResult(ItemStack result) {
        return !result.isEmpty() && result.getCount() <= inventoryRecipeCapacity(result, HOTBAR_START, HOTBAR_END)
                + inventoryRecipeCapacity(result, PLAYER_MAIN_START, PLAYER_MAIN_END);
    }

    /**
     * Sums the free room in matching stackable stacks in the range, plus the size limit of just
     * one empty slot that accepts the result. Because scanning runs backwards, that is the
     * highest-index one. Example: a result of 16 with a matching stack at 60 of 64 and two empty
     * slots gives 4 + 64 = 68.
     */
    private int inventoryRecipeCapacity(ItemStack result, int from, int to) {
        int stackable = 0;
        int firstEmpty = 0;
        for (int index = to - 1; index >= from; index--) {
            Slot slot = slots.get(index);
            ItemStack existing = slot.getItem();
            if (existing.isEmpty()) {
                if (firstEmpty == 0 && slot.mayPlace(result)) {
                    firstEmpty = slot.getMaxStackSize(result);
                }
            } else if (result.isStackable() && ItemStack.isSameItemSameComponents(result, existing)) {
                stackable += Math.max(0, slot.getMaxStackSize(existing) - existing.getCount());
            }
        }
        return stackable + firstEmpty;
    }

    /**
     * Moves the craft result straight into hotbar or main inventory for the owner, with an empty
     * cursor, by running a quick move on the result slot through clicked so receipt tracking still
     * applies. Returns whether quickMoveStack actually moved it. Both flags are reset afterwards
     * even on failure, and a nested call returns false.
     */
    public boolean takeInventoryRecipeResult(ServerPlayer player) {
        if (player != owner || player.containerMenu != this
                || takingInventoryRecipeResult || !getCarried().isEmpty()) return false;
        takingInventoryRecipeResult = true;
        try {
            clicked(RESULT_SLOT, 0, ContainerInput.QUICK_MOVE, player);
            return tookInventoryRecipeResult;
        } finally {
            takingInventoryRecipeResult = false;
            tookInventoryRecipeResult = false;
        }
    }

    /**
     * Puts the grid contents back with the player, forgets the last recipe, then recomputes the
     * result and syncs.
     */
    public void returnInventoryRecipeInputs(ServerPlayer player) {
        if (player != owner || player.containerMenu != this) return;
        clearContainer(player, craftSlots);
        resultSlots.setRecipeUsed(null);
        updateCraftingResult(player.level());
        broadcastChanges();
    }

    /**
     * Moves at most once per takeInventoryRecipeResult call, because the flag set after the first
     * take makes later quick-move repeats fail. It also moves only when the whole stack fits.
     * Hotbar is filled first, then main inventory, both starting from the highest index.
     */
    private boolean moveInventoryRecipeResult(ItemStack result) {
        if (tookInventoryRecipeResult || !canStoreInventoryRecipeResult(result)) return false;
        boolean stored = moveItemStackTo(result, HOTBAR_START, HOTBAR_END, true);
        if (!result.isEmpty()) stored |= moveItemStackTo(result, PLAYER_MAIN_START, PLAYER_MAIN_END, true);
        return stored;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices move nothing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        ItemStack copied = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return copied;
        ItemStack stack = slot.getItem();
        copied = stack.copy();
        ItemStack inventoryReceipt = ItemStack.EMPTY;
        // Captured now so a later check can tell whether the same session is still pending after
        // the move and onTake.
        CharacterCraftReceiptProof.ShiftSession receiptSession = pendingShiftCraftReceipts;
        if (index == RESULT_SLOT) {
            List<ItemStack> before = null;
            // Only shift takes that clicked marked as tracked get a before snapshot. If taking the
            // snapshot fails, the session is invalidated rather than reporting a guess.
            boolean tracked = receiptSession != null && player == owner && player.containerMenu == this;
            if (tracked) {
                try {
                    before = playerInventorySnapshot();
                } catch (LinkageError | RuntimeException ex) {
                    receiptSession.invalidate();
                }
            }
            // Inventory-recipe takes go only to hotbar and main. Ordinary shift-clicks use the
            // whole range from main through pockets to hotbar, filled from the hotbar end.
            if (takingInventoryRecipeResult) {
                if (!moveInventoryRecipeResult(stack)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, PLAYER_MAIN_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
            if (tracked && before != null) {
                try {
                    // The gain is measured by comparing the inventory snapshots; a negative gain
                    // invalidates the session instead of recording anything.
                    int gain = CharacterCraftReceiptProof.inventoryGain(
                            copied, stack, before, playerInventorySnapshot());
                    if (gain > 0) inventoryReceipt = copied.copyWithCount(gain);
                    else if (gain < 0) receiptSession.invalidate();
                } catch (LinkageError | RuntimeException ex) {
                    receiptSession.invalidate();
                }
            }
            // Passes the remaining and original stacks so the result slot can handle the crafted
            // difference.
            slot.onQuickCraft(stack, copied);
        } else if (index >= PLAYER_MAIN_START && index != OFFHAND_SLOT) {
            // Pocket items go to main inventory first, then to the hotbar.
            if (index >= EXTRA_START && index < EXTRA_END) {
                boolean moved = moveItemStackTo(stack, PLAYER_MAIN_START, PLAYER_MAIN_END, false);
                if (!stack.isEmpty()) moved |= moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, false);
                if (!moved) return ItemStack.EMPTY;
            } else {
                // Equipment is tried in order: an empty supplemental slot that accepts the item
                // (server only), then its empty armor slot, then an empty offhand. An occupied
                // equipment slot is never swapped.
                int supplemental = menuSlotForSupplemental(stack);
                EquipmentSlot equipment = owner.getEquipmentSlotForItem(stack);
                int armor = menuSlotForEquipment(equipment);
                if (supplemental >= SUPPLEMENTAL_START) {
                    if (!moveItemStackTo(stack, supplemental, supplemental + 1, false)) return ItemStack.EMPTY;
                } else if (armor >= ARMOR_START && !slots.get(armor).hasItem()
                        && slots.get(armor).mayPlace(stack)) {
                    if (!moveItemStackTo(stack, armor, armor + 1, false)) return ItemStack.EMPTY;
                } else if (equipment == EquipmentSlot.OFFHAND && !slots.get(OFFHAND_SLOT).hasItem()) {
                    if (!moveItemStackTo(stack, OFFHAND_SLOT, OFFHAND_SLOT + 1, false)) return ItemStack.EMPTY;
                } else if (index < PLAYER_MAIN_END) {
                    boolean moved = moveItemStackTo(stack, EXTRA_START, EXTRA_END, false);
                    if (!stack.isEmpty()) moved |= moveItemStackTo(stack, HOTBAR_START, HOTBAR_END, false);
                    if (!moved) return ItemStack.EMPTY;
                } else if (index >= HOTBAR_START && index < HOTBAR_END) {
                    boolean moved = moveItemStackTo(stack, PLAYER_MAIN_START, PLAYER_MAIN_END, false);
                    if (!stack.isEmpty()) moved |= moveItemStackTo(stack, EXTRA_START, EXTRA_END, false);
                    if (!moved) return ItemStack.EMPTY;
                } else {
                    return ItemStack.EMPTY;
                }
            }
        } else if (!moveItemStackTo(stack, PLAYER_MAIN_START, HOTBAR_END, false)) {
            return ItemStack.EMPTY;
        }
        // setByPlayer on an emptied slot runs equip hooks such as onEquipItem for the armor and
        // offhand slots.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, copied);
        else slot.setChanged();
        // An unchanged count means nothing moved. Returning EMPTY ends the superclass's repeated
        // quick-move loop.
        if (stack.getCount() == copied.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        if (index == RESULT_SLOT) player.drop(stack, false);
        // Marks the inventory-recipe take as done, so takeInventoryRecipeResult returns true and
        // further repeats are refused.
        if (index == RESULT_SLOT && takingInventoryRecipeResult) {
            tookInventoryRecipeResult = true;
        }
        // The receipt is recorded only if this session is still the pending one after onTake. A
        // session invalidated or replaced in the meantime gets nothing.
        if (index == RESULT_SLOT && receiptSession != null
                && pendingShiftCraftReceipts == receiptSession) {
            try {
                if (!inventoryReceipt.isEmpty()) receiptSession.record(inventoryReceipt);
            } catch (LinkageError | RuntimeException ex) {
                receiptSession.invalidate();
            }
        }
        return copied;
    }

    /**
     * Copies all 36 inventory stacks, main first and then hotbar, so positions match between the
     * before and after snapshots; pocket slots are excluded.
     */
    private List<ItemStack> playerInventorySnapshot() {
        List<ItemStack> snapshot = new ArrayList<>(
                (PLAYER_MAIN_END - PLAYER_MAIN_START) + (HOTBAR_END - HOTBAR_START));
        for (int index = PLAYER_MAIN_START; index < PLAYER_MAIN_END; index++) {
            snapshot.add(slots.get(index).getItem().copy());
        }
        for (int index = HOTBAR_START; index < HOTBAR_END; index++) {
            snapshot.add(slots.get(index).getItem().copy());
        }
        return snapshot;
    }

    /**
     * Maps an armor EquipmentSlot to its menu index, HEAD to 5 through FEET to 8, and anything
     * else to -1.
     */
    private static int menuSlotForEquipment(EquipmentSlot equipmentSlot) {
        for (int index = 0; index < ARMOR.length; index++) {
            if (ARMOR[index] == equipmentSlot) return ARMOR_START + index;
        }
        return -1;
    }

    /**
     * Returns the first empty supplemental slot that accepts the stack, or -1. On the client it
     * always returns -1, so client-side shift-clicks skip the supplemental step.
     */
    private int menuSlotForSupplemental(ItemStack stack) {
        if (owner.level().isClientSide()) return -1;
        for (int index = SUPPLEMENTAL_START; index < SUPPLEMENTAL_END; index++) {
            Slot slot = slots.get(index);
            if (!slot.hasItem() && slot.mayPlace(stack)) return index;
        }
        return -1;
    }

    /**
     * Armor slot bound to one EquipmentSlot and one player inventory index. It holds a single
     * item, accepts only items equippable there, and tells the owner about equip changes before
     * storing.
     */
    private static final class CharacterArmorSlot extends Slot {
        private final DTCCharacterMenu menu;

        private final Player owner;

        private final EquipmentSlot equipment;

        private final Identifier icon;

        CharacterArmorSlot(
                DTCCharacterMenu menu,
                Container container,
                Player owner,
                EquipmentSlot equipment,
                int index,
                int x,
                int y,
                Identifier icon
        ) {
            super(container, index, x, y);
            this.menu = menu;
            this.owner = owner;
            this.equipment = equipment;
            this.icon = icon;
        }

        @Override
        public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
            owner.onEquipItem(equipment, oldStack, newStack);
            super.setByPlayer(newStack, oldStack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.canEquip(equipment, owner);
        }

        @Override
        public boolean isActive() {
            // Inactive when the owner cannot use this equipment slot, or on the client when the
            // armor tab is not selected.
            return owner.canUseSlot(equipment) && menu.visibleOnThisSide(CharacterView.ARMOR);
        }

        @Override
        public boolean mayPickup(Player player) {
            // Non-creative players cannot take out an item carrying an enchantment with the
            // prevent-armor-change effect, such as Curse of Binding.
            ItemStack stack = getItem();
            return stack.isEmpty()
                    || player.isCreative()
                    || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE);
        }

        @Override
        public Identifier getNoItemIcon() {
            return icon;
        }
    }

    /**
     * Slot for one SupplementalEquipmentSlot, stored at the container index equal to its ordinal.
     * It holds one item, and placement rules come from the container's canPlaceItem.
     */
    public static final class SupplementalSlot extends Slot {
        private final DTCCharacterMenu menu;

        private final Player owner;

        private final SupplementalEquipmentSlot equipmentSlot;

        SupplementalSlot(
                DTCCharacterMenu menu,
                SupplementalEquipmentContainer container,
                SupplementalEquipmentSlot equipmentSlot,
                int x,
                int y
        ) {
            super(container, equipmentSlot.ordinal(), x, y);
            this.menu = menu;
            this.owner = containerOwner(container);
            this.equipmentSlot = equipmentSlot;
        }

        private static Player containerOwner(SupplementalEquipmentContainer container) {
            return container.owner();
        }

        public SupplementalEquipmentSlot equipmentSlot() {
            return equipmentSlot;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public boolean isActive() {
            // Climate gear shows on the clothing tab and everything else on the survival gear tab;
            // the slot is inactive while its owner is dead.
            CharacterView view = equipmentSlot.isClimate()
                    ? CharacterView.CLOTHING
                    : CharacterView.SURVIVAL_GEAR;
            return owner.isAlive() && menu.visibleOnThisSide(view);
        }

        @Override
        public boolean mayPickup(Player player) {
            // Same binding rule as the armor slots.
            ItemStack stack = getItem();
            return stack.isEmpty()
                    || player.isCreative()
                    || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE);
        }
    }

    /**
     * Client tabs of the character screen. No slot here is tied to BASIC_VALUES or DETAILS, so
     * selecting either hides every armor, supplemental and offhand slot on the client.
     */
    public enum CharacterView {

        ARMOR,

        CLOTHING,

        SURVIVAL_GEAR,

        BASIC_VALUES,

        DETAILS
    }

    /**
     * One of the 18 pocket slots, backed by the player's backpack container at extraIndex; only
     * this menu constructs it.
     */
    public static final class PocketSlot extends Slot {
        private final DTCCharacterMenu menu;

        private final PlayerBackpackContainer backpack;

        private final int extraIndex;

        private PocketSlot(
                DTCCharacterMenu menu,
                PlayerBackpackContainer backpack,
                int extraIndex,
                int x,
                int y
        ) {
            super(backpack, extraIndex, x, y);
            this.menu = menu;
            this.backpack = backpack;
            this.extraIndex = extraIndex;
        }

        public boolean isUsable() {
            return backpack.usable();
        }

        /**
         * Requires a usable backpack and an index within the unlocked count synced from the
         * server, as judged by LoadBalanceRules.
         */
        public boolean isUnlocked() {
            return isUsable()
                    && LoadBalanceRules.unlocked(extraIndex, menu.unlockedExtraSlots());
        }

        public int extraIndex() {
            return extraIndex;
        }

        public boolean isReserved() {
            return false;
        }

        public @Nullable EquipmentSlot equipmentSlot() {
            return null;
        }

        public int ordinalWithinOwner() {
            return extraIndex;
        }

        /**
         * INVALID_DATA when the backpack is unusable, ACTIVE when the slot is unlocked, and NO_MOD
         * otherwise.
         */
        public PocketStorage.Activation activation() {
            if (!isUsable()) return PocketStorage.Activation.INVALID_DATA;
            return isUnlocked()
                    ? PocketStorage.Activation.ACTIVE
                    : PocketStorage.Activation.NO_MOD;
        }

        /**
         * Placement requires a usable backpack and the container's consent for this slot.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            return isUsable()
                    && container.canPlaceItem(getContainerSlot(), stack);
        }

        /**
         * Taking an item out also requires the container to still be valid for the player.
         */
        @Override
        public boolean mayPickup(Player player) {
            return isUsable() && container.stillValid(player);
        }

        @Override
        public boolean isHighlightable() {
            return isUsable();
        }
    }
}
