/*
 * Builds a variant of the Iris moving-block shader program for each rendering pipeline so belt
 * geometry can be drawn with per-instance attributes. prepare() resolves the program source and
 * sets the compiling flag while the pipeline creates a new shader. During that compile,
 * patchIfRequested rewrites the vertex source: vertex inputs become writable globals, attributes
 * get fixed locations, and instance attributes are added at locations 11 to 15. A new main fills
 * those globals from the instance data and then calls the renamed original main. The static state
 * belongs to one pipeline and is cleared when the pipeline changes or resources reload, while
 * matches() tells callers whether an active shader is the base program that the variant replaces.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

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

public final class BeltMainInstanceShader {
    /**
     * Every injected identifier starts with this prefix, and patchIfRequested rejects sources that
     * already contain it, so a source cannot be patched twice and injected names cannot clash.
     */
    private static final String PREFIX = "stellar_belt_main_";
    /**
     * Matches both "void main()" and "void main(void)", with any spacing.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * A source that reads any of these built-ins is refused, because drawing instances would
     * change the values it sees.
     */
    private static final Pattern DRAW_ID = Pattern.compile("\\bgl_(?:VertexID|InstanceID|PrimitiveID|BaseVertex|BaseInstance|DrawID)(?:ARB)?\\b");
    private static final ShaderKey KEY = ShaderKey.MOVING_BLOCK;
    /**
     * True only while prepare is creating the variant; patchIfRequested passes sources through
     * untouched whenever it is false.
     */
    private static boolean compiling;
    /**
     * Limits compiling to one try per pipeline, whether that try succeeds or fails.
     */
    private static boolean attempted;
    private static ShaderInstance variant;
    /**
     * The base moving-block shader that the variant replaces; matches() compares against this
     * exact instance.
     */
    private static ShaderInstance original;
    private static IrisRenderingPipeline pipeline;
    /**
     * Incremented before each compile so every created program gets a distinct name.
     */
    private static long serial;

    private BeltMainInstanceShader() {
    }

    static Object currentPipeline() {
        return Iris.getPipelineManager().getPipelineNullable();
    }

    /**
     * Returns the cached variant for the current pipeline and compiles it on the first call. It
     * returns null when there is no Iris pipeline, when GL is below 3.3 or has fewer than 16
     * vertex attributes, or when compiling failed.
     */
    static ShaderInstance prepare() {
        Object current = currentPipeline();
        // A different pipeline object, including null, drops all cached state so the new pipeline
        // gets its own attempt.
        if (pipeline != current) {
            pipeline = current instanceof IrisRenderingPipeline iris ? iris : null;
            variant = null;
            original = null;
            attempted = false;
        }
        // After the first attempt this returns the cached result, which stays null if that attempt
        // failed.
        if (pipeline == null || attempted) {
            return variant;
        }
        attempted = true;
        // The patched shader uses attribute locations up to 15, so 16 attributes are required;
        // attempted is already set, so this check is not repeated.
        if (!GL.getCapabilities().OpenGL33 || GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) < 16) {
            return null;
        }
        // Compiling the variant disturbs GL bindings; remember them so they can be restored afterwards.
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int array = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        int texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int drawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            ShaderInstance base = pipeline.getShaderMap().getShader(KEY);
            if (base == null) {
                throw new IllegalArgumentException("Missing moving-block shader");
            }
            IrisRenderingPipelineAccessor access = (IrisRenderingPipelineAccessor) pipeline;
            ProgramSource source = access.stellar$getProgramFallbackResolver().resolve(KEY.getProgram())
                    .orElseThrow(() -> new IllegalArgumentException("Missing moving-block program"));
            // Only the vertex and fragment stages are rewritten, so programs with geometry or
            // tessellation stages are refused before anything is compiled.
            if (source.getGeometrySource().isPresent()
                    || source.getTessControlSource().isPresent()
                    || source.getTessEvalSource().isPresent()) {
                throw new IllegalArgumentException("Extra MAIN stages are unsupported");
            }
            // Set immediately before creation so that only this program's sources reach the
            // patching path.
            compiling = true;
            ShaderInstance created = access.stellar$createShaftInstanceShader(
                    "stellarcreateoptimization_belt_main_instances_" + ++serial,
                    source,
                    KEY.getProgram(),
                    KEY.getAlphaTest(),
                    KEY.getVertexFormat(),
                    KEY.getFogMode(),
                    KEY.isIntensity(),
                    KEY.shouldIgnoreLightmap(),
                    KEY.isGlint(),
                    KEY.isText(),
                    false);
            // Validation happens before variant and original are assigned, so a rejected program
            // is never published.
            validateAttributes(created);
            variant = created;
            original = base;
            StellarCreateOptimization.LOGGER.info("Belt MAIN instancing shader ready: {}", KEY);
        } catch (Exception exception) {
            // Any failure, including rejections thrown by patchIfRequested during the compile,
            // ends here with variant still null. No retry happens until the pipeline changes or
            // onResourceReload runs.
            StellarCreateOptimization.LOGGER.info("Belt MAIN instancing unavailable; retaining VBO/SBB: {}", exception.toString());
        } finally {
            // Runs on both success and failure. After the bindings are restored,
            // BufferUploader.invalidate discards any buffer state it cached while the compile
            // changed bindings underneath it.
            compiling = false;
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFramebuffer);
            ProgramManager.glUseProgram(program);
            GlStateManager._activeTexture(texture);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, array);
            BufferUploader.invalidate();
        }
        return variant;
    }

    /**
     * True only when the active shader is the exact base instance captured for this pipeline and
     * the pipeline still maps the key to it. Switching the pipeline or replacing its shader map
     * makes this false, so the variant is never paired with a different program.
     */
    static boolean matches(ShaderInstance active) {
        return active != null && pipeline != null && pipeline == currentPipeline()
                && active == original && original == pipeline.getShaderMap().getShader(KEY);
    }

    /**
     * After this runs, the next prepare call sees a pipeline mismatch and compiles again (or
     * returns null if there is no pipeline).
     */
    public static void onResourceReload() {
        pipeline = null;
        variant = null;
        original = null;
        attempted = false;
    }

    /**
     * Checks that the three pose attributes linked at locations 11 to 13. It then checks that
     * every active attribute is a known name at its fixed location and is not an array. mc_Entity
     * and at_midBlock are absent from the switch because replaceInput turns them into plain
     * globals, so they can no longer be active inputs.
     */
    private static void validateAttributes(ShaderInstance shader) {
        for (int i = 0; i < 3; i++) {
            if (GL20C.glGetAttribLocation(shader.getId(), PREFIX + "pose" + i) != 11 + i) {
                throw new IllegalArgumentException("Instance transform was not linked");
            }
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int count = GL20C.glGetProgrami(shader.getId(), GL20C.GL_ACTIVE_ATTRIBUTES);
            for (int i = 0; i < count; i++) {
                // Attribute names longer than 256 characters would be truncated, so they fall to
                // the default case and are rejected.
                String name = GL20C.glGetActiveAttrib(shader.getId(), i, 256, size, type);
                int expected = switch (name) {
                    case "iris_Position" -> 0;
                    case "iris_Color" -> 1;
                    case "iris_UV0" -> 2;
                    case "iris_UV2" -> 3;
                    case "iris_Normal" -> 4;
                    case "mc_midTexCoord" -> 5;
                    case "at_tangent" -> 6;
                    case "stellar_belt_main_pose0" -> 11;
                    case "stellar_belt_main_pose1" -> 12;
                    case "stellar_belt_main_pose2" -> 13;
                    case "stellar_belt_main_data" -> 14;
                    case "stellar_belt_main_local" -> 15;
                    default -> -1;
                };
                if (expected < 0 || size.get(0) != 1 || GL20C.glGetAttribLocation(shader.getId(), name) != expected) {
                    throw new IllegalArgumentException("Unsupported MAIN input: " + name);
                }
            }
        }
    }

    /**
     * Returns a new map that has the patched vertex source and leaves the input map unchanged.
     * Every rejection throws, and the exception makes prepare fall back.
     */
    public static Map<PatchShaderType, String> patchIfRequested(Map<PatchShaderType, String> sources) {
        if (!compiling) {
            return sources;
        }
        for (Map.Entry<PatchShaderType, String> entry : sources.entrySet()) {
            String source = entry.getValue();
            if (source == null) {
                continue;
            }
            if (entry.getKey() != PatchShaderType.VERTEX && entry.getKey() != PatchShaderType.FRAGMENT) {
                throw new IllegalArgumentException("Extra MAIN stages are unsupported");
            }
            // The prefix check catches sources that were already patched or that use the reserved
            // names.
            if (source.contains(PREFIX) || DRAW_ID.matcher(source).find()) {
                throw new IllegalArgumentException("Shader observes draw/vertex/instance identity");
            }
        }
        String vertex = sources.get(PatchShaderType.VERTEX);
        if (vertex == null) {
            throw new IllegalArgumentException("Missing MAIN vertex shader");
        }
        validateGlobalInitializers(vertex);
        // Each lookup returns the declared type, or null if the name is never mentioned. It throws
        // if the name is used without a plain "in" declaration of an allowed type.
        String normal = inputType(vertex, "iris_Normal", "vec3");
        String uv = inputType(vertex, "iris_UV0", "vec2");
        String tangent = inputType(vertex, "at_tangent", "vec4");
        String mid = inputType(vertex, "mc_midTexCoord", "vec2|vec3|vec4");
        String ids = inputType(vertex, "mc_Entity", "vec2|vec3|vec4");
        String midBlock = inputType(vertex, "at_midBlock", "vec3");
        // Position must be present, because replaceInput throws when its declaration is missing.
        // The location 0 declaration written here is the anchor used by the insertion below.
        vertex = replaceInput(vertex, "vec3", "iris_Position", "position", 0);
        if (normal != null) {
            vertex = replaceInput(vertex, normal, "iris_Normal", "normal", 4);
        }
        if (uv != null) {
            vertex = replaceInput(vertex, uv, "iris_UV0", "uv", 2);
        }
        if (tangent != null) {
            vertex = replaceInput(vertex, tangent, "at_tangent", "tangent", 6);
        }
        if (mid != null) {
            vertex = replaceInput(vertex, mid, "mc_midTexCoord", "mid", 5);
        }
        if (ids != null) {
            // A location of -1 removes the real attribute entirely, so these values come only from
            // the instance data.
            vertex = replaceInput(vertex, ids, "mc_Entity", "ids", -1);
        }
        if (midBlock != null) {
            vertex = replaceInput(vertex, midBlock, "at_midBlock", "midBlock", -1);
        }
        // Color and lightmap coordinates keep their names and values; they only get fixed
        // locations 1 and 3 so that validateAttributes finds them there.
        vertex = pinInput(vertex, "iris_Color", "vec4", 1);
        vertex = pinInput(vertex, "iris_UV2", "ivec2", 3);
        Matcher main = MAIN.matcher(vertex);
        if (!main.find()) {
            throw new IllegalArgumentException("Missing MAIN entry point");
        }
        // The original entry point is kept and called from a new main that applies the per-instance transform first.
        vertex = main.replaceFirst("void " + PREFIX + "originalMain()");
        // This literal is exactly the text replaceInput wrote for position, so the instance
        // attributes always land just above it.
        vertex = vertex.replace("layout(location = 0) in vec3 iris_Position;",
                "layout(location = 11) in vec4 " + PREFIX + "pose0;\n"
                        + "layout(location = 12) in vec4 " + PREFIX + "pose1;\n"
                        + "layout(location = 13) in vec4 " + PREFIX + "pose2;\n"
                        + "layout(location = 14) in vec4 " + PREFIX + "data;\n"
                        + "layout(location = 15) in ivec4 " + PREFIX + "local;\n"
                        + "layout(location = 0) in vec3 iris_Position;\n");
        // unit normalizes without dividing by zero. bytes and byte wrap values into the signed
        // byte range: 200 becomes 200^128-128 = -56, and -1 becomes 255^128-128 = -1.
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
                + "    mat3 linear = mat3(" + PREFIX + "pose0.xyz, " + PREFIX + "pose1.xyz,\n"
                + "        " + PREFIX + "pose2.xyz);\n"
                + "    mat3 normalMatrix = transpose(inverse(linear));\n"
                + "    " + PREFIX + "position = linear * iris_Position + vec3(" + PREFIX + "pose0.w,\n"
                + "        " + PREFIX + "pose1.w, " + PREFIX + "pose2.w);\n";
        // Normals go through the inverse-transpose of the pose's 3x3 matrix, are renormalized and
        // quantized to 1/127 steps, then clamped so -128 cannot give a value below -1.
        if (normal != null) {
            vertex += "    " + PREFIX + "normal = max(" + PREFIX + "bytes("
                    + PREFIX + "unit(normalMatrix * iris_Normal) * 127.0) / 127.0, vec3(-1.0));\n";
        }
        if (uv != null) {
            // Texture coordinates are shifted by the instance's data.xy.
            vertex += "    " + PREFIX + "uv = iris_UV0 + " + PREFIX + "data.xy;\n";
        }
        if (mid != null) {
            // The mid texture coordinate gets the same shift so it stays in step with uv; any z
            // and w components pass through unchanged.
            vertex += "    " + PREFIX + "mid = mc_midTexCoord;\n"
                    + "    " + PREFIX + "mid.xy += " + PREFIX + "data.xy;\n";
        }
        if (tangent != null) {
            // The tangent direction is rotated like the normal, and its w sign is wrapped to a
            // byte without being divided back by 127.
            vertex += "    " + PREFIX + "tangent = vec4(" + PREFIX + "bytes(" + PREFIX
                    + "unit(normalMatrix * at_tangent.xyz) * 127.0), " + PREFIX
                    + "byte(at_tangent.w * 127.0));\n";
        }
        if (ids != null) {
            // local.w packs two 16-bit halves. The low half is sign-extended by shifting left and
            // then back right, and the high half by an arithmetic right shift. For example,
            // 0x0003FFFF gives -1 and 3.
            String components = "float((" + PREFIX + "local.w << 16) >> 16), float(" + PREFIX + "local.w >> 16)";
            if (!ids.equals("vec2")) {
                components += ", 0.0";
            }
            if (ids.equals("vec4")) {
                components += ", 1.0";
            }
            vertex += "    " + PREFIX + "ids = " + ids + "(" + components + ");\n";
        }
        if (midBlock != null) {
            // Encodes the offset from the vertex to the centre of block local.xyz in 1/64 units. A
            // vertex at the block's minimum corner gives 0.5*64 = 32 on each axis.
            vertex += "    " + PREFIX + "midBlock = " + PREFIX + "bytes((vec3(" + PREFIX
                    + "local.xyz) + vec3(0.5) - " + PREFIX + "position) * 64.0);\n";
        }
        // The original entry point runs only after every replaced input global has been written.
        vertex += "    " + PREFIX + "originalMain();\n}\n";
        Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
        result.putAll(sources);
        result.put(PatchShaderType.VERTEX, vertex);
        return result;
    }

    // Rejects global initializers that read vertex inputs or call shader functions, since the inputs get rewritten.
    private static void validateGlobalInitializers(String source) {
        // Comments and preprocessor lines are removed first so that text inside them cannot be
        // mistaken for declarations or calls.
        String code = source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", "").replaceAll("(?m)^\\s*#.*$", "");
        Pattern inputs = Pattern.compile("\\b(?:iris_Position|iris_Normal|iris_UV0|mc_midTexCoord|at_tangent|mc_Entity|at_midBlock)\\b");
        ArrayList<Pattern> functions = new ArrayList<>();
        // Collects the names of functions defined in the source, so that calls to them inside
        // global initializers can be detected.
        Matcher function = Pattern.compile("\\b\\w+\\s+(\\w+)\\s*\\([^;{}]*\\)\\s*\\{").matcher(code);
        while (function.find()) {
            functions.add(Pattern.compile("\\b" + Pattern.quote(function.group(1)) + "\\s*\\("));
        }
        // Scans only text outside braces and splits it into statements at ';', resetting at every
        // brace. The first '=' outside parentheses starts the initializer. For example, "vec3 p =
        // iris_Position;" is rejected, while "const float k = 2.0;" passes.
        int depth = 0;
        StringBuilder statement = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '{') {
                depth++;
                statement.setLength(0);
            } else if (c == '}') {
                depth--;
                statement.setLength(0);
            } else if (depth == 0) {
                statement.append(c);
                if (c == ';') {
                    String declaration = statement.toString();
                    int assignment = -1;
                    int parentheses = 0;
                    for (int j = 0; j < declaration.length(); j++) {
                        char token = declaration.charAt(j);
                        if (token == '(') {
                            parentheses++;
                        } else if (token == ')') {
                            parentheses--;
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
     * Matches an optional layout(...) qualifier followed by "in", the type and the name. Combined
     * declarations such as "in vec3 a, b;" or interface blocks do not match.
     */
    private static Pattern declaration(String type, String name) {
        return Pattern.compile("(?:layout\\s*\\([^;]*?\\)\\s*)?\\bin\\s+(?:" + type + ")\\s+"
                + Pattern.quote(name) + "\\s*;");
    }

    private static String inputType(String source, String name, String types) {
        Matcher matcher = declaration("(" + types + ")", name).matcher(source);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // The name is referenced but not through a declaration this code can rewrite, so patching
        // it would be unreliable.
        if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(source).find()) {
            throw new IllegalArgumentException("Unsupported MAIN input declaration: " + name);
        }
        return null;
    }

    private static String replaceInput(String source, String type, String name, String local, int location) {
        // Renames every whole-word use, including the declaration, so the declaration can then be
        // found under its new name.
        String renamed = source.replaceAll("\\b" + Pattern.quote(name) + "\\b", PREFIX + local);
        Matcher matcher = declaration(type, PREFIX + local).matcher(renamed);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing MAIN input: " + name);
        }
        // A real attribute under the original name is written only when a location is given. The
        // renamed declaration loses its "in" and becomes an ordinary global that the new main
        // assigns.
        String raw = location < 0 ? "" : "layout(location = " + location + ") in " + type + " " + name + ";\n";
        return matcher.replaceFirst(Matcher.quoteReplacement(raw + type + " " + PREFIX + local + ";"));
    }

    private static String pinInput(String source, String name, String type, int location) {
        // Absent inputs are left alone. Inputs declared with a different type make inputType
        // throw, which stops the patch.
        if (inputType(source, name, type) == null) {
            return source;
        }
        return declaration(type, name).matcher(source).replaceFirst(Matcher.quoteReplacement(
                "layout(location = " + location + ") in " + type + " " + name + ";"));
    }
}
