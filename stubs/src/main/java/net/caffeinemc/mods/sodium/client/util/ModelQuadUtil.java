// Stand-in for Sodium's ModelQuadUtil (net.caffeinemc.mods.sodium.client.util): called members only; light merge computed per channel.
// mergeBakedLight: only the unjoined ChuteItemExtendedVertexWriter calls it; written for an older Sodium (not in Sodium 0.6).
package net.caffeinemc.mods.sodium.client.util;

public final class ModelQuadUtil {
    private ModelQuadUtil() {
    }

    // The brighter of the baked and the computed light, block and sky channel each.
    public static int mergeBakedLight(int packedLight, int calcLight) {
        int block = Math.max(packedLight & 0xFFFF, calcLight & 0xFFFF);
        int sky = Math.max(packedLight >>> 16, calcLight >>> 16);
        return block | sky << 16;
    }
}
