/*
 * Compares the mixin config resource with the compiled classes. Names from the config's "mixins"
 * and "client" arrays are prefixed with its "package" field, then checked for duplicates and for
 * being real built mixins. Every class under that package that carries @Mixin must then be listed,
 * or appear in README.md as a fragment of the form `path` | the mixin config.
 */
package org.quatelor.stellarcreateoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Every mixin in the build is listed once in the mixin config, or named in the README as left out of it. */
class MixinConfigTest {
    private static final String MIXIN_DESC = "Lorg/spongepowered/asm/mixin/Mixin;";

    @Test
    void everyBuiltMixinIsListedExactlyOnce() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getResourceAsStream("/stellarcreateoptimization.mixins.json")) {
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String mixinPackage = config.get("package").getAsString();
        assertEquals(StellarMixinPlugin.class.getName(), config.get("plugin").getAsString());
        List<String> listed = new ArrayList<>();
        for (String list : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(list)) {
                listed.add(mixinPackage + "." + name.getAsString());
            }
        }
        // A duplicate collapses in the HashSet, so three entries with one repeated give sizes 3
        // and 2 and fail.
        assertEquals(listed.size(), new HashSet<>(listed).size(), "a mixin is listed twice");

        // Resolves the compiled classes root from the location StellarMixinPlugin was loaded from;
        // walking it assumes that location is a directory.
        Path classes = Path.of(StellarMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> built = new HashSet<>();
        try (Stream<Path> files = Files.walk(classes.resolve(mixinPackage.replace('.', '/')))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (isMixin(file)) {
                    built.add(classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""));
                }
            }
        }
        for (String name : listed) {
            assertTrue(built.contains(name), "listed but not a built mixin: " + name);
        }
        // README.md is read relative to the working directory, so the test expects to run from the
        // project root.
        String readme = Files.readString(Path.of("README.md"));
        for (String name : built) {
            String path = name.substring("org.quatelor.stellarcreateoptimization.".length()).replace('.', '/') + ".java";
            assertTrue(listed.contains(name) || readme.contains("`" + path + "` | the mixin config"),
                    "built mixin neither listed nor named in the README: " + name);
        }
    }

    private static boolean isMixin(Path file) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = Files.newInputStream(file)) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // @Mixin shows up among the invisible annotations, which ASM fills from class-retained
        // annotations; SKIP_CODE drops method bodies but keeps these.
        return node.invisibleAnnotations != null
                && node.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals(MIXIN_DESC));
    }
}
