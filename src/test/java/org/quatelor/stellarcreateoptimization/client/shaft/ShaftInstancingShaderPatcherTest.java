/*
 * Tests ShaftInstancingShaderPatcher on small Iris-style GLSL sources. compileVariant runs a
 * callback while a request for the given variant is pending, and patchIfRequested rewrites the
 * source map only during that request, returning the same map otherwise. The rigid variant renames
 * main, adds an instance attribute, and feeds a fragment stage that reads the normal matrix
 * through flat varyings. The colored variant also adds a per-instance color and uses a general
 * matrix inverse. Sources or requests it cannot handle throw, and a failed compile leaves no
 * request pending.
 */
package org.quatelor.stellarcreateoptimization.client.shaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.junit.jupiter.api.Test;

class ShaftInstancingShaderPatcherTest {
    /**
     * Both stages start from this header, so each declares the same three matrix uniforms. A
     * second declaration of one of them is rejected further down.
     */
    private static final String UNIFORMS = """
            #version 330 core
            uniform mat4 iris_ModelViewMat;
            uniform mat4 iris_ModelViewMatInverse;
            uniform mat3 iris_NormalMat;
            """;
    /**
     * Reads position and color but not gl_InstanceID, so the patcher accepts it.
     */
    private static final String VERTEX = UNIFORMS + """
            in vec3 iris_Position;
            in vec4 iris_Color;
            out vec4 color;
            void main() {
                color = iris_Color;
                gl_Position = iris_ModelViewMat * vec4(iris_Position, 1.0);
            }
            """;
    /**
     * Uses iris_NormalMat inside an expression, which is what makes the patcher route the instance
     * data to this stage.
     */
    private static final String FRAGMENT = UNIFORMS + """
            out vec4 fragColor;
            void main() {
                fragColor = vec4(iris_NormalMat * vec3(1.0), 1.0);
            }
            """;

    @Test
    void theRigidVariantWrapsMainWithTheInstanceTransform() throws Exception {
        Map<PatchShaderType, String> sources = sources(VERTEX, FRAGMENT);
        // compileVariant returns what its callback returns. Here the callback is the patch itself,
        // run while the rigid variant's request is pending.
        Map<PatchShaderType, String> patched = ShaftInstancingShaderPatcher.compileVariant(false, false,
                () -> ShaftInstancingShaderPatcher.patchIfRequested(sources));

        String vertex = patched.get(PatchShaderType.VERTEX);
        assertTrue(vertex.contains("void stellar_sco_originalMain()"));
        assertTrue(vertex.contains("layout(location = 11) in vec4 stellar_sco_instance0;"));
        assertTrue(vertex.contains("uniform mat4 iris_ModelViewMat;"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of main declarations, which must be exactly one.
        assertEquals(1, vertex.split("void main\\(\\)", -1).length - 1);
        // The fragment reads the normal matrix, so it gets the instance through flat varyings.
        String fragment = patched.get(PatchShaderType.FRAGMENT);
        assertTrue(fragment.contains("flat in vec4 stellar_sco_varying0;"));
        // The rigid variant builds this matrix with a plain transpose, where the colored variant
        // uses inverse.
        assertTrue(fragment.contains("transpose(mat3(a.xyz, b.xyz, c.xyz))"));
        // The input map is left unchanged, because the patched sources come back in a separate
        // map.
        assertEquals(VERTEX, sources.get(PatchShaderType.VERTEX));

        // Without a pending request the sources pass through untouched.
        assertSame(sources, ShaftInstancingShaderPatcher.patchIfRequested(sources));
    }

    @Test
    void theColoredVariantUsesTheGeneralInverseInBothStages() throws Exception {
        Map<PatchShaderType, String> patched = ShaftInstancingShaderPatcher.compileVariant(true,
                () -> ShaftInstancingShaderPatcher.patchIfRequested(sources(VERTEX, FRAGMENT)));

        String vertex = patched.get(PatchShaderType.VERTEX);
        // The instance color takes attribute location 14, separate from location 11 used by the
        // first instance attribute.
        assertTrue(vertex.contains("layout(location = 14) in vec4 stellar_sco_instanceColor;"));
        assertTrue(vertex.contains("stellar_sco_vertexColor = iris_Color * stellar_sco_instanceColor;"));
        for (PatchShaderType stage : new PatchShaderType[] {PatchShaderType.VERTEX, PatchShaderType.FRAGMENT}) {
            String source = patched.get(stage);
            assertTrue(source.contains("inverse(mat3(a.xyz, b.xyz, c.xyz))"), stage.name());
            assertTrue(source.contains("transpose(inverse(mat3("), stage.name());
            // Neither stage of the colored variant keeps the rigid variant's transpose-only form.
            assertFalse(source.contains("transpose(mat3(a.xyz, b.xyz, c.xyz))"), stage.name());
        }
        // The vertex color rewrite stays in the vertex stage.
        assertFalse(patched.get(PatchShaderType.FRAGMENT).contains("stellar_sco_vertexColor"));
    }

    @Test
    void unsupportedSourcesAndRequestsAreRejected() throws Exception {
        // A vertex source that reads gl_InstanceID is rejected.
        String observesInstance = VERTEX.replace("color = iris_Color;", "color = iris_Color * float(gl_InstanceID);");
        assertThrows(IllegalArgumentException.class, () -> ShaftInstancingShaderPatcher.compileVariant(false,
                () -> ShaftInstancingShaderPatcher.patchIfRequested(sources(observesInstance, FRAGMENT))));
        // Declaring iris_NormalMat a second time in the vertex stage is rejected.
        String duplicate = VERTEX.replace("in vec3 iris_Position;", "uniform mat3 iris_NormalMat;\nin vec3 iris_Position;");
        assertThrows(IllegalArgumentException.class, () -> ShaftInstancingShaderPatcher.compileVariant(false,
                () -> ShaftInstancingShaderPatcher.patchIfRequested(sources(duplicate, FRAGMENT))));
        // Setting both variant flags is rejected, whatever the callback would return.
        assertThrows(IllegalArgumentException.class, () -> ShaftInstancingShaderPatcher.compileVariant(true, true,
                () -> null));
        // A nested compileVariant throws IllegalStateException, so only one request can be pending
        // at a time.
        assertThrows(IllegalStateException.class, () -> ShaftInstancingShaderPatcher.compileVariant(false,
                () -> ShaftInstancingShaderPatcher.compileVariant(false, () -> null)));

        // A failed compile leaves no request behind.
        Map<PatchShaderType, String> sources = sources(VERTEX, FRAGMENT);
        // After all the failures above, no request is left, so the map comes back as the same
        // instance.
        assertSame(sources, ShaftInstancingShaderPatcher.patchIfRequested(sources));

        // A fragment that only declares the matrices is left as it is.
        String declaresOnly = UNIFORMS + "out vec4 fragColor;\nvoid main() {\n    fragColor = vec4(1.0);\n}\n";
        Map<PatchShaderType, String> patched = ShaftInstancingShaderPatcher.compileVariant(false,
                () -> ShaftInstancingShaderPatcher.patchIfRequested(sources(VERTEX, declaresOnly)));
        // The fragment only declares the matrices and never reads them, so it stays unchanged and
        // the vertex stage gains no flat outputs.
        assertEquals(declaresOnly, patched.get(PatchShaderType.FRAGMENT));
        assertFalse(patched.get(PatchShaderType.VERTEX).contains("flat out vec4"));
    }

    private static Map<PatchShaderType, String> sources(String vertex, String fragment) {
        Map<PatchShaderType, String> sources = new EnumMap<>(PatchShaderType.class);
        sources.put(PatchShaderType.VERTEX, vertex);
        sources.put(PatchShaderType.FRAGMENT, fragment);
        return sources;
    }
}
