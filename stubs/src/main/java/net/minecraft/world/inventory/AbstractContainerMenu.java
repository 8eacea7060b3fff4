// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: keeps its slots, data slots and the stack carried on the cursor; on the server it sends its client what changed. */
public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** What the client was last sent of each slot, data slot and of the carried stack, and where the server's menu sends it. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    protected int addInventoryHotbarSlots(Container inventory, int left, int top) {
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, left + column * 18, top));
        return top;
    }

    protected int addInventoryExtendedSlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        return top;
    }

    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        addInventoryExtendedSlots(inventory, left, top);
        addInventoryHotbarSlots(inventory, left, top + 58);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public void addSlotListener(ContainerListener listener) {
        if (!containerListeners.contains(listener)) containerListeners.add(listener);
    }

    public void removeSlotListener(ContainerListener listener) {
        containerListeners.remove(listener);
    }

    /** The client holds this in the slot already: the next broadcastChanges does not send it. */
    public void setRemoteSlot(int slot, ItemStack stack) {
        remoteSlots.set(slot, stack.copy());
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /** The server's menu is tied to its player's client: it sends it everything it holds now. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastFullState();
    }

    /** Sends the client each slot, data slot and the carried stack that changed since it was last sent them. */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (ItemStack.matches(remoteSlots.get(i), stack)) continue;
            remoteSlots.set(i, stack.copy());
            synchronizer.sendSlotChange(this, i, stack);
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (remoteDataSlots.get(i) == value) continue;
            remoteDataSlots.set(i, value);
            synchronizer.sendDataChange(this, i, value);
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            synchronizer.sendCarriedChange(this, carried);
        }
    }

    /** Sends the client all slots, the carried stack and all data slots. */
    public void broadcastFullState() {
        if (synchronizer == null) return;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            items.add(slots.get(i).getItem());
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        remoteCarried = carried.copy();
        synchronizer.sendInitialData(this, items, carried);
        for (int i = 0; i < dataSlots.size(); i++) {
            remoteDataSlots.set(i, dataSlots.get(i).get());
            synchronizer.sendDataChange(this, i, remoteDataSlots.get(i));
        }
    }

    /** On the client: the server's stack for a slot. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    /** On the client: the server's stacks for all slots and the carried one. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    /**
     * A click on a slot: a pickup takes, places, merges or exchanges with the carried stack (a right
     * click one item or half), a shift-click moves the stack to the other section, a swap exchanges
     * the slot with a hotbar slot (0-8) or the offhand (40); a pickup first lets the carried item
     * act on the slot itself. A drag (the button holds its header and type) starts, collects slots
     * and spreads the carried stack over them. The rest is left out.
     */
    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        Slot slot = slotIndex >= 0 && slotIndex < slots.size() ? slots.get(slotIndex) : null;
        if (slot == null && input != ContainerInput.QUICK_CRAFT) return;
        if (input == ContainerInput.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotIndex);
        } else if (input == ContainerInput.PICKUP && (button == 0 || button == 1)) {
            ItemStack slotItem = slot.getItem();
            ItemStack carried = getCarried();
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (tryItemClickBehaviourOverride(player, action, slot, slotItem, carried)) return;
            if (slotItem.isEmpty()) {
                if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int amount = button == 0 ? slotItem.getCount() : (slotItem.getCount() + 1) / 2;
                    setCarried(slot.safeTake(amount, Integer.MAX_VALUE, player));
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(slotItem, carried)) {
                        setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        setCarried(slotItem);
                        slot.setByPlayer(carried);
                    }
                }
            }
        } else if (input == ContainerInput.SWAP && (button >= 0 && button < 9 || button == 40)) {
            Inventory inventory = player.getInventory();
            ItemStack source = inventory.getItem(button);
            ItemStack current = slot.getItem();
            if (!source.isEmpty() && slot.mayPlace(source) && (current.isEmpty() || slot.mayPickup(player))) {
                int maxSize = slot.getMaxStackSize(source);
                if (source.getCount() > maxSize) {
                    slot.setByPlayer(source.split(maxSize));
                    if (!current.isEmpty() && !inventory.add(current)) player.drop(current, true);
                } else {
                    inventory.setItem(button, current);
                    slot.setByPlayer(source);
                }
            } else if (source.isEmpty() && !current.isEmpty() && slot.mayPickup(player)) {
                inventory.setItem(button, current);
                slot.setByPlayer(ItemStack.EMPTY);
            }
        } else if (input == ContainerInput.QUICK_CRAFT) {
            int header = getQuickcraftHeader(button);
            if (header == 0 && quickcraftStatus == 0 && !getCarried().isEmpty()) {
                quickcraftType = getQuickcraftType(button);
                quickcraftSlots.clear();
                quickcraftStatus = 1;
            } else if (header == 1 && quickcraftStatus == 1 && slot != null) {
                if (slot.mayPlace(getCarried()) && canDragTo(slot)) quickcraftSlots.add(slot);
            } else if (header == 2 && quickcraftStatus == 1 && !quickcraftSlots.isEmpty()
                    && (quickcraftType == 2 || getCarried().getCount() >= quickcraftSlots.size())) {
                quickcraftStatus = 2;
                ItemStack source = getCarried().copy();
                int remainder = source.getCount();
                // Type 0 splits the stack evenly, type 1 gives each slot one, type 2 fills each slot.
                int share = quickcraftType == 0 ? source.getCount() / quickcraftSlots.size()
                        : quickcraftType == 1 ? 1 : source.getMaxStackSize();
                for (Slot dragged : quickcraftSlots) {
                    ItemStack there = dragged.getItem();
                    if (!there.isEmpty() && !ItemStack.isSameItemSameComponents(there, source)) continue;
                    int originalCount = there.getCount();
                    int maximum = Math.min(source.getMaxStackSize(), dragged.getMaxStackSize(source));
                    int evaluatedCount = Math.min(share + originalCount, maximum);
                    remainder -= evaluatedCount - originalCount;
                    dragged.setByPlayer(source.copyWithCount(evaluatedCount));
                }
                source.setCount(remainder);
                setCarried(source);
                quickcraftStatus = 0;
                quickcraftSlots.clear();
            } else {
                quickcraftStatus = 0;
                quickcraftSlots.clear();
            }
        }
    }

    /** The carried item acting on the clicked slot (a bundle stacked on a slot); true when it did. */
    private boolean tryItemClickBehaviourOverride(Player player, ClickAction action, Slot slot, ItemStack clicked,
            ItemStack carried) {
        return carried.overrideStackedOnOther(slot, action, player);
    }

    /** The cursor's stack as a slot. */
    private SlotAccess createCarriedSlotAccess() {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return getCarried();
            }

            @Override
            public boolean set(ItemStack stack) {
                setCarried(stack);
                return true;
            }
        };
    }

    /** The menu is closed: the stack carried on the cursor goes back to the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            setCarried(ItemStack.EMPTY);
        }
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    /** Each item of the container goes back to the player's inventory. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
    }

    /** Merges the stack into the slots start..end (backwards from the end if asked), then into an empty one. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
            Slot slot = slots.get(backwards ? end - 1 - i : start + i);
            ItemStack there = slot.getItem();
            if (there.isEmpty() || !ItemStack.isSameItemSameComponents(stack, there)) continue;
            int room = slot.getMaxStackSize(there) - there.getCount();
            if (room <= 0) continue;
            int count = Math.min(room, stack.getCount());
            stack.shrink(count);
            there.grow(count);
            slot.setChanged();
            moved = true;
        }
        for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
            Slot slot = slots.get(backwards ? end - 1 - i : start + i);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            moved = true;
            break;
        }
        return moved;
    }

    public static int getQuickcraftHeader(int data) {
        return data & 3;
    }

    public static int getQuickcraftType(int data) {
        return data >> 2 & 3;
    }

    // b7_survival's menus: the state id a menu counts up with each change, and the size check.
    private int stateId;

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    protected static void checkContainerSize(Container container, int size) {
    }

    // The drag state that b7_survival's furnace multi-drag accessor reads.
    private int quickcraftStatus;
    private int quickcraftType = -1;
}
