// Stand-in for Iris' NamespacedId (net.irisshaders.iris.shaderpack.materialmap): a namespace and path with value equality.
package net.irisshaders.iris.shaderpack.materialmap;

public record NamespacedId(String namespace, String name) {
}
