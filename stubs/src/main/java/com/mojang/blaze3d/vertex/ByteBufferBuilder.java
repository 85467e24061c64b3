// Stand-in for Minecraft's ByteBufferBuilder (com.mojang.blaze3d.vertex): called members only; no native memory.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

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
        public ByteBuffer byteBuffer() {
            return ByteBuffer.allocate(0);
        }

        @Override
        public void close() {
        }
    }

    public void clear() {
    }
}
