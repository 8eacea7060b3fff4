/*
 * Decides, for each loot pool entry rolled for a player, whether to swap it for a weight-boosted
 * wrapper. It recognises the registered magazine or special book item and checks the tag and the
 * player. It then captures a Frame of the player's state, asks PublicationLootRead for a weight
 * based on a skill-rank snapshot, and wraps only when the weight is not BASE and the frame still
 * matches. Every failed check returns the original entry.
 */
package com.ixnovik.survival.publicationloot;

import com.ixnovik.survival.item.KnowledgeMagazineItem;
import com.ixnovik.survival.item.SpecialBookItem;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.specialbook.SpecialBookData;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookService;
import com.ixnovik.survival.vehicleloot.VehicleMagazineLootService;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class PublicationLootService {
  private PublicationLootService() {}

  public static LootPoolEntry entry(TagKey<Item> tag, Holder<Item> holder, LootContext context,
      LootPoolEntry original) {
    var item = holder.value();
    // The ANTRIEB magazine goes to the vehicle loot service before any other check is made.
    if (item == ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.ANTRIEB).get()) {
      return VehicleMagazineLootService.entry(tag, holder, context, original); }
    KnowledgeSeries series = null; SpecialBookId special = null;
    // Only the exact registered item for a series or book id counts, so other instances of these
    // item classes are left alone.
    if (item instanceof KnowledgeMagazineItem magazine
        && ModItems.KNOWLEDGE_MAGAZINES.get(magazine.series()).get() == item) series = magazine.series();
    else if (item instanceof SpecialBookItem book
        && ModItems.SPECIAL_BOOKS.get(book.bookId()).get() == item) special = book.bookId();
    if (series == null && special == null) return original;
    if (!PublicationLootRules.supportedTag(tag.location().toString(), special != null)
        || !(context.getOptionalParameter(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)) return original;

    ServerLevel level = context.getLevel();
    // Rolls made off the server thread, or for a player who is not eligible, get no boost.
    if (!level.getServer().isSameThread() || !eligible(player, level)) return original;
    // The frame loads only the data this kind of publication needs: knowledge stays null for books
    // and books stays null for magazines.
    Frame frame = new Frame(player, level, special != null);
    KnowledgeSeries magazineSeries = series; SpecialBookId bookId = special;
    // A magazine series that already has 100 points skips the skill read entirely.
    if (magazineSeries != null && frame.knowledge.points(magazineSeries) >= 100) return original;
    PublicationLootRules.Weight weight = PublicationLootRead.weight(
        () -> CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID()).orElse(null),
        frame::current,
        bookId == null
            ? snapshot -> PublicationLootRules.magazine(magazineSeries, snapshot,
                frame.knowledge.points(magazineSeries))
            : snapshot -> PublicationLootRules.book(bookId.series(), snapshot,
                frame.books.complete(bookId.series())));
    // The frame is checked again after the read, so a changed player state keeps the original
    // entry.
    return weight.equals(PublicationLootRules.BASE) || !frame.current() ? original
        : new PublicationLootEntry(original, weight);
  }

  /**
   * A player counts only while in this level, connected, still the registered player for the UUID,
   * alive, not removed and not a spectator.
   */
  private static boolean eligible(ServerPlayer player, ServerLevel level) {
    return player.level() == level && player.connection != null && !player.hasDisconnected()
        && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
        && player.isAlive() && !player.isRemoved() && !player.isSpectator();
  }

  private static final class Frame {
    final ServerPlayer player; final ServerLevel level; final Object connection;
    final Vec3 position; final int tick; final boolean creative;
    final KnowledgeData knowledge; final SpecialBookData books;
    Frame(ServerPlayer player, ServerLevel level, boolean needsBooks) {
      this.player = player; this.level = level; this.connection = player.connection;
      this.position = player.position(); this.tick = player.tickCount;
      this.creative = player.getAbilities().instabuild;
      this.knowledge = needsBooks ? null : KnowledgeService.data(player);
      this.books = needsBooks ? SpecialBookService.data(player) : null;
    }
    /**
     * The frame is current only on the server thread and while the player stays eligible. It also
     * needs the same connection, tick count, exact position and creative flag, and the same
     * attachment instances as at capture.
     */
    boolean current() {
      return level.getServer().isSameThread() && eligible(player, level)
          && player.connection == connection && player.tickCount == tick
          && player.position().equals(position) && player.getAbilities().instabuild == creative
          && (knowledge == null || player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == knowledge)
          && (books == null || player.getExistingDataOrNull(ModAttachments.SPECIAL_BOOKS.get()) == books);
    }
  }
}
