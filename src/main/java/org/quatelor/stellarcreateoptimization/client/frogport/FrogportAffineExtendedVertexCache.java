/*
 * Draws a mesh template's vertices straight into a Sodium-backed Iris terrain BufferBuilder, but
 * only while FrogportRenderOptimization reports the tongue part and the colour, overlay, light and
 * UV inputs can be written without changes. Each template is baked once into flat arrays, held in
 * an identity-keyed cache and tagged with a resource generation that onResourceReload bumps. On
 * each call the positions are transformed by the combined affine pose, and every quad gets one
 * face normal, tangent and mid-UV. The vertices are then packed into a reused native scratch
 * buffer in FrogportTerrainLayout's 52-byte format and pushed through SodiumVertexBufferBridge.
 * All state is static and shared, and the scratchInUse flag stops a nested call from reusing the
 * scratch buffers or COMBINED_POSE while they are busy.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.vertices.NormalHelper;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.quatelor.stellarcreateoptimization.client.render.SodiumVertexBufferBridge;
import org.quatelor.stellarcreateoptimization.client.util.PackedNormal;
import org.quatelor.stellarcreateoptimization.mixin.client.accessor.BufferBuilderFormatAccessor;

public final class FrogportAffineExtendedVertexCache {
   private static final int MAX_CACHE_ENTRIES = 16;
   /**
    * Total payload budget for all cached bakes, and also the limit for any single bake: at 28
    * bytes per vertex, a template above 37449 vertices is never cached.
    */
   private static final long MAX_CACHE_BYTES = 1048576L;
   /**
    * Limit on one packed draw: 1048576 / 52 bytes allows at most 20164 vertices.
    */
   private static final int MAX_PACKED_BYTES = 1048576;
   /**
    * Starting size of the native scratch buffer, which grows by doubling.
    */
   private static final int MIN_SCRATCH_BYTES = 2048;
   private static final float AFFINE_EPSILON = 1.0E-4F;
   private static final float DETERMINANT_EPSILON = 1.0E-8F;
   /**
    * Keyed by reference identity, so two distinct but equal meshes are baked and counted
    * separately.
    */
   private static final IdentityHashMap<TemplateMesh, FrogportAffineExtendedVertexCache.BakedTemplate> CACHE = new IdentityHashMap<>();
   /**
    * Shared scratch matrix, overwritten on every call; scratchInUse keeps a nested call from
    * clobbering it.
    */
   private static final Matrix4f COMBINED_POSE = new Matrix4f();
   private static ByteBuffer packedScratch;
   private static float[] transformedPositions;
   private static int cacheEntries;
   private static long cacheBytes;
   /**
    * Starts at 1 and wraps from Long.MAX_VALUE back to 1; any cached entry whose tag differs is
    * baked again.
    */
   private static long resourceGeneration = 1L;
   private static boolean scratchInUse;

   private FrogportAffineExtendedVertexCache() {
   }

   /**
    * Returns true only after every vertex has been pushed and superBuffer reset. A false return
    * means nothing was written, so the caller must render through its normal path.
    */
   public static boolean renderIfPossible(
      SuperByteBuffer superBuffer,
      TemplateMesh template,
      PoseStack localTransforms,
      PoseStack input,
      VertexConsumer consumer,
      float red,
      float green,
      float blue,
      float alpha,
      boolean hasCustomOverlay,
      int overlay,
      boolean hasCustomLight,
      int packedLight,
      boolean useLevelLight,
      boolean hasStaticUvs
   ) {
      if (FrogportRenderOptimization.isTonguePart() && !scratchInUse) {
         // The fast path writes the baked colour unchanged and has no overlay or level-light step.
         // It therefore accepts only white, fully opaque colour, no effective overlay, no level
         // light and static UVs.
         if (hasStaticUvs && (!hasCustomOverlay || overlay == OverlayTexture.NO_OVERLAY) && !useLevelLight && red == 1.0F
            && green == 1.0F && blue == 1.0F && alpha == 1.0F) {
            if (!(consumer instanceof BufferBuilder builder)) {
               return false;
            } else {
               BufferBuilderFormatAccessor state = (BufferBuilderFormatAccessor)builder;
               VertexFormat format = state.stellar$getFormat();
               // The builder must already be in the 52-byte Iris terrain format in quad mode and
               // hold a multiple of four vertices, so the appended quads line up with its existing
               // ones.
               if (format == IrisVertexFormats.TERRAIN
                  && format.getVertexSize() == 52
                  && state.stellar$getMode() == VertexFormat.Mode.QUADS
                  && (state.stellar$getVertexCount() & 3) == 0) {
                  VertexBufferWriter writer = SodiumVertexBufferBridge.tryOf(builder);
                  if (writer == null) {
                     return false;
                  } else {
                     int vertexCount = template.vertexCount();
                     // pack reads four vertices at a time, so an empty template or a partial quad
                     // falls back.
                     if (vertexCount > 0 && (vertexCount & 3) == 0) {
                        // For example, 24 vertices need 24 × 52 = 1248 bytes.
                        long byteCount = FrogportTerrainLayout.vertexBytes(vertexCount);
                        if (byteCount > MAX_PACKED_BYTES) {
                           return false;
                        } else {
                           // Set before the try so the finally clears it even if an exception
                           // escapes.
                           scratchInUse = true;

                           boolean rendered;
                           try {
                              // Copies the input pose and multiplies the local pose on the right,
                              // so local transforms act on a vertex first.
                              Matrix4f pose = COMBINED_POSE.set(input.last().pose()).mul(localTransforms.last().pose());
                              // A projective, non-finite or near-singular pose falls back; the
                              // transform below ignores the w row.
                              if (isFiniteInvertibleAffine(pose)) {
                                 FrogportAffineExtendedVertexCache.BakedTemplate baked = getOrBake(template);
                                 // Also rejects a baked entry whose count differs from what the
                                 // template reports now.
                                 if (baked != null && baked.vertexCount == vertexCount) {
                                    ensurePositionCapacity(vertexCount * 3);
                                    transformPositions(baked, pose, transformedPositions);
                                    ByteBuffer packed = acquirePackedScratch((int)byteCount);
                                    // Passes -1 for the block and render-type ids and a local
                                    // position of 0,0,0, so the mid-block offsets are measured
                                    // from the point (0.5, 0.5, 0.5).
                                    pack(baked, transformedPositions, packed, hasCustomLight, packedLight, (short)-1, (short)-1, 0, 0, 0);
                                    // The writes in pack are absolute, so position and limit are
                                    // set here to frame exactly the packed bytes.
                                    packed.position(0);
                                    packed.limit((int)byteCount);

                                    try (MemoryStack stack = MemoryStack.stackPush()) {
                                       SodiumVertexBufferBridge.push(writer, stack, MemoryUtil.memAddress(packed), vertexCount, format);
                                    }

                                    superBuffer.reset();
                                    return true;
                                 }

                                 return false;
                              }

                              // Reached only when the pose fails the affine check.
                              rendered = false;
                           } finally {
                              scratchInUse = false;
                           }

                           return rendered;
                        }
                     } else {
                        return false;
                     }
                  }
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Re-queues itself with recordRenderCall when called off the render thread, so the cache and
    * scratch state change only on the render thread.
    */
   public static void onResourceReload() {
      if (!RenderSystem.isOnRenderThread()) {
         RenderSystem.recordRenderCall(FrogportAffineExtendedVertexCache::onResourceReload);
      } else {
         CACHE.clear();
         cacheEntries = 0;
         cacheBytes = 0L;
         resourceGeneration = resourceGeneration == Long.MAX_VALUE ? 1L : resourceGeneration + 1L;
         // Dropped here; ensurePositionCapacity reallocates it on the next use.
         transformedPositions = null;
         // A scratch buffer still in use is not freed; it stays allocated and is reused.
         if (packedScratch != null && !scratchInUse) {
            MemoryUtil.memFree(packedScratch);
            packedScratch = null;
         }
      }
   }

   /**
    * Returns a cached bake only when its generation matches. Otherwise it bakes again, and null
    * means fallback. When 16 entries are counted, or the new payload would pass the byte budget,
    * the whole cache is cleared first instead of evicting single entries.
    */
   private static FrogportAffineExtendedVertexCache.BakedTemplate getOrBake(TemplateMesh template) {
      FrogportAffineExtendedVertexCache.BakedTemplate cached = CACHE.get(template);
      if (cached != null && cached.resourceGeneration == resourceGeneration) {
         return cached;
      } else {
         FrogportAffineExtendedVertexCache.BakedTemplate baked = bake(template);
         if (baked != null && baked.payloadBytes <= MAX_CACHE_BYTES) {
            if (cacheEntries >= MAX_CACHE_ENTRIES || cacheBytes + baked.payloadBytes > MAX_CACHE_BYTES) {
               CACHE.clear();
               cacheEntries = 0;
               cacheBytes = 0L;
            }

            CACHE.put(template, baked);
            cacheEntries++;
            cacheBytes += baked.payloadBytes;
            return baked;
         } else {
            return null;
         }
      }
   }

   /**
    * Copies x, y, z, u, v into a 5-float stride and colour and light into a 2-int stride. Payload
    * is 28 bytes per vertex, so 8 vertices give 224 bytes. Returns null for an empty mesh or one
    * that is not made of whole quads.
    */
   private static FrogportAffineExtendedVertexCache.BakedTemplate bake(TemplateMesh template) {
      int vertexCount = template.vertexCount();
      if (vertexCount > 0 && (vertexCount & 3) == 0) {
         float[] vertexData = new float[vertexCount * BakedTemplate.FLOATS_PER_VERTEX];
         int[] vertexAttributes = new int[vertexCount * BakedTemplate.INTS_PER_VERTEX];

         for (int vertex = 0; vertex < vertexCount; vertex++) {
            int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
            vertexData[floatOffset + BakedTemplate.X] = template.x(vertex);
            vertexData[floatOffset + BakedTemplate.Y] = template.y(vertex);
            vertexData[floatOffset + BakedTemplate.Z] = template.z(vertex);
            vertexData[floatOffset + BakedTemplate.U] = template.u(vertex);
            vertexData[floatOffset + BakedTemplate.V] = template.v(vertex);
            int intOffset = vertex * BakedTemplate.INTS_PER_VERTEX;
            vertexAttributes[intOffset + BakedTemplate.COLOR] = template.color(vertex);
            vertexAttributes[intOffset + BakedTemplate.LIGHT] = template.light(vertex);
         }

         long payloadBytes = vertexData.length * 4L + vertexAttributes.length * 4L;
         return new FrogportAffineExtendedVertexCache.BakedTemplate(vertexCount, vertexData, vertexAttributes, resourceGeneration, payloadBytes);
      } else {
         return null;
      }
   }

   /**
    * JOML's mCR is column C, row R, so each output is the pose times (x, y, z, 1) with the w row
    * dropped. This is valid only because isFiniteInvertibleAffine already required m03, m13, m23 ≈
    * 0 and m33 ≈ 1. Only the first vertexCount × 3 floats of destination are written.
    */
   private static void transformPositions(FrogportAffineExtendedVertexCache.BakedTemplate baked, Matrix4f pose, float[] destination) {
      float m00 = pose.m00();
      float m01 = pose.m01();
      float m02 = pose.m02();
      float m10 = pose.m10();
      float m11 = pose.m11();
      float m12 = pose.m12();
      float m20 = pose.m20();
      float m21 = pose.m21();
      float m22 = pose.m22();
      float m30 = pose.m30();
      float m31 = pose.m31();
      float m32 = pose.m32();

      for (int vertex = 0; vertex < baked.vertexCount; vertex++) {
         int source = vertex * BakedTemplate.FLOATS_PER_VERTEX;
         float x = baked.vertexData[source + BakedTemplate.X];
         float y = baked.vertexData[source + BakedTemplate.Y];
         float z = baked.vertexData[source + BakedTemplate.Z];
         int target = vertex * 3;
         destination[target] = m00 * x + m10 * y + m20 * z + m30;
         destination[target + 1] = m01 * x + m11 * y + m21 * z + m31;
         destination[target + 2] = m02 * x + m12 * y + m22 * z + m32;
      }
   }

   /**
    * Works quad by quad. The face normal is the normalised cross product of the diagonals (v2 −
    * v0) × (v3 − v1), so the unit square v0 = (0,0,0), v1 = (1,0,0), v2 = (1,1,0), v3 = (0,1,0)
    * gives (0,0,2), which becomes (0,0,1). The tangent uses the first three corners, and mid-UV is
    * the average of all four.
    */
   private static void pack(
      FrogportAffineExtendedVertexCache.BakedTemplate baked,
      float[] positions,
      ByteBuffer destination,
      boolean hasCustomLight,
      int packedLight,
      short currentBlock,
      short currentRenderType,
      int localPosX,
      int localPosY,
      int localPosZ
   ) {
      for (int base = 0; base < baked.vertexCount; base += 4) {
         int index0 = base * 3;
         int index1 = index0 + 3;
         int index2 = index0 + 6;
         int index3 = index0 + 9;
         float x0 = positions[index0];
         float y0 = positions[index0 + 1];
         float z0 = positions[index0 + 2];
         float x1 = positions[index1];
         float y1 = positions[index1 + 1];
         float z1 = positions[index1 + 2];
         float x2 = positions[index2];
         float y2 = positions[index2 + 1];
         float z2 = positions[index2 + 2];
         float x3 = positions[index3];
         float y3 = positions[index3 + 1];
         float z3 = positions[index3 + 2];
         float dx0 = x2 - x0;
         float dy0 = y2 - y0;
         float dz0 = z2 - z0;
         float dx1 = x3 - x1;
         float dy1 = y3 - y1;
         float dz1 = z3 - z1;
         float nx = dy0 * dz1 - dz0 * dy1;
         float ny = dz0 * dx1 - dx0 * dz1;
         float nz = dx0 * dy1 - dy0 * dx1;
         // A degenerate quad has zero length; inverseSqrt then returns 1, so the normal stays
         // (0,0,0) rather than becoming NaN.
         float inverseNormalLength = inverseSqrt(nx * nx + ny * ny + nz * nz);
         nx *= inverseNormalLength;
         ny *= inverseNormalLength;
         nz *= inverseNormalLength;
         int packedNormal = PackedNormal.pack(nx, ny, nz, 0.0F);
         // UVs are read from the baked 5-float stride, while positions use the transformed 3-float
         // stride.
         int uv0 = base * BakedTemplate.FLOATS_PER_VERTEX;
         int uv1 = uv0 + BakedTemplate.FLOATS_PER_VERTEX;
         int uv2 = uv1 + BakedTemplate.FLOATS_PER_VERTEX;
         int uv3 = uv2 + BakedTemplate.FLOATS_PER_VERTEX;
         float u0 = baked.vertexData[uv0 + BakedTemplate.U];
         float v0 = baked.vertexData[uv0 + BakedTemplate.V];
         float u1 = baked.vertexData[uv1 + BakedTemplate.U];
         float v1 = baked.vertexData[uv1 + BakedTemplate.V];
         float u2 = baked.vertexData[uv2 + BakedTemplate.U];
         float v2 = baked.vertexData[uv2 + BakedTemplate.V];
         float u3 = baked.vertexData[uv3 + BakedTemplate.U];
         float v3 = baked.vertexData[uv3 + BakedTemplate.V];
         int tangent = NormalHelper.computeTangent(nx, ny, nz, x0, y0, z0, u0, v0, x1, y1, z1, u1, v1, x2, y2, z2, u2, v2);
         float midU = (u0 + u1 + u2 + u3) * 0.25F;
         float midV = (v0 + v1 + v2 + v3) * 0.25F;

         for (int corner = 0; corner < 4; corner++) {
            int vertex = base + corner;
            int position = vertex * 3;
            float x = positions[position];
            float y = positions[position + 1];
            float z = positions[position + 2];
            int floatOffset = vertex * BakedTemplate.FLOATS_PER_VERTEX;
            int intOffset = vertex * BakedTemplate.INTS_PER_VERTEX;
            int light = baked.vertexAttributes[intOffset + BakedTemplate.LIGHT];
            // With a custom light, each vertex's baked light is merged with packedLight via
            // SuperByteBuffer.maxLight.
            if (hasCustomLight) {
               light = SuperByteBuffer.maxLight(light, packedLight);
            }

            // Computed per vertex from the transformed position, unlike the normal and tangent,
            // which are shared by the quad.
            int midBlock = FrogportTerrainLayout.computeMidBlock(x, y, z, localPosX, localPosY, localPosZ);
            FrogportTerrainLayout.writeVertex(
               destination,
               vertex,
               x,
               y,
               z,
               baked.vertexAttributes[intOffset + BakedTemplate.COLOR],
               baked.vertexData[floatOffset + BakedTemplate.U],
               baked.vertexData[floatOffset + BakedTemplate.V],
               light,
               packedNormal,
               currentBlock,
               currentRenderType,
               midU,
               midV,
               tangent,
               midBlock
            );
         }
      }
   }

   /**
    * Grows only and never shrinks; the old contents are not kept, since transformPositions
    * overwrites the range in use.
    */
   private static void ensurePositionCapacity(int floats) {
      if (transformedPositions == null || transformedPositions.length < floats) {
         transformedPositions = new float[floats];
      }
   }

   /**
    * Allocates native memory lazily and grows it with memRealloc to the next doubled size. Byte
    * order is set again after realloc because a new buffer object is returned. For example, 1248
    * bytes gets 2048 and 3000 gets 4096.
    */
   private static ByteBuffer acquirePackedScratch(int byteCount) {
      if (packedScratch == null) {
         packedScratch = MemoryUtil.memAlloc(scratchCapacity(byteCount)).order(ByteOrder.nativeOrder());
      } else if (packedScratch.capacity() < byteCount) {
         packedScratch = MemoryUtil.memRealloc(packedScratch, scratchCapacity(byteCount)).order(ByteOrder.nativeOrder());
      }

      packedScratch.clear();
      packedScratch.limit(byteCount);
      return packedScratch;
   }

   /**
    * Callers cap requests at 1048576, which is 2048 × 2⁹, so the doubling stops at 1 MiB.
    */
   private static int scratchCapacity(int requiredBytes) {
      int capacity = MIN_SCRATCH_BYTES;

      while (capacity < requiredBytes) {
         capacity <<= 1;
      }

      return capacity;
   }

   /**
    * Rejects any non-finite entry, any bottom row outside 1e-4 of (0, 0, 0, 1), and any 3×3
    * determinant whose magnitude is at most 1e-8. A uniform scale of 0.001 gives a determinant of
    * 1e-9 and is rejected; mirrored poses with a negative determinant pass.
    */
   private static boolean isFiniteInvertibleAffine(Matrix4f pose) {
      if (Float.isFinite(pose.m00())
         && Float.isFinite(pose.m01())
         && Float.isFinite(pose.m02())
         && Float.isFinite(pose.m03())
         && Float.isFinite(pose.m10())
         && Float.isFinite(pose.m11())
         && Float.isFinite(pose.m12())
         && Float.isFinite(pose.m13())
         && Float.isFinite(pose.m20())
         && Float.isFinite(pose.m21())
         && Float.isFinite(pose.m22())
         && Float.isFinite(pose.m23())
         && Float.isFinite(pose.m30())
         && Float.isFinite(pose.m31())
         && Float.isFinite(pose.m32())
         && Float.isFinite(pose.m33())) {
         if (!(Math.abs(pose.m03()) > AFFINE_EPSILON)
            && !(Math.abs(pose.m13()) > AFFINE_EPSILON)
            && !(Math.abs(pose.m23()) > AFFINE_EPSILON)
            && !(Math.abs(pose.m33() - 1.0F) > AFFINE_EPSILON)) {
            float determinant = pose.determinant3x3();
            return Float.isFinite(determinant) && Math.abs(determinant) > DETERMINANT_EPSILON;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private static float inverseSqrt(float value) {
      // Zero maps to 1 instead of infinity, so a zero vector stays zero.
      return value == 0.0F ? 1.0F : (float)(1.0 / Math.sqrt(value));
   }

   /**
    * Immutable per-template snapshot tagged with the generation it was baked in. The index
    * constants describe the layout.
    */
   private static final class BakedTemplate {
      private static final int FLOATS_PER_VERTEX = 5;
      private static final int INTS_PER_VERTEX = 2;
      private static final int X = 0;
      private static final int Y = 1;
      private static final int Z = 2;
      private static final int U = 3;
      private static final int V = 4;
      private static final int COLOR = 0;
      private static final int LIGHT = 1;
      private final int vertexCount;
      private final float[] vertexData;
      private final int[] vertexAttributes;
      /**
       * Compared against the current generation in getOrBake to detect bakes from before a reload.
       */
      private final long resourceGeneration;
      /**
       * 28 bytes per vertex, added to the cache byte budget.
       */
      private final long payloadBytes;

      private BakedTemplate(int vertexCount, float[] vertexData, int[] vertexAttributes, long resourceGeneration, long payloadBytes) {
         this.vertexCount = vertexCount;
         this.vertexData = vertexData;
         this.vertexAttributes = vertexAttributes;
         this.resourceGeneration = resourceGeneration;
         this.payloadBytes = payloadBytes;
      }
   }
}
