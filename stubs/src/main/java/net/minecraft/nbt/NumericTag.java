// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.nbt;

import java.util.Optional;

/** A tag holding one number. */
public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }

    default byte getAsByte() {
        return box().byteValue();
    }

    default short getAsShort() {
        return box().shortValue();
    }

    default int getAsInt() {
        return box().intValue();
    }

    default long getAsLong() {
        return box().longValue();
    }

    default float getAsFloat() {
        return box().floatValue();
    }

    default double getAsDouble() {
        return box().doubleValue();
    }

    default Number getAsNumber() {
        return box();
    }
}
