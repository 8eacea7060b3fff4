/*
 * Plays client UI sounds through the sound manager. A hover tick is dropped when it comes within
 * 12 ms of the last one played, tracked by one shared timestamp. The open tick is never throttled.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Client-side UI feedback sounds. */
final class DtcUiSounds {
    /** Minimum wall-clock spacing between hover ticks, so fast sweeps do not stack clicks. */
    private static final long HOVER_DEDUPLICATION_NANOS = 12_000_000L;
    private static long lastHoverSoundNanos;

    private DtcUiSounds() {
    }

    static void playHoverTick() {
        long now = System.nanoTime();
        if (now - lastHoverSoundNanos < HOVER_DEDUPLICATION_NANOS) {
            return;
        }
        // Only calls that actually play move the timestamp, so the 12 ms window is measured from
        // the last audible tick.
        lastHoverSoundNanos = now;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.52F, 0.075F));
    }

    static void playOpenTick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.BUNDLE_INSERT, 1.22F, 0.20F));
    }
}
