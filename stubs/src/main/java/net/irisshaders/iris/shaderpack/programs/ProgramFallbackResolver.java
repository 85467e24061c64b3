// Stand-in for Iris's ProgramFallbackResolver (net.irisshaders.iris.shaderpack.programs): resolves no program outside the game.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.loading.ProgramId;

public class ProgramFallbackResolver {
    public Optional<ProgramSource> resolve(ProgramId id) {
        return Optional.empty();
    }
}
