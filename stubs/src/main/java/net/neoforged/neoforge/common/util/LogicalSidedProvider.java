// Stand-in for NeoForge's LogicalSidedProvider (net.neoforged.neoforge.common.util): no work queues outside the game.
package net.neoforged.neoforge.common.util;

import java.util.function.Function;

import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.fml.LogicalSide;

public class LogicalSidedProvider<T> {
    /**
     * Null on both sides; NeoForge gives the client or the running server.
     */
    public static final LogicalSidedProvider<BlockableEventLoop<?>> WORKQUEUE =
            new LogicalSidedProvider<>(side -> null);

    private final Function<LogicalSide, T> supplier;

    private LogicalSidedProvider(Function<LogicalSide, T> supplier) {
        this.supplier = supplier;
    }

    public T get(LogicalSide side) {
        return supplier.apply(side);
    }
}
