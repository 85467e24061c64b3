// Stand-in for Catnip's SuperByteBuffer (net.createmod.catnip.render): called members only; maxLight computed for real.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.transform.TransformStack;

public interface SuperByteBuffer extends TransformStack<SuperByteBuffer> {
    void renderInto(PoseStack input, VertexConsumer builder);

    SuperByteBuffer reset();

    PoseStack getTransforms();

    SuperByteBuffer light(int packedLight);

    SuperByteBuffer overlay(int packedOverlay);

    SuperByteBuffer color(int color);

    // Per channel maximum of two packed block/sky light values.
    static int maxLight(int packedLight1, int packedLight2) {
        int blockLight1 = packedLight1 & 0xFFFF;
        int skyLight1 = packedLight1 >>> 16 & 0xFFFF;
        int blockLight2 = packedLight2 & 0xFFFF;
        int skyLight2 = packedLight2 >>> 16 & 0xFFFF;
        return Math.max(blockLight1, blockLight2) | Math.max(skyLight1, skyLight2) << 16;
    }

    @FunctionalInterface
    interface SpriteShiftFunc {
        void shift(float u, float v, Output output);

        interface Output {
            void accept(float u, float v);
        }
    }

    // Holds the last shifted UV; the buffers pass one to their shift function per vertex.
    class ShiftOutput implements SpriteShiftFunc.Output {
        public float u;
        public float v;

        @Override
        public void accept(float u, float v) {
            this.u = u;
            this.v = v;
        }
    }
}
