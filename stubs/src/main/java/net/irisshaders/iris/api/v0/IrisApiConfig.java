// Stand-in for Iris's IrisApiConfig (net.irisshaders.iris.api.v0): applying shader settings does nothing here.
package net.irisshaders.iris.api.v0;

public interface IrisApiConfig {
    void setShadersEnabledAndApply(boolean enabled);
}
