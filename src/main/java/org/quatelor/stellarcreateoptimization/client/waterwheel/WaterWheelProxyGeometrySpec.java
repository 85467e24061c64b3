/*
 * Fixed mesh recipe for each wheel variant at MEDIUM or LOW detail. It gives how many ring
 * segments, spokes and paddles to build, whether spokes and paddles are six-sided boxes or
 * two-faced slabs, whether an axis is drawn, and whether faces on the front plane are left out.
 * triangleCount predicts how many triangles the mesh built from these values holds.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

record WaterWheelProxyGeometrySpec(
        int ringSegments,
        int spokes,
        int paddles,
        boolean boxedSpokes,
        boolean boxedPaddles,
        boolean axis,
        boolean omitFrontFaces
) {
    static WaterWheelProxyGeometrySpec create(final ProxyVariant variant, final WaterWheelLodSelector.Lod lod) {
        // FULL has no recipe, so callers must rule it out before asking.
        if (lod == WaterWheelLodSelector.Lod.FULL) {
            throw new IllegalArgumentException("A full-detail water wheel has no proxy geometry");
        }

        final boolean medium = lod == WaterWheelLodSelector.Lod.MEDIUM;
        return switch (variant) {
            case SMALL -> medium
                    ? new WaterWheelProxyGeometrySpec(16, 8, 12, true, true, true, false)
                    : new WaterWheelProxyGeometrySpec(12, 4, 12, false, false, false, false);
            case LARGE -> medium
                    ? new WaterWheelProxyGeometrySpec(20, 8, 16, true, true, true, false)
                    : new WaterWheelProxyGeometrySpec(12, 8, 16, false, false, true, false);
            case LARGE_EXTENSION -> medium
                    ? new WaterWheelProxyGeometrySpec(16, 8, 16, true, false, false, true)
                    : new WaterWheelProxyGeometrySpec(8, 8, 16, false, false, false, true);
        };
    }

    int triangleCount() {
        // Counts two triangles per quad: a ring segment is 4 quads, a box 6 and a slab 2, and
        // omitting the front plane drops one quad from each. SMALL at MEDIUM gives
        // 128+96+144+12+12=392, and LARGE_EXTENSION at LOW gives 48+16+32+10+0=106.
        final int omittedFaceTriangles = this.omitFrontFaces ? 2 : 0;
        final int ringTriangles = this.ringSegments * (8 - omittedFaceTriangles);
        final int spokeTriangles = this.spokes * ((this.boxedSpokes ? 12 : 4) - omittedFaceTriangles);
        final int paddleTriangles = this.paddles * ((this.boxedPaddles ? 12 : 4) - omittedFaceTriangles);
        final int hubTriangles = 12 - omittedFaceTriangles;
        // The axis never subtracts a front face, because the model factory always builds it with
        // the front kept.
        final int axisTriangles = this.axis ? 12 : 0;
        return ringTriangles + spokeTriangles + paddleTriangles + hubTriangles + axisTriangles;
    }

    enum ProxyVariant {
        SMALL,
        LARGE,
        LARGE_EXTENSION
    }
}
