// Stand-in for Iris's ExtendedShader (net.irisshaders.iris.pipeline.programs): an Iris shader program; identity only.
package net.irisshaders.iris.pipeline.programs;

import net.minecraft.client.renderer.ShaderInstance;

public class ExtendedShader extends ShaderInstance {
}
