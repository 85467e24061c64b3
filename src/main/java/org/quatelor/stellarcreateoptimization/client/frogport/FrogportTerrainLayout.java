/*
 * Writes single vertices into a byte buffer using a fixed 52-byte stride. Each vertex holds
 * position, colour, UV, light, normal, block and render-type ids, mid-UV, tangent and a packed
 * mid-block offset. The vertex cache sizes its scratch buffer with vertexBytes and fills it
 * through writeVertex; vertexBytes and computeMidBlock are the helpers around it.
 */
package org.quatelor.stellarcreateoptimization.client.frogport;

import java.nio.ByteBuffer;

final class FrogportTerrainLayout {
   static final int STRIDE = 52;
   private static final int POSITION_OFFSET = 0;
   private static final int COLOR_OFFSET = 12;
   private static final int UV_OFFSET = 16;
   private static final int LIGHT_OFFSET = 24;
   private static final int NORMAL_OFFSET = 28;
   private static final int BLOCK_ID_OFFSET = 32;
   private static final int RENDER_TYPE_OFFSET = 34;
   private static final int MID_U_OFFSET = 36;
   private static final int MID_V_OFFSET = 40;
   private static final int TANGENT_OFFSET = 44;
   private static final int MID_BLOCK_OFFSET = 48;

   private FrogportTerrainLayout() {
   }

   /**
    * Rejects negative counts; the long product of an int and 52 cannot overflow.
    */
   static long vertexBytes(int vertexCount) {
      if (vertexCount < 0) {
         throw new IllegalArgumentException("Negative Frogport vertex count");
      } else {
         return Math.multiplyExact((long)vertexCount, STRIDE);
      }
   }

   static int computeMidBlock(float x, float y, float z) {
      return computeMidBlock(x, y, z, 0, 0, 0);
   }

   /**
    * Each axis offset from the block centre is multiplied by 64, truncated, and masked to 8 bits,
    * then the three bytes are packed into the low 24 bits. For example, x = 0.75 with localPosX =
    * 0 gives (0.5 − 0.75) × 64 = −16, stored as 0xF0.
    */
   static int computeMidBlock(float x, float y, float z, int localPosX, int localPosY, int localPosZ) {
      return (int)((localPosX + 0.5F - x) * 64.0F) & 0xFF
         | ((int)((localPosY + 0.5F - y) * 64.0F) & 0xFF) << 8
         | ((int)((localPosZ + 0.5F - z) * 64.0F) & 0xFF) << 16;
   }

   static void writeVertex(
      ByteBuffer destination, int vertex, float x, float y, float z, int color, float u, float v, int light, int normal, float midU, float midV, int tangent,
      int midBlock
   ) {
      // Uses -1 for both the block id and the render-type id.
      writeVertex(destination, vertex, x, y, z, color, u, v, light, normal, (short)-1, (short)-1, midU, midV, tangent, midBlock);
   }

   static void writeVertex(
      ByteBuffer destination,
      int vertex,
      float x,
      float y,
      float z,
      int color,
      float u,
      float v,
      int light,
      int normal,
      short currentBlock,
      short currentRenderType,
      float midU,
      float midV,
      int tangent,
      int midBlock
   ) {
      // Absolute puts, so the buffer's position is not moved and the byte order is whatever the
      // buffer was set to.
      int offset = vertex * STRIDE;
      destination.putFloat(offset + POSITION_OFFSET, x);
      destination.putFloat(offset + POSITION_OFFSET + 4, y);
      destination.putFloat(offset + POSITION_OFFSET + 8, z);
      destination.putInt(offset + COLOR_OFFSET, color);
      destination.putFloat(offset + UV_OFFSET, u);
      destination.putFloat(offset + UV_OFFSET + 4, v);
      destination.putInt(offset + LIGHT_OFFSET, light);
      destination.putInt(offset + NORMAL_OFFSET, normal);
      destination.putShort(offset + BLOCK_ID_OFFSET, currentBlock);
      destination.putShort(offset + RENDER_TYPE_OFFSET, currentRenderType);
      destination.putFloat(offset + MID_U_OFFSET, midU);
      destination.putFloat(offset + MID_V_OFFSET, midV);
      destination.putInt(offset + TANGENT_OFFSET, tangent);
      destination.putInt(offset + MID_BLOCK_OFFSET, midBlock);
      // Overwrites byte 3 of the mid-block field after the int is written, so it must stay after
      // the putInt.
      destination.put(offset + MID_BLOCK_OFFSET + 3, (byte)-1);
   }
}
