/*
 * Rate-limits item drops on the client with a decaying counter held in static fields. Every call
 * first runs sync, which either resets the state for a different player or subtracts the ticks
 * elapsed since the last call. canDropItems then compares against the threshold, and increment
 * adds a fixed step.
 */
package com.ixnovik.survival.client.port;

import java.lang.ref.WeakReference;

import net.minecraft.client.player.LocalPlayer;

/**
 * Clientseitige Drosselung fuer Auswerfen per Taste. Jeder Wurf erhoeht den Zaehler,
 * der je vergangenem Tick um eins sinkt. Der Zaehler gehoert lose per WeakReference
 * zu einem konkreten LocalPlayer; ein neuer Spieler startet bei 0.
 */
public final class DropSpamThrottle {

    private static final int INCREMENT_STEP = 20;
    /**
     * With steps of 20, 64 quick drops reach 1280 and block further ones; each later tick lowers
     * the count by one, so one tick later 1279 allows a drop again.
     */
    private static final int THRESHOLD = 1280;

    private static WeakReference<LocalPlayer> owner = new WeakReference<>(null);
    private static int count;
    private static int lastTick;

    private DropSpamThrottle() {}

    private static void sync(LocalPlayer player) {
        if (owner.get() != player) {
            owner = new WeakReference<>(player);
            count = 0;
            lastTick = player.tickCount;
            return;
        }
        int dt = player.tickCount - lastTick;
        // A tick count that went backwards leaves the counter unchanged but still becomes the new
        // reference.
        if (dt > 0) {
            count = Math.max(0, count - dt);
        }
        lastTick = player.tickCount;
    }

    public static boolean canDropItems(LocalPlayer player) {
        sync(player);
        return count < THRESHOLD;
    }

    public static void increment(LocalPlayer player) {
        sync(player);
        count += INCREMENT_STEP;
    }
}
