// Stand-in for Iris's GlFramebuffer (net.irisshaders.iris.gl.framebuffer): a framebuffer; identity only.
package net.irisshaders.iris.gl.framebuffer;

public class GlFramebuffer {
}
