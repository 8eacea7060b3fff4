// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int input() {
        return buttonInfo.input();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
