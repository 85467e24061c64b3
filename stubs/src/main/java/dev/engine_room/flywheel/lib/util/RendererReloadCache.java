// Stand-in for Flywheel's RendererReloadCache (dev.engine_room.flywheel.lib.util): a memoising map, cleared on renderer reload.
package dev.engine_room.flywheel.lib.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class RendererReloadCache<T, U> {
    private final Function<T, U> factory;
    private final ConcurrentHashMap<T, U> map = new ConcurrentHashMap<>();

    public RendererReloadCache(Function<T, U> factory) {
        this.factory = factory;
    }

    public U get(T key) {
        return map.computeIfAbsent(key, factory);
    }

    public void clear() {
        map.clear();
    }
}
