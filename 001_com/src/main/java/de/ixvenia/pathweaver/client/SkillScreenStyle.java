/*
 * Presentation rules of the progression screen that do not draw: how a row is styled, how many
 * description rows fit, whether a rank shows as pips or as text, and which tone a notice gets.
 */
package de.ixvenia.pathweaver.client;

import java.util.ArrayList;
import java.util.List;

public final class SkillScreenStyle {
    /** Pips are 4-pixel squares 6 pixels apart; more than this many show as text. */
    static final int MAX_PIPS = 10;

    private SkillScreenStyle() {}

    public static RowState rowState(SkillTreeScreenModel.Block block) {
        return switch (block) {
            case NONE -> RowState.BUYABLE;
            case MAXIMUM_RANK -> RowState.MAXED;
            case PREREQUISITE_UNMET -> RowState.LOCKED;
            case NOT_ENOUGH_POINTS -> RowState.OPEN;
        };
    }

    /** The layout's description lines, but never more than fit above the notice line of this panel height. */
    public static int descriptionRows(int panelHeight, int descriptionLines) {
        return Math.max(1, Math.min(descriptionLines, (panelHeight - 44 - 122) / 10));
    }

    /** Pips when they and a name of at least 60 pixels fit the width, else rank/max as text. */
    public static Indicator indicator(int width, int maxRank) {
        return maxRank > 0 && maxRank <= MAX_PIPS && width - pipsWidth(maxRank) >= 60 ? Indicator.PIPS : Indicator.TEXT;
    }

    public static int pipsWidth(int maxRank) {
        return maxRank <= 0 ? 0 : maxRank * 6 - 2;
    }

    public static boolean showsCategoryRank(int categoryWidth) {
        return categoryWidth >= 90;
    }

    /** Success reads good, waiting neutral, a row without block nothing, everything else bad. */
    public static Tone noticeTone(String key) {
        return switch (key) {
            case "none" -> Tone.HIDDEN;
            case "committed" -> Tone.GOOD;
            case "pending", "maximum_rank" -> Tone.NEUTRAL;
            default -> Tone.BAD;
        };
    }

    /** Splits at line breaks, trims each paragraph and drops empty ones. */
    public static List<String> paragraphs(String source) {
        List<String> paragraphs = new ArrayList<>();
        for (String paragraph : source.split("\\R")) {
            String trimmed = paragraph.strip();
            if (!trimmed.isEmpty()) paragraphs.add(trimmed);
        }
        return paragraphs;
    }

    public enum RowState { OPEN, BUYABLE, LOCKED, MAXED }

    public enum Tone { HIDDEN, NEUTRAL, GOOD, BAD }

    public enum Indicator { PIPS, TEXT }
}
