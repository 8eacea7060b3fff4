/*
 * Adds bulk inventory controls to container screens: sorting, taking and depositing items between
 * storage and the player's carried slots. Players reach them through toolbar buttons or
 * keybindings, and both paths end in request, which rechecks readiness. For withdrawal loot menus
 * it then sends a menu button click, and for approved storage menus and the character screen it
 * sends an InventoryBulkActionPayload. canPerform predicts on the client whether an action would
 * move anything, and blockedReason turns a negative answer into a red reason. showBlocked stores
 * that reason in static notice state, which renderNotice draws on the screen it was raised for
 * until it expires.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.api.InventoryBulkReadinessApi;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.inventory.BulkInventoryAction;
import com.ixnovik.survival.inventory.StorageMenuPlan;
import com.ixnovik.survival.menu.RecoveryTransferMode;
import com.ixnovik.survival.network.InventoryBulkActionPayload;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.BrueckeK;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class InventoryBulkControls {
    /**
     * All mappings are built by mapping() in the GUI conflict context; TAKE_ALL and
     * RESTOCK_CARRIED share one key code and differ only by modifier (NONE versus ALT).
     */
    private static final KeyMapping TAKE_ALL = mapping("key.b7_survival.inventory.take_all", KeyModifier.NONE, 21);
    private static final KeyMapping RESTOCK_CARRIED = mapping("key.b7_survival.inventory.restock_carried", KeyModifier.ALT, 21);
    private static final KeyMapping DEPOSIT_ALL = mapping("key.b7_survival.inventory.deposit_all", KeyModifier.ALT, 27);
    private static final KeyMapping RESTOCK_STORAGE = mapping("key.b7_survival.inventory.restock_storage", KeyModifier.ALT, 20);
    private static final KeyMapping SORT_CONTAINER = mapping("key.b7_survival.inventory.sort_container", KeyModifier.NONE, 22);
    private static final KeyMapping SORT_PLAYER = mapping("key.b7_survival.inventory.sort_player", KeyModifier.ALT, 16);

    /**
     * Ties one action to its icon, the translation stem used for both the button label and its
     * tooltip key, the action requested, and the keybinding that keyPressed matches and the
     * tooltip names.
     */
    private record BoundAction(
            DtcIconTabButton.IconPainter iconPainter,
            String translationStem,
            BulkInventoryAction action,
            KeyMapping mapping
    ) {
    }

    /**
     * Order matters: withdrawal loot screens use only subList(0, 3), i.e. sort, restock-carried
     * and take-all, and request maps exactly those three to menu button ids 0, 1 and 2.
     */
    private static final List<BoundAction> STORAGE_ACTIONS = List.of(
            new BoundAction(DtcItemSymbol.STORAGE.painter(DtcInventoryIcon.SORT, DtcItemSymbol.Mark.SORT), "sort_container", BulkInventoryAction.SORT_CONTAINER, SORT_CONTAINER),
            new BoundAction(DtcItemSymbol.STORAGE.painter(DtcInventoryIcon.TAKE_MATCHING, DtcItemSymbol.Mark.OUT), "restock_carried", BulkInventoryAction.RESTOCK_CARRIED, RESTOCK_CARRIED),
            new BoundAction(DtcItemSymbol.STORAGE.painter(DtcInventoryIcon.TAKE_ALL, DtcItemSymbol.Mark.OUT_ALL), "take_all", BulkInventoryAction.TAKE_ALL, TAKE_ALL),
            new BoundAction(DtcItemSymbol.STORAGE.painter(DtcInventoryIcon.DEPOSIT_MATCHING, DtcItemSymbol.Mark.IN), "restock_storage", BulkInventoryAction.RESTOCK_STORAGE, RESTOCK_STORAGE),
            new BoundAction(DtcItemSymbol.STORAGE.painter(DtcInventoryIcon.DEPOSIT_ALL, DtcItemSymbol.Mark.IN_ALL), "deposit_all", BulkInventoryAction.DEPOSIT_ALL, DEPOSIT_ALL)
    );

    /**
     * A notice stays visible for 2.6 seconds after showBlocked.
     */
    private static final long NOTICE_MILLIS = 2_600L;
    /**
     * Notice state is shared by every screen, so only one notice exists at a time and each
     * showBlocked call replaces the previous one.
     */
    private static @Nullable Component notice;
    private static long noticeUntil;
    /**
     * Held weakly so a closed screen is not kept alive by a pending notice; renderNotice compares
     * it by identity.
     */
    private static WeakReference<Screen> noticeScreen = new WeakReference<>(null);

    private InventoryBulkControls() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TAKE_ALL);
        event.register(RESTOCK_CARRIED);
        event.register(DEPOSIT_ALL);
        event.register(RESTOCK_STORAGE);
        event.register(SORT_CONTAINER);
        event.register(SORT_PLAYER);
    }

    /**
     * The creative catalogue gets no buttons; the character screen gets one sort-player button at
     * a fixed offset; approved storage and withdrawal loot screens get a toolbar of five or three
     * buttons.
     */
    public static void addButtons(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) || isCreativeCatalogue(screen)) {
            return;
        }

        if (screen instanceof DtcCharacterScreen) {
            Button button = symbolButton(
                    BrueckeK.screen_getLeftPos(screen) + 407, BrueckeK.screen_getTopPos(screen) + 173,
                    new BoundAction(DtcItemSymbol.INVENTORY.painter(DtcInventoryIcon.SORT, DtcItemSymbol.Mark.SORT),
                            "sort_player", BulkInventoryAction.SORT_PLAYER, SORT_PLAYER),
                    screen
            );
            // The shared helper builds the button 18 high; the character screen shrinks it to 14.
            button.setHeight(14);
            event.addListener(button);
            return;
        }

        if (!supportsStorageControls(screen)) {
            return;
        }

        List<BoundAction> actions = isWithdrawalLoot(screen)
                ? STORAGE_ACTIONS.subList(0, 3) : STORAGE_ACTIONS;
        // A null layout means the toolbar cannot be placed for these screen and image sizes, and
        // then no buttons are added at all.
        InventoryActionToolbarLayout layout = InventoryActionToolbarLayout.fit(
                screen.width,
                screen.height,
                BrueckeK.screen_getLeftPos(screen),
                BrueckeK.screen_getTopPos(screen),
                BrueckeK.screen_getImageWidth(screen),
                BrueckeK.screen_getImageHeight(screen),
                actions.size()
        );
        if (layout == null) {
            return;
        }

        for (int index = 0; index < actions.size(); index++) {
            BoundAction bound = actions.get(index);
            MutableComponent name = Component.translatable(
                    "screen.b7_survival.inventory." + bound.translationStem());
            // The key name is passed as a translation argument, so the tooltip shows the player's
            // current binding rather than a fixed key.
            MutableComponent description = Component.translatable(
                    "screen.b7_survival.inventory." + bound.translationStem() + ".tooltip",
                    bound.mapping().getTranslatedKeyMessage());

            // Enabled state and the blocked reason are suppliers the button evaluates later, so
            // they reflect the inventory at that moment rather than at init time.
            event.addListener(DtcInventoryActionButton.create(
                    bound.iconPainter(),
                    name,
                    Tooltip.create(description, name),
                    description,
                    layout.buttonX(index),
                    layout.buttonY(index),
                    20,
                    18,
                    () -> canPerform(screen, bound.action()),
                    () -> blockedReason(screen, bound.action()),
                    button -> request(screen, bound.action())
            ));
        }
    }

    /**
     * Handles bulk keys on container screens; any matched key is cancelled, even when the action
     * is refused, so it never falls through to other handlers.
     */
    public static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Ignore events for screens that are no longer current. Screens whose character key
        // DtcMenuTabs owns are left alone unless they are the character or creative screen.
        if (minecraft.gui.screen() != screen
                || DtcMenuTabs.ownsCharacterKey(screen)
                        && !(screen instanceof DtcCharacterScreen || screen instanceof DtcCreativeScreen)) {
            return;
        }

        // Swallow this key on container screens other than the character and creative screens.
        if (event.getKeyEvent().key() == 43
                && !(screen instanceof DtcCharacterScreen)
                && !(screen instanceof DtcCreativeScreen)) {
            event.setCanceled(true);
            return;
        }
        // Focused text fields keep their keystrokes, and creative screens get no bulk keys.
        if (isCreativeCatalogue(screen) || hasFocusedTextInput(screen)) {
            return;
        }

        // Recovery screens only understand restock-carried and take-all, and pass them to the
        // screen as MATCHING and ALL transfers.
        if (screen instanceof RecoveryBackpackScreen recoveryScreen) {
            if (matches(RESTOCK_CARRIED, event)) {
                if (canRequest(screen)) {
                    recoveryScreen.requestFromKey(RecoveryTransferMode.MATCHING);
                } else {
                    showRecoveryRefusal(recoveryScreen, RecoveryTransferMode.MATCHING);
                }
                event.setCanceled(true);
            } else if (matches(TAKE_ALL, event)) {
                if (canRequest(screen)) {
                    recoveryScreen.requestFromKey(RecoveryTransferMode.ALL);
                } else {
                    showRecoveryRefusal(recoveryScreen, RecoveryTransferMode.ALL);
                }
                event.setCanceled(true);
            }
            // Returning here keeps the storage mappings below from acting on recovery screens.
            return;
        }


        BulkInventoryAction action = null;
        if (screen instanceof DtcCharacterScreen) {
            if (matches(SORT_PLAYER, event)) {
                action = BulkInventoryAction.SORT_PLAYER;
            }
        } else if (supportsStorageControls(screen)) {
            // The first match in list order wins, and SORT_PLAYER is only tried when no storage
            // mapping matched.
            for (BoundAction bound : STORAGE_ACTIONS) {
                if (matches(bound.mapping(), event)) {
                    action = bound.action();
                    break;
                }
            }
            if (action == null && matches(SORT_PLAYER, event)) {
                action = BulkInventoryAction.SORT_PLAYER;
            }
        }

        // A refused action shows its reason as a notice instead of doing nothing silently.
        if (action != null) {
            Component blocked = blockedReason(screen, action);
            if (blocked != null) {
                showBlocked(screen, blocked);
            } else {
                request(screen, action);
            }
            event.setCanceled(true);
        }
    }

    /**
     * Unlike the toolbar buttons, this button has no enabled check; a click goes to request, which
     * refuses anything not currently possible.
     */
    private static Button symbolButton(
            int x,
            int y,
            BoundAction bound,
            AbstractContainerScreen<?> screen
    ) {
        MutableComponent name = Component.translatable("screen.b7_survival.inventory." + bound.translationStem());
        MutableComponent tooltip = Component.translatable(
                "screen.b7_survival.inventory." + bound.translationStem() + ".tooltip",
                bound.mapping().getTranslatedKeyMessage());
        return DtcIconTabButton.create(
                bound.iconPainter(), name, Tooltip.create(tooltip, name), false,
                x, y, 20, 18, button -> request(screen, bound.action()));
    }

    private static boolean isCreativeCatalogue(AbstractContainerScreen<?> screen) {
        return screen instanceof DtcCreativeScreen || screen instanceof CreativeModeInventoryScreen;
    }

    /**
     * Every precondition is checked again at send time, because a key or delayed click can arrive
     * after the inventory has changed.
     */
    private static void request(AbstractContainerScreen<?> screen, BulkInventoryAction action) {
        if (!canRequest(screen) || isCreativeCatalogue(screen) || !canPerform(screen, action)) {
            return;
        }
        if (isWithdrawalLoot(screen)) {
            // Only the three withdrawal actions have menu button ids; anything else yields -1 and
            // sends nothing.
            int buttonId = switch (action) {
                case SORT_CONTAINER -> 0;
                case RESTOCK_CARRIED -> 1;
                case TAKE_ALL -> 2;
                default -> -1;
            };
            if (buttonId >= 0 && Minecraft.getInstance().gameMode != null) {
                Minecraft.getInstance().gameMode.handleInventoryButtonClick(screen.getMenu().containerId, buttonId);
            }
            return;
        }
        // Outside withdrawal loot, only approved storage menus, or the character screen sorting
        // the player, send the payload; any other screen drops the request.
        if (StorageMenuPlan.isApprovedStorageMenu(screen.getMenu())
                || screen instanceof DtcCharacterScreen && action == BulkInventoryAction.SORT_PLAYER) {
            ClientPacketDistributor.sendToServer(new InventoryBulkActionPayload(
                    screen.getMenu().containerId,
                    action
            ));
        }
    }

    private static boolean supportsStorageControls(AbstractContainerScreen<?> screen) {
        return isWithdrawalLoot(screen) || StorageMenuPlan.isApprovedStorageMenu(screen.getMenu());
    }

    private static boolean isWithdrawalLoot(AbstractContainerScreen<?> screen) {
        // A menu type without a registry lookup counts as no withdrawal loot.
        try {
            // A menu type with no registry key gives null here, which does not equal the
            // identifier, so the result is false.
            return Identifier.fromNamespaceAndPath("b7_settlements", "withdrawal_loot")
                    .equals(BuiltInRegistries.MENU.getKey(screen.getMenu().getType()));
        } catch (UnsupportedOperationException missingLookup) {
            return false;
        }
    }

    /**
     * Predicts from the client's copy of the slots whether the action would move at least one
     * item; it needs a local player.
     */
    private static boolean canPerform(AbstractContainerScreen<?> screen, BulkInventoryAction action) {
        if (!canRequest(screen)) {
            return false;
        }
        if (screen instanceof DtcCharacterScreen) {
            return action == BulkInventoryAction.SORT_PLAYER;
        }

        LocalPlayer player = Minecraft.getInstance().player;
        // Container slots are the active slots not backed by the player's inventory.
        List<Slot> containerSlots = screen.getMenu().slots.stream()
                .filter(slot -> slot.container != player.getInventory() && slot.isActive())
                .toList();
        List<ItemStack> playerStacks = new ArrayList<>();
        // Withdrawal loot scans player slots 0 to 35; other screens skip 0 to 8 and scan 9 to 35,
        // then add the backpack items when the backpack is usable.
        for (int slot = isWithdrawalLoot(screen) ? 0 : 9;
                slot < 36; slot++) {
            playerStacks.add(player.getInventory().getItem(slot));
        }
        if (!isWithdrawalLoot(screen)) {
            BackpackStorage.Snapshot backpack = BackpackStorage.read(player);
            if (backpack.usable()) {
                playerStacks.addAll(backpack.items());
            }
        }

        return switch (action) {
            case SORT_CONTAINER -> containerSlots.stream().anyMatch(Slot::hasItem);
            // Sorting needs at least two non-empty stacks: with a single stack the count is 1 and
            // the result is false.
            case SORT_PLAYER -> !isWithdrawalLoot(screen)
                    && playerStacks.stream().filter(stack -> !stack.isEmpty()).count() > 1L;
            // Take-all needs any container item with room somewhere among the player stacks;
            // restock-carried also needs that item to already be carried.
            case RESTOCK_CARRIED, TAKE_ALL -> containerSlots.stream().anyMatch(slot -> slot.hasItem()
                    && (action == BulkInventoryAction.TAKE_ALL || playerStacks.stream()
                    .anyMatch(stack -> ItemStack.isSameItemSameComponents(stack, slot.getItem())))
                    && playerStacks.stream().anyMatch(stack -> hasRoom(stack, slot.getItem())));
            // Deposit-all needs a non-empty player stack that some container slot accepts and has
            // room for; restock-storage also needs that item to already be in the container.
            case DEPOSIT_ALL, RESTOCK_STORAGE -> !isWithdrawalLoot(screen) && playerStacks.stream().anyMatch(stack -> !stack.isEmpty()
                    && (action == BulkInventoryAction.DEPOSIT_ALL || containerSlots.stream()
                    .anyMatch(slot -> ItemStack.isSameItemSameComponents(slot.getItem(), stack)))
                    && containerSlots.stream().anyMatch(slot -> slot.mayPlace(stack)
                    && hasRoom(slot.getItem(), stack)));
        };
    }

    /**
     * Returns null when canPerform allows the action; otherwise it picks the most specific reason,
     * checking player, cursor, readiness and character screen in that order.
     */
    static @Nullable Component blockedReason(
            AbstractContainerScreen<?> screen,
            BulkInventoryAction action
    ) {
        if (canPerform(screen, action)) {
            return null;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return blocked("busy");
        }
        // The cursor check comes before canRequest, which also fails on a held stack, so that case
        // gets its own message instead of "busy".
        if (!screen.getMenu().getCarried().isEmpty()) {
            return blocked("cursor");
        }
        if (!canRequest(screen)) {
            return blocked("busy");
        }
        if (screen instanceof DtcCharacterScreen) {
            return blocked("nothing_to_sort");
        }

        boolean withdrawalLoot = isWithdrawalLoot(screen);
        List<Slot> containerSlots = screen.getMenu().slots.stream()
                .filter(slot -> slot.container != player.getInventory() && slot.isActive())
                .toList();
        // Scans the same slot range and backpack as canPerform, so the reason agrees with the
        // prediction.
        List<ItemStack> carriedStacks = carriedTargets(
                withdrawalLoot ? 0 : 9, !withdrawalLoot);
        boolean containerEmpty = containerSlots.stream().noneMatch(Slot::hasItem);
        boolean carriedEmpty = carriedStacks.stream().allMatch(ItemStack::isEmpty);

        return switch (action) {
            case SORT_CONTAINER -> blocked("storage_empty");
            // Empty storage comes first; if storage has items but none of them is carried, the
            // reason is no match; otherwise the only remaining cause is lack of room.
            case RESTOCK_CARRIED -> containerEmpty
                    ? blocked("storage_empty")
                    : containerSlots.stream().noneMatch(slot -> slot.hasItem()
                    && carriedStacks.stream().anyMatch(carried ->
                    ItemStack.isSameItemSameComponents(carried, slot.getItem())))
                    ? blocked("no_match_backpack")
                    : blocked("no_room");
            case TAKE_ALL -> containerEmpty ? blocked("storage_empty") : blocked("no_room");
            case SORT_PLAYER -> withdrawalLoot ? blocked("withdrawal_only") : blocked("nothing_to_sort");
            // Withdrawal loot never accepts deposits; otherwise an empty carried set gives
            // backpack_empty, and everything else is blamed on full storage.
            case DEPOSIT_ALL -> withdrawalLoot
                    ? blocked("withdrawal_only")
                    : carriedEmpty ? blocked("backpack_empty") : blocked("storage_full");
            case RESTOCK_STORAGE -> withdrawalLoot
                    ? blocked("withdrawal_only")
                    : carriedEmpty
                    ? blocked("backpack_empty")
                    : carriedStacks.stream().noneMatch(carried -> !carried.isEmpty()
                    && containerSlots.stream().anyMatch(slot ->
                    ItemStack.isSameItemSameComponents(slot.getItem(), carried)))
                    ? blocked("no_match_storage")
                    : blocked("storage_full");
        };
    }

    /**
     * Unlike blockedReason, this works out the whole answer itself and returns null when at least
     * one recovered stack could move.
     */
    static @Nullable Component recoveryBlockedReason(
            RecoveryBackpackScreen screen,
            RecoveryTransferMode mode
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return blocked("busy");
        }
        if (!screen.getMenu().getCarried().isEmpty()) {
            return blocked("cursor");
        }
        if (!canRequest(screen)) {
            return blocked("busy");
        }

        List<ItemStack> recovered = new ArrayList<>();
        // Unlike the storage checks, recovered items are collected from every non-player slot,
        // without an isActive filter.
        for (Slot slot : screen.getMenu().slots) {
            if (slot.container != player.getInventory() && slot.hasItem()) {
                recovered.add(slot.getItem());
            }
        }
        if (recovered.isEmpty()) {
            return blocked("recovery_empty");
        }

        // Recovery always targets slots 9 to 35 plus the backpack when usable.
        List<ItemStack> carried = carriedTargets(9, true);
        // ALL considers every recovered stack; MATCHING keeps only stacks already carried, so a
        // recovered torch with no torch carried is dropped and may give no_match_backpack.
        List<ItemStack> candidates = mode == RecoveryTransferMode.ALL
                ? recovered
                : recovered.stream()
                .filter(stack -> carried.stream().anyMatch(target -> !target.isEmpty()
                        && ItemStack.isSameItemSameComponents(target, stack)))
                .toList();
        if (candidates.isEmpty()) {
            return blocked("no_match_backpack");
        }
        return candidates.stream().anyMatch(stack -> carried.stream()
                .anyMatch(target -> hasRoom(target, stack)))
                ? null : blocked("no_room");
    }

    /**
     * Returns an empty list when there is no player. Empty stacks are kept because hasRoom counts
     * them as free space.
     */
    private static List<ItemStack> carriedTargets(int firstSlot, boolean includeBackpack) {
        LocalPlayer player = Minecraft.getInstance().player;
        List<ItemStack> stacks = new ArrayList<>();
        if (player == null) {
            return stacks;
        }
        for (int slot = firstSlot; slot < 36; slot++) {
            stacks.add(player.getInventory().getItem(slot));
        }
        if (includeBackpack) {
            BackpackStorage.Snapshot snapshot = BackpackStorage.read(player);
            if (snapshot.usable()) {
                stacks.addAll(snapshot.items());
            }
        }
        return stacks;
    }

    /**
     * A null reason means the transfer is possible, so nothing is shown.
     */
    private static void showRecoveryRefusal(
            RecoveryBackpackScreen screen,
            RecoveryTransferMode mode
    ) {
        Component reason = recoveryBlockedReason(screen, mode);
        if (reason != null) {
            showBlocked(screen, reason);
        }
    }


    /**
     * The specific reason is nested as an argument inside a shared wrapper translation, and the
     * whole message is coloured red.
     */
    private static Component blocked(String reason) {
        return Component.translatable(
                "screen.b7_survival.inventory.blocked",
                Component.translatable("screen.b7_survival.inventory.blocked." + reason)
        ).withStyle(ChatFormatting.RED);
    }

    static void showBlocked(Screen screen, Component reason) {
        notice = reason;
        noticeScreen = new WeakReference<>(screen);
        noticeUntil = System.currentTimeMillis() + NOTICE_MILLIS;
    }

    /**
     * Clears the notice as soon as a different screen renders or the time is up, so a notice never
     * carries over to another screen.
     */
    public static void renderNotice(ScreenEvent.Render.Post event) {
        Component message = notice;
        if (message == null) {
            return;
        }

        Screen screen = event.getScreen();
        if (noticeScreen.get() != screen || System.currentTimeMillis() > noticeUntil) {
            notice = null;
            return;
        }

        Font font = Minecraft.getInstance().font;
        // The text width is capped at the screen width minus 28 and never drops below 1; for
        // example, on a 200-wide screen, 250-wide text gets 172 and is drawn at x 14.
        int maxWidth = Math.max(1, Math.min(font.width(message), screen.width - 28));
        int textX = (screen.width - maxWidth) / 2;
        int textY = screen.height - 22;
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        // The backdrop extends 7 pixels beyond the text on each side, 5 above and 13 below textY,
        // which matches the 18-high outline drawn next.
        graphics.fill(
                textX - 7,
                textY - 5,
                textX + maxWidth + 7,
                textY + 13,
                0xEE11171A
        );
        graphics.outline(
                textX - 7,
                textY - 5,
                maxWidth + 14,
                18,
                0xFFB0594A
        );
        // drawFittedText receives maxWidth so that text wider than the cap is fitted to the box.
        DtcFrontendTypography.drawFittedText(graphics, font, message, textX, textY, maxWidth, 0xFFF0EEE8);
    }

    /**
     * A target has room when it is empty, or holds the same item and components below its max
     * stack size; a full 64 of 64 has none.
     */
    private static boolean hasRoom(ItemStack target, ItemStack source) {
        return target.isEmpty() || ItemStack.isSameItemSameComponents(target, source)
                && target.getCount() < target.getMaxStackSize();
    }

    /**
     * Requests need this screen to be the one showing and to own the player's open menu, with
     * nothing on the cursor and the readiness API agreeing.
     */
    private static boolean canRequest(AbstractContainerScreen<?> screen) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gui.screen() == screen
                && minecraft.player != null
                && minecraft.player.containerMenu == screen.getMenu()
                && screen.getMenu().getCarried().isEmpty()
                && InventoryBulkReadinessApi.isReady(screen);
    }


    static boolean hasFocusedTextInput(ContainerEventHandler screen) {
        GuiEventListener focused = screen.getFocused();
        // Follow the focus chain through nested handlers, at most 32 levels deep.
        for (int depth = 0; focused != null && depth < 32; depth++) {
            if (focused instanceof EditBox || focused instanceof MultiLineEditBox) {
                return true;
            }
            if (!(focused instanceof ContainerEventHandler nestedHandler)) {
                return false;
            }
            GuiEventListener nestedFocus = nestedHandler.getFocused();
            // A handler that reports itself as its own focus would loop forever, so it ends the
            // search.
            if (nestedFocus == focused) {
                return false;
            }
            focused = nestedFocus;
        }
        // Reaching the 32-level limit counts as no text input.
        return false;
    }

    private static boolean matches(KeyMapping mapping, ScreenEvent.KeyPressed.Pre event) {
        return BrueckeK.keyMatches(mapping, InputConstants.getKey(event.getKeyEvent()));
    }

    private static KeyMapping mapping(String name, KeyModifier modifier, int glfwKey) {
        return BrueckeK.neuTasteMod(
            name,
            KeyConflictContext.GUI,
            modifier,
            InputConstants.Type.KEYBOARD,
            glfwKey,
            DtcSurvivalClient.CATEGORY
        );
    }

    /**
     * Exposes the current binding names so other screens can name these keys in their own text.
     */
    static Component takeAllKeyName() {
        return TAKE_ALL.getTranslatedKeyMessage();
    }

    static Component restockCarriedKeyName() {
        return RESTOCK_CARRIED.getTranslatedKeyMessage();
    }

}
