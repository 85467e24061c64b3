// Stand-in for Iris's FogMode (net.irisshaders.iris.gl.state): the fog modes a shader program is built for.
package net.irisshaders.iris.gl.state;

public enum FogMode {
    OFF,
    PER_VERTEX,
    PER_FRAGMENT
}
