/*
 * Post-processes the per-stage GLSL sources that Iris returns from TransformPatcher.patchVanilla
 * while ShaderCreator.create builds an ExtendedShader. The map is threaded through six patchers in
 * a fixed sequence, each receiving the previous one's result, so a later patcher sees every
 * earlier rewrite.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.shaft;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.belt.BeltMainInstanceShader;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceShader;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapInstanceShader;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemInstanceShader;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticShader;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderPatcher;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator")
public abstract class IrisShaderCreatorShaftMixin {
    /**
     * Intercepts the map that patchVanilla returns inside create; require = 1 makes loading fail
     * if no call with this exact descriptor is found, so a signature change shows up at startup
     * instead of the patch being silently skipped.
     */
    @ModifyExpressionValue(
            method = "create(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;)Lnet/irisshaders/iris/pipeline/programs/ExtendedShader;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/irisshaders/iris/pipeline/transform/TransformPatcher;patchVanilla(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/irisshaders/iris/gl/blending/AlphaTest;ZZLnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lit/unimi/dsi/fastutil/objects/Object2ObjectMap;)Ljava/util/Map;",
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private static Map<PatchShaderType, String> stellar$patchShaftInstanceVariant(Map<PatchShaderType, String> transformed) {
        // Order matters: if two patchers touch the same stage source, the later one edits the
        // earlier one's output rather than the raw Iris result.
        Map<PatchShaderType, String> patched = ShaftInstancingShaderPatcher.patchIfRequested(transformed);
        patched = ChuteItemInstanceShader.patchIfRequested(patched);
        patched = BeltShadowInstanceShader.patchIfRequested(patched);
        patched = BeltMainInstanceShader.patchIfRequested(patched);
        patched = CopycatKineticShader.patchIfRequested(patched);
        // The final map replaces what patchVanilla returned, so create continues with these
        // sources.
        return FunnelFlapInstanceShader.patchIfRequested(patched);
    }
}
