/*
 * How long the character has been actively played: ticks in the current life, the longest life so
 * far, and the total across lives. CharacterActivityService raises it while the player acts and
 * starts a new life after respawn.
 */
package de.ixvenia.pathweaver.progression.tree;

import net.minecraft.nbt.CompoundTag;

public record CharacterActivityData(long lifeTicks, long longestLifeTicks, long totalTicks) {
    public static final CharacterActivityData EMPTY = new CharacterActivityData(0L, 0L, 0L);

    public CharacterActivityData {
        if (lifeTicks < 0L || longestLifeTicks < 0L || totalTicks < 0L) throw new IllegalArgumentException("Negative activity");
    }

    public CharacterActivityData played(long ticks) {
        long life = lifeTicks + Math.max(0L, ticks);
        return new CharacterActivityData(life, Math.max(longestLifeTicks, life), totalTicks + Math.max(0L, ticks));
    }

    public CharacterActivityData newLife() {
        return new CharacterActivityData(0L, longestLifeTicks, totalTicks);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("life", lifeTicks);
        tag.putLong("longest", longestLifeTicks);
        tag.putLong("total", totalTicks);
        return tag;
    }

    static CharacterActivityData load(CompoundTag tag) {
        return new CharacterActivityData(tag.getLongOr("life", 0L), tag.getLongOr("longest", 0L), tag.getLongOr("total", 0L));
    }
}
