/*
 * Runs a skill-rank weight computation under a per-thread guard, so that a nested call on the same
 * thread marks the outer reading invalid and both fall back to BASE. The snapshot is read twice
 * and the two reads must be equal, and the caller's currency check must still hold after each
 * step. Any runtime exception also yields BASE.
 */
package com.ixnovik.survival.publicationloot;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/** Innere API-Lesungen bleiben geschlossen und verwerfen überlappende Anfragen desselben Threads. */
final class PublicationLootRead {
  private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();
  private PublicationLootRead() {}

  static PublicationLootRules.Weight weight(Supplier<CharacterSkillRanks.Snapshot> snapshot,
      BooleanSupplier current,
      Function<CharacterSkillRanks.Snapshot, PublicationLootRules.Weight> weight) {
    Reading active = ACTIVE.get();
    // A re-entrant call poisons the outer reading, so neither the inner nor the outer result is
    // used.
    if (active != null) { active.invalid = true; return PublicationLootRules.BASE; }
    Reading reading = new Reading(); ACTIVE.set(reading);
    try {
      if (!current.getAsBoolean()) return PublicationLootRules.BASE;
      CharacterSkillRanks.Snapshot before = snapshot.get();
      if (before == null || reading.invalid || !current.getAsBoolean()) return PublicationLootRules.BASE;
      CharacterSkillRanks.Snapshot after = snapshot.get();
      // Equal snapshots before and after show that the ranks did not shift while they were being
      // read.
      if (!before.equals(after) || reading.invalid || !current.getAsBoolean()) return PublicationLootRules.BASE;
      PublicationLootRules.Weight result = weight.apply(after);
      return result == null || !current.getAsBoolean() || reading.invalid
          ? PublicationLootRules.BASE : result;
    } catch (RuntimeException ignored) {
      return PublicationLootRules.BASE;
    } finally { ACTIVE.remove(); }
  }

  private static final class Reading { boolean invalid; }
}
