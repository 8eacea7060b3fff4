/*
 * Defines the per-holder data attachments that store survival needs, hazard exposure, badge
 * status, equipment and backpack contents, recovery data, knowledge, books, challenges and combat
 * status. Each type pairs a default factory with a codec or serializer used for saving.
 * copyOnDeath carries a player's value over to the respawned player, and sync with holder ==
 * recipient sends a value only to the player who owns it. All types are queued on one deferred
 * register, so register must be given the mod event bus before get is called on any holder.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.badge.BadgeCacheData;
import com.ixnovik.survival.badge.HazardExposureData;
import com.ixnovik.survival.challenge.ChallengeData;
import com.ixnovik.survival.combat.CuttingBleedStorage;
import com.ixnovik.survival.combat.PracticalShockStorage;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.RecoveryOverflowData;
import com.ixnovik.survival.equipment.SupplementalEquipmentData;
import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.recovery.DeathRecoveryData;
import com.ixnovik.survival.respawn.DeathNeedsDebt;
import com.ixnovik.survival.specialbook.BookPlacementLedger;
import com.ixnovik.survival.specialbook.SpecialBookData;
import com.ixnovik.survival.specialbook.SpecialBookEffectData;
import com.ixnovik.survival.water.WaterQuestData;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    /**
     * Entries are only queued here; each AttachmentType supplier runs when this register fires on
     * the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_survival");

    /**
     * Every holder starts from the one shared DEFAULT instance, unlike the types below that call
     * an empty() factory per holder; the state survives death but is never synced to clients.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SurvivalState>> SURVIVAL_STATE =
            ATTACHMENTS.register("survival_state", () -> AttachmentType.builder(() -> SurvivalState.DEFAULT)
                    .serialize(SurvivalState.CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Neither copied on death nor synced, so a respawned player starts again from EMPTY and the
     * client never receives this cache.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BadgeCacheData>> BADGE_STATUS =
            ATTACHMENTS.register("badge_status", () -> AttachmentType.builder(() -> BadgeCacheData.EMPTY)
                    .serialize(BadgeCacheData.CODEC)
                    .build());

    /**
     * Hazard exposure is saved and survives death but is never sent to the client.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<HazardExposureData>>
            HAZARD_EXPOSURE = ATTACHMENTS.register("hazard_exposure",
                    () -> AttachmentType.builder(HazardExposureData::empty)
                            .serialize(HazardExposureData.CODEC)
                            .copyOnDeath()
                            .build());

    /**
     * Synced only to the owning player and not copied on death, so supplemental equipment data
     * goes back to empty on respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SupplementalEquipmentData>>
            SUPPLEMENTAL_EQUIPMENT = ATTACHMENTS.register("supplemental_equipment",
                    () -> AttachmentType.builder(SupplementalEquipmentData::empty)
                            .serialize(SupplementalEquipmentData.CODEC)
                            .sync((holder, recipient) -> holder == recipient,
                                    SupplementalEquipmentData.STREAM_CODEC)
                            .build());

    /**
     * Saved through a custom SERIALIZER rather than a codec, with a default from missing() instead
     * of an empty factory; the contents both survive death and sync to their owner.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BackpackStorage>>
            BACKPACK_CONTENTS = ATTACHMENTS.register("backpack_contents",
                    () -> AttachmentType.builder(BackpackStorage::missing)
                            .serialize(BackpackStorage.SERIALIZER)
                            .copyOnDeath()
                            .sync((holder, recipient) -> holder == recipient,
                                    BackpackStorage.STREAM_CODEC)
                            .build());

    /**
     * Recovery overflow and the death recovery data below are kept across death but stay on the
     * server only, as neither type calls sync.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<RecoveryOverflowData>>
            RECOVERY_OVERFLOW = ATTACHMENTS.register("recovery_overflow",
                    () -> AttachmentType.builder(RecoveryOverflowData::empty)
                            .serialize(RecoveryOverflowData.CODEC)
                            .copyOnDeath()
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DeathRecoveryData>>
            DEATH_RECOVERY = ATTACHMENTS.register("death_recovery",
                    () -> AttachmentType.builder(DeathRecoveryData::empty)
                            .serialize(DeathRecoveryData.CODEC)
                            .copyOnDeath()
                            .build());

    /**
     * Knowledge, special books, book effects, challenges and water quests share one pattern:
     * saved, carried across death, and sent only to the owning player; the order of sync and
     * copyOnDeath in the builder does not change the result.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<KnowledgeData>>
            KNOWLEDGE = ATTACHMENTS.register("knowledge",
                    () -> AttachmentType.builder(KnowledgeData::empty)
                            .serialize(KnowledgeData.CODEC)
                            .sync((holder, recipient) -> holder == recipient,
                                    KnowledgeData.STREAM_CODEC)
                            .copyOnDeath()
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SpecialBookData>>
            SPECIAL_BOOKS = ATTACHMENTS.register("special_books",
                    () -> AttachmentType.builder(SpecialBookData::empty)
                            .serialize(SpecialBookData.CODEC)
                            .sync((holder, recipient) -> holder == recipient,
                                    SpecialBookData.STREAM_CODEC)
                            .copyOnDeath()
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SpecialBookEffectData>>
            SPECIAL_BOOK_EFFECTS = ATTACHMENTS.register("special_book_effects",
                    () -> AttachmentType.builder(SpecialBookEffectData::empty)
                            .serialize(SpecialBookEffectData.CODEC)
                            .sync((holder, recipient) -> holder == recipient,
                                    SpecialBookEffectData.STREAM_CODEC)
                            .copyOnDeath()
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ChallengeData>>
            CHALLENGES = ATTACHMENTS.register("challenges",
                    () -> AttachmentType.builder(ChallengeData::empty)
                            .serialize(ChallengeData.CODEC)
                            .sync((holder, recipient) -> holder == recipient,
                                    ChallengeData.STREAM_CODEC)
                            .copyOnDeath()
                            .build());

    /**
     * Cutting bleed and practical shock use custom serializers and lack copyOnDeath, so these
     * combat effects are dropped when a player respawns.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CuttingBleedStorage>>
            CUTTING_BLEED = ATTACHMENTS.register("cutting_bleed",
                    () -> AttachmentType.builder(CuttingBleedStorage::empty)
                            .serialize(CuttingBleedStorage.SERIALIZER)
                            .build());

    /**
     * Ledger of block positions placed via special books. Only serialized
     * while it holds entries.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BookPlacementLedger>>
            BOOK_PLACED_BLOCKS = ATTACHMENTS.register("book_placed_blocks",
                    () -> AttachmentType.builder(BookPlacementLedger::empty)
                            .serialize(BookPlacementLedger.CODEC,
                                    ledger -> !ledger.isEmpty())
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PracticalShockStorage>>
            PRACTICAL_SHOCK = ATTACHMENTS.register("practical_shock",
                    () -> AttachmentType.builder(PracticalShockStorage::empty)
                            .serialize(PracticalShockStorage.SERIALIZER)
                            .build());

    /**
     * The whole attachment type, including how it saves and whether it syncs or survives death, is
     * built by DeathNeedsDebt.attachmentType rather than in this class.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DeathNeedsDebt>>
            DEATH_NEEDS_DEBT = ATTACHMENTS.register("death_needs_debt",
                    DeathNeedsDebt::attachmentType);

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<WaterQuestData>>
            WATER_QUESTS = ATTACHMENTS.register("water_quests",
                    () -> AttachmentType.builder(WaterQuestData::empty)
                            .serialize(WaterQuestData.CODEC)
                            .sync((holder, recipient) -> holder == recipient,
                                    WaterQuestData.STREAM_CODEC)
                            .copyOnDeath()
                            .build());

    private ModAttachments() {}

    /**
     * Must be called during mod construction, before registry events fire; until those events run,
     * get on any holder fails because it is not yet bound.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }
}
