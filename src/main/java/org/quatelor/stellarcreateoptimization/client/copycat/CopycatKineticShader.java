/*
 * Builds and tracks a second compile of the Iris moving-block shader whose vertex stage first
 * applies a per-instance pose, read from attribute locations 11 to 13, and then runs the pack's
 * own main. prepare compiles this variant at most once per pipeline and sets a static flag for the
 * duration, so that patchIfRequested rewrites only the sources of that compile. validateAttributes
 * then checks the linked attribute layout. matches lets a caller test whether the active shader is
 * the exact original the variant stands in for. A pipeline change, or onResourceReload, clears the
 * cached shaders and permits one new attempt.
 */
package org.quatelor.stellarcreateoptimization.client.copycat;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.IntBuffer;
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
import org.lwjgl.system.MemoryStack;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.IrisRenderingPipelineAccessor;

public final class CopycatKineticShader {
    /**
     * Every injected identifier starts with this prefix, and any pack source that already contains
     * it is refused.
     */
    private static final String PREFIX = "stellar_copycat_kinetic_main_";
    /**
     * Accepts both "main()" and "main(void)" with any whitespace; only the first match is renamed.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Built-in draw, vertex and instance identifiers, with or without the ARB suffix; a pack
     * source that reads any of them is refused.
     */
    private static final Pattern DRAW_ID = Pattern.compile("\\bgl_(?:VertexID|InstanceID|PrimitiveID|BaseVertex|BaseInstance|DrawID)(?:ARB)?\\b");
    private static final ShaderKey KEY = ShaderKey.MOVING_BLOCK;
    /**
     * True only while prepare is compiling the variant; patchIfRequested leaves sources untouched
     * otherwise.
     */
    private static boolean compiling;
    /**
     * Ensures a single compile attempt per pipeline, whether that attempt succeeds or fails.
     */
    private static boolean attempted;
    /**
     * The patched shader and the pipeline's own moving-block shader it replaces; both stay null
     * until a compile fully passes validation.
     */
    private static ShaderInstance variant;
    private static ShaderInstance original;
    /**
     * Last pipeline seen; reference comparison with the current one detects a pipeline swap.
     */
    private static IrisRenderingPipeline pipeline;
    /**
     * Pre-incremented into each compile name, so the first attempt ends in "_1" and later attempts
     * never reuse a name.
     */
    private static long serial;

    private CopycatKineticShader() {
    }

    public static Object currentPipeline() {
        return Iris.getPipelineManager().getPipelineNullable();
    }

    public static ShaderInstance prepare() {
        Object current = currentPipeline();
        // A different pipeline object discards the cached shaders; any pipeline that is not an
        // IrisRenderingPipeline is stored as null, which disables the variant.
        if (pipeline != current) {
            pipeline = current instanceof IrisRenderingPipeline iris ? iris : null;
            variant = null;
            original = null;
            attempted = false;
        }
        // Returns the cached result, possibly null, so a failed attempt is not retried on every
        // call.
        if (pipeline == null || attempted) return variant;
        // Set before the capability check, so an unsupported context is also only probed once.
        attempted = true;
        // Needs at least 14 vertex attributes for the instance pose at locations 11..13
        if (!GL.getCapabilities().OpenGL33 || GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) < 14) return null;

        // Snapshots the GL bindings that compiling can disturb; the finally block restores them
        // whether the compile succeeds or throws.
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int array = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            ShaderInstance base = pipeline.getShaderMap().getShader(KEY);
            if (base == null) throw new IllegalArgumentException("Missing moving-block shader");
            IrisRenderingPipelineAccessor access = (IrisRenderingPipelineAccessor) pipeline;
            ProgramSource source = access.stellar$getProgramFallbackResolver()
                    .resolve(KEY.getProgram()).orElseThrow(() ->
                            new IllegalArgumentException("Missing moving-block program"));
            // Only a vertex and fragment pair is handled; patchIfRequested enforces the same rule
            // on the sources it receives.
            if (source.getGeometrySource().isPresent()
                    || source.getTessControlSource().isPresent()
                    || source.getTessEvalSource().isPresent()) {
                throw new IllegalArgumentException("Extra MAIN stages are unsupported");
            }

            // Raised immediately before the compile call so that only this compile's sources are
            // rewritten.
            compiling = true;
            ShaderInstance created = access.stellar$createShaftInstanceShader(
                    "stellarcreateoptimization_copycat_kinetic_main_instances_" + ++serial,
                    source, KEY.getProgram(), KEY.getAlphaTest(), KEY.getVertexFormat(),
                    KEY.getFogMode(), KEY.isIntensity(), KEY.shouldIgnoreLightmap(),
                    KEY.isGlint(), KEY.isText(), false);
            // A wrong attribute layout throws here, before variant is assigned, so a bad link is
            // never cached.
            validateAttributes(created);
            if (created.MODEL_VIEW_MATRIX == null) {
                throw new IllegalArgumentException("Missing moving-block model-view uniform");
            }
            // Assigned only once every check has passed.
            variant = created;
            original = base;
            StellarCreateOptimization.LOGGER.info(
                    "Copycat kinetic MAIN instancing shader ready: {}", KEY);
        } catch (Exception exception) {
            StellarCreateOptimization.LOGGER.info(
                    "Copycat kinetic MAIN instancing unavailable; retaining SBB: {}",
                    exception.toString());
        } finally {
            // Cleared first so a later unrelated compile cannot be patched even if restoring state
            // fails.
            compiling = false;
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
            ProgramManager.glUseProgram(program);
            GlStateManager._activeTexture(texture);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, array);
            // Bindings were restored directly through GL calls, so the uploader's cached buffer
            // state is invalidated.
            BufferUploader.invalidate();
        }
        return variant;
    }

    /**
     * True only if the pipeline is still current, active is the very instance cached as original,
     * and the shader map still returns that instance; a rebuilt shader map makes it false.
     */
    public static boolean matches(ShaderInstance active) {
        return active != null
                && pipeline != null
                && pipeline == currentPipeline()
                && active == original
                && original == pipeline.getShaderMap().getShader(KEY);
    }

    /**
     * Unlike prepare, keeps the cached variant when the pipeline object is unchanged.
     */
    public static void onResourceReload() {
        Object current = currentPipeline();
        if (pipeline == current) return;
        pipeline = current instanceof IrisRenderingPipeline iris ? iris : null;
        variant = null;
        original = null;
        attempted = false;
    }

    private static void validateAttributes(ShaderInstance shader) {
        // Each pose attribute must link at 11 plus its index: pose0 at 11, pose1 at 12, pose2 at
        // 13.
        for (int i = 0; i < 3; ++i) {
            if (GL20C.glGetAttribLocation(shader.getId(), PREFIX + "pose" + i) != 11 + i) {
                throw new IllegalArgumentException("Instance transform was not linked");
            }
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            // Every active attribute must be known, non-array (size 1) and at its fixed location;
            // for example iris_Normal passes only at location 4, and an unknown name maps to -1
            // and fails.
            int count = GL20C.glGetProgrami(shader.getId(), GL20C.GL_ACTIVE_ATTRIBUTES);
            for (int i = 0; i < count; ++i) {
                // Names longer than 256 characters come back truncated and therefore fall to the
                // default case.
                String name = GL20C.glGetActiveAttrib(shader.getId(), i, 256, size, type);
                int expected = switch (name) {
                    case "iris_Position" -> 0;
                    case "iris_Color" -> 1;
                    case "iris_UV0" -> 2;
                    case "iris_UV2" -> 3;
                    case "iris_Normal" -> 4;
                    case "mc_midTexCoord" -> 5;
                    case "at_tangent" -> 6;
                    case "mc_Entity" -> 7;
                    case "at_midBlock" -> 8;
                    case PREFIX + "pose0" -> 11;
                    case PREFIX + "pose1" -> 12;
                    case PREFIX + "pose2" -> 13;
                    default -> -1;
                };
                if (expected < 0 || size.get(0) != 1
                        || GL20C.glGetAttribLocation(shader.getId(), name) != expected) {
                    throw new IllegalArgumentException("Unsupported MAIN input: " + name);
                }
            }
        }
    }

    /**
     * Rewrites the vertex stage so the per-instance pose transforms the raw inputs
     * before the pack's own main runs; only active while this class is compiling.
     */
    public static Map<PatchShaderType, String> patchIfRequested(Map<PatchShaderType, String> sources) {
        // Outside prepare's compile, the same map is returned unchanged.
        if (!compiling) return sources;
        for (Map.Entry<PatchShaderType, String> entry : sources.entrySet()) {
            String source = entry.getValue();
            if (source == null) continue;
            if (entry.getKey() != PatchShaderType.VERTEX
                    && entry.getKey() != PatchShaderType.FRAGMENT) {
                throw new IllegalArgumentException("Extra MAIN stages are unsupported");
            }
            if (source.contains(PREFIX) || DRAW_ID.matcher(source).find()) {
                throw new IllegalArgumentException("Shader observes draw/vertex/instance identity");
            }
        }

        // Only the vertex stage is rewritten; the fragment source is copied into the result as is.
        String vertex = sources.get(PatchShaderType.VERTEX);
        if (vertex == null) throw new IllegalArgumentException("Missing MAIN vertex shader");
        // The renamed inputs become plain globals that the new main assigns, so a global
        // initializer reading them, directly or through a function, would see unassigned values.
        validateGlobalInitializers(vertex);
        // inputType returns the declared type or null when the input is absent, and throws if the
        // name occurs outside a recognised in declaration.
        String normal = inputType(vertex, "iris_Normal", "vec3");
        String tangent = inputType(vertex, "at_tangent", "vec4");
        String mid = inputType(vertex, "mc_midTexCoord", "vec2|vec3|vec4");
        String ids = inputType(vertex, "mc_Entity", "vec2|vec3|vec4");
        String midBlock = inputType(vertex, "at_midBlock", "vec3");

        // Position is always replaced: iris_Position becomes a global the new main fills, and a
        // raw input pinned at location 0 is declared before it.
        vertex = replaceInput(vertex, "vec3", "iris_Position", "position", 0);
        if (normal != null) vertex = replaceInput(vertex, normal, "iris_Normal", "normal", 4);
        if (tangent != null) vertex = replaceInput(vertex, tangent, "at_tangent", "tangent", 6);
        // Location -1 drops the raw input altogether, because the new main synthesises these
        // values instead of reading them.
        if (ids != null) vertex = replaceInput(vertex, ids, "mc_Entity", "ids", -1);
        if (midBlock != null) vertex = replaceInput(vertex, midBlock, "at_midBlock", "midBlock", -1);
        // Inputs that are read unchanged only get explicit locations, matching the table in
        // validateAttributes.
        vertex = pinInput(vertex, "iris_Color", "vec4", 1);
        vertex = pinInput(vertex, "iris_UV0", "vec2", 2);
        vertex = pinInput(vertex, "iris_UV2", "ivec2", 3);
        if (mid != null) vertex = pinInput(vertex, "mc_midTexCoord", mid, 5);

        Matcher main = MAIN.matcher(vertex);
        if (!main.find()) throw new IllegalArgumentException("Missing MAIN entry point");
        // The pack's main is renamed and called at the end of the appended main, after the
        // transformed globals have been set.
        vertex = main.replaceFirst("void " + PREFIX + "originalMain()");
        // Relies on the exact text replaceInput emitted for position, so the pose inputs land
        // directly before the raw position input.
        vertex = vertex.replace("layout(location = 0) in vec3 iris_Position;", """
                layout(location = 11) in vec4 stellar_copycat_kinetic_main_pose0;
                layout(location = 12) in vec4 stellar_copycat_kinetic_main_pose1;
                layout(location = 13) in vec4 stellar_copycat_kinetic_main_pose2;
                layout(location = 0) in vec3 iris_Position;
                """);
        // The bytes helper wraps each component to a signed 8-bit value: 200 gives 200 & 255 =
        // 200, then 200 ^ 128 = 72, then 72 - 128 = -56. The matrix columns are pose0..2.xyz and
        // the translation comes from their w components.
        vertex += """

                vec3 stellar_copycat_kinetic_main_unit(vec3 value) {
                    float squared = dot(value, value);
                    return squared > 0.0 ? value * inversesqrt(squared) : value;
                }
                vec3 stellar_copycat_kinetic_main_bytes(vec3 value) {
                    ivec3 bits = ivec3(value) & ivec3(255);
                    return vec3((bits ^ ivec3(128)) - ivec3(128));
                }
                float stellar_copycat_kinetic_main_byte(float value) {
                    return float(((int(value) & 255) ^ 128) - 128);
                }
                void main() {
                    mat3 linear = mat3(stellar_copycat_kinetic_main_pose0.xyz,
                        stellar_copycat_kinetic_main_pose1.xyz, stellar_copycat_kinetic_main_pose2.xyz);
                    stellar_copycat_kinetic_main_position = linear * iris_Position
                        + vec3(stellar_copycat_kinetic_main_pose0.w, stellar_copycat_kinetic_main_pose1.w,
                            stellar_copycat_kinetic_main_pose2.w);
                """;
        if (normal != null) {
            // The rotated normal is normalised, quantised in steps of 1/127 and clamped at -1; a
            // component of 1.0 becomes 127, which maps back to 1.0.
            vertex += "    stellar_copycat_kinetic_main_normal = max(stellar_copycat_kinetic_main_bytes(stellar_copycat_kinetic_main_unit(linear * iris_Normal) * 127.0) / 127.0, vec3(-1.0));\n";
        }
        if (tangent != null) {
            // A zero handedness yields all -1. Otherwise xyz are quantised like the normal but
            // left in the range -127..127, and w becomes a signed byte of w times 127, so w = 1
            // gives 127.
            vertex += "    stellar_copycat_kinetic_main_tangent = at_tangent.w == 0.0 ? vec4(-1.0) : vec4(stellar_copycat_kinetic_main_bytes(stellar_copycat_kinetic_main_unit(linear * at_tangent.xyz) * 127.0), stellar_copycat_kinetic_main_byte(at_tangent.w * 127.0));\n";
        }
        if (ids != null) {
            // Fixed identifiers of -1 padded to the declared width: a vec4 declaration gets (-1,
            // -1, 0, 1).
            String components = "-1.0, -1.0";
            if (!ids.equals("vec2")) components += ", 0.0";
            if (ids.equals("vec4")) components += ", 1.0";
            vertex += "    stellar_copycat_kinetic_main_ids = " + ids + "(" + components + ");\n";
        }
        if (midBlock != null) {
            // Offset from the transformed position to the block centre in 1/64 units, wrapped to a
            // byte; a position x of 0.25 gives (0.5 - 0.25) * 64 = 16.
            vertex += "    stellar_copycat_kinetic_main_midBlock = stellar_copycat_kinetic_main_bytes((vec3(0.5) - stellar_copycat_kinetic_main_position) * 64.0);\n";
        }
        vertex += "    " + PREFIX + "originalMain();\n}\n";

        // Builds a new map so the caller's map is never modified.
        Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
        result.putAll(sources);
        result.put(PatchShaderType.VERTEX, vertex);
        return result;
    }

    private static void validateGlobalInitializers(String source) {
        // Strips comments and preprocessor lines so neither can end or fake a statement.
        String code = source
                .replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", "")
                .replaceAll("(?m)^\\s*#.*$", "");
        Pattern inputs = Pattern.compile("\\b(?:iris_Position|iris_Normal|iris_Color|iris_UV0|iris_UV2|mc_midTexCoord|at_tangent|mc_Entity|at_midBlock)\\b");
        ArrayList<Pattern> functions = new ArrayList<>();
        // Collects the name of every function definition, a type and a name followed by a
        // parameter list and a brace, so that calls to it can be detected.
        Matcher function = Pattern.compile("\\b\\w+\\s+(\\w+)\\s*\\([^;{}]*\\)\\s*\\{").matcher(code);
        while (function.find()) {
            functions.add(Pattern.compile("\\b" + Pattern.quote(function.group(1)) + "\\s*\\("));
        }
        int depth = 0;
        StringBuilder statement = new StringBuilder();
        // Only text at brace depth 0 is collected, each semicolon ends a statement, and any brace
        // discards the partial statement.
        for (int i = 0; i < code.length(); ++i) {
            char c = code.charAt(i);
            if (c == '{') {
                ++depth;
                statement.setLength(0);
            } else if (c == '}') {
                --depth;
                statement.setLength(0);
            } else if (depth == 0) {
                statement.append(c);
                if (c == ';') {
                    String declaration = statement.toString();
                    int assignment = -1;
                    int parentheses = 0;
                    // The first '=' outside parentheses marks an initializer, and only the text
                    // after it is inspected.
                    for (int j = 0; j < declaration.length(); ++j) {
                        char token = declaration.charAt(j);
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
                        String expression = declaration.substring(assignment + 1);
                        if (inputs.matcher(expression).find()) {
                            throw new IllegalArgumentException("Global initializer observes vertex inputs");
                        }
                        for (Pattern call : functions) {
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
     * Matches an optional layout qualifier followed by "in TYPE NAME;"; type is inserted as a
     * regex alternation, not quoted.
     */
    private static Pattern declaration(String type, String name) {
        return Pattern.compile(
                "(?:layout\\s*\\([^;]*?\\)\\s*)?\\bin\\s+(?:" + type + ")\\s+"
                        + Pattern.quote(name) + "\\s*;");
    }

    private static String inputType(String source, String name, String types) {
        // The wrapping parentheses make group 1 the matched type, because the layout group is
        // non-capturing.
        Matcher matcher = declaration("(" + types + ")", name).matcher(source);
        if (matcher.find()) return matcher.group(1);
        if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(source).find()) {
            throw new IllegalArgumentException("Unsupported MAIN input declaration: " + name);
        }
        return null;
    }

    private static String replaceInput(
            String source, String type, String name, String local, int location) {
        // Renames every whole-word use, including the declaration itself, and then locates the
        // renamed declaration so it can be turned back into a global.
        String renamed = source.replaceAll("\\b" + Pattern.quote(name) + "\\b", PREFIX + local);
        Matcher matcher = declaration(type, PREFIX + local).matcher(renamed);
        if (!matcher.find()) throw new IllegalArgumentException("Missing MAIN input: " + name);
        String raw = location < 0 ? "" : "layout(location = " + location + ") in "
                + type + " " + name + ";\n";
        return matcher.replaceFirst(Matcher.quoteReplacement(
                raw + type + " " + PREFIX + local + ";"));
    }

    private static String pinInput(String source, String name, String type, int location) {
        // An absent input is left alone; otherwise the first declaration is rewritten with an
        // explicit location.
        if (inputType(source, name, type) == null) return source;
        return declaration(type, name).matcher(source).replaceFirst(Matcher.quoteReplacement(
                "layout(location = " + location + ") in " + type + " " + name + ";"));
    }
}
