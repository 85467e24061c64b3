/*
 * Opens private members of the Iris rendering pipeline to this mod through a Mixin accessor
 * interface: a getter for its program fallback resolver and two invokers that call its shader
 * factory methods directly. A pipeline instance cast to this interface exposes them. @Pseudo with
 * a string target lets the mixin be skipped instead of failing when that class is absent. remap =
 * false keeps the member names unmapped.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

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

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline")
public interface OculusIrisRenderingPipelineAccessor {
	@Accessor(value = "resolver", remap = false)
	ProgramFallbackResolver stellar$getProgramFallbackResolver();

	/**
	 * Forwards the arguments in order to createShader. Any IOException thrown while loading the
	 * shader reaches the caller.
	 */
	@Invoker(value = "createShader", remap = false)
	ShaderInstance stellar$createShaftInstanceShader(
		String baseName,
		ProgramSource source,
		ProgramId uniformProgram,
		AlphaTest fallbackAlpha,
		VertexFormat vertexFormat,
		FogMode fogMode,
		boolean isIntensity,
		boolean isFullbright,
		boolean isGlint,
		boolean isText
	) throws IOException;

	/**
	 * Unlike the invoker above, this one passes no fog mode and no glint flag.
	 */
	@Invoker(value = "createShadowShader", remap = false)
	ShaderInstance stellar$createShaftShadowInstanceShader(
		String baseName,
		ProgramSource source,
		ProgramId uniformProgram,
		AlphaTest fallbackAlpha,
		VertexFormat vertexFormat,
		boolean isIntensity,
		boolean isFullbright,
		boolean isText
	) throws IOException;
}
