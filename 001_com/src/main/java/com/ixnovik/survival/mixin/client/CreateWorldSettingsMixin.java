/*
 * Keeps the XP settings control beside the create button and writes the drafted settings into each
 * new world folder. After vanilla creates the world directory, the screen's draft is written into
 * the level root. If that write fails, the storage access is closed and an empty Optional is
 * returned in place of the open access.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.xp.client.XpSettingsClient;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreateWorldScreen.class)
abstract class CreateWorldSettingsMixin {
	/**
	 * repositionElements runs after vanilla lays out the screen. Hooking its RETURN places the
	 * control last, so vanilla cannot move it.
	 */
	@Inject(method = "repositionElements", at = @At("RETURN"), require = 1)
	private void b7$keepSettingsBesideCreate(CallbackInfo info) {
		XpSettingsClient.placeCreateSettings((CreateWorldScreen) (Object) this);
	}

	@WrapOperation(
		method = "createNewWorld",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/gui/screens/worldselection/CreateWorldScreen;createNewWorldDirectory(Lnet/minecraft/client/Minecraft;Ljava/lang/String;Ljava/nio/file/Path;)Ljava/util/Optional;"
		),
		require = 1,
		allow = 1
	)
	private Optional<LevelStorageSource.LevelStorageAccess> b7$sealCreationSettings(
		Minecraft minecraft,
		String folder,
		Path storageRoot,
		Operation<Optional<LevelStorageSource.LevelStorageAccess>> original
	) {
		Optional<LevelStorageSource.LevelStorageAccess> access = original.call(minecraft, folder, storageRoot);
		// Empty means vanilla made no access, so there is nothing to write to and nothing to
		// close.
		if (access.isEmpty()) {
			return access;
		}

		LevelStorageSource.LevelStorageAccess levelAccess = access.orElseThrow();
		try {
			// The draft belongs to this screen. It is written before the access is returned, so
			// the settings file exists before the world is built.
			XpSettingsClient.draft((CreateWorldScreen) (Object) this)
				.writeNewWorld(levelAccess.getLevelPath(LevelResource.ROOT));
			return access;
		} catch (IOException exception) {
			// The access stays open for world creation only when the settings were written.
			try {
				levelAccess.close();
			} catch (IOException closeException) {
				// A close failure is attached to the write error, so the log keeps the first
				// cause.
				exception.addSuppressed(closeException);
			}
			LogUtils.getLogger().error("Could not seal the Block 7 settings for new world {}", folder, exception);
			// The caller gets the same empty result a failed directory creation gives.
			return Optional.empty();
		}
	}
}
