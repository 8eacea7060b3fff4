/*
 * Registers two player data attachments under the pathweaver_progression namespace:
 * ProgressionData and CharacterProgressionStorage. Both are saved with their serializers, kept
 * across death, and synced only to the player holding them.
 */
package de.ixvenia.pathweaver.registry;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorageSerializer;
import de.ixvenia.pathweaver.progression.ProgressionData;

import java.util.function.Supplier;

public final class ModAttachments {
	public static final DeferredRegister<AttachmentType<?>> REGISTRY =
			DeferredRegister.create(
					NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
					"pathweaver_progression");

	/**
	 * The sync predicate sends data only when the holder is the receiving player, so other clients
	 * never get it.
	 */
	public static final Supplier<AttachmentType<ProgressionData>> PROGRESSION =
			REGISTRY.register(
					"progression",
					() -> AttachmentType.builder((Supplier<ProgressionData>) ProgressionData::new)
							.serialize(ProgressionData.CODEC)
							.copyOnDeath()
							.sync(
									(holder, player) -> holder == player,
									ProgressionData.STREAM_CODEC)
							.build());

	/**
	 * New holders start from CharacterProgressionStorage.missing, with the same copy-on-death and
	 * self-only sync.
	 */
	public static final Supplier<AttachmentType<CharacterProgressionStorage>> CHARACTER_PROGRESSION =
			REGISTRY.register(
					"character_progression",
					() -> AttachmentType
							.builder(CharacterProgressionStorage::missing)
							.serialize(
									CharacterProgressionStorageSerializer
											.INSTANCE)
							.copyOnDeath()
							.sync(
									(holder, player) -> holder == player,
									CharacterProgressionStorage.STREAM_CODEC)
							.build());

	private ModAttachments() {
	}
}
