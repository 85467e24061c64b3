// Stand-in for Iris's public API (net.irisshaders.iris.api.v0): no shader pack is in use.
package net.irisshaders.iris.api.v0;

public interface IrisApi {
    static IrisApi getInstance() {
        return new IrisApi() {
        };
    }

    default boolean isShaderPackInUse() {
        return false;
    }

    default IrisApiConfig getConfig() {
        return enabled -> {
        };
    }
}
