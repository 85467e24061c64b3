/*
 * Tests the Iris shader patch for instanced chute items. Outside the patch's own compile the
 * source map passes through untouched. During that compile the vertex shader gains four
 * per-instance attributes, its main is renamed and wrapped, and position reads go through
 * stellar_chute_position. Shaders that read gl_InstanceID, lack a single main or the iris_Entity
 * input, read iris_Position in a global, or bring a geometry stage are refused with
 * IllegalArgumentException. The private static compiling flag is set by reflection and cleared
 * after each test.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChuteItemInstanceShaderTest {
    /**
     * The vertex source uses each input the patch deals with (position, normal, light, entity data
     * and tangent), plus a global constant.
     */
    private static final String VERTEX = """
            #version 330 core
            in vec3 iris_Position;
            in vec3 iris_Normal;
            in ivec2 iris_UV2;
            in ivec3 iris_Entity;
            in vec4 at_tangent;
            out vec4 tint;
            const float SCALE = 0.5;
            void main() {
                tint = vec4(iris_Normal, float(iris_UV2.x + iris_Entity.x)) + at_tangent;
                gl_Position = vec4(iris_Position * SCALE, 1.0);
            }
            """;
    private static final String FRAGMENT = "#version 330 core\nout vec4 color;\nvoid main() { color = vec4(1.0); }\n";

    @AfterEach
    void stopCompiling() throws Exception {
        // Clearing the static flag after every test keeps a failed assertion from leaving it on
        // for later tests.
        setCompiling(false);
    }

    @Test
    void theOwnVariantGetsPerInstanceInputsAroundTheOriginalMain() throws Exception {
        Map<PatchShaderType, String> sources = sources(VERTEX);
        // Every other Iris compile passes through untouched.
        assertSame(sources, ChuteItemInstanceShader.patchIfRequested(sources));

        setCompiling(true);
        Map<PatchShaderType, String> patched = ChuteItemInstanceShader.patchIfRequested(sources);
        String vertex = patched.get(PatchShaderType.VERTEX);
        // The new inputs take locations 11 to 14: stellar_chute_pose0 to stellar_chute_pose2 as
        // vec4 and stellar_chute_data as ivec4. They come before iris_Position, which is followed
        // by the global stellar_chute_position.
        assertTrue(vertex.contains("layout(location = 11) in vec4 stellar_chute_pose0;\n"
                + "layout(location = 12) in vec4 stellar_chute_pose1;\n"
                + "layout(location = 13) in vec4 stellar_chute_pose2;\n"
                + "layout(location = 14) in ivec4 stellar_chute_data;\n"
                + "in vec3 iris_Position;\nvec3 stellar_chute_position;"));
        assertTrue(vertex.contains("void stellar_chute_originalMain()"));
        // Reads of iris_Position inside the old main now use stellar_chute_position.
        assertTrue(vertex.contains("gl_Position = vec4(stellar_chute_position * SCALE, 1.0);"));
        assertTrue(vertex.contains("stellar_chute_tangent = vec4("));
        // The new main ends by calling the renamed original, after its own setup.
        assertTrue(vertex.trim().endsWith("stellar_chute_originalMain();\n}"));
        assertEquals(FRAGMENT, patched.get(PatchShaderType.FRAGMENT));
        // A new map is returned: the fragment source is copied over unchanged, and the input map
        // still holds the original vertex source.
        assertEquals(VERTEX, sources.get(PatchShaderType.VERTEX));

        // With at_tangent removed from both its declaration and its use, no tangent rewrite is
        // emitted.
        String withoutTangent = ChuteItemInstanceShader.patchIfRequested(sources(VERTEX
                .replace("in vec4 at_tangent;\n", "").replace(") + at_tangent;", ");"))).get(PatchShaderType.VERTEX);
        assertFalse(withoutTangent.contains("stellar_chute_tangent"));
    }

    @Test
    void shadersThatInstancingWouldChangeAreRefused() throws Exception {
        setCompiling(true);
        // Refused in turn: reading gl_InstanceID, a global set from iris_Position in place of the
        // constant, no main, no iris_Entity input, and a second main.
        assertRefused(VERTEX.replace("float(iris_UV2.x", "float(gl_InstanceID + iris_UV2.x"));
        assertRefused(VERTEX.replace("const float SCALE = 0.5;", "vec3 start = iris_Position;"));
        assertRefused(VERTEX.replace("void main()", "void notMain()"));
        assertRefused(VERTEX.replace("in ivec3 iris_Entity;\n", ""));
        assertRefused(VERTEX + "void main(void) {}\n");

        Map<PatchShaderType, String> geometry = sources(VERTEX);
        geometry.put(PatchShaderType.GEOMETRY, "#version 330 core\nvoid main() {}\n");
        // A geometry stage in the map is refused even though the vertex source alone would pass.
        assertThrows(IllegalArgumentException.class, () -> ChuteItemInstanceShader.patchIfRequested(geometry));
    }

    private static void assertRefused(String vertex) {
        assertThrows(IllegalArgumentException.class, () -> ChuteItemInstanceShader.patchIfRequested(sources(vertex)));
    }

    private static Map<PatchShaderType, String> sources(String vertex) {
        Map<PatchShaderType, String> sources = new EnumMap<>(PatchShaderType.class);
        sources.put(PatchShaderType.VERTEX, vertex);
        sources.put(PatchShaderType.FRAGMENT, FRAGMENT);
        return sources;
    }

    private static void setCompiling(boolean compiling) throws Exception {
        // The field is private and static, so reflection opens it and null serves as the receiver.
        Field field = ChuteItemInstanceShader.class.getDeclaredField("compiling");
        field.setAccessible(true);
        field.setBoolean(null, compiling);
    }
}
