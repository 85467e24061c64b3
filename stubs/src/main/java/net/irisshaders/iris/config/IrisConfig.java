// Stand-in for Iris's IrisConfig (net.irisshaders.iris.config): the selected shader pack name, held for real.
package net.irisshaders.iris.config;

public class IrisConfig {
    private String shaderPackName;

    public void setShaderPackName(String name) {
        this.shaderPackName = name;
    }
}
