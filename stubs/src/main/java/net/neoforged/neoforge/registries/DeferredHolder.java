// Stand-in for NeoForge's DeferredHolder (net.neoforged.neoforge.registries): a registered value, here bound at construction.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final T value;

    protected DeferredHolder(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
