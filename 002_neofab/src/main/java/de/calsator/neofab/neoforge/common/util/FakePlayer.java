package de.calsator.neofab.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Ein Spieler ohne Verbindung, mit dem Maschinen und Blöcke wie ein Spieler handeln; wer Spieler
 *  bedient, erkennt ihn an seiner Art und lässt ihn aus. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }
}
