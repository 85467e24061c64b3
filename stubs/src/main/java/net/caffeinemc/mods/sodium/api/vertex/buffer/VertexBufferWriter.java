// Stand-in for Sodium's VertexBufferWriter (net.caffeinemc.mods.sodium.api.vertex.buffer): called members only; no consumer is a Sodium writer.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    @Nullable
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    void push(MemoryStack stack, long ptr, int count, VertexFormat format);
}
