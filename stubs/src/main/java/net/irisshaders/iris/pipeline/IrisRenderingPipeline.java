// Stand-in for Iris's IrisRenderingPipeline (net.irisshaders.iris.pipeline): the members the accessor and the plugin's probe name; compiles nothing.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.programs.ShaderMap;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.renderer.ShaderInstance;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
    private final ProgramFallbackResolver resolver = new ProgramFallbackResolver();
    private final ShaderMap shaderMap = new ShaderMap();

    public ShaderMap getShaderMap() {
        return shaderMap;
    }

    /**
     * Returns null here; Iris compiles an ExtendedShader from the source.
     */
    private ShaderInstance createShader(String name, ProgramSource source, ProgramId programId, AlphaTest alphaTest,
            VertexFormat vertexFormat, FogMode fogMode, boolean isIntensity, boolean isFullbright,
            boolean isLightmap, boolean isGlint, boolean isText) {
        return null;
    }

    /**
     * Likewise null for the shadow pass.
     */
    private ShaderInstance createShadowShader(String name, ProgramSource source, ProgramId programId,
            AlphaTest alphaTest, VertexFormat vertexFormat, boolean isIntensity, boolean isFullbright,
            boolean isLightmap, boolean isGlint) {
        return null;
    }
}
