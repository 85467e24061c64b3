// Stand-in for Iris's ProgramId (net.irisshaders.iris.shaderpack.loading): a shader pack program's identity only.
package net.irisshaders.iris.shaderpack.loading;

public class ProgramId {
}
