/*
 * Builds and draws a column of status rows beside the HUD panel from two sources: the player's
 * visible mob effects and the synced survival statuses in ClientSurvivalState. draw merges them,
 * lets a live mob effect replace the synced timed entry with the same id, and uses rowsFitting to
 * choose between above and below the panel. It then passes each row to row or timedRow. The
 * TimedEffect enum maps status ids to colors, labels and icons. newFrame resets shownLastFrame and
 * draw sets it, so newFrame must run each frame before draw.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.data.ActiveStatus;
import com.ixnovik.survival.data.TimedBonusStatus;

import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.client.ProtectionIcons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import de.calsator.neofab.neoforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * Effect rows drawn next to DTC's HUD panel.
 *
 * Rows go above the panel when they all fit there or when there is at least as
 * much room above as below; otherwise they go below. Harmful effects come first,
 * then synced illnesses and timed bonuses, then the remaining effects. Rows that
 * do not fit collapse into a final "+N" row.
 */
final class DtcEffectStrip {
    /**
     * Row height in strip units; together with ROW_GAP one row step is 12.
     */
    static final int ROW_H = 11;
    static final int ROW_GAP = 1;
    /**
     * Gap between the panel edge and the nearest row; rowsFitting also counts it once.
     */
    static final int ABOVE_PANEL = 3;
    /**
     * Inset of icon and text from the row edges, and the screen margin that draw keeps free.
     */
    static final int MARGIN = 4;

    private static final int TILE = 0xE3121110;
    private static final int GOOD = 0xFF8DA870;
    private static final int BAD = 0xFFBA5442;
    private static final int AMBIENT = 0xFF968E7E;
    private static final int TEXT = 0xFFE8E2D6;
    private static final int TIME = 0xFFA49E93;
    /**
     * Written by draw and read through shownLastFrame(); volatile makes each write visible to
     * readers on other threads.
     */
    private static volatile boolean shownLastFrame;

    private static final Identifier INFEKTION =
        Identifier.fromNamespaceAndPath("b7_core", "infection");

    private DtcEffectStrip() {}

    /** Whether the strip drawn in the last frame contained mob-effect rows. */
    static boolean shownLastFrame() { return shownLastFrame; }

    /** Clears the flag at the start of each client frame. */
    static void newFrame() { shownLastFrame = false; }

    /**
     * Counts the rows that fit in a height: the first row needs ABOVE_PANEL plus ROW_H, and each
     * further row needs ROW_H plus ROW_GAP. With 50 units, (50 - 3 + 1) / 12 = 4, and 4 rows fill
     * exactly 3 + 4·11 + 3·1 = 50. Anything under 14 gives 0.
     */
    static int rowsFitting(float availableHeight) {
        if (availableHeight < ABOVE_PANEL + ROW_H) return 0;
        return (int)((availableHeight - ABOVE_PANEL + ROW_GAP) / (ROW_H + ROW_GAP));
    }

    /** Row placement: above the panel or below it, with a fixed gap. */
    static int rowY(int index, int panelHeight, boolean above) {
        // Above the panel, row 0 spans -14 to -3 and each further row moves up by 12; below it,
        // row 0 starts at panelHeight + 3. Both are offsets from the panel's top.
        return above ? -ABOVE_PANEL - ROW_H - index * (ROW_H + ROW_GAP)
                     : panelHeight + ABOVE_PANEL + index * (ROW_H + ROW_GAP);
    }

    /** True only for the core infection, whose amplifier is a percentage, not potency. */
    static boolean infektion(MobEffectInstance instance) {
        return INFEKTION.equals(BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value()));
    }

    /** Percentage text, with a falling arrow for ambient instances. */
    static String prozent(int amplifier, boolean ambient) {
        // An amplifier of 0 or less reads "<1 %"; values over 100 are capped, so 150 shows "100
        // %".
        String dose = amplifier <= 0 ? "<1 %" : Math.min(100, amplifier) + " %";
        return (ambient ? "↓ " : "") + dose;
    }

    /** Infinite durations show a marker instead of a time. */
    static String time(int ticks, boolean infinite) {
        // Ticks are floored to whole seconds at 20 per second, so 39 ticks show 0:01; negative
        // ticks show 0:00.
        return infinite ? "**" : time(Math.max(0, ticks) / 20L);
    }

    /**
     * Under an hour gives minutes:seconds, so 125 s shows as 2:05. From an hour on it gives hours
     * and minutes and drops the seconds, so 3725 s shows as 1h02. Locale.ROOT keeps the digits
     * ASCII.
     */
    private static String time(long seconds) {
        return seconds >= 3600
            ? seconds / 3600 + "h" + String.format(Locale.ROOT, "%02d",
                (seconds / 60) % 60)
            : seconds / 60 + ":"
                + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    /**
     * Draws nothing unless a player exists and at least one row would show. panelTop and
     * screenHeight are in screen pixels, while panelHeight and the rows are in strip units, which
     * is why the free space is divided by scale.
     */
    static void draw(GuiGraphicsExtractor g, Minecraft mc, int w, int panelHeight,
            int panelTop, float scale, int screenHeight) {
        if (mc.player == null) return;

        ArrayList<MobEffectInstance> effects = new ArrayList<>();
        ClientSurvivalState.View state = ClientSurvivalState.view();
        // Starts from the synced timed statuses; the loop below removes any that also exist as a
        // real mob effect, so one condition never gets two rows.
        Map<TimedEffect, Integer> remaining = activeTimedEffects(
            state == null ? List.<ActiveStatus>of() : state.statuses());
        for (MobEffectInstance effect : mc.player.getActiveEffects()) {
            // Effects hidden by their own flag or by a client extension are left out of both the
            // rows and the total.
            if (!effect.showIcon()) continue;
            if (!IClientMobEffectExtensions.of(effect).isVisibleInGui(effect)) continue;
            effects.add(effect);
            TimedEffect authoritative = TimedEffect.BY_ID.get(
                BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()));
            if (authoritative != null) remaining.remove(authoritative);
        }
        int total = effects.size() + remaining.size();
        if (total == 0) return;

        // false sorts before true, so harmful effects come first. Within each group infinite
        // effects lead, then longer durations, which are negated so the larger one sorts first.
        effects.sort(Comparator
            .comparing((MobEffectInstance e) -> e.getEffect().value().isBeneficial())
            .thenComparingInt(e -> e.isInfiniteDuration() ? Integer.MIN_VALUE : -e.getDuration()));
        // A non-positive scale is treated as 1 so the divisions below never divide by zero.
        float safeScale = scale > 0 ? scale : 1f;
        int aboveAvailable = rowsFitting((panelTop - MARGIN) / safeScale);
        int belowAvailable = rowsFitting(
            (screenHeight - MARGIN - (panelTop + panelHeight * safeScale)) / safeScale);
        // Above wins when every row fits there or on a tie: 3 rows free above and 3 below with 5
        // rows to show picks above.
        boolean above = aboveAvailable >= total || aboveAvailable >= belowAvailable;
        int maxRows = above ? aboveAvailable : belowAvailable;
        if (maxRows == 0) return;
        // On overflow the last row is kept for the "+N" summary: 7 rows with room for 4 draws 3
        // and then "+4". With room for only 1 row, only the summary shows.
        int useful = total <= maxRows ? total : maxRows - 1;
        int drawn = 0;
        int negativeIndex = 0;
        // The sort placed every harmful effect at the front of the list, so this loop stops at the
        // first beneficial one.
        while (drawn < useful && negativeIndex < effects.size()
                && !effects.get(negativeIndex).getEffect().value().isBeneficial()) {
            row(g, mc.font, effects.get(negativeIndex++), w, rowY(drawn++, panelHeight, above));
        }
        for (Map.Entry<TimedEffect, Integer> timed : remaining.entrySet()) {
            if (drawn == useful) break;
            timedRow(g, mc.font, timed.getKey(), timed.getValue(), w,
                rowY(drawn++, panelHeight, above));
        }
        // The list entries left are beneficial effects. useful never exceeds total, so once all
        // timed rows are drawn this index stays within effects.
        int nextEffect = negativeIndex;
        while (drawn < useful) {
            row(g, mc.font, effects.get(nextEffect++), w, rowY(drawn++, panelHeight, above));
        }

        // The summary counts every row left out, timed rows included.
        if (drawn < total) {
            int my = rowY(drawn, panelHeight, above);
            g.fill(0, my, w, my + ROW_H, TILE);
            g.fill(0, my, 2, my + ROW_H, AMBIENT);
            g.text(mc.font, "+" + (total - drawn), MARGIN + 2, my + 2, TEXT, false);
        }
        // Only mob-effect rows set the flag; a strip made only of timed rows leaves it false.
        shownLastFrame = !effects.isEmpty();
    }

    /**
     * Illnesses and active timed bonuses from the synced statuses, keeping the
     * longest remaining time per effect. The EnumMap keeps their order fixed.
     */
    static Map<TimedEffect, Integer> activeTimedEffects(List<ActiveStatus> statuses) {
        Map<TimedEffect, Integer> active = new EnumMap<>(TimedEffect.class);
        for (ActiveStatus status : statuses) {
            TimedEffect timed = TimedEffect.BY_ID.get(status.id());
            // Unknown ids and expired entries are skipped. Timed bonuses also need an amplifier
            // above 0, while illnesses show at any amplifier. Duplicate ids keep the larger
            // remaining time.
            if (timed != null && status.remainingTicks() > 0
                    && (timed.illness || status.amplifier() > 0)) {
                active.merge(timed, status.remainingTicks(), Math::max);
            }
        }
        return active;
    }

    /**
     * Rounds up to whole seconds, so 1 tick shows 0:01 and only 0 or less shows 0:00. time(int,
     * boolean) floors instead.
     */
    static String timedDuration(int ticks) {
        return time((Math.max(0, ticks) + 19L) / 20L);
    }

    /**
     * Same layout as row, but it takes the color stripe, icon and translation key from the enum
     * entry and adds no potency suffix.
     */
    private static void timedRow(GuiGraphicsExtractor g, Font font, TimedEffect effect,
            int ticks, int w, int y) {
        g.fill(0, y, w, y + ROW_H, TILE);
        g.fill(0, y, 2, y + ROW_H, effect.color);
        effect.drawIcon(g, MARGIN, y + 1);

        String duration = timedDuration(ticks);
        int diameter = font.width(duration);
        g.text(font, duration, w - MARGIN - diameter, y + 2, TIME, false);
        MutableComponent name = Component.translatable(effect.translationKey);
        // Room left for the name: the row width minus the margin, the 12-unit icon column, the
        // time text and an 8-unit gap, never under 8. With w = 120 and time text 20 wide, that is
        // 76.
        int maxNameWidth = Math.max(8, w - MARGIN - 12 - diameter - 8);
        FormattedText displayName = font.width(name) > maxNameWidth
            ? font.substrByWidth(name, maxNameWidth) : name;
        g.text(font, Language.getInstance().getVisualOrder(displayName),
            MARGIN + 12, y + 2, TEXT, false);
    }

    /**
     * Infection always uses the harmful color and shows its amplifier as a percentage instead of a
     * time. Other ambient instances use AMBIENT, and the rest use GOOD or BAD.
     */
    private static void row(GuiGraphicsExtractor g, Font font, MobEffectInstance e, int w, int y) {
        MobEffect effect = e.getEffect().value();
        boolean infection = infektion(e);
        int color = infection ? BAD
            : e.isAmbient() ? AMBIENT : (effect.isBeneficial() ? GOOD : BAD);

        g.fill(0, y, w, y + ROW_H, TILE);
        g.fill(0, y, 2, y + ROW_H, color);
        float alpha = 1f;
        // In the last 200 ticks the icon blinks. At 100 ticks the base is min(1.0, 0.5) = 0.5, the
        // swing is (10 - 5) / 10 · 0.25 = 0.125 and cos(20π) = 1, so alpha is 0.625. The swing
        // grows as time runs out. Ambient and infinite effects never blink.
        if (!e.isAmbient() && !e.isInfiniteDuration() && e.endsWithin(200)) {
            int clocks = e.getDuration();
            float period = clocks / 10f / 5f * 0.5f;
            float amplitude = (10 - clocks / 20) / 10f * 0.25f;
            alpha = Mth.clamp(Mth.clamp(period, 0f, 0.5f)
                + Mth.cos(clocks * (float) Math.PI / 5f)
                * Mth.clamp(amplitude, 0f, 0.25f), 0f, 1f);
        }
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
            Hud.getMobEffectSprite(e.getEffect()), MARGIN, y + 1, 9, 9, alpha);

        String time = infection ? prozent(e.getAmplifier(), e.isAmbient())
            : time(e.getDuration(), e.isInfiniteDuration());
        int timeW = font.width(time);
        g.text(font, time, w - MARGIN - timeW, y + 2, TIME, false);

        MutableComponent name = effect.getDisplayName().copy();
        // The potency suffix appears only for amplifier 1 and up and is capped at key 5; infection
        // skips it because its amplifier is a percentage.
        if (e.getAmplifier() > 0 && !infection) {
            name.append(" ").append(Component.translatable(
                "potion.potency." + Math.min(e.getAmplifier(), 5)));
        }
        int maxNameWidth = Math.max(8, w - MARGIN - 12 - timeW - 8);
        FormattedText displayName = font.width(name) > maxNameWidth
            ? font.substrByWidth(name, maxNameWidth) : name;
        g.text(font, Language.getInstance().getVisualOrder(displayName),
            MARGIN + 12, y + 2, TEXT, false);
    }

    enum TimedEffect {
        FOODBORNE_ILLNESS("foodborne_illness"),
        WATERBORNE_ILLNESS("waterborne_illness"),
        STAMINA_CAPACITY(TimedBonusStatus.STAMINA_CAPACITY, 0xFFEAD36C, null),
        STAMINA_REGENERATION(TimedBonusStatus.STAMINA_REGENERATION, 0xFFA8D779, null),
        HEAT_PROTECTION(TimedBonusStatus.HEAT_PROTECTION, 0xFFECA668, ProtectionType.HEAT_PROTECTION),
        COLD_PROTECTION(TimedBonusStatus.COLD_PROTECTION, 0xFF83C4E5, ProtectionType.COLD_PROTECTION),
        BODY_WARMING(TimedBonusStatus.BODY_WARMING, 0xFFFF9C6C, null),
        BODY_COOLING(TimedBonusStatus.BODY_COOLING, 0xFF8ED5EE, null);

        /**
         * Filled from every constant in the static block; a lookup by status id or mob-effect id
         * returns null for any id outside the enum.
         */
        private static final Map<Identifier, TimedEffect> BY_ID = new HashMap<>();
        private static final String[] FOODBORNE_GLYPH = {
            ".........", "...###...", "..#...#..", ".#.#.#.#.",
            ".#..#..#.", ".#.#.#.#.", "..#...#..", "...###...", "........."
        };
        private static final String[] WATERBORNE_GLYPH = {
            "....#....", "...#.#...", "..#...#..", ".#.#.#.#.",
            ".#..#..#.", ".#.#.#.#.", "..#...#..", "...###...", "........."
        };
        private static final String[] WARMING_GLYPH = {
            "......#..", "...#..#..", "...#..#..", "...##....",
            ".#.###.#.", ".#######.", ".###.###.", "..#####..", "...###..."
        };
        private static final String[] COOLING_GLYPH = {
            "....#....", ".#..#..#.", "..#.#.#..", "...###...",
            "#########", "...###...", "..#.#.#..", ".#..#..#.", "....#...."
        };

        private final Identifier id;
        private final int color;
        private final Identifier protectionTexture;
        private final String translationKey;
        /**
         * Illnesses show whenever they are present; other entries show only with a positive
         * amplifier, as activeTimedEffects checks.
         */
        private final boolean illness;

        static {
            for (TimedEffect effect : values()) BY_ID.put(effect.id, effect);
        }

        /**
         * Illness constants build both their id and their translation key from the given path, and
         * always use BAD.
         */
        TimedEffect(String illnessPath) {
            this(Identifier.fromNamespaceAndPath("b7_survival", illnessPath),
                BAD, null, "hud.b7_survival.illness." + illnessPath, true);
        }

        /**
         * The id path must start with "timed_", because those six characters are dropped to build
         * the translation key.
         */
        TimedEffect(Identifier id, int color, ProtectionType protection) {
            this(id, color, protection,
                "hud.b7_survival.timed." + id.getPath()
                    .substring("timed_".length()), false);
        }

        TimedEffect(Identifier id, int color, ProtectionType protection,
                String translationKey, boolean illness) {
            this.id = id;
            this.color = color;
            // Resolved once here; only HEAT_PROTECTION and COLD_PROTECTION pass a protection type.
            this.protectionTexture = protection == null ? null : ProtectionIcons.texture(protection);
            this.translationKey = translationKey;
            this.illness = illness;
        }

        /**
         * A protection texture, when present, is drawn from its full 32 by 32 size into a 9 by 9
         * box. Otherwise a glyph is painted one pixel per '#' in the entry's color. Stamina
         * bonuses fall back to the DtcSurvivalHud stamina glyph, and STAMINA_CAPACITY adds a small
         * plus in its lower right.
         */
        private void drawIcon(GuiGraphicsExtractor g, int left, int top) {
            if (protectionTexture != null) {
                g.blit(RenderPipelines.GUI_TEXTURED, protectionTexture,
                    left, top, 0, 0, 9, 9, 32, 32, 32, 32, 0xFFFFFFFF);
                return;
            }
            String[] rows = switch (this) {
                case FOODBORNE_ILLNESS -> FOODBORNE_GLYPH;
                case WATERBORNE_ILLNESS -> WATERBORNE_GLYPH;
                case BODY_WARMING -> WARMING_GLYPH;
                case BODY_COOLING -> COOLING_GLYPH;
                default -> DtcSurvivalHud.VitalGlyph.STAMINA.rows;
            };
            for (int y = 0; y < rows.length; ++y) {
                for (int x = 0; x < rows[y].length(); ++x) {
                    if (rows[y].charAt(x) == '#') {
                        g.fill(left + x, top + y, left + x + 1, top + y + 1, color);
                    }
                }
            }
            if (this == STAMINA_CAPACITY) {
                g.fill(left + 6, top + 6, left + 9, top + 7, color);
                g.fill(left + 7, top + 5, left + 8, top + 8, color);
            }
        }
    }
}
