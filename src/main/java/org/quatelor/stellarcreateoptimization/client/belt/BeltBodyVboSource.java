/*
 * Exposes a belt mesh as getters for indexed per-vertex attributes plus whole-mesh values: a local
 * pose matrix, two capability flags, packed colour, light and overlay keys, base UV offsets and
 * separate UV scroll amounts.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import org.joml.Matrix4f;

/** Per-vertex data and cache keys of a belt mesh that can be uploaded to a VBO. */
public interface BeltBodyVboSource {
    Object stellar$beltMeshIdentity();

    int stellar$beltVertexCount();

    float stellar$beltX(int vertex);

    float stellar$beltY(int vertex);

    float stellar$beltZ(int vertex);

    float stellar$beltU(int vertex);

    float stellar$beltV(int vertex);

    int stellar$beltColor(int vertex);

    int stellar$beltLight(int vertex);

    int stellar$beltOverlay(int vertex);

    int stellar$beltNormal(int vertex);

    Matrix4f stellar$beltLocalPose();

    boolean stellar$beltSupportsPersistentUv();

    boolean stellar$beltUsesDynamicLevelLight();

    int stellar$beltColorKey();

    int stellar$beltLightKey();

    int stellar$beltOverlayKey();

    float stellar$beltBaseUOffset();

    float stellar$beltBaseVOffset();

    float stellar$beltScrollU();

    float stellar$beltScrollV();
}
