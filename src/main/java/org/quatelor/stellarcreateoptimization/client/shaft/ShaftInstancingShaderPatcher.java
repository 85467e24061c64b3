/*
 * Rewrites Iris-transformed vertex and fragment shader sources so that each rigid instance
 * supplies its own model transform, and optionally its own color or light value. A caller runs
 * shader compilation inside compileVariant, which records the requested variant in a thread-local
 * until compilation returns. patchIfRequested reads that variant when it is called on the same
 * thread. It validates the sources, then runs patchStage on the vertex stage, and on the fragment
 * stage only when the fragment reads the matrices. patchStage turns each Iris matrix uniform into
 * a writable global, renames the original main, and appends helper functions plus a new main that
 * fills those globals before calling the renamed main.
 */
package org.quatelor.stellarcreateoptimization.client.shaft;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

/**
 * Rewrites Iris-transformed shader sources so rigid instances supply their own model transform.
 *
 * <p>The patch renames the original {@code main()} and wraps it in a new {@code main()} that first
 * applies the per-instance transform to the Iris model-view matrices:</p>
 *
 * <pre>{@code
 * modelViewMatrix = irisViewMatrix * instanceMatrix;
 * modelViewMatrixInverse = instanceInverseMatrix * irisViewInverse;
 * normalMatrix = irisNormalMatrix * instanceNormalMatrix;
 * }</pre>
 *
 * <p>Each Iris matrix uniform must be declared exactly once. Fragment patching is performed only
 * when the fragment references those model-view matrices.</p>
 */
public final class ShaftInstancingShaderPatcher {

    /**
     * Lets compilation code throw checked exceptions, which compileVariant passes on unchanged.
     */
    @FunctionalInterface
    public interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Every identifier the patch injects starts with this prefix. patchStage rejects sources that
     * already contain it, so injected names cannot collide with existing ones and a patched source
     * cannot be patched again.
     */
    private static final String PREFIX = "stellar_sco_";
    /**
     * Matches both void main() and void main(void), with any whitespace; renameMain requires
     * exactly one match.
     */
    private static final Pattern MAIN_FUNCTION = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Matches gl_InstanceID and its ARB form as whole words; any match in any stage aborts
     * patching.
     */
    private static final Pattern INSTANCE_ID = Pattern.compile("\\bgl_InstanceID(?:ARB)?\\b");
    /**
     * Set only while compileVariant is running on this thread; null means sources pass through
     * unpatched.
     */
    private static final ThreadLocal<Variant> PATCH_REQUESTED = new ThreadLocal<>();

    /**
     * color adds an instance color input and switches to general-affine inverses; light adds a
     * per-instance light input.
     */
    private record Variant(boolean color, boolean light) {}

    private ShaftInstancingShaderPatcher() {}

    /**
     * Plain or color-only variant; light is always off.
     */
    public static <T> T compileVariant(boolean instanceColor, CheckedSupplier<T> compiler) throws Exception {
        return compileVariant(instanceColor, false, compiler);
    }

    /**
     * Marks the variant on this thread, runs compiler, and clears the mark in finally even when
     * compiler throws, so later compilations on the thread are not patched. Color and light cannot
     * be combined.
     */
    public static <T> T compileVariant(
        boolean instanceColor,
        boolean instanceLight,
        CheckedSupplier<T> compiler
    ) throws Exception {
        if (instanceColor && instanceLight) {
            throw new IllegalArgumentException("The light experiment does not support instance color");
        }
        // A nested call is rejected because its finally block would remove the outer call's
        // request while the outer compilation is still running.
        if (PATCH_REQUESTED.get() != null) {
            throw new IllegalStateException("Nested rigid-instance shader variant compilation");
        }
        PATCH_REQUESTED.set(new Variant(instanceColor, instanceLight));
        try {
            return compiler.get();
        } finally {
            PATCH_REQUESTED.remove();
        }
    }

    /**
     * With no request, returns the argument itself. Otherwise it returns a new EnumMap holding
     * every input entry, with VERTEX replaced and FRAGMENT replaced only when needed; the input
     * map is not modified.
     */
    public static Map<PatchShaderType, String> patchIfRequested(Map<PatchShaderType, String> transformed) {
        Variant variant = PATCH_REQUESTED.get();
        if (variant == null) {
            return transformed;
        }
        if (transformed == null) {
            throw new IllegalStateException("Iris returned no transformed shader sources");
        }
        // The wrapper main is generated only for the vertex and fragment stages, so any other
        // non-null stage aborts.
        if (
            transformed.get(PatchShaderType.GEOMETRY) != null
                || transformed.get(PatchShaderType.TESS_CONTROL) != null
                || transformed.get(PatchShaderType.TESS_EVAL) != null
        ) {
            throw new IllegalArgumentException("Rigid instancing does not support extra shader stages");
        }
        // Null stage entries are skipped; every other stage, including fragment, is scanned.
        for (String source : transformed.values()) {
            if (source != null && INSTANCE_ID.matcher(source).find()) {
                throw new IllegalArgumentException("Shader source observes gl_InstanceID, whose value would change");
            }
        }

        String vertex = required(transformed, PatchShaderType.VERTEX);
        String fragment = required(transformed, PatchShaderType.FRAGMENT);
        if (variant.light()) {
            rejectEarlyLightReads(vertex);
            rejectEarlyLightReads(fragment);
        }
        // This flag decides both whether the vertex stage emits flat varyings and whether the
        // fragment stage is rewritten.
        boolean fragmentMatrices = hasMatrixReference(fragment);

        EnumMap<PatchShaderType, String> patched = new EnumMap<>(PatchShaderType.class);
        patched.putAll(transformed);
        patched.put(PatchShaderType.VERTEX, patchStage(
            vertex,
            true,
            fragmentMatrices,
            variant.color(),
            variant.light()
        ));
        if (fragmentMatrices) {
            // Same inverse as the vertex stage: the colored variant's matrices are general affine.
            patched.put(PatchShaderType.FRAGMENT, patchStage(fragment, false, true, variant.color(), false));
        }
        return patched;
    }

    /**
     * Null sources and whitespace-only sources are both reported as missing.
     */
    private static String required(Map<PatchShaderType, String> sources, PatchShaderType type) {
        String source = sources.get(type);
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("Missing " + type + " shader source");
        }
        return source;
    }

    /**
     * True when any Iris matrix appears anywhere other than its own uniform declaration. For
     * example, a declaration plus one use of iris_NormalMat gives 2 - 1 = 1.
     */
    private static boolean hasMatrixReference(String source) {
        return referenceCount(source, "iris_ModelViewMat", "mat4") > 0
            || referenceCount(source, "iris_ModelViewMatInverse", "mat4") > 0
            || referenceCount(source, "iris_NormalMat", "mat3") > 0;
    }

    /**
     * The word boundaries keep iris_ModelViewMat from matching inside iris_ModelViewMatInverse.
     * Uses that appear inside comments are counted too.
     */
    private static int referenceCount(String source, String name, String type) {
        int identifiers = countMatches(source, Pattern.compile("\\b" + Pattern.quote(name) + "\\b"));
        int declarations = countMatches(source, Pattern.compile(
            "\\buniform\\s+" + type + "\\s+" + Pattern.quote(name) + "\\s*;"
        ));
        return identifiers - declarations;
    }

    private static int countMatches(String source, Pattern pattern) {
        int count = 0;
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Color and light inputs are rewritten first, then the matrix names. After the rename, each
     * uniform declaration reads uniform mat4 stellar_sco_modelViewMat;, which is why
     * replaceSingleDeclaration searches for the prefixed name. It restores the real uniform and
     * follows it with a plain global that the wrapper main can assign. Stage declarations are
     * inserted after the model-view uniform.
     */
    private static String patchStage(
        String source,
        boolean vertex,
        boolean passToFragment,
        boolean instanceColor,
        boolean instanceLight
    ) {
        if (source.contains(PREFIX)) {
            throw new IllegalArgumentException("Shader source already uses Stellar's reserved prefix");
        }

        // Instance color is applied in the vertex stage only.
        String patched = instanceColor && vertex ? patchVertexColor(source) : source;
        if (instanceLight && vertex) {
            patched = patchVertexLight(patched);
        }
        patched = replaceIdentifier(patched, "iris_ModelViewMat", PREFIX + "modelViewMat");
        patched = replaceIdentifier(patched, "iris_ModelViewMatInverse", PREFIX + "modelViewMatInverse");
        patched = replaceIdentifier(patched, "iris_NormalMat", PREFIX + "normalMat");

        String stageDeclarations = vertex
            ? vertexDeclarations(passToFragment, instanceColor, instanceLight)
            : fragmentDeclarations();
        // For example, uniform mat4 iris_ModelViewMat; becomes the original uniform, then the
        // stage attributes or varyings, then mat4 stellar_sco_modelViewMat;. Existing code then
        // reads the global, not the uniform.
        patched = replaceSingleDeclaration(
            patched,
            "mat4",
            PREFIX + "modelViewMat",
            "uniform mat4 iris_ModelViewMat;\n" + stageDeclarations + "mat4 " + PREFIX + "modelViewMat;"
        );
        patched = replaceSingleDeclaration(
            patched,
            "mat4",
            PREFIX + "modelViewMatInverse",
            "uniform mat4 iris_ModelViewMatInverse;\nmat4 " + PREFIX + "modelViewMatInverse;"
        );
        patched = replaceSingleDeclaration(
            patched,
            "mat3",
            PREFIX + "normalMat",
            "uniform mat3 iris_NormalMat;\nmat3 " + PREFIX + "normalMat;"
        );

        // Helpers and the new main are appended after the renamed main, so the helpers are
        // declared before the wrapper uses them.
        patched = renameMain(patched);
        return patched
            + helperFunctions(instanceColor)
            + wrapperMain(vertex, passToFragment, instanceColor, instanceLight);
    }

    /**
     * Renames every iris_UV2 to a global, then requires exactly one in ivec2 declaration (an
     * optional layout qualifier is kept). It restores that declaration's name to iris_UV2 and adds
     * a plain ivec2 global after it, which the wrapper main fills before the original code runs.
     */
    private static String patchVertexLight(String source) {
        String renamed = replaceIdentifier(source, "iris_UV2", PREFIX + "vertexLight");
        Pattern declaration = Pattern.compile(
            "(?:layout\\s*\\([^;]*?\\)\\s*)?\\bin\\s+ivec2\\s+"
                + Pattern.quote(PREFIX + "vertexLight") + "\\s*;"
        );
        Matcher matcher = declaration.matcher(renamed);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing supported Iris light input declaration");
        }
        StringBuffer result = new StringBuffer(renamed.length() + 64);
        matcher.appendReplacement(result, Matcher.quoteReplacement(
            matcher.group().replace(PREFIX + "vertexLight", "iris_UV2")
                + "\nivec2 " + PREFIX + "vertexLight;"
        ));
        // A second find after appendReplacement means a duplicate declaration exists.
        if (matcher.find()) {
            throw new IllegalArgumentException("Duplicate Iris light input declaration");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Strips comments, then rejects draw-identity built-ins. It then walks the top-level
     * statements at brace depth 0 and rejects any global initializer unless the global is const
     * and the initializer does not mention iris_UV2. Global initializers run before the wrapper
     * main's first statement, so they would read the light value before it is written. Examples:
     * vec2 uv = vec2(0.0); is rejected, const float k = 2.0; passes, and const ivec2 l = iris_UV2;
     * is rejected.
     */
    private static void rejectEarlyLightReads(String source) {
        String code = source
            .replaceAll("(?s)/\\*.*?\\*/", " ")
            .replaceAll("(?m)//[^\\r\\n]*", " ");
        if (Pattern.compile(
            "\\bgl_(?:VertexID|BaseInstance|BaseVertex|DrawID|PrimitiveID)(?:ARB)?\\b"
        ).matcher(code).find()) {
            throw new IllegalArgumentException("Light experiment shader observes draw identity");
        }

        // Preprocessor lines do not end in a semicolon, so without this step their text would
        // merge into the next statement and could add a stray equals sign.
        code = code.replaceAll("(?m)^\\s*#.*$", " ");
        StringBuilder statement = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // A brace clears the pending text, so function signatures and struct bodies are never
            // checked as declarations.
            if (c == '{' || c == '}') {
                depth += c == '{' ? 1 : -1;
                statement.setLength(0);
                continue;
            }
            if (depth != 0) {
                continue;
            }
            statement.append(c);
            if (c != ';') {
                continue;
            }
            // layout(location = 0) contains an equals sign that is not an initializer, so layout
            // qualifiers are removed before the search.
            String declaration = statement.toString().replaceAll("layout\\s*\\([^)]*\\)", "");
            int assignment = declaration.indexOf('=');
            if (
                assignment >= 0
                    && (
                        !Pattern.compile("\\bconst\\b").matcher(declaration).find()
                            || Pattern.compile("\\biris_UV2\\b").matcher(
                                declaration.substring(assignment + 1)
                            ).find()
                    )
            ) {
                throw new IllegalArgumentException("Shader has an unsafe global initializer");
            }
            statement.setLength(0);
        }
    }

    /**
     * Same approach as patchVertexLight: exactly one in vec4 declaration of iris_Color is kept as
     * the input, and a plain global follows it. The wrapper main sets that global to iris_Color
     * multiplied by the instance color.
     */
    private static String patchVertexColor(String source) {
        String renamed = replaceIdentifier(source, "iris_Color", PREFIX + "vertexColor");
        Pattern declaration = Pattern.compile(
            "\\bin\\s+vec4\\s+" + Pattern.quote(PREFIX + "vertexColor") + "\\s*;"
        );
        Matcher matcher = declaration.matcher(renamed);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing Iris vertex color input declaration");
        }
        String replacement = "in vec4 iris_Color;\nvec4 " + PREFIX + "vertexColor;";
        StringBuffer result = new StringBuffer(renamed.length() + replacement.length());
        matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        if (matcher.find()) {
            throw new IllegalArgumentException("Duplicate Iris vertex color input declaration");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Whole-word replacement; quoteReplacement keeps any dollar sign or backslash in the target
     * literal.
     */
    private static String replaceIdentifier(String source, String from, String to) {
        return Pattern.compile("\\b" + Pattern.quote(from) + "\\b")
            .matcher(source)
            .replaceAll(Matcher.quoteReplacement(to));
    }

    /**
     * Requires exactly one matching uniform declaration and fails on none or on more than one.
     */
    private static String replaceSingleDeclaration(
        String source,
        String type,
        String name,
        String replacement
    ) {
        Pattern declaration = Pattern.compile(
            "\\buniform\\s+" + type + "\\s+" + Pattern.quote(name) + "\\s*;"
        );
        Matcher matcher = declaration.matcher(source);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing Iris uniform declaration for " + name);
        }
        StringBuffer result = new StringBuffer(source.length() + replacement.length());
        matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        if (matcher.find()) {
            throw new IllegalArgumentException("Duplicate Iris uniform declaration for " + name);
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The renamed function is called as the last statement of the wrapper main.
     */
    private static String renameMain(String source) {
        Matcher matcher = MAIN_FUNCTION.matcher(source);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing shader main function");
        }
        StringBuffer result = new StringBuffer(source.length() + 32);
        matcher.appendReplacement(result, "void " + PREFIX + "originalMain()");
        if (matcher.find()) {
            throw new IllegalArgumentException("Multiple shader main functions");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Three vec4 attributes carry the instance transform: the xyz of each is one column of the
     * linear part, and the three w components are the translation. The flat outputs forward these
     * vectors unchanged to the fragment stage.
     */
    private static String vertexDeclarations(
        boolean passToFragment,
        boolean instanceColor,
        boolean instanceLight
    ) {
        return "layout(location = 11) in vec4 " + PREFIX + "instance0;\n"
            + "layout(location = 12) in vec4 " + PREFIX + "instance1;\n"
            + "layout(location = 13) in vec4 " + PREFIX + "instance2;\n"
            + (instanceColor
                ? "layout(location = 14) in vec4 " + PREFIX + "instanceColor;\n"
                : "")
            + (instanceLight
                ? "layout(location = 15) in vec2 " + PREFIX + "instanceLight;\n"
                : "")
            + (passToFragment
                ? "flat out vec4 " + PREFIX + "varying0;\n"
                    + "flat out vec4 " + PREFIX + "varying1;\n"
                    + "flat out vec4 " + PREFIX + "varying2;\n"
                : "");
    }

    /**
     * These names must match the vertex stage's flat outputs.
     */
    private static String fragmentDeclarations() {
        return "flat in vec4 " + PREFIX + "varying0;\n"
            + "flat in vec4 " + PREFIX + "varying1;\n"
            + "flat in vec4 " + PREFIX + "varying2;\n";
    }

    /**
     * The inverse of an affine matrix with linear part L and translation t has linear part L⁻¹ and
     * translation -L⁻¹t. For example, L = identity and t = (2,3,4) give (-2,-3,-4). Without
     * generalAffine, transpose replaces inverse, which equals the inverse only when L is
     * orthonormal.
     */
    private static String helperFunctions(boolean generalAffine) {
        return "\n"
            + "mat4 " + PREFIX + "instanceMatrix(vec4 a, vec4 b, vec4 c) {\n"
            + "    return mat4(vec4(a.xyz, 0.0), vec4(b.xyz, 0.0), vec4(c.xyz, 0.0), vec4(a.w, b.w, c.w, 1.0));\n"
            + "}\n"
            + "mat4 " + PREFIX + "instanceInverse(vec4 a, vec4 b, vec4 c) {\n"
            + "    mat3 inverseLinear = "
            + (generalAffine ? "inverse(mat3(a.xyz, b.xyz, c.xyz));\n"
                : "transpose(mat3(a.xyz, b.xyz, c.xyz));\n")
            + "    vec3 inverseTranslation = -(inverseLinear * vec3(a.w, b.w, c.w));\n"
            + "    return mat4(vec4(inverseLinear[0], 0.0), vec4(inverseLinear[1], 0.0), "
            + "vec4(inverseLinear[2], 0.0), vec4(inverseTranslation, 1.0));\n"
            + "}\n";
    }

    /**
     * The vertex stage reads the instance attributes and the fragment stage reads the flat
     * varyings, so both build the same matrix. Light and color are written first, then the
     * matrices and varyings, and the original main runs last so it sees every patched global. The
     * color variant uses the inverse-transpose of the linear part for normals. Otherwise it uses
     * the linear part itself, which equals the inverse-transpose for a rotation.
     */
    private static String wrapperMain(
        boolean vertex,
        boolean passToFragment,
        boolean instanceColor,
        boolean instanceLight
    ) {
        String a = vertex ? PREFIX + "instance0" : PREFIX + "varying0";
        String b = vertex ? PREFIX + "instance1" : PREFIX + "varying1";
        String c = vertex ? PREFIX + "instance2" : PREFIX + "varying2";
        return "void main() {\n"
            + (vertex && instanceLight
                ? "    " + PREFIX + "vertexLight = max(iris_UV2 & ivec2(65520), "
                    + "ivec2(" + PREFIX + "instanceLight) & ivec2(65520));\n"
                    + "    " + PREFIX + "vertexLight = (" + PREFIX + "vertexLight ^ ivec2(32768)) - ivec2(32768);\n"
                : "")
            + (vertex && instanceColor
                ? "    " + PREFIX + "vertexColor = iris_Color * " + PREFIX + "instanceColor;\n"
                : "")
            + "    mat4 " + PREFIX + "instance = " + PREFIX
                + "instanceMatrix(" + a + ", " + b + ", " + c + ");\n"
            + "    " + PREFIX + "modelViewMat = iris_ModelViewMat * " + PREFIX + "instance;\n"
            + "    " + PREFIX + "modelViewMatInverse = "
                + PREFIX + "instanceInverse(" + a + ", " + b + ", " + c + ") * iris_ModelViewMatInverse;\n"
            + "    " + PREFIX + "normalMat = iris_NormalMat * "
                + (instanceColor
                    ? "transpose(inverse(mat3(" + a + ".xyz, " + b + ".xyz, " + c + ".xyz)));\n"
                    : "mat3(" + a + ".xyz, " + b + ".xyz, " + c + ".xyz);\n")
            + (vertex && passToFragment
                ? "    " + PREFIX + "varying0 = " + a + ";\n"
                    + "    " + PREFIX + "varying1 = " + b + ";\n"
                    + "    " + PREFIX + "varying2 = " + c + ";\n"
                : "")
            + "    " + PREFIX + "originalMain();\n"
            + "}\n";
    }
}
