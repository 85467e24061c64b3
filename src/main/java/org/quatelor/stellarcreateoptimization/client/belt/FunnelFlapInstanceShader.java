/*
 * Builds, once per Iris pipeline and per pass, a variant of the Iris moving-block (main) or
 * shadow-terrain-cutout (shadow) program whose vertex stage takes per-instance funnel flap
 * transforms, and caches it in a two-slot array. prepare compiles through the pipeline accessor
 * while the compiling flag is raised, so patchIfRequested hands the transformed sources of that
 * compile to FunnelFlapShaderPatcher; at other times sources pass through unchanged. A change of
 * active pipeline clears both slots and their attempt flags, and matches tells callers whether the
 * bound shader is the pipeline's own program for the pass.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.IntBuffer;
import java.util.Map;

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

/** Compiles and caches the Iris terrain shader variants used for instanced funnel flap replay. */
public final class FunnelFlapInstanceShader {
	/**
	 * Slot 0 holds the main-pass variant and slot 1 the shadow variant; a null slot after an
	 * attempt means compilation or validation failed.
	 */
	private static final ShaderInstance[] VARIANTS = new ShaderInstance[2];
	/**
	 * Set before compiling, so a failed variant is not retried until reset clears it on a pipeline
	 * change.
	 */
	private static final boolean[] ATTEMPTED = new boolean[2];
	/**
	 * Pipeline whose programs the cached variants were built from; null when the active pipeline
	 * is not an IrisRenderingPipeline.
	 */
	private static IrisRenderingPipeline pipeline;
	/**
	 * True only during the create call in prepare; patchIfRequested reads it to decide whether to
	 * patch.
	 */
	private static boolean compiling;
	/**
	 * Appended to every compiled program name so each variant is named distinctly; it is
	 * pre-incremented and never reset, so the first variant ever compiled ends in _1.
	 */
	private static long serial;

	private FunnelFlapInstanceShader() {
	}

	/** Null means instancing is unavailable for this pass; callers use bulk writing. */
	static ShaderInstance prepare(boolean shadow) {
		Object active = currentPipeline();
		// Cached variants are dropped first if the active pipeline changed, so a program from an
		// old pipeline is never returned.
		if (pipeline != active) reset(active);
		int i = shadow ? 1 : 0;
		// Without an Iris pipeline this returns null; after an attempt it returns the cached
		// result, which is null if that attempt failed.
		if (pipeline == null || ATTEMPTED[i]) return VARIANTS[i];
		ATTEMPTED[i] = true;
		// Instance attributes use locations 11 to 15, so GL 3.3 and at least 16 vertex attributes
		// are required.
		if (!GL.getCapabilities().OpenGL33 || GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) < 16) return null;
		ShaderKey key = key(shadow);
		if (pipeline.getShaderMap().getShader(key) == null) return null;
		// Compiling rebinds programs, buffers and framebuffers, so the current bindings are
		// captured here and restored in the finally block whatever the outcome.
		int program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int buffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
		int texture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
		int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
		try {
			IrisRenderingPipelineAccessor access = (IrisRenderingPipelineAccessor) pipeline;
			ProgramSource source = access.stellar$getProgramFallbackResolver().resolve(key.getProgram()).orElseThrow(() -> new IllegalArgumentException("Missing funnel terrain program"));
			// Only vertex and fragment stages can be patched, so extra stages are refused before
			// any compile work starts.
			if (source.getGeometrySource().isPresent() || source.getTessControlSource().isPresent() || source.getTessEvalSource().isPresent()) throw new IllegalArgumentException("Extra shader stages are unsupported");
			compiling = true;
			String name = "stellarcreateoptimization_funnel_instances_" + key.getName() + "_" + ++serial;
			ShaderInstance created = shadow
				? access.stellar$createShaftShadowInstanceShader(name, source, key.getProgram(), key.getAlphaTest(), key.getVertexFormat(), key.isIntensity(), key.shouldIgnoreLightmap(), key.isText(), false)
				: access.stellar$createShaftInstanceShader(name, source, key.getProgram(), key.getAlphaTest(), key.getVertexFormat(), key.getFogMode(), key.isIntensity(), key.shouldIgnoreLightmap(), key.isGlint(), key.isText(), false);
			// The variant is stored only after its attribute layout passes, so a rejected program
			// leaves the slot null.
			validateAttributes(created); VARIANTS[i] = created;
		} catch (Exception ex) {
			// Any exception, including one thrown by the patcher, is logged and swallowed; the
			// method then returns the still-null slot.
			StellarCreateOptimization.LOGGER.warn("Funnel {} instancing unavailable; retaining bulk writer: {}", shadow ? "shadow" : "main", ex.toString());
		} finally {
			compiling = false;
			GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw);
			GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
			ProgramManager.glUseProgram(program); GlStateManager._activeTexture(texture); GlStateManager._glBindVertexArray(vao);
			// BufferUploader.invalidate drops its record of the last bound buffer, since the raw
			// rebinding above bypasses it.
			GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer); BufferUploader.invalidate();
		}
		return VARIANTS[i];
	}

	static boolean matches(ShaderInstance active, boolean shadow) {
		// True only when the cached pipeline is still the active one and the bound shader is
		// exactly that pipeline's program for this pass's key.
		return active != null && pipeline != null && pipeline == currentPipeline() && active == pipeline.getShaderMap().getShader(key(shadow));
	}

	static Object currentPipeline() {
		return Iris.getPipelineManager().getPipelineNullable();
	}

	private static ShaderKey key(boolean shadow) {
		return shadow ? ShaderKey.SHADOW_TERRAIN_CUTOUT : ShaderKey.MOVING_BLOCK;
	}

	/**
	 * Checks the linked variant against the fixed locations FunnelFlapMesh and the patcher rely
	 * on: the three pose attributes must sit at 11 to 13, and every active attribute must be a
	 * listed name, non-array (size 1), at the location given in the switch.
	 */
	private static void validateAttributes(ShaderInstance shader) {
		if (shader.MODEL_VIEW_MATRIX == null) throw new IllegalArgumentException("Missing terrain model-view uniform");
		for (int i = 0; i < 3; ++i) if (GL20C.glGetAttribLocation(shader.getId(), "stellar_funnel_pose" + i) != 11 + i) throw new IllegalArgumentException("Instance transform was not linked (check ShaderCreator hook)");
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1); int count = GL20C.glGetProgrami(shader.getId(), GL20C.GL_ACTIVE_ATTRIBUTES);
			for (int i = 0; i < count; ++i) {
				String name = GL20C.glGetActiveAttrib(shader.getId(), i, 256, size, type);
				// Locations 0 to 6 mirror the pins set by FunnelFlapShaderPatcher; any other name
				// maps to -1 and is rejected.
				int location = switch (name) {
					case "iris_Position" -> 0; case "iris_Color" -> 1; case "iris_UV0" -> 2; case "iris_UV2" -> 3; case "iris_Normal" -> 4; case "mc_midTexCoord" -> 5; case "at_tangent" -> 6;
					case "stellar_funnel_pose0" -> 11; case "stellar_funnel_pose1" -> 12; case "stellar_funnel_pose2" -> 13; case "stellar_funnel_data" -> 14; case "stellar_funnel_local" -> 15; default -> -1;
				};
				if (location < 0 || size.get(0) != 1 || GL20C.glGetAttribLocation(shader.getId(), name) != location) throw new IllegalArgumentException("Unsupported funnel input: " + name);
			}
		}
	}

	/**
	 * Routes sources through FunnelFlapShaderPatcher only while prepare is compiling; otherwise
	 * returns the same map unchanged.
	 */
	public static Map<PatchShaderType, String> patchIfRequested(Map<PatchShaderType, String> sources) { return compiling ? FunnelFlapShaderPatcher.patch(sources) : sources; }

	static void reset() {
		reset(currentPipeline());
	}

	private static void reset(Object current) {
		// A non-Iris pipeline object is stored as null, which makes prepare return null while it
		// stays active.
		if (pipeline == current) return; pipeline = current instanceof IrisRenderingPipeline p ? p : null;
		VARIANTS[1] = VARIANTS[0] = null; ATTEMPTED[1] = ATTEMPTED[0] = false;
	}
}
