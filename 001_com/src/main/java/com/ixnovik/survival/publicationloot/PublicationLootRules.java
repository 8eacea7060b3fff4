/*
 * Decides how strongly a magazine or special book entry is boosted, as a fraction applied to the
 * entry's raw weight. Tags are filtered by an exact prefix and suffix. Each series then maps to
 * one or more skill ranks from a snapshot, and the highest relevant rank picks a multiplier
 * through regular, armor or strongest. Missing input or any value out of range falls back to BASE,
 * which leaves the weight unchanged.
 */
package com.ixnovik.survival.publicationloot;

import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.specialbook.SpecialBookSeries;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Set;

public final class PublicationLootRules {
  public record Weight(int numerator, int denominator) {
    public Weight {
      // Valid weights never shrink and reach at most 21 times: the denominator is 1 to 3 and the
      // numerator lies between the denominator and 21 times it.
      if (denominator < 1 || denominator > 3 || numerator < denominator || numerator > 21 * denominator)
        throw new IllegalArgumentException("publication selection weight");
    }
    /**
     * Multiplies in long and truncates. For example, raw 10 with 15/3 gives 150/3 = 50. Results
     * above Integer.MAX_VALUE keep the raw value.
     */
    public int apply(int raw) {
      if (raw <= 0) return raw;
      long scaled = (long) raw * numerator / denominator;
      return scaled > Integer.MAX_VALUE ? raw : (int) scaled;
    }
  }
  /**
   * The service compares results against this neutral 1/1 to decide whether to wrap at all.
   */
  static final Weight BASE = new Weight(1, 1);
  private static final Set<String> MAGAZINE_TAGS = Set.of("all", "firearms", "garden", "kitchen", "medical", "outdoor", "protection", "training", "workshop");
  private static final Set<String> BOOK_TAGS = Set.of("firearms", "outdoor", "training", "workshop");

  private PublicationLootRules() {}
  /**
   * Only the exact path after the magazines/ or special_books/ prefix is accepted, so
   * .../magazines/garden passes, while the special books set has no garden entry.
   */
  static boolean supportedTag(String location, boolean special) {
    String base = "b7_loot:loot/publications/" + (special ? "special_books/" : "magazines/");
    if (location == null || !location.startsWith(base)) return false;
    return (special ? BOOK_TAGS : MAGAZINE_TAGS).contains(location.substring(base.length()));
  }

  static Weight magazine(KnowledgeSeries series, CharacterSkillRanks.Snapshot snapshot, int points) {
    // Magazines get no boost once knowledge points reach 100, and negative points are rejected
    // too.
    if (series == null || snapshot == null || points < 0 || points >= 100) return BASE;
    return switch (series) {
      case KIMME_UND_KORN -> regular(snapshot.rank(CharacterSkillRanks.Role.COMPACT_FIRE), 5);
      case WEITSCHUSS -> regular(snapshot.rank(CharacterSkillRanks.Role.MEASURED_SHOT), 5);
      case STREUKREIS -> regular(snapshot.rank(CharacterSkillRanks.Role.CLOSE_FORCE), 5);
      case FEUERLINIE -> regular(Math.max(snapshot.rank(CharacterSkillRanks.Role.SUSTAINED_FIRE),
          snapshot.rank(CharacterSkillRanks.Role.COMPACT_FIRE)), 5);
      case SEHNENWERK -> regular(snapshot.rank(CharacterSkillRanks.Role.DRAW_CONTROL), 5);
      case NAHKAMPF_PRAXIS -> regular(meleeCraftingRank(snapshot), 5);
      case SCHUTZWERK -> armor(Math.max(snapshot.rank(CharacterSkillRanks.Role.LIGHT_GEAR_CARE),
          Math.max(snapshot.rank(CharacterSkillRanks.Role.MEDIUM_GEAR_CARE),
              snapshot.rank(CharacterSkillRanks.Role.HEAVY_GEAR_CARE))));
      // WERKBANK keeps the larger of the workshop boost and, below 10 points only, a three-level
      // lock boost. For example, workshop rank 1 gives 3/1 and lock rank 2 gives 7/1, so 7/1 wins.
      case WERKBANK -> strongest(regular(Math.max(snapshot.rank(CharacterSkillRanks.Role.TOOL_DRIVE),
          Math.max(snapshot.rank(CharacterSkillRanks.Role.CAREFUL_STRIPPING),
              snapshot.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD))), 5),
          points < 10 ? regular(snapshot.rank(CharacterSkillRanks.Role.LOCK_HANDLING), 3) : BASE);
      case BAUPRAXIS -> regular(Math.max(snapshot.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD),
          snapshot.rank(CharacterSkillRanks.Role.BLAST_HANDLING)), 5);
      case STROMKREIS -> regular(Math.max(snapshot.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD),
          Math.max(snapshot.rank(CharacterSkillRanks.Role.REMOTE_SUPPORT),
              snapshot.rank(CharacterSkillRanks.Role.SHOCK_HANDLING))), 5);
      case ANTRIEB -> regular(snapshot.rank(CharacterSkillRanks.Role.VEHICLE_SERVICE), 5);
      case VORRAT -> regular(snapshot.rank(CharacterSkillRanks.Role.MEAL_PREPARATION), 3);
      case BEET_UND_BODEN -> regular(snapshot.rank(CharacterSkillRanks.Role.CROP_PRACTICE), 5);
      case RETTUNGSPLAN -> regular(snapshot.rank(CharacterSkillRanks.Role.FIELD_MEDICINE), 5);
    };
  }

  private static int meleeCraftingRank(CharacterSkillRanks.Snapshot snapshot) {
    return Math.max(Math.max(Math.max(snapshot.rank(CharacterSkillRanks.Role.BARE_HANDS),
        snapshot.rank(CharacterSkillRanks.Role.LONG_REACH)),
            Math.max(snapshot.rank(CharacterSkillRanks.Role.FIRM_SWING),
                snapshot.rank(CharacterSkillRanks.Role.HEAVY_IMPACT))),
        snapshot.rank(CharacterSkillRanks.Role.CUTTING_WORK));
  }

  /**
   * Most series use one role. STROM_UND_STAHL takes the better of shock handling and remote
   * support, and BRANDWACHE has no role, so it always ends at BASE.
   */
  static Weight book(SpecialBookSeries series, CharacterSkillRanks.Snapshot snapshot, boolean learned) {
    if (series == null || snapshot == null) return BASE;
    CharacterSkillRanks.Role role = switch (series) {
      case LETZTE_RUNDE -> CharacterSkillRanks.Role.BARE_HANDS;
      case STOCK_UND_HALTUNG -> CharacterSkillRanks.Role.FIRM_SWING;
      case WUCHT_MIT_MASS -> CharacterSkillRanks.Role.HEAVY_IMPACT;
      case AUF_ABSTAND -> CharacterSkillRanks.Role.LONG_REACH;
      case BOGENMASS -> CharacterSkillRanks.Role.DRAW_CONTROL;
      case FAUSTFEUER -> CharacterSkillRanks.Role.COMPACT_FIRE;
      case FERNWIRKUNG -> CharacterSkillRanks.Role.MEASURED_SHOT;
      case HAUS_FUER_HAUS -> CharacterSkillRanks.Role.CLOSE_FORCE;
      case FEUERDISZIPLIN -> CharacterSkillRanks.Role.SUSTAINED_FIRE;
      case NACHTPFAD -> CharacterSkillRanks.Role.QUIET_PRESENCE;
      case ZWISCHEN_HAEUSERN -> CharacterSkillRanks.Role.UNSEEN_OPENING;
      case TIEFE_SOHLE -> CharacterSkillRanks.Role.TOOL_DRIVE;
      case BRANDWACHE -> null;
      case STILLER_BRUCH -> CharacterSkillRanks.Role.LOCK_HANDLING;
      case GLUECKSGRIFF -> CharacterSkillRanks.Role.SEARCH_METHOD;
      case SCHWERES_KALIBER -> CharacterSkillRanks.Role.COMPACT_FIRE;
      case STROM_UND_STAHL -> CharacterSkillRanks.Role.SHOCK_HANDLING;
      case ZWEITE_ERNTE -> CharacterSkillRanks.Role.CAREFUL_STRIPPING;
    };
    int rank = series == SpecialBookSeries.STROM_UND_STAHL
        ? Math.max(snapshot.rank(CharacterSkillRanks.Role.SHOCK_HANDLING),
            snapshot.rank(CharacterSkillRanks.Role.REMOTE_SUPPORT))
        : role == null ? 0 : snapshot.rank(role);
    if (rank == 0) return BASE;
    // A completed series gets a flat 2/1 whatever the rank. Otherwise lock-handling books scale
    // over three levels and the rest over five.
    return learned ? new Weight(2, 1)
        : regular(rank, role == CharacterSkillRanks.Role.LOCK_HANDLING ? 3 : 5);
  }

  /**
   * Five levels give multipliers 3, 5, 7, 9 and 11, and three levels give 3, 7 and 11, so the top
   * rank is 11x either way.
   */
  static Weight regular(int rank, int levels) {
    if (rank < 1 || rank > levels || (levels != 3 && levels != 5)) return BASE;
    return new Weight(levels == 3 ? 4 * rank - 1 : 2 * rank + 1, 1);
  }

  /**
   * Ranks 1 to 4 give 15/3, 31/3, 47/3 and 63/3, which is 5x up to 21x, the constructor's ceiling.
   */
  static Weight armor(int rank) { return rank < 1 || rank > 4 ? BASE : new Weight(15 + 16 * (rank - 1), 3); }
  /**
   * Compares the fractions by cross-multiplying in long, and a tie keeps the first.
   */
  static Weight strongest(Weight first, Weight second) {
    return (long) first.numerator * second.denominator
        >= (long) second.numerator * first.denominator ? first : second;
  }
}
