// Stand-in for Iris's AlphaTest (net.irisshaders.iris.gl.blending): a shader program's alpha test; identity only.
package net.irisshaders.iris.gl.blending;

public class AlphaTest {
}
