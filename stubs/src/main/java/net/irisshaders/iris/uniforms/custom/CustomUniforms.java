// Stand-in for Iris's CustomUniforms (net.irisshaders.iris.uniforms.custom): a pack's custom uniforms; identity only.
package net.irisshaders.iris.uniforms.custom;

public class CustomUniforms {
}
