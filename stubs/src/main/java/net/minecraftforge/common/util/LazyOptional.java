// Stand-in for the mod loader's lazy optional: a value made by its supplier when asked, or none.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private final Supplier<T> supplier;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return new LazyOptional<>(supplier);
    }

    public static <T> LazyOptional<T> empty() {
        return new LazyOptional<>(null);
    }

    public boolean isPresent() {
        return supplier != null;
    }

    /**
     * The supplier runs on every call, whereas the mod loader's lazy optional runs it once and
     * keeps the value.
     */
    public T orElse(T other) {
        return supplier == null ? other : supplier.get();
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return supplier == null ? Optional.empty() : Optional.ofNullable(mapper.apply(supplier.get()));
    }
}
