// Stand-in for Iris's ExtendedDataHelper (net.irisshaders.iris.vertices): called members only; mid-block offset packed for real.
package net.irisshaders.iris.vertices;

public final class ExtendedDataHelper {
    private ExtendedDataHelper() {
    }

    // Offset from the vertex to its block centre in 1/64 block units, one signed byte per axis.
    public static int computeMidBlock(float x, float y, float z, int localPosX, int localPosY, int localPosZ) {
        return (int) ((localPosX + 0.5F - x) * 64.0F) & 0xFF
                | ((int) ((localPosY + 0.5F - y) * 64.0F) & 0xFF) << 8
                | ((int) ((localPosZ + 0.5F - z) * 64.0F) & 0xFF) << 16;
    }
}
