/*
 * Lays out the combined tracker's cards as rows of text, without any rendering. layout wraps a
 * card's heading and sections through wrap, asking rowWidth for the width of each row so that rows
 * beside the icon are narrower, and then sizes the card. wrap breaks greedily between words, then
 * at a real hyphen, at a syllable or at a bare character, and last of all keeps a trailing counter
 * together with its word. column takes the finished cards and either stacks them all, or, when
 * they overflow the room, turns them into pages that rotate over time, splitting any card that
 * alone is taller than the room.
 */
package com.ixnovik.survival.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

/** Pure row model for the combined tracker; text widths come from a measuring function, not a {@code Font}. */
final class TrackerCardLayout {
    /**
     * Height of one text row in pixels; inside a section, row n sits at the section top plus n *
     * ROW.
     */
    static final int ROW = 10;
    /** Left margin of the heading text. */
    static final int TEXT_LEFT = 8;
    /** The right text margin of a full-width row. */
    static final int FULL_ROW_INSET = 13;
    /** A row next to the icon reserves the disc plus its gap and the card margin. */
    static final int ICON_ROW_INSET = TEXT_LEFT + 18 + 5;
    /** Rows starting above this sit next to the icon. */
    static final int ICON_BOTTOM = 18;
    /** The card's top padding above the heading, which starts at {@code y + 3}. */
    static final int HEADING_TOP = 3;
    /**
     * Gap between stacked cards. It also caps how far the lift moves a lone last row, and it is
     * added to every page's height when paging.
     */
    static final int STACK_GAP = 4;
    /**
     * How long each page stays shown before column moves on to the next one.
     */
    static final long PAGE_MILLIS = 5_000L;
    static final int DOTS_HEIGHT = 4;

    /**
     * Letters that count as vowels in the syllable test; they are compared after lower-casing.
     */
    private static final String VOWELS = "aeiouyäöü";

    private TrackerCardLayout() {}

    /** A section is one input line of the card; section 0 is the heading. */
    record Row(int section, String text, int dy) {}

    /**
     * A wrapped card: its rows with offsets from the card top, the bottom of the heading rows, the
     * final height, and whether the icon is actually drawn.
     */
    record Card(List<Row> rows, int headerBottom, int height, boolean icon) {}

    /**
     * One card draw: the index of its card, its position and height, its rows and, while paging,
     * the shown page and the page count.
     */
    record Placed(
            int card,
            int y,
            int height,
            int headerBottom,
            boolean icon,
            List<Row> rows,
            int page,
            int pages) {}

    /**
     * Wraps the heading and sections of one card into rows. With {@code lift}, a last section of
     * exactly one row is moved down by up to {@link #STACK_GAP} pixels into the spare height.
     */
    static Card layout(
            List<String> lines,
            int width,
            boolean icon,
            int emptyHeight,
            boolean lift,
            ToIntFunction<String> measure) {
        // Section 0 is the heading, so an empty list has nothing to head the card.
        if (lines.isEmpty()) throw new IllegalArgumentException("a card needs a heading");
        // The icon is kept only when the heading fits beside it. At width 100 that leaves 100 - 31
        // = 69 pixels, so a heading that measures 70 drops the icon and every row gets the
        // full-width inset.
        boolean withIcon = icon && measure.applyAsInt(lines.getFirst()) <= width - ICON_ROW_INSET;
        List<Row> rows = new ArrayList<>();
        int y = HEADING_TOP;
        int headerBottom = y;
        int lastTop = y;
        int lastCount = 0;
        for (int section = 0; section < lines.size(); section++) {
            int top = y;
            int fromY = top;
            // Each row's width depends on its own top. For a card of width 100 with the icon, a
            // section starting at 14 gets 69 pixels on its first row (top 14 < 18) and 87 pixels
            // on its second row (top 24).
            List<String> wrapped = wrap(
                    lines.get(section),
                    line -> rowWidth(width, withIcon, fromY + line * ROW),
                    measure);
            for (int line = 0; line < wrapped.size(); line++) {
                rows.add(new Row(section, wrapped.get(line), top + line * ROW));
            }
            lastTop = top;
            lastCount = wrapped.size();
            // The next section starts one pixel below this one's last row; the heading's bottom is
            // taken before that pixel is added.
            y = top + wrapped.size() * ROW;
            if (section == 0) headerBottom = y;
            y += 1;
        }
        // The card is never shorter than emptyHeight.
        int naturalHeight = lastTop + lastCount * ROW + 1;
        int height = Math.max(emptyHeight, naturalHeight);
        // The lift centres a lone last row in the spare height, capped at STACK_GAP. A one-row
        // heading and a one-row section give 3 + 10 + 1 + 10 + 1 = 25, so with emptyHeight 30 the
        // row moves down min(4, 5 / 2) = 2 pixels. A card made of only the heading is never
        // lifted.
        int shift = lift && lastCount == 1 && lines.size() > 1 ? Math.min(STACK_GAP, (height - naturalHeight) / 2) : 0;
        if (shift > 0) {
            int lastSection = lines.size() - 1;
            rows.replaceAll(row -> row.section() == lastSection
                    ? new Row(row.section(), row.text(), row.dy() + shift)
                    : row);
        }
        // The caller must draw the icon by withIcon, not by the requested flag.
        return new Card(List.copyOf(rows), headerBottom, height, withIcon);
    }

    /**
     * Clamped to at least 1, so a very narrow card still gets a positive width for every row.
     */
    static int rowWidth(int width, boolean icon, int rowTop) {
        return Math.max(1, width - (icon && rowTop < ICON_BOTTOM ? ICON_ROW_INSET : FULL_ROW_INSET));
    }

    /**
     * Greedy wrap to the width some row gets. Prose breaks word-wise and a single word longer than
     * the row is hyphenated, to the width of the row it sits on, so a break is decided exactly like
     * a break between two words; a single character always fits, which keeps this total.
     */
    static List<String> wrap(String text, IntUnaryOperator rowWidth, ToIntFunction<String> measure) {
        List<String> rows = new ArrayList<>();
        // Runs of spaces collapse into a single break, and outer spaces are dropped. The deque
        // lets a word, or the rest of a cut word, go back to the front.
        ArrayDeque<String> words = new ArrayDeque<>(Arrays.asList(text.strip().split(" +")));
        String current = "";
        while (!words.isEmpty()) {
            String word = words.pollFirst();
            // The index of the row being filled equals the number of finished rows, so a row below
            // the icon can hold more.
            int width = Math.max(1, rowWidth.applyAsInt(rows.size()));
            String joined = current.isEmpty() ? word : current + " " + word;
            if (measure.applyAsInt(joined) <= width) {
                current = joined;
                continue;
            }
            if (!current.isEmpty()) {
                rows.add(current);
                current = "";
                // The word is retried unchanged on the fresh row, which may be wider; only a word
                // that fails on an empty row gets cut.
                words.addFirst(word);
                continue;
            }
            // A break already in the word is real and sits at a safe boundary: take the longest
            // head that still fits, so "ausgewählte-n" breaks as "ausgewählte-" + "n".
            int cut = ownHyphenCut(word, width, measure);
            if (cut > 0) {
                rows.add(word.substring(0, cut));
            } else {
                cut = hyphenatedCut(word, width, measure);
                if (cut > 0) {
                    rows.add(word.substring(0, cut) + "-");
                } else {
                    // Nothing but the char-wise break fits what is left of the row.
                    cut = bareCut(word, width, measure);
                    rows.add(word.substring(0, cut));
                }
            }
            // Every cut takes at least one character, so each pass consumes text and the loop
            // ends. The remainder is wrapped as if it were the next word.
            words.addFirst(word.substring(cut));
        }
        // This also guarantees at least one row for blank text, so every section occupies a row
        // height.
        if (!current.isEmpty() || rows.isEmpty()) rows.add(current);
        keepCountWithItsWord(rows, rowWidth, measure);
        return rows;
    }

    /**
     * Moves the last word of the row before a trailing "n/m" counter row onto that row, so the
     * counter never stands alone. Only when the merged row fits and the row before is not part of
     * a hyphenated word.
     */
    private static void keepCountWithItsWord(List<String> rows, IntUnaryOperator rowWidth, ToIntFunction<String> measure) {
        int count = rows.size() - 1;
        // Only a last row that looks like a counter such as 3/5 qualifies, and a single row has
        // nothing to pull from.
        if (count < 1 || !rows.get(count).matches("\\d+/\\d+")) return;
        String previous = rows.get(count - 1);
        int space = previous.lastIndexOf(' ');
        if (space <= 0 || previous.endsWith("-")) return;
        // If the previous row holds just two words and the row above it ends in a hyphen, its
        // first word is the tail of a broken word. Moving the second word would leave that tail
        // alone on its row.
        if (previous.lastIndexOf(' ', space - 1) < 0 && count >= 2 && rows.get(count - 2).endsWith("-")) return;
        String merged = previous.substring(space + 1) + " " + rows.get(count);
        // The merged row is checked against the width at the counter row's own position. For
        // example, "Fill the bottles" over "3/5" becomes "Fill the" over "bottles 3/5" when
        // "bottles 3/5" fits.
        if (measure.applyAsInt(merged) > Math.max(1, rowWidth.applyAsInt(count))) return;
        rows.set(count - 1, previous.substring(0, space));
        rows.set(count, merged);
    }

    /** The longest intact head of {@code word} ending in a real hyphen that fits the row. */
    private static int ownHyphenCut(String word, int width, ToIntFunction<String> measure) {
        // The search runs from the longest head down, so the first hit is the longest, and it
        // always leaves at least one character behind.
        for (int cut = word.length() - 1; cut >= 1; cut--) {
            if (word.charAt(cut - 1) == '-' && measure.applyAsInt(word.substring(0, cut)) <= width) return cut;
        }
        return 0;
    }

    /** The cut for a word too long for one row: the longest affordable break starting a syllable. */
    private static int hyphenatedCut(String word, int width, ToIntFunction<String> measure) {
        int fallback = 0;
        // Cuts range from 2 to length - 2, keeping at least two characters on each side. The width
        // check includes the hyphen that will be appended.
        for (int cut = word.length() - 2; cut >= 2; cut--) {
            if (splitsSurrogate(word, cut)) continue;
            if (measure.applyAsInt(word.substring(0, cut) + "-") > width) continue;
            if (syllableStart(word, cut)) return cut;
            // The longest fitting cut that is not a syllable start is held as a fallback, so any
            // fitting syllable break wins over it, even a shorter one.
            if (fallback == 0) fallback = cut;
        }
        return fallback;
    }

    /**
     * Does {@code cut} begin a syllable of {@code word}? A cut after a letter and before a
     * consonant followed by a vowel does; "sch", "ch" and "ck" stay together.
     */
    static boolean syllableStart(String word, int cut) {
        // The check also needs two characters from the cut onward, so that a consonant can be
        // followed by a vowel.
        if (cut < 1 || cut + 1 >= word.length()) return false; // too short to break anywhere sane
        char before = lower(word, cut - 1);
        if (!Character.isLetter(before)) return false; // do not break inside a digit run or after a dot
        // For example, "waschen" is cut as "wa-schen". A cut between s and ch is rejected by the
        // next test, because the character before it is 's'.
        if (word.regionMatches(true, cut, "sch", 0, 3)) return vowelAt(word, cut + 3);
        if (word.regionMatches(true, cut, "ch", 0, 2)) return before != 's' && vowelAt(word, cut + 2);
        // For example, "Brücke" at cut 3 gives "Brü-cke", since ck is followed by e.
        if (word.regionMatches(true, cut, "ck", 0, 2)) return vowelAt(word, cut + 2);
        char at = lower(word, cut);
        // The general rule needs a consonant letter at the cut and a vowel after it; "Wasser" at
        // cut 3 gives "Was-ser".
        if (!Character.isLetter(at) || vowel(at) || !vowelAt(word, cut + 1)) return false;
        // A 'c' is never cut off from a following 'h' or 'k'.
        return before != 'c' || (at != 'h' && at != 'k');
    }

    private static char lower(String word, int index) {
        return Character.toLowerCase(word.charAt(index));
    }

    private static boolean vowel(char c) {
        return VOWELS.indexOf(c) >= 0;
    }

    private static boolean vowelAt(String word, int index) {
        return index < word.length() && vowel(lower(word, index));
    }

    /** Last resort for a word too long for its row that offers no hyphenated cut. */
    private static int bareCut(String word, int width, ToIntFunction<String> measure) {
        // This takes the longest fitting head without a hyphen and never splits a surrogate pair.
        for (int cut = word.length() - 1; cut >= 1; cut--) {
            if (!splitsSurrogate(word, cut) && measure.applyAsInt(word.substring(0, cut)) <= width) return cut;
        }
        // When not even one character fits, the first character is forced onto the row anyway, or
        // two characters if they form a surrogate pair. This is what keeps wrap from looping.
        return Character.isHighSurrogate(word.charAt(0)) && word.length() > 1 ? 2 : 1;
    }

    private static boolean splitsSurrogate(String word, int cut) {
        // A cut right after a high surrogate would separate it from its low surrogate.
        return Character.isHighSurrogate(word.charAt(cut - 1));
    }

    /**
     * Places the cards top-down from {@code top}: whole cards while they fit the room, otherwise
     * one page per card, cycled over time and shown at {@code top}. A card taller than the room
     * is cut at line boundaries and its pieces are cycled one by one.
     */
    static List<Placed> column(List<Card> cards, int top, int bottom, long millis) {
        // Returning early here also keeps the page modulo below from dividing by zero, since every
        // card yields at least one page.
        if (cards.isEmpty()) return List.of();
        int height = bottom - top;
        // Stacked height: every card plus one gap between each pair of neighbours.
        int total = (cards.size() - 1) * STACK_GAP;
        for (Card card : cards) total += card.height();
        List<Placed> out = new ArrayList<>();
        if (total <= height) {
            int y = top;
            for (int index = 0; index < cards.size(); index++) {
                Card card = cards.get(index);
                out.add(new Placed(index, y, card.height(), card.headerBottom(), card.icon(), card.rows(), 0, 1));
                y += card.height() + STACK_GAP;
            }
            return List.copyOf(out);
        }
        List<Placed> pages = new ArrayList<>();
        for (int index = 0; index < cards.size(); index++) {
            Card card = cards.get(index);
            // A card that fits together with its trailing gap becomes one page. The page fields
            // stay 0 here and are filled in only for the page that is shown.
            if (card.height() + STACK_GAP <= height) {
                pages.add(new Placed(
                        index, top, card.height() + STACK_GAP, card.headerBottom(), card.icon(), card.rows(), 0, 0));
            } else {
                pages.addAll(split(index, card, top, height));
            }
        }
        // The page advances every PAGE_MILLIS. With 3 pages, 12_000 ms gives 12_000 / 5_000 = 2,
        // so page 2, and 16_000 ms gives 3 mod 3, so page 0. floorDiv and floorMod keep negative
        // times in range.
        int page = (int) Math.floorMod(Math.floorDiv(millis, PAGE_MILLIS), (long) pages.size());
        Placed shown = pages.get(page);
        return List.of(new Placed(
                shown.card(),
                shown.y(),
                shown.height(),
                shown.headerBottom(),
                shown.icon(),
                shown.rows(),
                page,
                pages.size()));
    }

    /**
     * Cuts one tall card at line boundaries: every page repeats the heading rows and restarts the
     * body right below the heading. Each page takes at least one body row.
     */
    private static List<Placed> split(int card, Card whole, int top, int height) {
        // Heading rows keep their offsets on every page. Body rows are placed afresh, so any lift
        // shift on them is dropped.
        List<Row> header = whole.rows().stream().filter(row -> row.section() == 0).toList();
        List<Row> body = whole.rows().stream().filter(row -> row.section() > 0).toList();
        List<Placed> out = new ArrayList<>();
        for (int start = 0; start < body.size(); ) {
            List<Row> rows = new ArrayList<>(header);
            int y = whole.headerBottom() + 1;
            // Later pages hold rows wrapped below the icon, so they start no higher than its bottom.
            if (start > 0 && whole.icon()) y = Math.max(y, ICON_BOTTOM);
            int section = body.get(start).section();
            boolean fits = true;
            while (start < body.size()) {
                Row row = body.get(start);
                // A change of section inserts the same one-pixel gap that layout puts between
                // sections.
                int dy = y + (row.section() != section ? 1 : 0);
                // The first row of a page is always taken, even if it overflows, so every page
                // makes progress. With headerBottom 13 and a room of 40, rows at 14 and 24 fit (24
                // + 10 + 1 + 4 = 39); a row at 34 would need 49, so it starts the next page, and
                // this page is 34 + 1 + 4 = 39 tall.
                if (!fits && dy + ROW + 1 + STACK_GAP > height) break;
                rows.add(new Row(row.section(), row.text(), dy));
                y = dy + ROW;
                section = row.section();
                fits = false;
                start++;
            }
            out.add(new Placed(card, top, y + 1 + STACK_GAP, whole.headerBottom(), whole.icon(), List.copyOf(rows), 0, 0));
        }
        if (out.isEmpty()) {
            // A card without body rows still shows its heading.
            out.add(new Placed(
                    card,
                    top,
                    whole.headerBottom() + 1 + STACK_GAP,
                    whole.headerBottom(),
                    whole.icon(),
                    header,
                    0,
                    0));
        }
        return out;
    }
}
