/*
 * Hooks three client handlers onto two event buses: a decoration pass that paints a small badge on
 * any stack holding weapon mods, an attack-key listener that blocks swings while the main-hand
 * item is broken, and a tooltip listener. The tooltip handler first flags broken tools. It then
 * takes exactly one branch: mod part, dye, or weapon with a mod profile. install must be called
 * with the mod bus first and the game bus second. All other members are static and keep no state
 * between calls.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.weaponmod.ToolBreakage;
import com.ixnovik.survival.weaponmod.WeaponDye;
import com.ixnovik.survival.weaponmod.WeaponModItems;
import com.ixnovik.survival.weaponmod.WeaponModKind;
import com.ixnovik.survival.weaponmod.WeaponModProfile;
import com.ixnovik.survival.weaponmod.WeaponModRules;
import com.ixnovik.survival.weaponmod.WeaponModsData;
import com.ixnovik.survival.weaponmod.WeaponTrait;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterItemDecorationsEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client-side presentation: readable part tooltips and a clear broken-tool block. */
public final class WeaponModClient {
    /**
     * Packed ARGB colours passed straight to graphics.fill: BADGE_RIM fills the badge background
     * and BADGE draws the glyph on top of it.
     */
    private static final int BADGE_RIM = 0xE010100E;
    private static final int BADGE = 0xFFE2DACA;

    private WeaponModClient() {}

    /**
     * Decoration registration goes on the mod bus, while input and tooltips go on the game bus.
     * The attack listener runs at HIGHEST priority so it can cancel the attack early. The tooltip
     * listener runs at LOW priority.
     */
    public static void install(IEventBus mod, IEventBus game) {
        Bruecke.addListener(mod, WeaponModClient::registerDecorations,
                RegisterItemDecorationsEvent.class);
        Bruecke.addListener(game, EventPriority.HIGHEST, WeaponModClient::attackInput,
                InputEvent.InteractionKeyMappingTriggered.class);
        Bruecke.addListener(game, EventPriority.LOW, WeaponModClient::tooltip, ItemTooltipEvent.class);
    }

    private static void registerDecorations(RegisterItemDecorationsEvent event) {
        // Every registered item gets the decorator, because mods live in a per-stack data
        // component; drawModBadge does the per-stack filtering.
        for (Item item : BuiltInRegistries.ITEM) {
            event.register(item, WeaponModClient::drawModBadge);
        }
    }

    /** Small badge drawn on items that carry weapon mods. */
    static boolean drawModBadge(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y) {
        WeaponModsData data = stack.get(WeaponModItems.WEAPON_MODS.get());
        if (data == null || data.mods().isEmpty()) {
            return false;
        }
        // The rim spans baseX-1 to baseX+7 and baseY to baseY+7. The six glyph rows inside it,
        // from baseY+1 to baseY+6, are 2, 4, 2+2 (with a gap), 4 and 2 pixels wide, forming a
        // hollow diamond.
        int baseX = x + 9;
        int baseY = y + 3;
        graphics.fill(baseX - 1, baseY, baseX + 7, baseY + 7, BADGE_RIM);
        graphics.fill(baseX + 2, baseY + 1, baseX + 4, baseY + 2, BADGE);
        graphics.fill(baseX + 1, baseY + 2, baseX + 5, baseY + 3, BADGE);
        graphics.fill(baseX, baseY + 3, baseX + 2, baseY + 4, BADGE);
        graphics.fill(baseX + 4, baseY + 3, baseX + 6, baseY + 4, BADGE);
        graphics.fill(baseX + 1, baseY + 4, baseX + 5, baseY + 5, BADGE);
        graphics.fill(baseX + 2, baseY + 5, baseX + 4, baseY + 6, BADGE);
        return false;
    }

    private static void attackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Only the main-hand item is checked. Cancelling the event and clearing the swing suppress
        // both the attack and the arm animation, and the overlay message tells the player why.
        if (minecraft.player != null && ToolBreakage.broken(minecraft.player.getMainHandItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            minecraft.player.sendOverlayMessage(
                    Component.translatable("message.b7_survival.tool_broken.use"));
        }
    }

    private static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> lines = event.getToolTip();
        if (ToolBreakage.broken(stack)) {
            // Math.min(1, size) inserts directly under the item name, or at index 0 when the list
            // is empty, so add never goes out of bounds. Category lines added later also insert at
            // index 1, so they land above this broken-tool line.
            lines.add(Math.min(1, lines.size()), Component.translatable("tooltip.b7_survival.tool_broken")
                    .withStyle(ChatFormatting.RED));
        }
        WeaponModKind kind = WeaponModRules.kindOf(stack);
        if (kind != null) {
            lines.add(Math.min(1, lines.size()),
                    Component.translatable("tooltip.b7_survival.weapon_mod.category")
                            .withStyle(ChatFormatting.GOLD));
            // A mod part item shows only its own stats; the return stops it from also being
            // handled as a dye or as a profiled weapon.
            partLines(kind, WeaponModRules.quality(stack), lines);
            return;
        }
        if (WeaponModRules.dyeOf(stack) != null) {
            lines.add(Math.min(1, lines.size()),
                    Component.translatable("tooltip.b7_survival.weapon_dye.category")
                            .withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("tooltip.b7_survival.weapon_dye")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        WeaponModProfile profile = WeaponModProfile.resolve(stack).orElse(null);
        if (profile == null) {
            return;
        }
        WeaponModsData data = WeaponModRules.data(stack);
        // The number of mods the profile accepts as active and the profile's slot count are passed
        // to the slots line as two separate arguments.
        int active = WeaponModRules.active(profile, data).size();
        lines.add(Component.translatable("tooltip.b7_survival.weapon_mods.slots",
                        active, profile.slots())
                .withStyle(ChatFormatting.DARK_AQUA));
        for (WeaponModRules.Part part : WeaponModRules.parts(data)) {
            // Parts beyond the profile's slot count are shown dimmed.
            lines.add(Component.translatable("tooltip.b7_survival.weapon_mods.installed",
                            name(part.kind()), part.quality())
                    .withStyle(part.slot() < profile.slots()
                            ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        }
        // The dye id stored on the weapon is resolved; null means the weapon is unpainted or the
        // id is unknown, and then no paint line is added.
        WeaponDye dye = WeaponModRules.dyeOf(data.dye());
        if (dye != null) {
            lines.add(Component.translatable("tooltip.b7_survival.weapon_mods.painted",
                            Component.translatable("item.b7_survival." + dye.itemPath()))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** A weapon modification's own lines: quality, stats and the traits it fits. */
    static void partLines(WeaponModKind kind, int quality, List<Component> lines) {
        lines.add(Component.translatable("tooltip.b7_survival.weapon_mod.quality", quality)
                .withStyle(ChatFormatting.GOLD));
        for (WeaponModKind.Stat stat : kind.stats()) {
            // Each stat's raw value depends on quality, and format turns it into the display text
            // for that stat.
            double value = kind.value(stat, quality);
            lines.add(Component.translatable(
                            "tooltip.b7_survival.weapon_mod.stat." + stat.name().toLowerCase(Locale.ROOT),
                            format(stat, value))
                    .withStyle(ChatFormatting.BLUE));
        }
        StringBuilder attaches = new StringBuilder();
        for (WeaponTrait trait : kind.installable()) {
            // A separator is added only between entries; an empty installable list yields an empty
            // string in the fits line.
            if (attaches.length() > 0) {
                attaches.append(", ");
            }
            attaches.append(Component.translatable("tooltip.b7_survival.weapon_trait."
                    + trait.name().toLowerCase(Locale.ROOT)).getString());
        }
        lines.add(Component.translatable("tooltip.b7_survival.weapon_mod.fits", attaches.toString())
                .withStyle(ChatFormatting.GRAY));
    }

    static String format(WeaponModKind.Stat stat, double value) {
        // REGEN_BLOCK shows as a whole number. REGEN is scaled by 0.2 with two decimals, so 5
        // becomes "1.00". REPULSE shows an empty string. Every other stat is multiplied by 100 and
        // rounded, so 0.15 becomes "15".
        if (stat == WeaponModKind.Stat.REGEN_BLOCK) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        if (stat == WeaponModKind.Stat.REGEN) {
            return String.format(Locale.ROOT, "%.2f", value * 0.2);
        }
        if (stat == WeaponModKind.Stat.REPULSE) {
            return "";
        }
        return String.format(Locale.ROOT, "%.0f", value * 100.0);
    }

    /**
     * Builds the same item translation key pattern that the dye paint line uses.
     */
    static Component name(WeaponModKind kind) {
        return Component.translatable("item.b7_survival." + kind.itemPath());
    }
}
