// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** A list of holders, either given directly or the members of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    Optional<TagKey<T>> unwrapKey();

    default int size() {
        return contents().size();
    }

    default Holder<T> get(int index) {
        return contents().get(index);
    }

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    /**
     * This stub matches by value identity for both kinds. In Minecraft, a named set asks
     * holder.is(tag), and a direct set looks up the holder itself.
     */
    default boolean contains(Holder<T> holder) {
        return contents().stream().anyMatch(h -> h.value() == holder.value());
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return direct(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return new HolderSet<>() {
            @Override
            public List<Holder<T>> contents() {
                return list;
            }

            @Override
            public Optional<TagKey<T>> unwrapKey() {
                return Optional.empty();
            }
        };
    }

    /** The members of one tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        /**
         * An unbound tag reads as empty here, while Minecraft throws IllegalStateException.
         */
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        public void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
