// Stand-in for FML's ModFile: a mod's files, rooted at a directory or a jar.
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class ModFile {
    private final Path root;

    public ModFile(Path location) {
        if (Files.isDirectory(location)) {
            root = location;
        } else {
            try {
                FileSystem jar = FileSystems.newFileSystem(location, Map.of());
                root = jar.getPath("/");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Path findResource(String... pathName) {
        Path path = root;
        for (String segment : pathName) {
            path = path.resolve(segment);
        }
        return path;
    }
}
