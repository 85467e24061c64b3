/*
 * Builds, once per Iris rendering pipeline, a variant of the shadow terrain cutout shader whose
 * vertex stage reads a per-instance transform and data, so belt shadows can be drawn instanced.
 * prepare resets the cache when the pipeline changes, checks GL support, then compiles the pack's
 * shadow program through the pipeline accessor with the compiling flag set. While that flag is
 * set, patchIfRequested rewrites the vertex source it is given. validateAttributes then checks the
 * linked attribute locations. Any failure is logged and leaves the variant null, and it is not
 * retried until the pipeline changes.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.IntBuffer;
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

public final class BeltShadowInstanceShader {
    private static final String PREFIX = "stellar_belt_shadow_";
    /**
     * Matches both "void main()" and "void main(void)" with any spacing, so the pack's entry point
     * can be renamed whichever form it uses.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    private static final ShaderKey KEY = ShaderKey.SHADOW_TERRAIN_CUTOUT;
    /**
     * True only inside prepare's compile call, and it is reset in the finally block;
     * patchIfRequested does nothing unless this is set.
     */
    private static boolean compiling;
    /**
     * Set before the first try for a pipeline, so a failed build is not repeated on every call
     * until the pipeline changes.
     */
    private static boolean attempted;
    private static ShaderInstance variant;
    private static IrisRenderingPipeline pipeline;
    /**
     * Incremented before each compile, so each built instance gets a distinct name.
     */
    private static long serial;

    private BeltShadowInstanceShader() {}

    /**
     * The result may be null or a pipeline that is not an IrisRenderingPipeline; prepare treats
     * both as having no pipeline.
     */
    static Object currentPipeline() { return Iris.getPipelineManager().getPipelineNullable(); }

    static ShaderInstance prepare() {
        Object current = currentPipeline();
        // Compared by identity, so any pipeline swap drops the cached variant and allows one new
        // attempt.
        if (pipeline != current) { pipeline = current instanceof IrisRenderingPipeline rendering ? rendering : null; variant = null; attempted = false; }
        // After the single attempt, the cached result is returned as is, and it is null if that
        // attempt failed.
        if (pipeline == null || attempted) return variant;
        attempted = true;
        // The patched shader uses attribute locations up to 15, so 16 vertex attributes are
        // required; this early return leaves attempted set.
        if (!GL.getCapabilities().OpenGL33 || GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) < 16) return null;
        // Compiling binds its own program, buffers and framebuffers, so these bindings are saved
        // here and restored in finally.
        int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM), vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int buffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING), texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING), read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        try {
            IrisRenderingPipelineAccessor access = (IrisRenderingPipelineAccessor)pipeline;
            ProgramSource source = access.stellar$getProgramFallbackResolver().resolve(KEY.getProgram())
                    .orElseThrow(() -> new IllegalArgumentException("Missing shadow program"));
            // Only the vertex and fragment stages can be patched, so programs with other stages
            // are refused before compiling.
            if (source.getGeometrySource().isPresent() || source.getTessControlSource().isPresent() || source.getTessEvalSource().isPresent()) throw new IllegalArgumentException("Extra shadow stages are unsupported");
            compiling = true;
            ShaderInstance instance = access.stellar$createShaftShadowInstanceShader("stellarcreateoptimization_belt_shadow_instances_" + (++serial),
                    source, KEY.getProgram(), KEY.getAlphaTest(), KEY.getVertexFormat(), KEY.isIntensity(), KEY.shouldIgnoreLightmap(), KEY.isText(), false);
            // Validation runs before the assignment, so a program whose attributes linked
            // elsewhere never becomes the variant.
            validateAttributes(instance);
            variant = instance;
            StellarCreateOptimization.LOGGER.info("Belt shadow instancing shader ready: {}", KEY);
        } catch (Exception exception) {
            StellarCreateOptimization.LOGGER.warn("Belt shadow instancing unavailable; retaining bulk writer: {}", exception.toString());
        } finally {
            compiling = false;
            // Both framebuffer targets are restored separately because they were captured
            // separately.
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw); GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
            // BufferUploader.invalidate drops the uploader's record of the last bound buffer,
            // because the buffer was rebound directly.
            ProgramManager.glUseProgram(program); GlStateManager._activeTexture(texture); GlStateManager._glBindVertexArray(vao); GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer); BufferUploader.invalidate();
        }
        return variant;
    }

    /**
     * True only while the cached pipeline is still current and the active shader is that
     * pipeline's regular shadow cutout shader.
     */
    static boolean matches(ShaderInstance active) { return pipeline != null && pipeline == currentPipeline() && active == pipeline.getShaderMap().getShader(KEY); }

    /**
     * First confirms the three pose inputs sit at locations 11 to 13, then requires every active
     * attribute to be a known name, not an array, and at its expected location. For example, a
     * leftover active mc_Entity input maps to -1 and fails, because patching turns that name into
     * a plain global.
     */
    private static void validateAttributes(ShaderInstance instance) {
        for (int i = 0; i < 3; i++) if (GL20C.glGetAttribLocation(instance.getId(), PREFIX + "pose" + i) != 11 + i) throw new IllegalArgumentException("Instance transform was not linked");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            int count = GL20C.glGetProgrami(instance.getId(), GL20C.GL_ACTIVE_ATTRIBUTES);
            for (int i = 0; i < count; i++) {
                // Reads names up to 256 characters; size receives the array length, which must be
                // 1.
                String name = GL20C.glGetActiveAttrib(instance.getId(), i, 256, size, type);
                int expected = switch (name) {
                    case "iris_Position" -> 0;
                    case "iris_Color" -> 1;
                    case "iris_UV0" -> 2;
                    case "iris_UV2" -> 3;
                    case "iris_Normal" -> 4;
                    case "mc_midTexCoord" -> 5;
                    case "at_tangent" -> 6;
                    case PREFIX + "pose0" -> 11;
                    case PREFIX + "pose1" -> 12;
                    case PREFIX + "pose2" -> 13;
                    case PREFIX + "data" -> 14;
                    case PREFIX + "local" -> 15;
                    default -> -1;
                };
                if (expected < 0 || size.get(0) != 1 || GL20C.glGetAttribLocation(instance.getId(), name) != expected) throw new IllegalArgumentException("Unsupported shadow input: " + name);
            }
        }
    }

    /**
     * Outside compilation the map is returned untouched. Otherwise it rejects stages other than
     * vertex and fragment. It also rejects sources that already use the prefix or read gl_VertexID
     * or gl_InstanceID, because instanced drawing changes what those report.
     */
    public static Map<PatchShaderType, String> patchIfRequested(Map<PatchShaderType, String> input) {
        if (!compiling) return input;
        for (Map.Entry<PatchShaderType, String> entry : input.entrySet()) {
            String source = entry.getValue();
            if (source == null) continue;
            if (entry.getKey() != PatchShaderType.VERTEX && entry.getKey() != PatchShaderType.FRAGMENT) throw new IllegalArgumentException("Extra shadow stages are unsupported");
            if (source.contains(PREFIX) || Pattern.compile("\\bgl_(?:VertexID|InstanceID)(?:ARB)?\\b").matcher(source).find()) throw new IllegalArgumentException("Shader observes vertex/instance identity");
        }
        String vertex = input.get(PatchShaderType.VERTEX);
        if (vertex == null) throw new IllegalArgumentException("Missing shadow vertex shader");
        // Each lookup returns the declared type, returns null when the name is absent, and throws
        // when the name appears without a plain input declaration of an allowed type.
        String normal = inputType(vertex, "iris_Normal", "vec3");
        String uv = inputType(vertex, "iris_UV0", "vec2");
        String tangent = inputType(vertex, "at_tangent", "vec4");
        String midTex = inputType(vertex, "mc_midTexCoord", "vec2|vec3|vec4");
        String entity = inputType(vertex, "mc_Entity", "vec2|vec3|vec4");
        String midBlock = inputType(vertex, "at_midBlock", "vec3");
        // The position is required. Every use is renamed to a prefixed global, and the real input
        // is declared again under its original name at location 0.
        vertex = replaceInput(vertex, "vec3", "iris_Position", "position", 0);
        if (normal != null) vertex = replaceInput(vertex, normal, "iris_Normal", "normal", 4);
        if (uv != null) vertex = replaceInput(vertex, uv, "iris_UV0", "uv", 2);
        if (tangent != null) vertex = replaceInput(vertex, tangent, "at_tangent", "tangent", 6);
        if (midTex != null) vertex = replaceInput(vertex, midTex, "mc_midTexCoord", "mid", 5);
        // A negative location declares no vertex input, so these values come only from instance
        // data written by the new main.
        if (entity != null) vertex = replaceInput(vertex, entity, "mc_Entity", "ids", -1);
        if (midBlock != null) vertex = replaceInput(vertex, midBlock, "at_midBlock", "midBlock", -1);
        // Color and lightmap keep their names but are pinned to locations 1 and 3, matching
        // validateAttributes.
        vertex = pinInput(vertex, "iris_Color", "vec4", 1); vertex = pinInput(vertex, "iris_UV2", "ivec2", 3);
        Matcher main = MAIN.matcher(vertex); if (!main.find()) throw new IllegalArgumentException("Missing shadow main");
        // The pack's main is renamed, so the new main can fill the prefixed globals first and then
        // call it.
        vertex = main.replaceFirst("void " + PREFIX + "originalMain()");
        // The exact text matched here is the declaration that replaceInput produced for the
        // position. The five instance inputs are inserted just before it.
        vertex = vertex.replace("layout(location = 0) in vec3 iris_Position;", "layout(location = 11) in vec4 " + PREFIX + "pose0;\nlayout(location = 12) in vec4 " + PREFIX + "pose1;\nlayout(location = 13) in vec4 " + PREFIX + "pose2;\nlayout(location = 14) in vec4 " + PREFIX + "data;\nlayout(location = 15) in ivec4 " + PREFIX + "local;\nlayout(location = 0) in vec3 iris_Position;\n");
        // The helper bytes wraps each component to a signed 8-bit value; for example 200 gives
        // (200 ^ 128) - 128 = -56. The new main takes the linear part from the xyz of the three
        // pose vectors and the translation from their w components.
        vertex += "\nvec3 "+PREFIX+"unit(vec3 value) {\n    float squared = dot(value, value);\n    return squared > 0.0 ? value * inversesqrt(squared) : value;\n}\nvec3 "+PREFIX+"bytes(vec3 value) {\n    ivec3 bits = ivec3(value) & ivec3(255);\n    return vec3((bits ^ ivec3(128)) - ivec3(128));\n}\nfloat "+PREFIX+"byte(float value) {\n    return float(((int(value) & 255) ^ 128) - 128);\n}\nvoid main() {\n    mat3 linear = mat3("+PREFIX+"pose0.xyz, "+PREFIX+"pose1.xyz,\n        "+PREFIX+"pose2.xyz);\n    mat3 normalMatrix = transpose(inverse(linear));\n    "+PREFIX+"position = linear * iris_Position + vec3("+PREFIX+"pose0.w,\n        "+PREFIX+"pose1.w, "+PREFIX+"pose2.w);\n";
        // Normals go through the inverse-transpose, are normalized, and are snapped to steps of
        // 1/127 in the signed byte range, clamped at -1.
        if (normal != null) vertex += "    "+PREFIX+"normal = max("+PREFIX+"bytes("+PREFIX+"unit(normalMatrix * iris_Normal) * 127.0) / 127.0, vec3(-1.0));\n";
        if (uv != null) vertex += "    "+PREFIX+"uv = iris_UV0 + "+PREFIX+"data.xy;\n";
        if (midTex != null) vertex += "    "+PREFIX+"mid = mc_midTexCoord;\n    "+PREFIX+"mid.xy += "+PREFIX+"data.xy;\n";
        if (tangent != null) vertex += "    "+PREFIX+"tangent = vec4("+PREFIX+"bytes("+PREFIX+"unit(normalMatrix * at_tangent.xyz) * 127.0), "+PREFIX+"byte(at_tangent.w * 127.0));\n";
        if (entity != null) {
            // local.w holds two 16-bit halves: the shift pair sign-extends the low half, and the
            // arithmetic right shift gives the high half. For example, 0x00030005 yields 5.0 and
            // 3.0.
            String extra = "float((" + PREFIX + "local.w << 16) >> 16), float(" + PREFIX + "local.w >> 16)";
            // Wider entity types are padded: vec3 adds 0.0, and vec4 adds 0.0 and 1.0.
            if (!entity.equals("vec2")) extra += ", 0.0";
            if (entity.equals("vec4")) extra += ", 1.0";
            vertex += "    " + PREFIX + "ids = " + entity + "(" + extra + ");\n";
        }
        // Offset from the transformed position to the block center (local.xyz + 0.5), scaled by 64
        // and wrapped to signed bytes; for example, a 0.25 offset becomes 16.
        if (midBlock != null) vertex += "    "+PREFIX+"midBlock = "+PREFIX+"bytes((vec3("+PREFIX+"local.xyz) + vec3(0.5) - "+PREFIX+"position) * 64.0);\n";
        vertex += "    " + PREFIX + "originalMain();\n}\n";
        // Copies into an EnumMap and replaces only the vertex source; the fragment source passes
        // through unchanged.
        Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class); result.putAll(input); result.put(PatchShaderType.VERTEX, vertex); return result;
    }

    /**
     * Matches an optional layout(...) qualifier followed by "in <type> <name>;". The type may be
     * an alternation, which inputType wraps in a capture group.
     */
    private static Pattern declaration(String type, String name) { return Pattern.compile("(?:layout\\s*\\([^;]*?\\)\\s*)?\\bin\\s+(?:" + type + ")\\s+" + Pattern.quote(name) + "\\s*;"); }
    private static String inputType(String source, String name, String allowed) {
        // Group 1 is whichever allowed type the declaration used.
        Matcher matcher = declaration("(" + allowed + ")", name).matcher(source); if (matcher.find()) return matcher.group(1);
        if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(source).find()) throw new IllegalArgumentException("Unsupported shadow input declaration: " + name); return null;
    }
    private static String replaceInput(String source, String type, String name, String suffix, int location) {
        // Renames every whole-word use, including the declaration itself.
        String renamed = source.replaceAll("\\b" + Pattern.quote(name) + "\\b", PREFIX + suffix);
        Matcher matcher = declaration(type, PREFIX + suffix).matcher(renamed); if (!matcher.find()) throw new IllegalArgumentException("Missing shadow input: " + name);
        String declaration = location >= 0 ? "layout(location = " + location + ") in " + type + " " + name + ";\n" : "";
        // Replaces the renamed declaration, together with any layout the pack gave it, with the
        // optional real input at the given location plus a prefixed global of the same type.
        return matcher.replaceFirst(Matcher.quoteReplacement(declaration + type + " " + PREFIX + suffix + ";"));
    }
    private static String pinInput(String source, String name, String type, int location) {
        // Leaves the source unchanged when the name is not declared with exactly this type.
        // Otherwise it rewrites only the first declaration to carry the fixed location.
        if (inputType(source, name, type) == null) return source; Matcher matcher = declaration(type, name).matcher(source);
        return matcher.replaceFirst(Matcher.quoteReplacement("layout(location = " + location + ") in " + type + " " + name + ";"));
    }
}
