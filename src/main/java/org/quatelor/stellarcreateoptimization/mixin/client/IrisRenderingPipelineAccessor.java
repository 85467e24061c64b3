/*
 * Opens private parts of Iris's IrisRenderingPipeline to this mod: the program fallback resolver
 * field and two shader factory methods, one for regular passes and one for the shadow pass. With
 * @Pseudo, the mixin does not fail when the target class is absent.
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

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline")
public interface IrisRenderingPipelineAccessor {
    /**
     * remap = false because Iris member names are used as written, not as mapped game names.
     */
    @Accessor(value = "resolver", remap = false)
    ProgramFallbackResolver stellar$getProgramFallbackResolver();

    /**
     * Calls Iris's createShader directly; the parameter list and the IOException must match the
     * target method exactly.
     */
    @Invoker(value = "createShader", remap = false)
    ShaderInstance stellar$createShaftInstanceShader(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest fallbackAlpha,
            VertexFormat vertexFormat,
            FogMode fogMode,
            boolean isIntensity,
            boolean isFullbright,
            boolean isShadowPass,
            boolean shouldOverrideShaders,
            boolean isInstanced
    ) throws IOException;

    /**
     * The shadow variant takes no FogMode and no shadow-pass flag.
     */
    @Invoker(value = "createShadowShader", remap = false)
    ShaderInstance stellar$createShaftShadowInstanceShader(
            String name,
            ProgramSource source,
            ProgramId programId,
            AlphaTest fallbackAlpha,
            VertexFormat vertexFormat,
            boolean isIntensity,
            boolean isFullbright,
            boolean shouldOverrideShaders,
            boolean isInstanced
    ) throws IOException;
}
