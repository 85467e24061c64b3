// Stand-in for Minecraft's ByteBufferBuilder (com.mojang.blaze3d.vertex): called members only; no native memory.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    /**
     * Always 0 in this stub; the game's returns the address of the newly reserved native memory.
     */
    public long reserve(int bytes) {
        return 0L;
    }

    @Nullable
    public Result build() {
        return null;
    }

    @Override
    public void close() {
    }

    public class Result implements AutoCloseable {
        @Override
        public void close() {
        }
    }

    public void clear() {
    }
}
