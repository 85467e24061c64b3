/*
 * Builds, caches and hands out instanced-draw variants of the shaderpack programs Iris uses for
 * moving blocks and shadow terrain cutout, in four kinds: rigid main, rigid shadow, colored main
 * and light main. Each request checks the enable flag and GL limits, then checks that the caller's
 * active shader is the one Iris maps to the key, then returns a cached variant, returns null for a
 * kind already marked failed, or compiles a new one. All state is static and tied to one Iris
 * pipeline; a pipeline change or onResourceReload clears every variant and failure flag. A null
 * result tells the caller to use the per-instance VBO fallback named in the log messages. The code
 * issues GL calls, so it needs a current GL context.
 */
package org.quatelor.stellarcreateoptimization.client.shaft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.IrisRenderingPipelineAccessor;

public final class ShaftInstancingShaderManager {
   /**
    * Fixed attribute locations the patched shaders must link with; a compiled variant whose
    * instance0..2 (or light) attribute sits elsewhere is rejected and its kind marked failed.
    */
   public static final int INSTANCE_ATTRIBUTE_0 = 11;
   public static final int INSTANCE_ATTRIBUTE_1 = 12;
   public static final int INSTANCE_ATTRIBUTE_2 = 13;
   public static final int INSTANCE_COLOR_ATTRIBUTE = 14;
   public static final int INSTANCE_LIGHT_ATTRIBUTE = 15;

   /**
    * Pipeline the cached variants and failure flags belong to, compared by identity rather than
    * equality.
    */
   private static IrisRenderingPipeline cachedPipeline;
   private static ShaderInstance mainVariant;
   private static ShaderInstance coloredMainVariant;
   private static ShaderInstance lightMainVariant;
   private static ShaderInstance shadowVariant;
   /**
    * A failure flag stays set until the pipeline changes or resources reload, so a failing compile
    * is not retried on every request.
    */
   private static boolean mainFailed;
   private static boolean coloredMainFailed;
   private static boolean lightMainFailed;
   private static boolean shadowFailed;
   /**
    * Boxed so that null means not yet queried; these are computed once and are not cleared by
    * onResourceReload.
    */
   private static Boolean rigidHardwareSupported;
   private static Boolean coloredHardwareSupported;
   private static Boolean lightHardwareSupported;
   /**
    * Appended to variant names so each pipeline gets distinct program names; it starts at 0, and
    * usePipeline runs before any compile, so names begin at 1.
    */
   private static int variantGeneration;

   private ShaftInstancingShaderManager() {
   }

   /**
    * Rigid variant gated by the client config flag; the other entry points pass enabled
    * explicitly.
    */
   public static ShaderInstance variantFor(ShaderInstance activeShader, boolean shadowPass) {
      return variantFor(activeShader, shadowPass, StellarClientConfig.shaft().instancedDrawEnabled());
   }

   public static ShaderInstance variantFor(ShaderInstance activeShader, boolean shadowPass, boolean enabled) {
      return variantFor(activeShader, shadowPass, enabled, false);
   }

   /**
    * Colored and light variants exist only for the main pass and bypass the config flag.
    */
   public static ShaderInstance coloredVariantFor(ShaderInstance activeShader) {
      return variantFor(activeShader, false, true, true);
   }

   public static ShaderInstance lightVariantFor(ShaderInstance activeShader) {
      return variantFor(activeShader, false, true, false, true);
   }

   private static ShaderInstance variantFor(ShaderInstance activeShader, boolean shadowPass, boolean enabled, boolean instanceColor) {
      return variantFor(activeShader, shadowPass, enabled, instanceColor, false);
   }

   private static ShaderInstance variantFor(ShaderInstance activeShader, boolean shadowPass, boolean enabled, boolean instanceColor, boolean instanceLight) {
      // Because && binds tighter than ||, colored or light requests in the shadow pass return
      // null, as do disabled requests and GPUs lacking the attribute slots.
      if (!enabled || (instanceColor || instanceLight) && shadowPass || !hardwareSupported(instanceColor, instanceLight)) {
         return null;
      }
      WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
      if (!(current instanceof IrisRenderingPipeline pipeline)) {
         return null;
      }
      // The identity check ensures the variant is patched from the same program the caller is
      // about to replace; any other active shader returns null without marking anything failed.
      ShaderKey key = shadowPass ? ShaderKey.SHADOW_TERRAIN_CUTOUT : ShaderKey.MOVING_BLOCK;
      if (pipeline.getShaderMap().getShader(key) != activeShader) {
         return null;
      }
      // Switching pipelines resets state before the failure check, so flags from the old pipeline
      // never block the new one.
      if (cachedPipeline != pipeline) {
         usePipeline(pipeline);
      }
      // Kind selection has the same priority in every branch of this class: light, then colored,
      // then shadow or main; for example, instanceColor true with shadowPass false reads
      // coloredMainFailed.
      if (instanceLight ? lightMainFailed : instanceColor ? coloredMainFailed : (shadowPass ? shadowFailed : mainFailed)) {
         return null;
      }
      ShaderInstance cached = instanceLight ? lightMainVariant : instanceColor ? coloredMainVariant : (shadowPass ? shadowVariant : mainVariant);
      if (cached != null) {
         return cached;
      }
      try {
         // An empty result means Iris is substituting its own fallback, so there is no shaderpack
         // source to patch.
         Optional<ProgramSource> resolved = ((IrisRenderingPipelineAccessor)pipeline).stellar$getProgramFallbackResolver().resolve(key.getProgram());
         if (resolved.isEmpty()) {
            return fail(shadowPass, instanceColor, instanceLight, "Iris is using a fallback shader for " + key.getName(), null);
         }
         ProgramSource source = resolved.get();
         // Only vertex and fragment stages are handled, so programs with geometry or tessellation
         // stages are refused.
         if (source.getGeometrySource().isPresent() || source.getTessControlSource().isPresent() || source.getTessEvalSource().isPresent()) {
            return fail(shadowPass, instanceColor, instanceLight, "shaderpack uses unsupported extra stages for " + key.getName(), null);
         }
         // For a rigid main variant in generation 3 this gives
         // "stellarcreateoptimization_rigid_instanced_" plus the key name plus "_3".
         String name = "stellarcreateoptimization_" + (instanceLight ? "light_rigid_instanced_" : instanceColor ? "colored_affine_instanced_" : "rigid_instanced_") + key.getName() + "_" + variantGeneration;
         ColorwheelDiagnostics.recordScoCompile();
         ShaderInstance created = createVariantRestoringGlState((IrisRenderingPipelineAccessor)pipeline, key, source, name, instanceColor, instanceLight);
         // Besides the model-view uniform, every required instance attribute must land at its
         // fixed location; for the colored kind a missing color attribute (location -1) is
         // accepted.
         if (created.MODEL_VIEW_MATRIX == null
            || GL20C.glGetAttribLocation(created.getId(), "stellar_sco_instance0") != INSTANCE_ATTRIBUTE_0
            || GL20C.glGetAttribLocation(created.getId(), "stellar_sco_instance1") != INSTANCE_ATTRIBUTE_1
            || GL20C.glGetAttribLocation(created.getId(), "stellar_sco_instance2") != INSTANCE_ATTRIBUTE_2
            || instanceColor && hasWrongOptionalColorLocation(created)
            || instanceLight && GL20C.glGetAttribLocation(created.getId(), "stellar_sco_instanceLight") != INSTANCE_LIGHT_ATTRIBUTE) {
            return fail(shadowPass, instanceColor, instanceLight, "instance shader linked without its controlled attributes", null);
         }
         // Only successful compiles are cached; failures are recorded through fail instead.
         if (instanceLight) {
            lightMainVariant = created;
         } else if (instanceColor) {
            coloredMainVariant = created;
         } else if (shadowPass) {
            shadowVariant = created;
         } else {
            mainVariant = created;
         }
         return created;
      } catch (Throwable throwable) {
         return fail(shadowPass, instanceColor, instanceLight, "instance shader compilation failed", throwable);
      }
   }

   /**
    * Returns true only when the color attribute is present but bound to a location other than 14.
    */
   private static boolean hasWrongOptionalColorLocation(ShaderInstance shader) {
      int location = GL20C.glGetAttribLocation(shader.getId(), "stellar_sco_instanceColor");
      return location != -1 && location != INSTANCE_COLOR_ATTRIBUTE;
   }

   // Saves the GL bindings that shader compilation may change and restores them afterwards.
   private static ShaderInstance createVariantRestoringGlState(
      IrisRenderingPipelineAccessor pipeline,
      ShaderKey key,
      ProgramSource source,
      String name,
      boolean instanceColor,
      boolean instanceLight
   ) throws Exception {
      // These bindings are read before compiling; the finally block restores them even when
      // compilation throws.
      int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
      int previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
      int previousArrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
      int previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
      int previousDrawFramebuffer = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
      int previousReadFramebuffer = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
      try {
         // The patcher receives the kind flags and calls back into createVariant to build the
         // program through the pipeline accessor.
         return ShaftInstancingShaderPatcher.compileVariant(instanceColor, instanceLight, () -> createVariant(pipeline, key, source, name));
      } finally {
         GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
         GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
         ProgramManager.glUseProgram(previousProgram);
         GlStateManager._activeTexture(previousActiveTexture);
         GlStateManager._glBindVertexArray(previousVertexArray);
         GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
         // The vertex array and buffer were rebound directly, so Minecraft's remembered upload
         // state is dropped to keep it from skipping a needed rebind.
         BufferUploader.invalidate();
      }
   }

   private static ShaderInstance createVariant(IrisRenderingPipelineAccessor pipeline, ShaderKey key, ProgramSource source, String name) throws Exception {
      // The shadow factory takes no fog mode or glint flag; both factories receive false as their
      // final argument.
      if (key.isShadow()) {
         return pipeline.stellar$createShaftShadowInstanceShader(
            name, source, key.getProgram(), key.getAlphaTest(), key.getVertexFormat(), key.isIntensity(), key.shouldIgnoreLightmap(), key.isText(), false
         );
      }
      return pipeline.stellar$createShaftInstanceShader(
         name,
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
   }

   /**
    * Attribute locations are zero-based, so location 13 needs GL_MAX_VERTEX_ATTRIBS of at least
    * 14, colored needs 15 and light needs 16; a GPU reporting 16 supports all three, and OpenGL
    * 3.3 is required in every case.
    */
   private static boolean hardwareSupported(boolean instanceColor, boolean instanceLight) {
      if (rigidHardwareSupported == null) {
         rigidHardwareSupported = GL.getCapabilities().OpenGL33 && GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) > INSTANCE_ATTRIBUTE_2;
      }
      if (instanceLight) {
         if (lightHardwareSupported == null) {
            // The light check builds on the rigid result only; it does not consult the colored
            // result.
            lightHardwareSupported = rigidHardwareSupported && GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) > INSTANCE_LIGHT_ATTRIBUTE;
         }
         return lightHardwareSupported;
      }
      if (!instanceColor) {
         return rigidHardwareSupported;
      }
      if (coloredHardwareSupported == null) {
         coloredHardwareSupported = rigidHardwareSupported && GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_ATTRIBS) > INSTANCE_COLOR_ATTRIBUTE;
      }
      return coloredHardwareSupported;
   }

   /**
    * Looks up the active moving-block shader itself, so the identity check passes, and returns
    * true when the variant is cached or compiles now; each call is counted for diagnostics.
    */
   public static boolean prepareColoredMainVariant() {
      ColorwheelDiagnostics.recordScoPrepare();
      WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
      if (!(current instanceof IrisRenderingPipeline pipeline)) {
         return false;
      }
      ShaderInstance active = pipeline.getShaderMap().getShader(ShaderKey.MOVING_BLOCK);
      return active != null && coloredVariantFor(active) != null;
   }

   public static boolean prepareRigidVariant(boolean shadowPass) {
      ColorwheelDiagnostics.recordScoPrepare();
      WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
      if (!(current instanceof IrisRenderingPipeline pipeline)) {
         return false;
      }
      ShaderKey key = shadowPass ? ShaderKey.SHADOW_TERRAIN_CUTOUT : ShaderKey.MOVING_BLOCK;
      ShaderInstance active = pipeline.getShaderMap().getShader(key);
      // Passes enabled as true, so preparation ignores the config flag.
      return active != null && variantFor(active, shadowPass, true) != null;
   }

   public static boolean prepareLightMainVariant() {
      ColorwheelDiagnostics.recordScoPrepare();
      WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
      if (!(current instanceof IrisRenderingPipeline pipeline)) {
         return false;
      }
      ShaderInstance active = pipeline.getShaderMap().getShader(ShaderKey.MOVING_BLOCK);
      return active != null && lightVariantFor(active) != null;
   }

   /**
    * Adopting a new pipeline discards every variant and failure flag and bumps the generation so
    * recompiled programs get new names; zero is skipped if the counter wraps.
    */
   private static void usePipeline(IrisRenderingPipeline pipeline) {
      cachedPipeline = pipeline;
      mainVariant = null;
      coloredMainVariant = null;
      lightMainVariant = null;
      shadowVariant = null;
      mainFailed = false;
      coloredMainFailed = false;
      lightMainFailed = false;
      shadowFailed = false;
      variantGeneration++;
      if (variantGeneration == 0) {
         variantGeneration = 1;
      }
   }

   /**
    * Overload for the rigid and colored kinds, which never set the light flag.
    */
   private static ShaderInstance fail(boolean shadowPass, boolean instanceColor, String reason, Throwable throwable) {
      return fail(shadowPass, instanceColor, false, reason, throwable);
   }

   /**
    * Sets exactly one flag using the lookup's priority and returns null, so callers can return its
    * result directly.
    */
   private static ShaderInstance fail(boolean shadowPass, boolean instanceColor, boolean instanceLight, String reason, Throwable throwable) {
      if (instanceLight) {
         lightMainFailed = true;
      } else if (instanceColor) {
         coloredMainFailed = true;
      } else if (shadowPass) {
         shadowFailed = true;
      } else {
         mainFailed = true;
      }
      // Expected refusals log at info level; exceptions log at warn with the throwable.
      if (throwable == null) {
         StellarCreateOptimization.LOGGER.info("{} instance path disabled for {} pass: {}. Using exact per-instance VBO fallback.", instanceLight ? "Experimental light" : (instanceColor ? "Colored affine" : "Rigid"), shadowPass ? "shadow" : "main", reason);
      } else {
         StellarCreateOptimization.LOGGER.warn("{} instance path disabled for {} pass: {}. Using exact per-instance VBO fallback.", instanceLight ? "Experimental light" : (instanceColor ? "Colored affine" : "Rigid"), shadowPass ? "shadow" : "main", reason, throwable);
      }
      return null;
   }

   /**
    * Lets callers turn off a rigid path after a runtime problem; the guard keeps repeated calls
    * from logging again, and colored or light flags are untouched.
    */
   public static void disableForPass(boolean shadowPass, String reason, Throwable throwable) {
      if (shadowPass ? shadowFailed : mainFailed) {
         return;
      }
      fail(shadowPass, false, reason, throwable);
   }

   public static void disableColoredMain(String reason, Throwable throwable) {
      if (!coloredMainFailed) {
         fail(false, true, reason, throwable);
      }
   }

   public static void disableLightMain(String reason, Throwable throwable) {
      if (!lightMainFailed) {
         fail(false, false, true, reason, throwable);
      }
   }

   /**
    * Unlike usePipeline this leaves the generation alone, but clearing cachedPipeline forces
    * usePipeline on the next request, which bumps it then; hardware results are kept.
    */
   public static void onResourceReload() {
      cachedPipeline = null;
      mainVariant = null;
      coloredMainVariant = null;
      lightMainVariant = null;
      shadowVariant = null;
      mainFailed = false;
      coloredMainFailed = false;
      lightMainFailed = false;
      shadowFailed = false;
   }
}
