// Stand-in for Iris's ShaderCreator (net.irisshaders.iris.pipeline.programs): the create method the shader mixins and the plugin's probe name; creates nothing.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

public class ShaderCreator {
    /**
     * Returns null; Iris patches the sources and builds an ExtendedShader from them.
     */
    public static ExtendedShader create(WorldRenderingPipeline pipeline, String name, ProgramSource source,
            ProgramId programId, GlFramebuffer writingToBeforeTranslucent, GlFramebuffer writingToAfterTranslucent,
            AlphaTest fallbackAlpha, VertexFormat vertexFormat, ShaderAttributeInputs inputs,
            FrameUpdateNotifier updateNotifier, IrisRenderingPipeline parent, Supplier<?> buffers, FogMode fogMode,
            boolean isIntensity, boolean isFullbright, boolean isBeacon, boolean isLines,
            CustomUniforms customUniforms) {
        return null;
    }
}
