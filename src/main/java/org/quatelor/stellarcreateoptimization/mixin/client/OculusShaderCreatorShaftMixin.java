/*
 * Intercepts Iris shader creation right after vanilla shader sources have been transformed, and
 * sends the resulting map from shader stage to source through the shaft-instancing patcher.
 * Whatever map the patcher returns takes the place of the original for the rest of creation.
 * @Pseudo skips the mixin when Iris is absent. When Iris is present, require = 1 makes the mixin
 * fail to apply if the call site cannot be found.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.shaft.ShaftInstancingShaderPatcher;

/**
 * Passes the shader sources returned by {@code TransformPatcher.patchVanilla} inside
 * {@code ShaderCreator.create} through {@link ShaftInstancingShaderPatcher#patchIfRequested} before Iris
 * compiles them.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator", remap = false)
public abstract class OculusShaderCreatorShaftMixin {

	/**
	 * The full descriptor selects one create overload and the At target selects its patchVanilla
	 * call, so a change to either signature stops the match. ModifyExpressionValue wraps only the
	 * returned value, so patchVanilla itself still runs.
	 */
	@ModifyExpressionValue(
			method = "create(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;Lnet/irisshaders/iris/shaderpack/loading/ProgramId;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/AlphaTest;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;)Lnet/irisshaders/iris/pipeline/programs/ExtendedShader;",
			at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/pipeline/transform/TransformPatcher;patchVanilla(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lnet/irisshaders/iris/gl/blending/AlphaTest;ZZLnet/irisshaders/iris/gl/state/ShaderAttributeInputs;Lit/unimi/dsi/fastutil/objects/Object2ObjectMap;)Ljava/util/Map;", remap = false),
			require = 1,
			remap = false
	)
	private static Map<PatchShaderType, String> stellar$patchShaftInstanceVariant(final Map<PatchShaderType, String> transformed) {
		// The returned map replaces patchVanilla's result for the rest of create, so the shader
		// built from it carries whatever changes the patcher makes.
		return ShaftInstancingShaderPatcher.patchIfRequested(transformed);
	}
}
