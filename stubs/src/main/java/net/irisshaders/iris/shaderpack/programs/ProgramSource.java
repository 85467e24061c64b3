// Stand-in for Iris's ProgramSource (net.irisshaders.iris.shaderpack.programs): a program's stage sources; none here.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

public class ProgramSource {
    public Optional<String> getGeometrySource() {
        return Optional.empty();
    }

    public Optional<String> getTessControlSource() {
        return Optional.empty();
    }

    public Optional<String> getTessEvalSource() {
        return Optional.empty();
    }
}
