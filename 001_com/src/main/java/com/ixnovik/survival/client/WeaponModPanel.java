/*
 * Draws a weapon-modding panel in a fixed screen area and handles the mouse over it: a weapon cell
 * at LEFT, part slots 0 to 3 and paint slot 4 in one row, then the weapon's name, status and
 * effect text below. Hit testing (placeAt, overWeapon), fit checks (refusal, fitRefusal), drawing,
 * tooltips and clicks all take the same Target and carried stack, so border colours, tooltip lines
 * and what a click sends agree. The drawing and tooltip methods only read state. click is the only
 * method that acts: it sends a WeaponModActionPayload to the server with copies of the weapon and
 * carried stacks. Slot index 4 always means the paint slot.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.weaponmod.ToolBreakage;
import com.ixnovik.survival.weaponmod.WeaponModActionPayload;
import com.ixnovik.survival.weaponmod.WeaponModKind;
import com.ixnovik.survival.weaponmod.WeaponModProfile;
import com.ixnovik.survival.weaponmod.WeaponModRules;
import com.ixnovik.survival.weaponmod.WeaponModsData;

import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Weapon modding panel: a weapon cell, four part slots and a paint slot, with the weapon's name, status and the
 * effects of its active parts below.
 */
final class WeaponModPanel {
    /**
     * Holds only static helpers and a nested record, so it is never instantiated.
     */
    private WeaponModPanel() {
    }

    /**
     * The weapon cell and every text line start at this x, and text is fitted or wrapped to WIDTH
     * pixels.
     */
    static final int LEFT = 448;
    static final int WIDTH = 162;

    static final int NAME_Y = 47;
    static final int CAPTION_Y = 60;

    static final int SLOT_Y = 71;
    static final int WEAPON_X = LEFT;
    /**
     * Part slot n sits at FIRST_SLOT_X + n * SLOT_STEP, which gives 471, 493, 515 and 537 for
     * slots 0 to 3. Each 18-pixel frame (a 16-pixel item plus a one-pixel rim each side) leaves a
     * 4-pixel gap to the next.
     */
    static final int FIRST_SLOT_X = 471;
    static final int SLOT_STEP = 22;

    /**
     * The last part frame ends at 537 + 17 = 554 and this frame starts at 570, which leaves a
     * 16-pixel gap before the paint slot.
     */
    static final int PAINT_SLOT_X = 571;

    /**
     * The wrapped how-to text for the no-weapon case also starts at this row.
     */
    static final int STATUS_Y = 92;
    static final int EFFECTS_Y = 104;
    static final int EFFECT_STEP = 10;
    static final int MAX_EFFECT_LINES = 4;
    /**
     * Border of the weapon cell when the weapon comes from a menu slot, and the part mark when
     * there is no weapon to test against.
     */
    static final int FOCUS = 0xFFE2DACA;

    private static final int TEXT = 0xFFE8E2D6;
    private static final int MUTED = 0xFFA49E93;
    private static final int ACCENT = 0xFF968E7E;
    private static final int ACCENT_BRIGHT = 0xFFD4CAB6;
    private static final int SLOT_TOP = 0xFF1A1917;
    private static final int SLOT_BOTTOM = 0xFF0D0C0B;
    private static final int SLOT_BORDER = 0xFF5A5650;
    /** The badge's own border, so that a paint is not mistaken for one more slot. */
    private static final int PAINT_BORDER = 0xFF8A7F6B;
    private static final int LOCKED_TOP = 0xFF161513;
    private static final int LOCKED_BOTTOM = 0xFF0A0A09;
    private static final int LOCKED_BORDER = 0xFF4A4741;
    private static final int LOCK = 0xFF8C867A;

    /** Borders for where the carried item would or would not go. */
    private static final int FITS = 0xFF8D8A70;
    private static final int REFUSED = 0xFFBA5442;
    private static final int WARNING = 0xFFC08A78;

    private static final int PLACEHOLDER = 0xFF3A3833;
    private static final int PAINT_PLACEHOLDER = 0xFF5D5446;
    private static final int INACTIVE_SHADE = 0xA00A0A09;
    /** One-pixel bevel, on the light edge and the dark one. */
    private static final int INNER_LIGHT = 0x706C675C;
    private static final int INNER_SHADOW = 0xC0040404;

    /** Whether the stack is a weapon that takes mods. */
    static boolean moddable(ItemStack stack) {
        // Empty stacks are rejected before a profile lookup is tried.
        return !stack.isEmpty() && WeaponModProfile.resolve(stack).isPresent();
    }

    /** Slot 4 is the paint slot, set apart from the part slots. */
    static int slotX(int slot) {
        // Only indexes 0 to 4 are meaningful. Any index other than 4 goes through the part formula
        // without a range check.
        return slot == 4 ? PAINT_SLOT_X : FIRST_SLOT_X + slot * SLOT_STEP;
    }

    /** A cell is one pixel wider each way than the item in it, so that it can be pointed at. */
    static int placeAt(double mouseX, double mouseY) {
        // Rows are tested first: only 70 <= mouseY < 88 can hit any cell, so anything above or
        // below returns -1 at once.
        if (mouseY < SLOT_Y - 1 || mouseY >= SLOT_Y + 17) {
            return -1;
        }
        // Columns are tested left to right, each covering x - 1 up to x + 17. For example, mouseX
        // 490 falls in the gap between slot 0 (470 to 488) and slot 1 (492 to 510) and yields -1.
        for (int slot = 0; slot <= 4; slot++) {
            int x = slotX(slot);
            if (mouseX >= x - 1 && mouseX < x + 17) {
                return slot;
            }
        }
        return -1;
    }

    static boolean overWeapon(double mouseX, double mouseY) {
        // Same 18-pixel test as placeAt, here for 447 to 465 by 70 to 88. It never overlaps slot
        // 0, which starts at 470.
        return mouseX >= WEAPON_X - 1 && mouseX < WEAPON_X + 17
            && mouseY >= SLOT_Y - 1 && mouseY < SLOT_Y + 17;
    }

    /** A single moddable weapon, the only thing the weapon cell takes. */
    static boolean acceptsWeapon(ItemStack stack) {
        // A stack of two or more is refused even when the item itself is a moddable weapon.
        return stack.getCount() == 1 && moddable(stack);
    }

    /** Whether the stack is a mod part or a paint. */
    static boolean isPartOrPaint(ItemStack stack) {
        // Either check is enough: a part kind from kindOf or a dye from dyeOf.
        return !stack.isEmpty() && (WeaponModRules.kindOf(stack) != null || WeaponModRules.dyeOf(stack) != null);
    }

    /** Border colour of the weapon cell for the carried stack. */
    static int weaponCellBorder(@Nullable Target target, ItemStack carried, boolean hovered) {
        // Carrying something other than a part or paint: show whether the cell would take it as the weapon.
        if (!carried.isEmpty() && !isPartOrPaint(carried)) {
            return acceptsWeapon(carried) ? FITS : REFUSED;
        }
        // A weapon taken from a menu slot is highlighted.
        if (target != null && target.menuSlot() >= 0) {
            return FOCUS;
        }
        // With no foreign item carried and no menu-slot weapon, hovering only brightens the plain
        // border.
        return hovered ? ACCENT_BRIGHT : ACCENT;
    }

    /**
     * Mark colour for a carried part or paint: 0 if it is neither, the focus colour without a weapon, otherwise
     * whether it fits the weapon somewhere.
     */
    static int partMark(@Nullable Target target, ItemStack carried) {
        // 0 tells the caller to draw no mark. Empty stacks land here too, because isPartOrPaint
        // rejects them.
        if (!isPartOrPaint(carried)) {
            return 0;
        }
        // A target whose stack has no profile is treated the same as no target.
        WeaponModProfile profile = target == null ? null : WeaponModProfile.resolve(target.stack()).orElse(null);
        if (profile == null) {
            return FOCUS;
        }
        // FITS as soon as any slot would take one item of the carried stack.
        return fitRefusal(profile, target.stack(), carried) == null ? FITS : REFUSED;
    }

    /**
     * The refusal reason if a single item of {@code stack} fits no slot of {@code weapon}, else {@code null}. A paint
     * is only checked against the paint slot; a part reports the first slot's reason.
     */
    static @Nullable String fitRefusal(WeaponModProfile profile, ItemStack weapon, ItemStack stack) {
        // Only one item is tested. Without this, refusal would report swap for a stack of several
        // paints whenever a paint is already applied.
        ItemStack one = stack.copyWithCount(1);
        if (WeaponModRules.dyeOf(one) != null) {
            return refusal(profile, weapon, 4, one);
        }
        // Stops at the first accepting slot. If slots 0 and 1 refuse and slot 2 accepts, the
        // result is null. If all four refuse, slot 0's reason is returned even when later slots
        // give other reasons.
        String first = null;
        for (int slot = 0; slot < 4; slot++) {
            String reason = refusal(profile, weapon, slot, one);
            if (reason == null) {
                return null;
            }
            if (first == null) {
                first = reason;
            }
        }
        return first;
    }

    /** A line telling whether the carried part or paint fits the target weapon, or {@code null} if it is neither. */
    static @Nullable Component fitLine(@Nullable Target target, ItemStack carried) {
        // Uses the same gate and profile lookup as partMark, so the text line and the mark colour
        // agree for every carried stack.
        if (!isPartOrPaint(carried)) {
            return null;
        }
        WeaponModProfile profile = target == null ? null : WeaponModProfile.resolve(target.stack()).orElse(null);
        if (profile == null) {
            return Component.translatable("screen.b7_survival.weapon_mods.no_weapon").withStyle(ChatFormatting.GOLD);
        }
        String reason = fitRefusal(profile, target.stack(), carried);
        if (reason != null) {
            // The keys returned by refusal, such as not_a_paint or swap, are turned into message
            // keys here.
            return Component.translatable("message.b7_survival.weapon_mod." + reason).withStyle(ChatFormatting.RED);
        }
        if (WeaponModRules.dyeOf(carried) != null) {
            return Component.translatable("screen.b7_survival.weapon_mods.fits_paint").withStyle(ChatFormatting.GREEN);
        }
        // The weapon's hover name is passed as the translation argument.
        return Component.translatable("screen.b7_survival.weapon_mods.fits", target.stack().getHoverName()).withStyle(ChatFormatting.GREEN);
    }

    /** The tier (1 to 6) at which {@code slot} opens for this weapon, or 0 if it never does. */
    static int unlockTier(WeaponModProfile profile, int slot) {
        // Slot n needs at least n + 1 open slots, so the first tier whose curve exceeds the index
        // wins. For example, if slots(1)=1, slots(2)=1 and slots(3)=2, slot 1 opens at tier 3.
        // Only tiers 1 to 6 are tried.
        for (int tier = 1; tier <= 6; tier++) {
            if (profile.curve().slots(tier) > slot) {
                return tier;
            }
        }
        return 0;
    }

    static ItemStack installed(ItemStack stack, int slot) {
        // Builds a display stack from the weapon's stored mod data rather than reading a stored
        // item. A missing dye or part gives EMPTY.
        WeaponModsData data = WeaponModRules.data(stack);
        if (slot == 4) {
            return data.dye().isEmpty() ? ItemStack.EMPTY : WeaponModRules.dyeStack(data.dye());
        }
        return data.inSlot(slot).map(WeaponModRules::partStack).orElse(ItemStack.EMPTY);
    }

    /**
     * Why {@code carried} cannot go into {@code slot} of {@code weapon}.
     *
     * @return the refusal key, or {@code null} if it can
     */
    static @Nullable String refusal(WeaponModProfile profile, ItemStack weapon, int slot, ItemStack carried) {
        // An empty carried stack is reported as not_a_mod for part and paint slots alike.
        if (carried.isEmpty()) {
            return "not_a_mod";
        }
        WeaponModsData data = WeaponModRules.data(weapon);
        // The paint slot applies only the dye test and the swap rule, never WeaponModRules.check.
        if (slot == 4) {
            if (WeaponModRules.dyeOf(carried) == null) {
                return "not_a_paint";
            }
            // An applied paint is only swapped for a single one, and only if the old one can be given back.
            if (!data.dye().isEmpty() && (carried.getCount() != 1 || WeaponModRules.dyeStack(data.dye()).isEmpty())) {
                return "swap";
            }
            return null;
        }
        // A stack without a part kind is refused before any slot rule is asked.
        WeaponModKind kind = WeaponModRules.kindOf(carried);
        if (kind == null) {
            return "not_a_mod";
        }
        // check weighs the kind against the profile, the parts already held and the slot. The name
        // of any Refusal constant, lower-cased, becomes the key.
        WeaponModRules.Refusal refusal = WeaponModRules.check(profile, WeaponModRules.parts(data), slot, kind);
        if (refusal != null) {
            return refusal.name().toLowerCase(java.util.Locale.ROOT);
        }
        Optional<WeaponModsData.Installed> current = data.inSlot(slot);
        // Replacing a part needs the old one back as a stack. A part that maps to no stack is
        // refused as unreturnable, matching the paint swap rule.
        if (current.isPresent() && WeaponModRules.partStack(current.get()).isEmpty()) {
            return "unreturnable";
        }
        return null;
    }

    /**
     * Each frame is drawn before its item, so the item and its decorations sit on top.
     */
    static void drawPlaces(
        GuiGraphicsExtractor graphics,
        Font font,
        @Nullable Target target,
        ItemStack carried,
        int mouseX,
        int mouseY
    ) {
        // A null profile (no target, or an unmoddable stack) makes all five slots draw as locked
        // frames without a padlock.
        WeaponModProfile profile = target == null ? null : WeaponModProfile.resolve(target.stack()).orElse(null);

        frame(graphics, WEAPON_X, SLOT_TOP, SLOT_BOTTOM, weaponCellBorder(target, carried, overWeapon(mouseX, mouseY)));
        if (target != null) {
            graphics.item(target.stack(), WEAPON_X, SLOT_Y);
            graphics.itemDecorations(font, target.stack(), WEAPON_X, SLOT_Y);
        }

        for (int slot = 0; slot <= 4; slot++) {
            int x = slotX(slot);
            boolean dye = slot == 4;
            ItemStack installed = target == null ? ItemStack.EMPTY : installed(target.stack(), slot);
            // An empty part slot beyond what this weapon has open is shown locked.
            boolean locked = profile != null && !dye && slot >= profile.slots() && installed.isEmpty();
            if (profile == null || locked) {
                frame(graphics, x, LOCKED_TOP, LOCKED_BOTTOM, LOCKED_BORDER);
                if (locked) {
                    lock(graphics, x, SLOT_Y, LOCK);
                }
                continue;
            }
            int border = dye ? PAINT_BORDER : SLOT_BORDER;
            // Fit colours appear only when a drop could really be sent. target cannot be null
            // here: a null target gives a null profile, which already took the continue above.
            if (!carried.isEmpty() && target.editable()) {
                border = refusal(profile, target.stack(), slot, carried) == null ? FITS : REFUSED;
            } else if (placeAt(mouseX, mouseY) == slot) {
                border = ACCENT_BRIGHT;
            }
            frame(graphics, x, SLOT_TOP, SLOT_BOTTOM, border);
            if (!installed.isEmpty()) {
                graphics.item(installed, x, SLOT_Y);
                graphics.itemDecorations(font, installed, x, SLOT_Y);
                // A part mounted in a slot the weapon has not opened yet is shaded as inactive.
                if (!dye && slot >= profile.slots()) {
                    graphics.fill(x, SLOT_Y, x + 16, SLOT_Y + 16, INACTIVE_SHADE);
                }
                continue;
            }
            // An open, empty slot shows its placeholder icon: a brush for paint, a plus for parts.
            if (dye) {
                brush(graphics, x, SLOT_Y, PAINT_PLACEHOLDER);
            } else {
                plus(graphics, x, SLOT_Y, PLACEHOLDER);
            }
        }

    }

    /** Captions, the weapon's name, its status line and the effects of its active parts. */
    static void drawTexts(GuiGraphicsExtractor graphics, Font font, @Nullable Target target) {
        // Captions are drawn in every case, before any early return.
        caption(graphics, font);

        if (target == null) {
            // With no weapon, the name row says none, and up to five wrapped how-to lines fill
            // downward from the status row.
            DtcFrontendTypography.drawFittedText(graphics, font, Component.translatable("screen.b7_survival.weapon_mods.none"), LEFT, NAME_Y, WIDTH, MUTED);
            wrapped(graphics, font, Component.translatable("screen.b7_survival.weapon_mods.how"), STATUS_Y, 5, TEXT);
            return;
        }

        ItemStack weapon = target.stack();
        WeaponModProfile profile = WeaponModProfile.resolve(weapon).orElse(null);
        // A target with no profile shows nothing beyond the captions.
        if (profile == null) {
            return;
        }

        DtcFrontendTypography.drawFittedText(graphics, font, weapon.getHoverName(), LEFT, NAME_Y, WIDTH, TEXT);

        // The active parts feed both the count on the status line and the summed effect lines.
        List<WeaponModRules.Part> active = WeaponModRules.active(profile, WeaponModRules.data(weapon));
        Component state;
        int color;
        // A broken weapon takes precedence over an uneditable one. Either takes precedence over
        // the normal count of active parts against open slots and tier.
        if (ToolBreakage.broken(weapon)) {
            state = Component.translatable("screen.b7_survival.weapon_mods.broken");
            color = REFUSED;
        } else if (!target.editable()) {
            state = Component.translatable(target.moveKey());
            color = WARNING;
        } else {
            state = Component.translatable("screen.b7_survival.weapon_mods.state", active.size(), profile.slots(), profile.tier());
            color = ACCENT_BRIGHT;
        }
        DtcFrontendTypography.drawFittedText(graphics, font, state, LEFT, STATUS_Y, WIDTH, color);

        List<Component> effects = effectLines(active);
        if (effects.isEmpty()) {
            // When no stat is raised, up to four wrapped hint lines are shown instead.
            wrapped(graphics, font, Component.translatable("screen.b7_survival.weapon_mods.hint"), EFFECTS_Y, 4, MUTED);
            return;
        }
        int shown = Math.min(MAX_EFFECT_LINES, effects.size());
        for (int i = 0; i < shown; i++) {
            // The last line sums up whatever does not fit.
            Component line = i == MAX_EFFECT_LINES - 1 && effects.size() > MAX_EFFECT_LINES
                ? Component.translatable("screen.b7_survival.weapon_mods.more", effects.size() - i)
                : effects.get(i);
            DtcFrontendTypography.drawFittedText(graphics, font, line, LEFT, EFFECTS_Y + i * EFFECT_STEP, WIDTH, TEXT);
        }
    }

    /** Draws {@code text} wrapped to the panel width, at most {@code maxLines} lines. */
    private static void wrapped(GuiGraphicsExtractor graphics, Font font, Component text, int y, int maxLines, int color) {
        // Lines beyond maxLines are dropped without any marker. Lines are 10 pixels apart and
        // drawn without shadow.
        List<FormattedCharSequence> lines = font.split(DtcFrontendTypography.body(text), WIDTH);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.text(font, lines.get(i), LEFT, y + i * 10, color, false);
        }
    }

    /**
     * The places caption is centred over 84 pixels, 470 to 554, the frames of slots 0 to 3. A
     * 40-pixel text starts at 470 + (84 - 40) / 2 = 492, and wider text clamps to 470. The paint
     * caption is centred on 579, the paint item's middle, so a 20-pixel text starts at 569.
     */
    private static void caption(GuiGraphicsExtractor graphics, Font font) {
        // Both captions are centred over their slots: the part slots' span and the paint slot.
        var places = Component.translatable("screen.b7_survival.weapon_mods.places");
        int placesWidth = 84;
        DtcFrontendTypography.drawFittedText(graphics, font, places,
            (FIRST_SLOT_X - 1) + (placesWidth - Math.min(placesWidth, font.width(places))) / 2, CAPTION_Y, placesWidth, MUTED);

        var paint = Component.translatable("screen.b7_survival.weapon_mods.paint");
        int paintWidth = 30;
        DtcFrontendTypography.drawFittedText(graphics, font, paint,
            (PAINT_SLOT_X + 8) - Math.min(paintWidth, font.width(paint)) / 2, CAPTION_Y, paintWidth, MUTED);
    }

    /** One line per stat that the active parts raise. */
    static List<Component> effectLines(List<WeaponModRules.Part> active) {
        // Stats are walked in enum order, so the lines keep a fixed order. Only positive sums are
        // listed, so zero or negative totals never show.
        List<Component> lines = new ArrayList<>();
        for (WeaponModKind.Stat stat : WeaponModKind.Stat.values()) {
            double total = WeaponModRules.sum(active, stat);
            if (total > 0.0D) {
                lines.add(Component.translatable("tooltip.b7_survival.weapon_mod.stat." + stat.name().toLowerCase(java.util.Locale.ROOT),
                    WeaponModClient.format(stat, total)));
            }
        }
        return lines;
    }

    /**
     * Returns lines for whatever the mouse is over. It returns null off the weapon cell and the
     * slots, or when the weapon has no profile.
     */
    @SuppressWarnings("deprecation")
    static @Nullable List<Component> tooltip(Minecraft minecraft, @Nullable Target target, ItemStack carried, double mouseX, double mouseY) {
        if (overWeapon(mouseX, mouseY)) {
            // Carrying something other than a part or paint: tell whether the cell takes it as the weapon.
            if (!carried.isEmpty() && !isPartOrPaint(carried)) {
                return List.of(acceptsWeapon(carried)
                    ? Component.translatable("screen.b7_survival.weapon_mods.cell.drop").withStyle(ChatFormatting.GREEN)
                    : Component.translatable("screen.b7_survival.weapon_mods.cell.refused").withStyle(ChatFormatting.RED));
            }
            if (target != null) {
                // The item tooltip is copied into a mutable list so that the hint line can be
                // appended.
                List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(minecraft, target.stack()));
                // The move hint is added only for a weapon in a menu slot that editable() rejects.
                if (target.inPocket()) {
                    lines.add(Component.translatable(target.moveKey()).withStyle(ChatFormatting.GOLD));
                }
                return lines;
            }
            return List.of(
                Component.translatable("screen.b7_survival.weapon_mods.cell.empty"),
                Component.translatable("screen.b7_survival.weapon_mods.how").withStyle(ChatFormatting.GRAY)
            );
        }

        int slot = placeAt(mouseX, mouseY);
        if (slot < 0) {
            return null;
        }
        List<Component> lines = new ArrayList<>();
        boolean dye = slot == 4;
        // With no target, hovering any slot just says there is no weapon.
        if (target == null) {
            lines.add(Component.translatable("screen.b7_survival.weapon_mods.none"));
            return lines;
        }
        WeaponModProfile profile = WeaponModProfile.resolve(target.stack()).orElse(null);
        if (profile == null) {
            return null;
        }

        ItemStack installed = installed(target.stack(), slot);
        // A drop is only offered when something is carried and the weapon can be edited.
        boolean moving = !carried.isEmpty() && target.editable();

        if (!installed.isEmpty()) {
            lines.addAll(Screen.getTooltipFromItem(minecraft, installed));
            // An installed part beyond the open slots states the tier at which it starts working,
            // or that it never will.
            if (!dye && slot >= profile.slots()) {
                int tier = unlockTier(profile, slot);
                lines.add((tier > 0
                    ? Component.translatable("screen.b7_survival.weapon_mods.inactive", tier)
                    : Component.translatable("screen.b7_survival.weapon_mods.never")).withStyle(ChatFormatting.YELLOW));
            }
            // The replace or swap line uses the same refusal check as the slot border, so its
            // colour matches the border.
            if (moving) {
                lines.add(placeLine(profile, target.stack(), slot, carried,
                    dye ? "screen.b7_survival.weapon_mods.swap" : "screen.b7_survival.weapon_mods.replace"));
            } else if (!target.editable()) {
                lines.add(Component.translatable(target.moveKey()).withStyle(ChatFormatting.GRAY));
            } else {
                lines.add(Component.translatable("screen.b7_survival.weapon_mods.take").withStyle(ChatFormatting.GRAY));
            }
            return lines;
        }

        // An empty slot the weapon has not opened says so, with the tier that opens it.
        if (!dye && slot >= profile.slots()) {
            int tier = unlockTier(profile, slot);
            lines.add(Component.translatable("screen.b7_survival.weapon_mods.locked").withStyle(ChatFormatting.YELLOW));
            lines.add(tier > 0
                ? Component.translatable("screen.b7_survival.weapon_mods.unlocks", tier)
                : Component.translatable("screen.b7_survival.weapon_mods.never"));
            return lines;
        }
        // What follows covers an open, empty slot.
        lines.add(Component.translatable(dye ? "screen.b7_survival.weapon_mods.free_paint" : "screen.b7_survival.weapon_mods.free"));
        if (moving) {
            lines.add(placeLine(profile, target.stack(), slot, carried, "screen.b7_survival.weapon_mods.drop"));
        } else if (!target.editable()) {
            lines.add(Component.translatable(target.moveKey()).withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable(dye ? "screen.b7_survival.weapon_mods.how_paint" : "screen.b7_survival.weapon_mods.how_part")
                .withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    /**
     * Green action key when refusal gives null, otherwise the red refusal message for the same
     * key.
     */
    private static Component placeLine(WeaponModProfile profile, ItemStack weapon, int slot, ItemStack carried, String key) {
        String reason = refusal(profile, weapon, slot, carried);
        return reason == null
            ? Component.translatable(key).withStyle(ChatFormatting.GREEN)
            : Component.translatable("message.b7_survival.weapon_mod." + reason).withStyle(ChatFormatting.RED);
    }

    /**
     * Returns true for any click on the five slots, even when nothing is sent, and false only off
     * them. Clicks on the weapon cell are not handled here.
     */
    static boolean click(int containerId, @Nullable Target target, ItemStack carried, boolean shift, double mouseX, double mouseY) {
        int slot = placeAt(mouseX, mouseY);
        if (slot < 0) {
            return false;
        }
        if (target == null || !target.editable()) {
            return true;
        }
        ItemStack installed = installed(target.stack(), slot);

        WeaponModActionPayload.Action action;
        // Any carried stack asks for an install. No refusal check is made here before sending.
        if (!carried.isEmpty()) {
            action = WeaponModActionPayload.Action.INSTALL_FROM_CARRIED;
        } else if (installed.isEmpty()) {
            return true;
        } else {
            // Shift sends the removed part to the inventory instead of the cursor.
            action = shift ? WeaponModActionPayload.Action.TAKE_TO_INVENTORY : WeaponModActionPayload.Action.TAKE_TO_CARRIED;
        }
        // Sends the menu slot, the slot index (4 for paint) and copies of both stacks.
        ClientPacketDistributor.sendToServer(new WeaponModActionPayload(containerId, action, target.menuSlot(), slot, target.stack().copy(), carried.copy()));
        return true;
    }

    /**
     * Fills an 18-by-18 gradient starting one pixel outside the item area and outlines it. It then
     * lays the light bevel on the item's top row and the dark bevel on its bottom row.
     */
    private static void frame(GuiGraphicsExtractor graphics, int x, int top, int bottom, int border) {
        int left = x - 1;
        int right = x + 17;
        graphics.fillGradient(left, SLOT_Y - 1, right, SLOT_Y + 17, top, bottom);
        graphics.outline(left, SLOT_Y - 1, right - left, 18, border);
        graphics.fill(x, SLOT_Y, x + 16, SLOT_Y + 1, INNER_LIGHT);
        graphics.fill(x, SLOT_Y + 15, x + 16, SLOT_Y + 16, INNER_SHADOW);
    }

    private static void plus(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Two 2-by-8 bars crossing at pixels 7 and 8 of the 16-pixel cell form a centred plus.
        graphics.fill(x + 7, y + 4, x + 9, y + 12, color);
        graphics.fill(x + 4, y + 7, x + 12, y + 9, color);
    }

    /** Brush icon for an empty paint slot. */
    private static void brush(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // A 4-wide head over a 2-wide handle.
        graphics.fill(x + 6, y + 3, x + 10, y + 8, color);
        graphics.fill(x + 7, y + 8, x + 9, y + 13, color);
    }

    /** Padlock icon for a locked slot. */
    private static void lock(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Order matters because each fill paints over the last: the shackle outline, then the
        // solid body, then a LOCKED_BOTTOM hollow, then a keyhole bar in the lock colour.
        graphics.outline(x + 5, y + 2, 6, 8, color);
        graphics.fill(x + 4, y + 8, x + 12, y + 14, color);
        graphics.fill(x + 5, y + 9, x + 11, y + 13, LOCKED_BOTTOM);
        graphics.fill(x + 7, y + 10, x + 9, y + 13, color);
    }

    /**
     * The weapon shown in the panel.
     *
     * @param menuSlot the menu slot the weapon sits in, or a negative value if it is not in one
     */
    record Target(int menuSlot, ItemStack stack) {
        boolean editable() {
            // editable and inPocket never both hold, and both are false for a negative menuSlot.
            return menuSlot >= 0 && WeaponModActionPayload.weaponSlot(menuSlot);
        }

        boolean inPocket() {
            return menuSlot >= 0 && !WeaponModActionPayload.weaponSlot(menuSlot);
        }

        String moveKey() {
            // put_down also covers a weapon that sits in no menu slot, since moveKey is only shown
            // when editable() is false.
            return inPocket() ? "screen.b7_survival.weapon_mods.in_pocket" : "screen.b7_survival.weapon_mods.put_down";
        }
    }
}
