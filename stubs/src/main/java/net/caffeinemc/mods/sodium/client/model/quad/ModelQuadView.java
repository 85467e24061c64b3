// Stand-in for Sodium's ModelQuadView (net.caffeinemc.mods.sodium.client.model.quad): called members only.
package net.caffeinemc.mods.sodium.client.model.quad;

import net.minecraft.core.Direction;

public interface ModelQuadView {
    float getX(int idx);

    float getY(int idx);

    float getZ(int idx);

    int getColor(int idx);

    float getTexU(int idx);

    float getTexV(int idx);

    int getLight(int idx);

    int getVertexNormal(int idx);

    Direction getLightFace();
}
