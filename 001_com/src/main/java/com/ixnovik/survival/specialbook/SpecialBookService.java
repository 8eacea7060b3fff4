/*
 * Gives static access to a player's special-book state, which lives in the SPECIAL_BOOKS
 * attachment. Queries delegate straight to that data. read runs SpecialBookReadTransaction against
 * the current data, writes the resulting data back only when a book was actually learned, and
 * reports the outcome to the player.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Access point for reading and learning survival special books. */
public final class SpecialBookService {
    private SpecialBookService() {}

    public static SpecialBookData data(Player player) {
        return player.getData(ModAttachments.SPECIAL_BOOKS.get());
    }

    public static boolean has(Player player, SpecialBookId book) {
        return data(player).has(book);
    }

    public static int count(Player player, SpecialBookSeries series) {
        return data(player).count(series);
    }

    public static boolean isComplete(Player player, SpecialBookSeries series) {
        return data(player).complete(series);
    }

    public static SpecialBookReadTransaction.Result read(
            ServerPlayer player,
            SpecialBookId book) {
        final SpecialBookReadTransaction.Result result =
                SpecialBookReadTransaction.apply(data(player), book);
        // A repeat read leaves the attachment untouched and only shows an overlay naming the
        // book's title.
        if (!result.learned()) {
            player.sendOverlayMessage(Component.translatable(
                    "message.b7_survival.special_book.already_read",
                    Component.translatable(book.titleTranslationKey())));
            return result;
        }

        // This is the only place in the service where the stored attachment changes, and it must
        // happen before the messages so the stored state matches what they report. The overlay
        // then shows progress such as 3 of BANDS_PER_SERIES (7).
        player.setData(ModAttachments.SPECIAL_BOOKS.get(), result.after());
        player.sendOverlayMessage(Component.translatable(
                "message.b7_survival.special_book.learned",
                Component.translatable(book.abilityTranslationKey()),
                result.newSeriesCount(),
                SpecialBookSeries.BANDS_PER_SERIES));
        // Completing a series also posts a chat system message with the series name and completion
        // title, in addition to the overlay.
        if (result.completionUnlocked()) {
            player.sendSystemMessage(Component.translatable(
                    "message.b7_survival.special_book.completed",
                    Component.translatable(book.series().translationKey()),
                    Component.translatable(book.series()
                            .completionTitleTranslationKey())));
        }
        return result;
    }
}
