// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return button;
    }
}
