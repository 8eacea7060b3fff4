/*
 * The craft part of a character tree: the b7_core craft tracking this character's paid station
 * jobs run under, and whether it was put on hold after an uncertain outcome. Tracking is saved with
 * the tree, since station jobs survive restarts. Result is what one craft command does to the tree.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Holds only nested records, so the private constructor below just keeps the class from being
 * instantiated.
 */
public final class CharacterCraftPolicy {
    private CharacterCraftPolicy() {}

    /** active is the tracking once the character enrolled; held marks it as needing recovery. */
    public record State(Optional<CharacterCraftContract.Tracking> active, boolean held) {
        /**
         * Starting craft state for a new or released character: no tracking and not held.
         */
        public static final State EMPTY = new State(Optional.empty(), false);

        /**
         * Always writes held, but adds the tracking compound only when active is present, so load
         * can tell "never enrolled" from "enrolled" by whether that key exists.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("held", held);
            // UUIDs are written as their string form and read back with UUID.fromString, so the
            // two methods must keep the same keys and encoding.
            active.ifPresent(tracking -> {
                CompoundTag trackingTag = new CompoundTag();
                trackingTag.putString("player", tracking.player().toString());
                trackingTag.putString("epoch", tracking.epoch().toString());
                trackingTag.putLong("revision", tracking.revision());
                trackingTag.putLong("closed_through", tracking.closedThrough());
                ListTag jobs = new ListTag();
                for (CharacterCraftContract.Job job : tracking.jobs()) jobs.add(saveJob(job));
                trackingTag.put("jobs", jobs);
                tag.put("tracking", trackingTag);
            });
            return tag;
        }

        /**
         * An absent tracking compound gives an empty active and an absent held flag reads as
         * false, so an empty tag loads as EMPTY.
         */
        static State load(CompoundTag tag) {
            // Inside a present tracking compound, identifiers and enum names go through
            // UUID.fromString and valueOf, which throw on text they cannot parse; a damaged entry
            // fails the whole load instead of producing partial tracking.
            Optional<CharacterCraftContract.Tracking> tracking = tag.getCompound("tracking").map(trackingTag -> {
                List<CharacterCraftContract.Job> jobs = new ArrayList<>();
                // Jobs are rebuilt in saved list order, and each entry is cast to CompoundTag, so
                // a non-compound entry throws.
                trackingTag.getListOrEmpty("jobs").forEach(entry -> jobs.add(loadJob((CompoundTag) entry)));
                return new CharacterCraftContract.Tracking(UUID.fromString(trackingTag.getStringOr("player", "")),
                        UUID.fromString(trackingTag.getStringOr("epoch", "")), trackingTag.getLongOr("revision", 0L),
                        trackingTag.getLongOr("closed_through", 0L), jobs);
            });
            return new State(tracking, tag.getBooleanOr("held", false));
        }

        /**
         * Writes the same keys loadJob reads; the attempt compound is present only when the job
         * has an attempt.
         */
        private static CompoundTag saveJob(CharacterCraftContract.Job job) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("sequence", job.sequence());
            tag.putString("id", job.jobId().toString());
            tag.putString("owner", job.owner().toString());
            tag.putString("phase", job.phase().name());
            tag.putInt("completed", job.completedUnits());
            CharacterCraftContract.Terms terms = job.terms();
            CompoundTag termsTag = new CompoundTag();
            termsTag.putString("station", terms.stationId().toString());
            termsTag.putString("dimension", terms.dimension());
            termsTag.putLong("position", terms.position());
            termsTag.putInt("profile", terms.profileVersion());
            termsTag.putString("recipe", terms.recipeId());
            termsTag.putInt("units", terms.units());
            termsTag.putString("inputs", terms.inputsDigest());
            termsTag.putString("outputs", terms.outputDigest());
            tag.put("terms", termsTag);
            job.attempt().ifPresent(attempt -> {
                CompoundTag attemptTag = new CompoundTag();
                attemptTag.putString("id", attempt.id().toString());
                attemptTag.putString("kind", attempt.kind().name());
                attemptTag.putInt("unit", attempt.unit());
                tag.put("attempt", attemptTag);
            });
            return tag;
        }

        /**
         * A missing terms compound is read as empty, so each term field takes its fallback value.
         */
        private static CharacterCraftContract.Job loadJob(CompoundTag tag) {
            CompoundTag termsTag = tag.getCompoundOrEmpty("terms");
            CharacterCraftContract.Terms terms = new CharacterCraftContract.Terms(
                    UUID.fromString(termsTag.getStringOr("station", "")), termsTag.getStringOr("dimension", ""),
                    termsTag.getLongOr("position", 0L), termsTag.getIntOr("profile", 0), termsTag.getStringOr("recipe", ""),
                    termsTag.getIntOr("units", 0), termsTag.getStringOr("inputs", ""), termsTag.getStringOr("outputs", ""));
            // No attempt compound means the job loads with an empty attempt, mirroring saveJob.
            Optional<CharacterCraftContract.Attempt> attempt = tag.getCompound("attempt").map(attemptTag ->
                    new CharacterCraftContract.Attempt(UUID.fromString(attemptTag.getStringOr("id", "")),
                            CharacterCraftContract.AttemptKind.valueOf(attemptTag.getStringOr("kind", "")),
                            attemptTag.getIntOr("unit", 0)));
            // The recipe id is stored only inside terms, so the Job's recipe argument is taken
            // from terms.recipeId() to keep the two equal after a round trip.
            return new CharacterCraftContract.Job(tag.getLongOr("sequence", 0L), UUID.fromString(tag.getStringOr("id", "")),
                    UUID.fromString(tag.getStringOr("owner", "")), terms.recipeId(), terms,
                    CharacterCraftContract.Phase.valueOf(tag.getStringOr("phase", "")), tag.getIntOr("completed", 0), attempt);
        }
    }

    /**
     * Outcome of one craft command: the resulting tree, whether it differs from the input, the
     * craft contract's code, and the XP it accepted.
     */
    public record Result(CharacterTreeOwnerData state, boolean changed, CharacterCraftContract.Code code, long acceptedXp) {}
}
