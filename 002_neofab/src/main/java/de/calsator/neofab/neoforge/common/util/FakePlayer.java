package de.calsator.neofab.neoforge.common.util;

import net.minecraft.server.level.ServerPlayer;

/** Ein Spieler ohne Verbindung, mit dem Maschinen und Blöcke wie ein Spieler handeln; wer Spieler
 *  bedient, erkennt ihn an seiner Art und lässt ihn aus. */
public abstract class FakePlayer extends ServerPlayer {
}
