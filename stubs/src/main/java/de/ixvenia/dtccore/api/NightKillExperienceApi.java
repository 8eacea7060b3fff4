// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/** Extra XP for kills at night, read from the registered reader; none with no reader. */
public final class NightKillExperienceApi {
    private static Function<ServerPlayer, Quote> reader;

    private NightKillExperienceApi() {
    }

    public record Quote(int percent, BooleanSupplier current) {
    }

    public static synchronized void registerReader(Function<ServerPlayer, Quote> next) {
        reader = next;
    }

    public static Quote read(ServerPlayer player) {
        Function<ServerPlayer, Quote> current = reader;
        return current == null ? null : current.apply(player);
    }
}
