/*
 * Enumerates every outcome of a selected-item action and marks which count as success. code() and
 * translationKey() derive a stable code and a message key from the constant name.
 */
package com.ixnovik.survival.inventory;

import java.util.Locale;

/** Stable player-facing result for one authoritative selected-item action. */
public enum SelectedItemActionResult {
    USED(true),
    USED_RESULT_ON_CURSOR(true),
    EQUIPPED(true),
    MENU_NOT_OPEN(false),
    MENU_CHANGED(false),
    INVALID_SOURCE(false),
    SLOT_LOCKED(false),
    SOURCE_UNAVAILABLE(false),
    EMPTY_SOURCE(false),
    CURSOR_MUST_BE_EMPTY(false),
    NOT_CONSUMABLE(false),
    CANNOT_CONSUME(false),
    WITHDRAW_REUSABLE_FIRST(false),
    NO_SAFE_REMAINDER_SPACE(false),
    NOT_EQUIPPABLE(false),
    NOT_HUMANOID_ARMOR(false),
    NOT_SWAPPABLE(false),
    EQUIP_NOT_ALLOWED(false),
    ARMOR_CHANGE_PREVENTED(false),
    ALREADY_EQUIPPED(false),
    SOURCE_POCKET_WOULD_CLOSE(false),
    NO_SPACE_FOR_REPLACED_ARMOR(false),
    STATE_CHANGED(false),
    ACTION_FAILED(false),
    REPAIRED(true),
    NOT_REPAIRABLE(false),
    MISSING_REPAIR_STONE(false);

    private final boolean success;

    SelectedItemActionResult(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }

    public String code() {
        // Locale.ROOT keeps the lower-casing independent of the server locale; NOT_HUMANOID_ARMOR,
        // for example, always becomes not_humanoid_armor.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        // For example, SLOT_LOCKED yields message.b7_survival.selected_action.slot_locked.
        return "message.b7_survival.selected_action." + code();
    }
}
