package org.quatelor.stellarcreateoptimization.client.copycat;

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

class CopycatKineticShaderTest {
    private static final String VERTEX = """
            #version 330 core
            in vec3 iris_Position;
            in vec4 iris_Color;
            in vec2 iris_UV0;
            in ivec2 iris_UV2;
            in vec3 iris_Normal;
            in vec4 at_tangent;
            in vec2 mc_Entity;
            in vec3 at_midBlock;
            uniform mat4 iris_ModelViewMat;
            out vec4 color;
            void main() {
                color = iris_Color * vec4(iris_Normal, 1.0) + at_tangent + vec4(mc_Entity, at_midBlock.x, 1.0);
                gl_Position = iris_ModelViewMat * vec4(iris_Position, 1.0);
            }
            """;
    private static final String FRAGMENT = "#version 330 core\nout vec4 f;\nvoid main() {\n    f = vec4(1.0);\n}\n";

    @AfterEach
    void stopCompiling() throws ReflectiveOperationException {
        setCompiling(false);
    }

    @Test
    void theMovingBlockVertexStageIsPosedPerInstance() throws ReflectiveOperationException {
        Map<PatchShaderType, String> sources = sources(VERTEX);
        // Only the variant's own compile is rewritten.
        assertSame(sources, CopycatKineticShader.patchIfRequested(sources));

        setCompiling(true);
        String vertex = CopycatKineticShader.patchIfRequested(sources).get(PatchShaderType.VERTEX);
        assertTrue(vertex.contains("layout(location = 11) in vec4 stellar_copycat_kinetic_main_pose0;\n"
                + "layout(location = 12) in vec4 stellar_copycat_kinetic_main_pose1;\n"
                + "layout(location = 13) in vec4 stellar_copycat_kinetic_main_pose2;\n"
                + "layout(location = 0) in vec3 iris_Position;"));
        assertTrue(vertex.contains("layout(location = 4) in vec3 iris_Normal;"));
        assertTrue(vertex.contains("layout(location = 6) in vec4 at_tangent;"));
        assertTrue(vertex.contains("layout(location = 1) in vec4 iris_Color;"));
        assertTrue(vertex.contains("layout(location = 3) in ivec2 iris_UV2;"));
        // Block ids and mid-block lose their raw inputs: a constant and a value from the posed
        // position.
        assertFalse(vertex.contains("in vec2 mc_Entity;"));
        assertTrue(vertex.contains("stellar_copycat_kinetic_main_ids = vec2(-1.0, -1.0);"));
        assertTrue(vertex.contains("(vec3(0.5) - stellar_copycat_kinetic_main_position) * 64.0"));
        assertTrue(vertex.contains("void stellar_copycat_kinetic_main_originalMain()"));
        assertSame(FRAGMENT, CopycatKineticShader.patchIfRequested(sources).get(PatchShaderType.FRAGMENT));
    }

    @Test
    void shadersThatCouldTellInstancesApartAreRejected() throws ReflectiveOperationException {
        setCompiling(true);
        assertThrows(IllegalArgumentException.class, () -> CopycatKineticShader.patchIfRequested(
                sources(VERTEX.replace("vec4(iris_Position, 1.0)", "vec4(iris_Position, float(gl_VertexID))"))));
        assertThrows(IllegalArgumentException.class, () -> CopycatKineticShader.patchIfRequested(
                sources(VERTEX.replace("out vec4 color;", "vec3 start = iris_Position;\nout vec4 color;"))));
        assertThrows(IllegalArgumentException.class, () -> CopycatKineticShader.patchIfRequested(
                sources(VERTEX.replace("in vec3 iris_Normal;", "in vec4 iris_Normal;"))));
        Map<PatchShaderType, String> withGeometry = sources(VERTEX);
        withGeometry.put(PatchShaderType.GEOMETRY, "void main() {}");
        assertThrows(IllegalArgumentException.class, () -> CopycatKineticShader.patchIfRequested(withGeometry));
    }

    private static Map<PatchShaderType, String> sources(String vertex) {
        Map<PatchShaderType, String> sources = new EnumMap<>(PatchShaderType.class);
        sources.put(PatchShaderType.VERTEX, vertex);
        sources.put(PatchShaderType.FRAGMENT, FRAGMENT);
        return sources;
    }

    private static void setCompiling(boolean compiling) throws ReflectiveOperationException {
        Field field = CopycatKineticShader.class.getDeclaredField("compiling");
        field.setAccessible(true);
        field.setBoolean(null, compiling);
    }
}
