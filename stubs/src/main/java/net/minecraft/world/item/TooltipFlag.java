// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = Default.NORMAL;
    Default ADVANCED = Default.ADVANCED;

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        public static final Default NORMAL = new Default(false, false);
        public static final Default ADVANCED = new Default(true, false);

        @Override
        public boolean isAdvanced() {
            return advanced;
        }

        @Override
        public boolean isCreative() {
            return creative;
        }

        public Default asCreative() {
            return new Default(advanced, true);
        }
    }
}
