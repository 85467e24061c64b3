/*
 * Lets the mod rewrite the shader sources Iris builds. Inside ShaderCreator.create, the map
 * returned by TransformPatcher.patchVanilla goes through ShaftInstancingShaderPatcher before
 * create uses it. The map holds source text keyed by shader stage (PatchShaderType).
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderPatcher;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator")
public abstract class IrisShaderCreatorShaftMixin {
    /**
     * With require = 1, applying the mixin fails if the patchVanilla call is not found in create,
     * rather than quietly leaving shaders unpatched.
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
    private static Map<PatchShaderType, String> stellar$patchShaftInstanceVariant(
            Map<PatchShaderType, String> transformed
    ) {
        // Whatever the patcher returns replaces Iris's result, so handing back the same map leaves
        // the shader sources as Iris produced them.
        return ShaftInstancingShaderPatcher.patchIfRequested(transformed);
    }
}
