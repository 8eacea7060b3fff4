// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value or an error message, the error possibly with a partial value. */
public final class DataResult<R> {
    /** The error side of a result. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, new Error<>(message, Optional.ofNullable(partial)));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public Optional<R> resultOrPartial() {
        return error == null ? Optional.ofNullable(value) : error.partialValue();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.message());
        return resultOrPartial();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.message());
        return value;
    }

    public R getPartialOrThrow() {
        if (error != null) return error.partialValue().orElseThrow(() -> new IllegalStateException(error.message()));
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (error == null) return success(function.apply(value));
        return new DataResult<>(null, new Error<>(error.messageSupplier(), error.partialValue().map(function)));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (error == null) return function.apply(value);
        if (error.partialValue().isEmpty()) return (DataResult<T>) this;
        DataResult<T> next = function.apply(error.partialValue().get());
        Supplier<String> message = next.error == null ? error.messageSupplier()
                : () -> error.message() + "; " + next.error.message();
        return new DataResult<>(null, new Error<>(message, next.resultOrPartial()));
    }

    public DataResult<R> mapError(Function<String, String> function) {
        return error == null ? this : new DataResult<>(null, new Error<>(() -> function.apply(error.message()), error.partialValue()));
    }

    public DataResult<R> setPartial(R partial) {
        return error == null ? this : new DataResult<>(null, new Error<>(error.messageSupplier(), Optional.ofNullable(partial)));
    }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (error == null) return this;
        onError.accept(error.message());
        return error.partialValue().map(DataResult::success).orElse(this);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (error == null) consumer.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (error != null) consumer.accept(error);
        return this;
    }

    @Override
    public String toString() {
        // The error text leaves out any partial value, which the library's toString adds after the
        // message.
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.message() + "']";
    }
}
