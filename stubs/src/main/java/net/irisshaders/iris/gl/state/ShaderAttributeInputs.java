// Stand-in for Iris's ShaderAttributeInputs (net.irisshaders.iris.gl.state): a program's attribute inputs; identity only.
package net.irisshaders.iris.gl.state;

public class ShaderAttributeInputs {
}
