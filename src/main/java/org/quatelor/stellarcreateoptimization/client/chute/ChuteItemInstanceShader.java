/*
 * Builds, once per shader pipeline, a variant of the pack's block-entity diffuse program whose
 * vertex stage reads a per-instance transform and packed light/ID data from attribute locations 11
 * to 14. prepare resolves the program source and asks the pipeline, through an accessor, to
 * compile it while the compiling flag is set. patchIfRequested rewrites vertex sources only while
 * that flag is set: the pack's main becomes a helper that a new main calls after computing
 * position, normal, light, IDs and an optional tangent. Any rejection or failed link check is
 * logged and leaves variant null. matches tests for the pipeline's stock block-entity diffuse
 * shader.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.IrisRenderingPipelineAccessor;

/** Prepares an Iris-compatible block-entity variant with per-instance vertex data. */
public final class ChuteItemInstanceShader {
    private static final String PREFIX = "stellar_chute_";
    /**
     * Matches a main signature with an empty or void parameter list.
     */
    private static final Pattern MAIN =
        Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Built-ins whose values depend on draw, vertex or instance; a source using any of them is
     * rejected.
     */
    private static final Pattern DRAW_ID = Pattern.compile(
        "\\bgl_(?:VertexID|InstanceID|PrimitiveID|BaseVertex|BaseInstance|DrawID)(?:ARB)?\\b");

    /**
     * True only inside prepare's compile call; patchIfRequested passes sources through otherwise.
     */
    private static boolean compiling;
    /**
     * Set before the first attempt for a pipeline, so a failure is not retried until the pipeline
     * changes.
     */
    private static boolean attempted;
    private static ShaderInstance variant;
    private static IrisRenderingPipeline pipeline;
    /**
     * Increments on each compile, giving every variant a distinct name.
     */
    private static long serial;

    private ChuteItemInstanceShader() {
    }

    static Object currentPipeline() {
        return Iris.getPipelineManager().getPipelineNullable();
    }

    static ShaderInstance prepare() {
        final Object current = currentPipeline();
        // A new or cleared pipeline drops the old variant and allows one fresh attempt; a pipeline
        // of another type becomes null, so prepare returns null.
        if (current != pipeline) {
            pipeline = current instanceof IrisRenderingPipeline ? (IrisRenderingPipeline) current : null;
            variant = null;
            attempted = false;
        }
        // After one attempt, returns the cached result, which stays null after a failure.
        if (pipeline == null || attempted) {
            return variant;
        }

        attempted = true;
        // The variant uses attribute locations up to 14, so at least 15 slots are needed.
        if (!GL.getCapabilities().OpenGL33 || GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) < 15) {
            return null;
        }

        final ShaderKey key = ShaderKey.BLOCK_ENTITY_DIFFUSE;
        // Bindings captured here are restored in finally, whatever compiling and linking changed.
        final int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        final int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        final int arrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        final int activeTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        final int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        final int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            final IrisRenderingPipelineAccessor access = (IrisRenderingPipelineAccessor) pipeline;
            final ProgramSource source = access.stellar$getProgramFallbackResolver()
                .resolve(key.getProgram())
                .orElseThrow(() -> new IllegalArgumentException("No shaderpack block-entity program"));
            // Only vertex and fragment stages are supported.
            if (source.getGeometrySource().isPresent() || source.getTessControlSource().isPresent()
                || source.getTessEvalSource().isPresent()) {
                throw new IllegalArgumentException("Extra shader stages are unsupported");
            }

            compiling = true;
            final ShaderInstance created = access.stellar$createShaftInstanceShader(
                "stellarcreateoptimization_chute_instances_" + ++serial,
                source,
                key.getProgram(),
                key.getAlphaTest(),
                key.getVertexFormat(),
                key.getFogMode(),
                key.isIntensity(),
                key.shouldIgnoreLightmap(),
                key.isGlint(),
                key.isText(),
                false
            );
            // Each pose attribute must sit at its declared location, e.g. pose1 at 12.
            for (int i = 0; i < 3; ++i) {
                if (GL20C.glGetAttribLocation(created.getId(), PREFIX + "pose" + i) != 11 + i) {
                    throw new IllegalArgumentException("Instance transform attribute was not linked");
                }
            }
            final int dataLocation = GL20C.glGetAttribLocation(created.getId(), PREFIX + "data");
            // -1 means the linker left the attribute inactive, which is accepted; any other
            // location but 14 is rejected.
            if (dataLocation != -1 && dataLocation != 14) {
                throw new IllegalArgumentException("Instance light/ID attribute location mismatch");
            }
            variant = created;
            StellarCreateOptimization.LOGGER.info("Chute instancing shader ready: {}", key);
        } catch (final Exception exception) {
            StellarCreateOptimization.LOGGER.warn(
                "Chute instancing unavailable; retaining ItemRenderer: {}",
                exception.toString()
            );
        } finally {
            // Cleared even on failure, so later compiles are not patched.
            compiling = false;
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
            ProgramManager.glUseProgram(program);
            GlStateManager._activeTexture(activeTexture);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, arrayBuffer);
            // Bindings changed behind BufferUploader, so it must not assume its last buffer is
            // still bound.
            BufferUploader.invalidate();
        }
        return variant;
    }

    /**
     * True only while the pipeline seen by the last prepare is still current and the shader is its
     * stock block-entity diffuse program, not the variant.
     */
    static boolean matches(final ShaderInstance activeShader) {
        return pipeline != null
            && pipeline == currentPipeline()
            && activeShader == pipeline.getShaderMap()
                .getShader(ShaderKey.BLOCK_ENTITY_DIFFUSE);
    }

    public static Map<PatchShaderType, String> patchIfRequested(
        final Map<PatchShaderType, String> sources
    ) {
        if (!compiling) {
            return sources;
        }
        if (sources == null) {
            throw new IllegalStateException("Iris returned no transformed shader sources");
        }
        for (final Map.Entry<PatchShaderType, String> entry : sources.entrySet()) {
            final String source = entry.getValue();
            if (source == null) {
                continue;
            }
            if (entry.getKey() != PatchShaderType.VERTEX && entry.getKey() != PatchShaderType.FRAGMENT) {
                throw new IllegalArgumentException("Extra shader stages are unsupported");
            }
            // A source that already uses the prefix could clash with the added names.
            if (source.contains(PREFIX) || DRAW_ID.matcher(source).find()) {
                throw new IllegalArgumentException("Shader observes draw/vertex/instance identity");
            }
        }

        String vertex = sources.get(PatchShaderType.VERTEX);
        if (vertex == null) {
            throw new IllegalArgumentException("Missing vertex shader");
        }
        // Checked on the unmodified source, before any input is renamed.
        validateGlobalInitializers(vertex);
        // Checked before renaming, so the tangent is rewritten only when the pack declares it
        // exactly once.
        final boolean tangent = optionalInput(vertex, "vec4", "at_tangent");
        // Each call renames all uses to a prefixed global and declares the input again under its
        // own name. The new main reads the raw input and writes the global that the pack's code
        // now reads, e.g. iris_Position becomes stellar_chute_position.
        vertex = replaceInput(vertex, "vec3", "iris_Position", "position");
        vertex = replaceInput(vertex, "vec3", "iris_Normal", "normal");
        vertex = replaceInput(vertex, "ivec2", "iris_UV2", "light");
        vertex = replaceInput(vertex, "ivec3", "iris_Entity", "ids");
        if (tangent) {
            vertex = replaceInput(vertex, "vec4", "at_tangent", "tangent");
        }
        vertex = renameMain(vertex);

        final String declarations = "layout(location = 11) in vec4 " + PREFIX + "pose0;\n"
            + "layout(location = 12) in vec4 " + PREFIX + "pose1;\n"
            + "layout(location = 13) in vec4 " + PREFIX + "pose2;\n"
            + "layout(location = 14) in ivec4 " + PREFIX + "data;\n";
        // replaceInput wrote this exact line, so the instance attributes land just before the
        // position input.
        vertex = vertex.replace("in vec3 iris_Position;", declarations + "in vec3 iris_Position;");
        // linear has pose0, pose1 and pose2 xyz as columns, and their w values give the
        // translation. rotation divides by the first column's length to remove uniform scale.
        // Normals are normalized, scaled by 127, cut to a sign-extended byte, scaled back and
        // clamped at -1. Each light channel takes the larger of the vertex and instance values
        // after clearing the low four bits, then sign-extends 16 bits. For example, data.x =
        // 0x00F000A0 gives instance light (0xA0, 0xF0). IDs keep the low 16 bits of data.yzw.
        vertex += "\n"
            + "vec3 " + PREFIX + "unit(vec3 value) {\n"
            + "    float squared = dot(value, value);\n"
            + "    return squared > 0.0 ? value * inversesqrt(squared) : value;\n"
            + "}\n"
            + "vec3 " + PREFIX + "bytes(vec3 value) {\n"
            + "    ivec3 bits = ivec3(value) & ivec3(255);\n"
            + "    return vec3((bits ^ ivec3(128)) - ivec3(128));\n"
            + "}\n"
            + "float " + PREFIX + "byte(float value) {\n"
            + "    return float(((int(value) & 255) ^ 128) - 128);\n"
            + "}\n"
            + "void main() {\n"
            + "    mat3 linear = mat3(" + PREFIX + "pose0.xyz, " + PREFIX + "pose1.xyz, "
            + PREFIX + "pose2.xyz);\n"
            + "    mat3 rotation = linear * inversesqrt(dot(" + PREFIX + "pose0.xyz, "
            + PREFIX + "pose0.xyz));\n"
            + "    " + PREFIX + "position = linear * iris_Position\n"
            + "        + vec3(" + PREFIX + "pose0.w, " + PREFIX + "pose1.w, "
            + PREFIX + "pose2.w);\n"
            + "    " + PREFIX + "normal = max(" + PREFIX + "bytes(" + PREFIX + "unit(\n"
            + "        rotation * iris_Normal) * 127.0) / 127.0, vec3(-1.0));\n"
            + "    " + PREFIX + "light = max(iris_UV2 & ivec2(65520),\n"
            + "        ivec2(" + PREFIX + "data.x, " + PREFIX + "data.x >> 16) & ivec2(65520));\n"
            + "    " + PREFIX + "light = (" + PREFIX + "light ^ ivec2(32768))"
            + " - ivec2(32768);\n"
            + "    " + PREFIX + "ids = " + PREFIX + "data.yzw & ivec3(65535);\n";
        // The tangent's xyz is quantized like the normal but not clamped; w is sign-extended from
        // its low byte.
        if (tangent) {
            vertex += "    " + PREFIX + "tangent = vec4(" + PREFIX + "bytes(" + PREFIX
                + "unit(rotation * at_tangent.xyz) * 127.0), " + PREFIX
                + "byte(at_tangent.w));\n";
        }
        // The pack's code runs last, reading the values just written.
        vertex += "    " + PREFIX + "originalMain();\n}\n";

        // The result is a new map, so the caller's map stays unchanged; fragment sources are
        // copied as given.
        final Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
        result.putAll(sources);
        result.put(PatchShaderType.VERTEX, vertex);
        return result;
    }

    private static void validateGlobalInitializers(final String source) {
        // Comments and preprocessor lines are removed first, so their contents are not scanned.
        final String code = source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", "")
            .replaceAll("(?m)^\\s*#.*$", "");
        final Pattern inputs = Pattern.compile(
            "\\b(?:iris_Position|iris_Normal|iris_UV2|iris_Entity|at_tangent)\\b");
        final ArrayList<Pattern> functions = new ArrayList<>();
        // Each function definition's name becomes a call pattern.
        final Matcher function = Pattern.compile("\\b\\w+\\s+(\\w+)\\s*\\([^;{}]*\\)\\s*\\{").matcher(code);
        while (function.find()) {
            functions.add(Pattern.compile("\\b" + Pattern.quote(function.group(1)) + "\\s*\\("));
        }
        int depth = 0;
        final StringBuilder statement = new StringBuilder();
        // Braces track depth and reset the statement, so only text between semicolons at top level
        // is examined. The first '=' outside parentheses starts an initializer, e.g. "float k =
        // f(1.0);" is rejected when f is defined in this source.
        for (int i = 0; i < code.length(); ++i) {
            final char c = code.charAt(i);
            if (c == '{') {
                ++depth;
                statement.setLength(0);
            } else if (c == '}') {
                --depth;
                statement.setLength(0);
            } else if (depth == 0) {
                statement.append(c);
                if (c == ';') {
                    final String declaration = statement.toString();
                    int assignment = -1;
                    int parentheses = 0;
                    for (int j = 0; j < declaration.length(); ++j) {
                        final char token = declaration.charAt(j);
                        if (token == '(') {
                            ++parentheses;
                        } else if (token == ')') {
                            --parentheses;
                        } else if (token == '=' && parentheses == 0) {
                            assignment = j;
                            break;
                        }
                    }
                    if (assignment >= 0) {
                        final String expression = declaration.substring(assignment + 1);
                        if (inputs.matcher(expression).find()) {
                            throw new IllegalArgumentException("Global initializer observes vertex inputs");
                        }
                        for (final Pattern call : functions) {
                            if (call.matcher(expression).find()) {
                                throw new IllegalArgumentException("Global initializer calls a shader function");
                            }
                        }
                    }
                    statement.setLength(0);
                }
            }
        }
    }

    /**
     * Matches e.g. "layout(location = 0) in vec3 iris_Position;", with the layout part optional.
     */
    private static Pattern declaration(final String type, final String name) {
        return Pattern.compile(
            "(?:layout\\s*\\([^;]*?\\)\\s*)?\\bin\\s+" + type + "\\s+"
                + Pattern.quote(name) + "\\s*;");
    }

    /**
     * True for exactly one matching declaration and false when the name never appears. Throws on
     * duplicates or on any other use of the name.
     */
    private static boolean optionalInput(final String source, final String type, final String name) {
        final Matcher matcher = declaration(type, name).matcher(source);
        if (matcher.find()) {
            if (matcher.find()) {
                throw new IllegalArgumentException("Duplicate input " + name);
            }
            return true;
        }
        if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(source).find()) {
            throw new IllegalArgumentException("Unsupported input declaration " + name);
        }
        return false;
    }

    /**
     * Exactly one main is required; it is renamed to the helper the new main calls.
     */
    private static String renameMain(final String source) {
        final Matcher matcher = MAIN.matcher(source);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing main");
        }
        final StringBuffer result = new StringBuffer(source.length() + 32);
        matcher.appendReplacement(result, "void " + PREFIX + "originalMain()");
        if (matcher.find()) {
            throw new IllegalArgumentException("Multiple main functions");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String replaceInput(final String source, final String type, final String name,
                                       final String local) {
        // A whole-word rename, including the declaration. That single declaration, along with any
        // layout qualifier, is then replaced by a plain input under the old name followed by the
        // prefixed global.
        final String renamed = source.replaceAll("\\b" + Pattern.quote(name) + "\\b", PREFIX + local);
        final Matcher matcher = declaration(type, PREFIX + local).matcher(renamed);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing input " + name);
        }
        final StringBuffer result = new StringBuffer(renamed.length() + 48);
        // quoteReplacement keeps the text literal, so no $ or backslash is interpreted.
        matcher.appendReplacement(result, Matcher.quoteReplacement(
            "in " + type + " " + name + ";\n" + type + " " + PREFIX + local + ";"));
        if (matcher.find()) {
            throw new IllegalArgumentException("Duplicate input " + name);
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
