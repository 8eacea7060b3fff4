/*
 * Registers a reader with NightKillExperienceApi that quotes extra experience for a night kill
 * from a ThemedBookContext snapshot, together with a check the API can run later to confirm the
 * quote still holds.
 */
package com.ixnovik.survival.specialbook;

import de.ixvenia.dtccore.api.NightKillExperienceApi;

import net.minecraft.server.level.ServerPlayer;

/** Supplies the five-point bonus experience for night kills. */
public final class ThemedNightExperience {
    private ThemedNightExperience() {}

    public static void install() {
        NightKillExperienceApi.registerReader(ThemedNightExperience::read);
    }

    private static NightKillExperienceApi.Quote read(ServerPlayer player) {
        final ThemedBookContext.Frame frame = ThemedBookContext.capture(player);
        // An ineligible player or one without data gets a zero quote whose check always passes.
        if (frame == null) return new NightKillExperienceApi.Quote(0, () -> true);
        final int extra = frame.night() && frame.learned(SpecialBookEffectKind.NIGHT_KILL_XP)
                ? 5 : 0;
        // A frame that is already stale yields null; otherwise frame::current lets the API recheck
        // the quote later.
        return frame.current() ? new NightKillExperienceApi.Quote(extra, frame::current) : null;
    }
}
