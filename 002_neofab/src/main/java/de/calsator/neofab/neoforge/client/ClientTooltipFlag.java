/*
 * A tooltip flag that also tells which modifier keys were held when the tooltip was built.
 */
package de.calsator.neofab.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;

public record ClientTooltipFlag(boolean advanced, boolean creative, boolean shiftDown, boolean controlDown, boolean altDown)
        implements TooltipFlag {
    /** The given flag's advanced and creative settings, with the modifier keys held right now. */
    public static ClientTooltipFlag of(TooltipFlag flag) {
        return new ClientTooltipFlag(flag.isAdvanced(), flag.isCreative(),
                down(GLFW.GLFW_KEY_LEFT_SHIFT) || down(GLFW.GLFW_KEY_RIGHT_SHIFT),
                down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL),
                down(GLFW.GLFW_KEY_LEFT_ALT) || down(GLFW.GLFW_KEY_RIGHT_ALT));
    }

    private static boolean down(int key) {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key);
    }

    @Override
    public boolean isAdvanced() {
        return advanced;
    }

    @Override
    public boolean isCreative() {
        return creative;
    }
}
