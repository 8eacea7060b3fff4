/*
 * Checks, at the moment of the call, whether the given key is held down in the client window,
 * going by the key's numeric value.
 */
package de.calsator.neofab;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

/** Live-Tastendruck-Abfrage ({@code InputConstants.isKeyDown(window, keyValue)}). */
public final class TastenDruck {
    private TastenDruck() {}
    public static boolean gedrueckt(InputConstants.Key k) {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), k.getValue());
    }
}
