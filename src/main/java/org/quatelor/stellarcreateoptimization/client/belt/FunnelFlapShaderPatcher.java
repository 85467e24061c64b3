/*
 * Rewrites an Iris vertex shader so the same program can draw instanced funnel flaps. Terrain
 * inputs that depend on a flap's placement become plain globals, the original main is kept under a
 * new name, and a new main fills those globals from five per-instance attributes at locations 11
 * to 15 before calling it. The other inputs are pinned to locations 0 to 6, which
 * FunnelFlapInstanceShader checks after linking. Extra stages, reserved names, identity built-ins,
 * file-scope initialisers reading inputs and unrecognised declaration forms make it throw; the
 * fragment stage is copied through unchanged.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

/** Pure Iris-source transform for the ordinary/shadow funnel-flap program. */
final class FunnelFlapShaderPatcher {
	/**
	 * Reserved prefix for every injected name; sources already containing it are rejected so the
	 * injected names cannot clash.
	 */
	static final String PREFIX = "stellar_funnel_";
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
	/**
	 * Matches the vertex, instance, base-instance and draw-ID built-ins, with or without the ARB
	 * suffix.
	 */
	private static final Pattern IDENTITY = Pattern.compile("\\bgl_(?:VertexID|InstanceID|BaseInstance|DrawID)(?:ARB)?\\b");

	private FunnelFlapShaderPatcher() {
	}

	static Map<PatchShaderType, String> patch(Map<PatchShaderType, String> sources) {
		if (sources == null) throw new IllegalArgumentException("Missing transformed shader sources");
		for (Map.Entry<PatchShaderType, String> entry : sources.entrySet()) {
			// Null stage sources are skipped, so only the stages actually present are checked.
			String source = entry.getValue(); if (source == null) continue;
			if (entry.getKey() != PatchShaderType.VERTEX && entry.getKey() != PatchShaderType.FRAGMENT) throw new IllegalArgumentException("Extra shader stages are unsupported");
			if (source.contains(PREFIX) || IDENTITY.matcher(source).find()) throw new IllegalArgumentException("Shader observes vertex/instance identity or reserved names");
		}
		String vertex = sources.get(PatchShaderType.VERTEX);
		if (vertex == null || sources.get(PatchShaderType.FRAGMENT) == null) throw new IllegalArgumentException("Missing terrain shader stage");
		// Must run on the unrenamed source, while the input names are still visible.
		rejectEarlyInputReads(vertex);
		// Each type is null when the shader never mentions that input; iris_Position is required,
		// because replaceInput throws when it is missing.
		String normalType = inputType(vertex, "iris_Normal", "vec3");
		String lightType = inputType(vertex, "iris_UV2", "ivec2");
		String tangentType = inputType(vertex, "at_tangent", "vec4");
		String entityType = inputType(vertex, "mc_Entity", "vec2|vec3|vec4");
		String midType = inputType(vertex, "at_midBlock", "vec3");
		// Renamed inputs keep a raw attribute at a fixed location, except mc_Entity and
		// at_midBlock (location -1), whose raw declarations are dropped because the new main
		// derives them from instance data alone.
		vertex = replaceInput(vertex, "vec3", "iris_Position", "position", 0);
		if (normalType != null) vertex = replaceInput(vertex, normalType, "iris_Normal", "normal", 4);
		if (lightType != null) vertex = replaceInput(vertex, lightType, "iris_UV2", "light", 3);
		if (tangentType != null) vertex = replaceInput(vertex, tangentType, "at_tangent", "tangent", 6);
		if (entityType != null) vertex = replaceInput(vertex, entityType, "mc_Entity", "ids", -1);
		if (midType != null) vertex = replaceInput(vertex, midType, "at_midBlock", "midBlock", -1);
		// Inputs the new main does not recompute only gain a layout location; absent ones are left
		// alone.
		vertex = pinInput(vertex, "iris_Color", "vec4", 1);
		vertex = pinInput(vertex, "iris_UV0", "vec2", 2);
		vertex = pinInput(vertex, "mc_midTexCoord", "vec2|vec3|vec4", 5);

		// Exactly one main is allowed; it becomes stellar_funnel_originalMain, and the injected
		// main calls it last.
		Matcher main = MAIN.matcher(vertex); if (!main.find()) throw new IllegalArgumentException("Missing shader main");
		StringBuffer mainRenamed = new StringBuffer();
		main.appendReplacement(mainRenamed, "void stellar_funnel_originalMain()");
		if (main.find()) throw new IllegalArgumentException("Multiple shader mains"); main.appendTail(mainRenamed);
		// The anchor is exactly the declaration replaceInput wrote for iris_Position, so the five
		// instance attributes land just before it.
		vertex = mainRenamed.toString().replace("layout(location = 0) in vec3 iris_Position;", "layout(location = 11) in vec4 stellar_funnel_pose0;\n"
			+ "layout(location = 12) in vec4 stellar_funnel_pose1;\nlayout(location = 13) in vec4 stellar_funnel_pose2;\n"
			+ "layout(location = 14) in vec4 stellar_funnel_data;\nlayout(location = 15) in vec4 stellar_funnel_local;\n"
			+ "layout(location = 0) in vec3 iris_Position;\n");
		// stellar_funnel_bytes keeps the low 8 bits of each truncated component as a signed byte:
		// 200.0 gives (200 ^ 128) - 128 = -56, and -1.0 gives (255 ^ 128) - 128 = -1;
		// stellar_funnel_unit returns a zero vector unchanged instead of dividing by zero. The new
		// main uses the 3x3 part of the pose vectors with their w components as translation, and
		// transforms normals and tangents by its inverse transpose.
		vertex += "\nvec3 stellar_funnel_unit(vec3 value) {\n    float squared = dot(value, value);\n"
			+ "    return squared > 0.0 ? value * inversesqrt(squared) : value;\n}\n"
			+ "vec3 stellar_funnel_bytes(vec3 value) {\n    ivec3 bits = ivec3(value) & ivec3(255);\n"
			+ "    return vec3((bits ^ ivec3(128)) - ivec3(128));\n}\n"
			+ "void main() {\n    mat3 linear = mat3(stellar_funnel_pose0.xyz, stellar_funnel_pose1.xyz,\n"
			+ "        stellar_funnel_pose2.xyz);\n    mat3 normalMatrix = transpose(inverse(linear));\n"
			+ "    stellar_funnel_position = linear * iris_Position + vec3(stellar_funnel_pose0.w,\n"
			+ "        stellar_funnel_pose1.w, stellar_funnel_pose2.w);\n";
		// Normals are rounded to the signed-byte grid and scaled back to the -1..1 range, with the
		// max turning the -128 case into -1.
		if (normalType != null) vertex += "    stellar_funnel_normal = max(stellar_funnel_bytes(stellar_funnel_unit(normalMatrix * iris_Normal) * 127.0) / 127.0, vec3(-1.0));\n";
		// Each light component takes the brighter of the baked attribute and the instance's
		// data.xy.
		if (lightType != null) vertex += "    stellar_funnel_light = max(iris_UV2, ivec2(stellar_funnel_data.xy));\n";
		if (tangentType != null) vertex += "    stellar_funnel_tangent = vec4(stellar_funnel_bytes(stellar_funnel_unit(normalMatrix * at_tangent.xyz) * 127.0), float(((int(at_tangent.w * 127.0) & 255) ^ 128) - 128));\n";
		// The id vector comes from data.zw, padded to the declared width: vec3 gets (z, w, 0) and
		// vec4 gets (z, w, 0, 1).
		if (entityType != null) {
			String ids = "stellar_funnel_data.zw";
			if (!entityType.equals("vec2")) ids += ", 0.0"; if (entityType.equals("vec4")) ids += ", 1.0";
			vertex += "    stellar_funnel_ids = " + entityType + "(" + ids + ");\n";
		}
		// Offset from the vertex to the block center (local + 0.5), in 1/64 units, quantized to a
		// signed byte.
		if (midType != null) vertex += "    stellar_funnel_midBlock = stellar_funnel_bytes((stellar_funnel_local.xyz + vec3(0.5) - stellar_funnel_position) * 64.0);\n";
		// Every global is written before the original main runs, which is why
		// rejectEarlyInputReads refuses file-scope initialisers that read them.
		vertex += "    stellar_funnel_originalMain();\n}\n";
		// Copying into a fresh EnumMap leaves the caller's map untouched.
		Map<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class); result.putAll(sources);
		result.put(PatchShaderType.VERTEX, vertex); return result;
	}

	/**
	 * Strips comments and preprocessor lines, then splits file-scope text (brace depth 0) at
	 * semicolons and throws if the text after a statement's first '=' names a renamed input.
	 * Layout qualifiers are removed first because "location = N" would otherwise count as an
	 * assignment.
	 */
	private static void rejectEarlyInputReads(String source) {
		String code = source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)//[^\\r\\n]*|^\\s*#.*$", " ");
		Pattern input = Pattern.compile("\\b(?:iris_Position|iris_Normal|iris_UV2|at_tangent|mc_Entity|at_midBlock)\\b");
		StringBuilder statement = new StringBuilder(); int depth = 0;
		for (int i = 0; i < code.length(); ++i) {
			char c = code.charAt(i);
			// Braces reset the current statement, so function bodies and struct members never
			// reach the check.
			if (c == '{') { ++depth; statement.setLength(0); }
			else if (c == '}') { --depth; statement.setLength(0); }
			else if (depth == 0) {
				statement.append(c);
				if (c == ';') {
					String declaration = statement.toString().replaceAll("layout\\s*\\([^)]*\\)", "");
					int assignment = declaration.indexOf('=');
					if (assignment >= 0 && input.matcher(declaration.substring(assignment + 1)).find()) throw new IllegalArgumentException("Shader reads terrain inputs before main");
					statement.setLength(0);
				}
			}
		}
	}

	/**
	 * Matches an input declaration with an optional layout qualifier, such as "layout(location =
	 * 3) in ivec2 iris_UV2;", with the type given as a regex alternation.
	 */
	private static Pattern declaration(String type, String name) {
		return Pattern.compile("(?:layout\\s*\\([^;]*?\\)\\s*)?\\bin\\s+(?:" + type + ")\\s+" + Pattern.quote(name) + "\\s*;");
	}

	/**
	 * Returns the declared type when exactly one matching declaration exists. It throws on a
	 * second declaration, or when the name is mentioned with no declaration of an accepted form,
	 * and returns null when the name is absent.
	 */
	private static String inputType(String source, String name, String types) {
		Matcher matcher = declaration("(" + types + ")", name).matcher(source);
		if (matcher.find()) {
			String type = matcher.group(1);
			if (matcher.find()) throw new IllegalArgumentException("Duplicate input: " + name);
			return type;
		}
		if (Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(source).find()) throw new IllegalArgumentException("Unsupported input declaration: " + name);
		return null;
	}

	private static String replaceInput(String source, String type, String name, String local, int location) {
		if (inputType(source, name, type) == null) throw new IllegalArgumentException("Missing input: " + name);
		// Every whole-word use, the declaration included, becomes the prefixed global. The renamed
		// declaration is then swapped for the pinned raw attribute, if any, plus a plain global of
		// the same type: "in vec3 iris_Normal;" becomes "layout(location = 4) in vec3
		// iris_Normal;" followed by "vec3 stellar_funnel_normal;".
		source = source.replaceAll("\\b" + Pattern.quote(name) + "\\b", PREFIX + local);
		String raw = location < 0 ? "" : "layout(location = " + location + ") in " + type + " " + name + ";\n";
		return declaration(type, PREFIX + local).matcher(source).replaceFirst(Matcher.quoteReplacement(raw + type + " " + PREFIX + local + ";"));
	}

	/**
	 * Keeps the name and type and only sets a fixed location, replacing any existing layout
	 * qualifier; returns the source unchanged when the input is absent.
	 */
	private static String pinInput(String source, String name, String types, int location) {
		String type = inputType(source, name, types); if (type == null) return source;
		return declaration(type, name).matcher(source).replaceFirst(Matcher.quoteReplacement("layout(location = " + location + ") in " + type + " " + name + ";"));
	}
}
