/*
 * Pseudo mixin into Iris's rendering pipeline, targeted by class name so it applies only when that
 * class is present at runtime. It exposes the pipeline's ProgramFallbackResolver and two of its
 * shader factories. Each factory builds a ShaderInstance from a name, program source, program id,
 * alpha test, vertex format and rendering flags.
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
public interface IrisRenderingPipelineAccessor {
    @Accessor(value = "resolver", remap = false)
    ProgramFallbackResolver stellar$getProgramFallbackResolver();

    /**
     * Arguments are passed by position to createShader, so their order and types must match its
     * signature exactly. Any IOException raised while the shader is created reaches the caller.
     */
    @Invoker(value = "createShader", remap = false)
    ShaderInstance stellar$createShaftInstanceShader(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest alphaTest,
            VertexFormat vertexFormat,
            FogMode fogMode,
            boolean isIntensity,
            boolean isFullbright,
            boolean isLightmap,
            boolean isGlint,
            boolean isText
    ) throws IOException;

    /**
     * Unlike the regular factory, the shadow variant takes no fog mode and no text flag. It also
     * passes IOException on to the caller.
     */
    @Invoker(value = "createShadowShader", remap = false)
    ShaderInstance stellar$createShaftShadowInstanceShader(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest alphaTest,
            VertexFormat vertexFormat,
            boolean isIntensity,
            boolean isFullbright,
            boolean isLightmap,
            boolean isGlint
    ) throws IOException;
}
