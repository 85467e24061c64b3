package org.quatelor.stellarcreateoptimization.client.aeronautics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerExtendedVertexCache;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Entry for the contraption terrain bulk writer. The packing itself lives in
 * BlazeBurnerExtendedVertexCache; this only applies the aeronautics.contraptionBulkWriter option.
 */
public final class ContraptionBulkVertexWriter {
    private ContraptionBulkVertexWriter() {
    }

    /**
     * Returns true when the vertices were written; false leaves renderInto to the original path.
     */
    public static boolean renderIfPossible(SuperByteBuffer superBuffer, TemplateMesh template, PoseStack localTransforms, PoseStack input, VertexConsumer consumer, float red, float green, float blue, float alpha, boolean hasCustomOverlay, boolean hasCustomLight, int packedLight, boolean useLevelLight, BlockAndTintGetter levelWithLight, Matrix4f lightTransform, boolean hasStaticUvs) {
        if (!StellarClientConfig.aeronautics().contraptionBulkWriter()) {
            return false;
        }
        return BlazeBurnerExtendedVertexCache.renderContraptionIfPossible(superBuffer, template, localTransforms, input, consumer, red, green, blue, alpha, hasCustomOverlay, hasCustomLight, packedLight, useLevelLight, levelWithLight, lightTransform, hasStaticUvs);
    }
}
