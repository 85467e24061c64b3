/*
 * Checks that SodiumVertexBufferBridge recognises a BufferBuilder that also implements Sodium's
 * VertexBufferWriter and forwards push calls to it. WritingBuilder records the pointer and count
 * it receives, which lets the test confirm both arrive unchanged. A plain BufferBuilder yields
 * null from tryOf.
 */
package org.quatelor.stellarcreateoptimization.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;

class SodiumVertexBufferBridgeTest {
    @Test
    void pushesReachTheSodiumWriterThroughTheResolvedHandle() {
        assertTrue(SodiumVertexBufferBridge.isPushSupported());
        WritingBuilder builder = new WritingBuilder();
        assertSame(builder, SodiumVertexBufferBridge.tryOf(builder));
        assertSame(builder, SodiumVertexBufferBridge.tryOf(builder, DefaultVertexFormat.BLOCK));
        assertNull(SodiumVertexBufferBridge.tryOf(new BufferBuilder(null, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK)));

        // The MemoryStack can be null and 1234L is never dereferenced, because the overriding push
        // only stores its arguments.
        SodiumVertexBufferBridge.push(builder, null, 1234L, 8, DefaultVertexFormat.BLOCK);
        assertEquals(1234L, builder.pointer);
        assertEquals(8, builder.count);
    }

    private static final class WritingBuilder extends BufferBuilder implements VertexBufferWriter {
        private long pointer;
        private int count;

        private WritingBuilder() {
            // A null backing buffer is enough here because push is overridden and nothing writes
            // vertices through the builder.
            super((ByteBufferBuilder) null, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        }

        @Override
        public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
            // Records the arguments instead of reading vertex memory, so the test sees exactly
            // what the bridge passed.
            this.pointer = ptr;
            this.count = count;
        }
    }
}
