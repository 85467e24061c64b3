/*
 * Exposes private members of Iris's rendering pipeline: its program fallback resolver and its two
 * shader factories, one for regular passes and one for the shadow pass. Calling these lets other
 * code build shader instances from a chosen program source outside the pipeline's own setup.
 * Callers must handle the IOException that either factory can throw.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// @Pseudo target: Iris/Oculus may not be installed. Member names are not remapped.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public interface OculusIrisRenderingPipelineAccessor {

	/** The pipeline's shader fallback resolver. */
	@Accessor(value = "resolver", remap = false)
	ProgramFallbackResolver stellar$getProgramFallbackResolver();

	/**
	 * The invoker binds by descriptor, so the parameter order and types must match createShader
	 * exactly. Unlike the shadow factory, it also takes a fog mode and an isIntensity flag.
	 */
	@Invoker(value = "createShader", remap = false)
	ShaderInstance stellar$createShaftInstanceShader(String name, ProgramSource source, ProgramId programId, AlphaTest fallbackAlpha,
			VertexFormat vertexFormat, FogMode fogMode, boolean intensitySwizzle, boolean isIntensity, boolean isFullbright, boolean isShadowPass) throws IOException;

	/**
	 * Shadow-pass counterpart to the factory above, which takes no fog mode and no isIntensity
	 * flag.
	 */
	@Invoker(value = "createShadowShader", remap = false)
	ShaderInstance stellar$createShaftShadowInstanceShader(String name, ProgramSource source, ProgramId programId, AlphaTest fallbackAlpha,
			VertexFormat vertexFormat, boolean intensitySwizzle, boolean isFullbright, boolean isShadowPass) throws IOException;
}
