/*
 * Builds a SimpleBakedModel that stands in for a water wheel at MEDIUM or LOW detail, generating
 * every quad in code. create resolves the sprites, takes counts and flags from
 * WaterWheelProxyGeometrySpec, and passes a fresh MeshBuilder to the small or large builder. That
 * builder lays out a ring, spokes, paddles, a hub and optionally an axis. Positions are in model
 * units around the column x=z=0.5, with the wheel's rotation axis along Y and its two flat sides
 * on the y0 and y1 planes.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.simibubi.create.content.kinetics.waterwheel.WaterWheelRenderer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.RenderTypeGroup;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

final class WaterWheelProxyModelFactory {
    /**
     * Texture paths looked up in the block atlas: vanilla oak textures plus Create's axis and
     * wheel-metal textures.
     */
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation OAK_LOG = ResourceLocation.withDefaultNamespace("block/oak_log");
    private static final ResourceLocation OAK_LOG_TOP = ResourceLocation.withDefaultNamespace("block/oak_log_top");
    private static final ResourceLocation AXIS = ResourceLocation.fromNamespaceAndPath("create", "block/axis");
    private static final ResourceLocation AXIS_TOP = ResourceLocation.fromNamespaceAndPath("create", "block/axis_top");
    private static final ResourceLocation METAL = ResourceLocation.fromNamespaceAndPath("create", "block/waterwheel_metal");

    private WaterWheelProxyModelFactory() {
    }

    /**
     * Rejects FULL before doing any work. A new MeshBuilder is made on each call, so every
     * returned model owns its own quads.
     */
    static BakedModel create(final WaterWheelRenderer.Variant variant, final WaterWheelLodSelector.Lod lod) {
        if (lod == WaterWheelLodSelector.Lod.FULL) {
            throw new IllegalArgumentException("A full-detail water wheel is not a proxy model");
        }

        // Sprites are fetched on each call, so the model uses whatever the block atlas holds at
        // the moment create runs.
        final Sprites sprites = Sprites.load();
        final MeshBuilder mesh = new MeshBuilder();
        final WaterWheelProxyGeometrySpec geometry = WaterWheelProxyGeometrySpec.create(toProxyVariant(variant), lod);

        // Both large variants share buildLarge; the extension flag only moves the front plane and
        // where the hub starts.
        switch (variant) {
            case SMALL -> buildSmall(mesh, sprites, geometry);
            case LARGE -> buildLarge(mesh, sprites, geometry, false);
            case LARGE_EXTENSION -> buildLarge(mesh, sprites, geometry, true);
        }

        // Every side maps to an empty list, so all quads sit in the unculled list and none is
        // dropped when a neighbouring block covers a side.
        final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (final Direction direction : Direction.values()) {
            culled.put(direction, List.of());
        }

        // The quads are copied into an immutable list. Planks serve as the particle sprite, with
        // no item transforms, overrides or render-type group.
        return new SimpleBakedModel(
                List.copyOf(mesh.quads),
                culled,
                false,
                true,
                true,
                sprites.planks,
                ItemTransforms.NO_TRANSFORMS,
                ItemOverrides.EMPTY,
                RenderTypeGroup.EMPTY
        );
    }

    /**
     * Fills the mesh for the one-block wheel. Each part is chosen as a box or a slab according to
     * the spec's flags, and the front plane is skipped when the spec asks for it.
     */
    private static void buildSmall(
            final MeshBuilder mesh,
            final Sprites sprites,
            final WaterWheelProxyGeometrySpec geometry
    ) {
        // Flat sides at 0.08 and 0.92; the ring spans radius 0.62 to 0.9 with the log texture on
        // its faces and metal on its rim.
        final double y0 = 0.08;
        final double y1 = 0.92;
        mesh.addAnnulus(0.62, 0.9, y0, y1, geometry.ringSegments(), sprites.log, sprites.metal, geometry.omitFrontFaces());

        // Spokes run from radius 0.2 to 0.66. They start inside the hub (half size 0.22) and end
        // inside the ring (from 0.62), so the parts overlap instead of leaving gaps. Boxes are
        // inset 0.04 from each flat side and slabs 0.08.
        for (int i = 0; i < geometry.spokes(); i++) {
            final double angle = fullTurn(i, geometry.spokes());
            if (geometry.boxedSpokes()) {
                mesh.addRadialBox(angle, 0.2, 0.66, 0.075, y0 + 0.04, y1 - 0.04, sprites.log, geometry.omitFrontFaces());
            } else {
                mesh.addRadialSlab(angle, 0.2, 0.66, 0.09, y0 + 0.08, y1 - 0.08, sprites.log, geometry.omitFrontFaces());
            }
        }

        // Paddles run from 0.82, inside the ring's outer edge at 0.9, out to 1.0, and span the
        // full thickness.
        for (int i = 0; i < geometry.paddles(); i++) {
            final double angle = fullTurn(i, geometry.paddles());
            if (geometry.boxedPaddles()) {
                mesh.addRadialBox(angle, 0.82, 1.0, 0.16, y0, y1, sprites.planks, geometry.omitFrontFaces());
            } else {
                mesh.addRadialSlab(angle, 0.82, 1.0, 0.18, y0, y1, sprites.planks, geometry.omitFrontFaces());
            }
        }

        // The hub sticks out 0.03 past both flat sides. The axis is thinner, runs from -0.04 to
        // 1.04, and is always built with its front face.
        mesh.addCenteredBox(0.22, y0 - 0.03, y1 + 0.03, sprites.log, sprites.logTop, geometry.omitFrontFaces());
        if (geometry.axis()) {
            mesh.addCenteredBox(0.13, -0.04, 1.04, sprites.axis, sprites.axisTop, false);
        }
    }

    /**
     * Same layout as buildSmall at a larger scale: ring 1.58 to 2.2, spokes 0.38 to 1.62, paddles
     * 2.05 to 2.4375, hub half size 0.4.
     */
    private static void buildLarge(
            final MeshBuilder mesh,
            final Sprites sprites,
            final WaterWheelProxyGeometrySpec geometry,
            final boolean extension
    ) {
        // The extension's front plane sits exactly at y 0 and its hub does not reach below it. The
        // main large wheel starts at -0.05, and its hub at -0.08.
        final double y0 = extension ? 0.0 : -0.05;
        final double y1 = 1.05;
        mesh.addAnnulus(1.58, 2.2, y0, y1, geometry.ringSegments(), sprites.log, sprites.metal, geometry.omitFrontFaces());

        // Spokes overlap the hub (half size 0.4) at their inner end and the ring (from 1.58) at
        // their outer end. Paddles from 2.05 overlap the ring edge at 2.2.
        for (int i = 0; i < geometry.spokes(); i++) {
            final double angle = fullTurn(i, geometry.spokes());
            if (geometry.boxedSpokes()) {
                mesh.addRadialBox(angle, 0.38, 1.62, 0.13, y0 + 0.06, y1 - 0.06, sprites.log, geometry.omitFrontFaces());
            } else {
                mesh.addRadialSlab(angle, 0.38, 1.62, 0.16, y0 + 0.1, y1 - 0.1, sprites.log, geometry.omitFrontFaces());
            }
        }

        for (int i = 0; i < geometry.paddles(); i++) {
            final double angle = fullTurn(i, geometry.paddles());
            if (geometry.boxedPaddles()) {
                mesh.addRadialBox(angle, 2.05, 2.4375, 0.23, y0, y1, sprites.planks, geometry.omitFrontFaces());
            } else {
                mesh.addRadialSlab(angle, 2.05, 2.4375, 0.26, y0, y1, sprites.planks, geometry.omitFrontFaces());
            }
        }

        final double hubY0 = extension ? y0 : y0 - 0.03;
        mesh.addCenteredBox(0.4, hubY0, y1 + 0.03, sprites.log, sprites.logTop, geometry.omitFrontFaces());
        if (geometry.axis()) {
            mesh.addCenteredBox(0.16, -0.1, 1.1, sprites.axis, sprites.axisTop, false);
        }
    }

    /**
     * Angle in radians for step index of count equal steps: index 3 of 12 gives π/2. index equal
     * to count gives 2π, which addAnnulus uses to close the ring.
     */
    private static double fullTurn(final int index, final int count) {
        return (Math.PI * 2.0D) * index / count;
    }

    /**
     * The spec takes its own enum, so Create's renderer variant is mapped across one to one.
     */
    private static WaterWheelProxyGeometrySpec.ProxyVariant toProxyVariant(final WaterWheelRenderer.Variant variant) {
        return switch (variant) {
            case SMALL -> WaterWheelProxyGeometrySpec.ProxyVariant.SMALL;
            case LARGE -> WaterWheelProxyGeometrySpec.ProxyVariant.LARGE;
            case LARGE_EXTENSION -> WaterWheelProxyGeometrySpec.ProxyVariant.LARGE_EXTENSION;
        };
    }

    /**
     * The six textures a proxy uses, resolved together from the block atlas by load.
     */
    private record Sprites(
            TextureAtlasSprite planks,
            TextureAtlasSprite log,
            TextureAtlasSprite logTop,
            TextureAtlasSprite axis,
            TextureAtlasSprite axisTop,
            TextureAtlasSprite metal
    ) {
        private static Sprites load() {
            // The block atlas is used as a function from texture path to sprite.
            final Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
            return new Sprites(
                    atlas.apply(OAK_PLANKS),
                    atlas.apply(OAK_LOG),
                    atlas.apply(OAK_LOG_TOP),
                    atlas.apply(AXIS),
                    atlas.apply(AXIS_TOP),
                    atlas.apply(METAL)
            );
        }
    }

    /**
     * Model-space vertex position kept in double precision; it is narrowed to float only when a
     * vertex is written.
     */
    private record Point(double x, double y, double z) {
    }

    /**
     * Collects the baked quads for one model. The single vertex consumer is reused, and addQuad
     * resets all its per-quad state before each bake, so nothing carries over from the previous
     * face.
     */
    private static final class MeshBuilder {
        private final List<BakedQuad> quads = new ArrayList<>();
        private final QuadBakingVertexConsumer vertices = new QuadBakingVertexConsumer();

        /**
         * A ring built from flat pieces between angle steps. Each segment adds a face on the front
         * (y0) plane and one on the back (y1) plane, an outer rim using outerSprite and an inner
         * rim. That is 4 quads per segment, or 3 without the front face.
         */
        private void addAnnulus(
                final double innerRadius,
                final double outerRadius,
                final double y0,
                final double y1,
                final int segments,
                final TextureAtlasSprite faceSprite,
                final TextureAtlasSprite outerSprite,
                final boolean omitFrontFace
        ) {
            // For the last segment a1 equals 2π, which lands back on the first segment's start, so
            // the ring closes.
            for (int i = 0; i < segments; i++) {
                final double a0 = fullTurn(i, segments);
                final double a1 = fullTurn(i + 1, segments);
                final Point inner0Front = polar(innerRadius, a0, y0);
                final Point outer0Front = polar(outerRadius, a0, y0);
                final Point outer1Front = polar(outerRadius, a1, y0);
                final Point inner1Front = polar(innerRadius, a1, y0);
                final Point inner0Back = polar(innerRadius, a0, y1);
                final Point outer0Back = polar(outerRadius, a0, y1);
                final Point outer1Back = polar(outerRadius, a1, y1);
                final Point inner1Back = polar(innerRadius, a1, y1);

                // The corner order sets each normal: the front face points to -Y, the reversed
                // back face to +Y, the outer rim away from the centre and the inner rim toward it.
                if (!omitFrontFace) {
                    addQuad(inner0Front, outer0Front, outer1Front, inner1Front, faceSprite);
                }
                addQuad(inner1Back, outer1Back, outer0Back, inner0Back, faceSprite);
                addQuad(outer0Front, outer0Back, outer1Back, outer1Front, outerSprite);
                addQuad(inner1Front, inner1Back, inner0Back, inner0Front, faceSprite);
            }
        }

        /**
         * A solid bar along one spoke direction. Local corners from radius0 to radius1, offset
         * ±halfWidth across the spoke, are rotated to angle. It adds six faces, or five when the
         * front is omitted.
         */
        private void addRadialBox(
                final double angle,
                final double radius0,
                final double radius1,
                final double halfWidth,
                final double y0,
                final double y1,
                final TextureAtlasSprite sprite,
                final boolean omitFrontFace
        ) {
            final Point a0 = radial(radius0, -halfWidth, angle, y0);
            final Point a1 = radial(radius1, -halfWidth, angle, y0);
            final Point a2 = radial(radius1, halfWidth, angle, y0);
            final Point a3 = radial(radius0, halfWidth, angle, y0);
            final Point b0 = radial(radius0, -halfWidth, angle, y1);
            final Point b1 = radial(radius1, -halfWidth, angle, y1);
            final Point b2 = radial(radius1, halfWidth, angle, y1);
            final Point b3 = radial(radius0, halfWidth, angle, y1);

            if (!omitFrontFace) {
                addQuad(a0, a1, a2, a3, sprite);
            }
            // The back face winds opposite to the front; the remaining four quads close the two
            // long sides and the two ends of the bar.
            addQuad(b3, b2, b1, b0, sprite);
            addQuad(a0, b0, b1, a1, sprite);
            addQuad(a3, a2, b2, b3, sprite);
            addQuad(a1, b1, b2, a2, sprite);
            addQuad(a0, a3, b3, b0, sprite);
        }

        /**
         * Uses the same corners as addRadialBox but emits only the faces on the y0 and y1 planes.
         * The bar therefore has no side walls and costs 2 quads instead of 6.
         */
        private void addRadialSlab(
                final double angle,
                final double radius0,
                final double radius1,
                final double halfWidth,
                final double y0,
                final double y1,
                final TextureAtlasSprite sprite,
                final boolean omitFrontFace
        ) {
            final Point a0 = radial(radius0, -halfWidth, angle, y0);
            final Point a1 = radial(radius1, -halfWidth, angle, y0);
            final Point a2 = radial(radius1, halfWidth, angle, y0);
            final Point a3 = radial(radius0, halfWidth, angle, y0);
            final Point b0 = radial(radius0, -halfWidth, angle, y1);
            final Point b1 = radial(radius1, -halfWidth, angle, y1);
            final Point b2 = radial(radius1, halfWidth, angle, y1);
            final Point b3 = radial(radius0, halfWidth, angle, y1);

            if (!omitFrontFace) {
                addQuad(a0, a1, a2, a3, sprite);
            }
            addQuad(b3, b2, b1, b0, sprite);
        }

        /**
         * An axis-aligned square column around x=z=0.5, with endSprite on the y0 and y1 faces and
         * sideSprite on the four sides. halfSize 0.22 gives x and z from 0.28 to 0.72.
         */
        private void addCenteredBox(
                final double halfSize,
                final double y0,
                final double y1,
                final TextureAtlasSprite sideSprite,
                final TextureAtlasSprite endSprite,
                final boolean omitFrontFace
        ) {
            final double x0 = 0.5 - halfSize;
            final double x1 = 0.5 + halfSize;
            final double z0 = 0.5 - halfSize;
            final double z1 = 0.5 + halfSize;
            final Point a0 = new Point(x0, y0, z0);
            final Point a1 = new Point(x1, y0, z0);
            final Point a2 = new Point(x1, y0, z1);
            final Point a3 = new Point(x0, y0, z1);
            final Point b0 = new Point(x0, y1, z0);
            final Point b1 = new Point(x1, y1, z0);
            final Point b2 = new Point(x1, y1, z1);
            final Point b3 = new Point(x0, y1, z1);

            if (!omitFrontFace) {
                addQuad(a0, a1, a2, a3, endSprite);
            }
            addQuad(b3, b2, b1, b0, endSprite);
            addQuad(a0, b0, b1, a1, sideSprite);
            addQuad(a1, b1, b2, a2, sideSprite);
            addQuad(a2, b2, b3, a3, sideSprite);
            addQuad(a3, b3, b0, a0, sideSprite);
        }

        /**
         * The normal is the normalised cross product of corner1-corner0 and corner2-corner0, so
         * corner order decides which way the face points. Direction.getNearest snaps that normal
         * to the closest of the six sides for the quad's direction.
         */
        private void addQuad(
                final Point corner0,
                final Point corner1,
                final Point corner2,
                final Point corner3,
                final TextureAtlasSprite sprite
        ) {
            final double ux = corner1.x - corner0.x;
            final double uy = corner1.y - corner0.y;
            final double uz = corner1.z - corner0.z;
            final double vx = corner2.x - corner0.x;
            final double vy = corner2.y - corner0.y;
            final double vz = corner2.z - corner0.z;
            final double nx = uy * vz - uz * vy;
            final double ny = uz * vx - ux * vz;
            final double nz = ux * vy - uy * vx;
            final double inverseLength = 1.0 / Math.sqrt(nx * nx + ny * ny + nz * nz);
            final float normalX = (float) (nx * inverseLength);
            final float normalY = (float) (ny * inverseLength);
            final float normalZ = (float) (nz * inverseLength);

            // Quad state: no tint (index -1), shaded, and no ambient occlusion.
            this.vertices.setSprite(sprite);
            this.vertices.setDirection(Direction.getNearest(normalX, normalY, normalZ));
            this.vertices.setTintIndex(-1);
            this.vertices.setShade(true);
            this.vertices.setHasAmbientOcclusion(false);

            // Every face maps the whole sprite (0..1: getU/getV take a fraction in 1.21) whatever
            // its size, so long faces stretch the texture.
            putVertex(corner0, sprite.getU(0.0F), sprite.getV(1.0F), normalX, normalY, normalZ);
            putVertex(corner1, sprite.getU(1.0F), sprite.getV(1.0F), normalX, normalY, normalZ);
            putVertex(corner2, sprite.getU(1.0F), sprite.getV(0.0F), normalX, normalY, normalZ);
            putVertex(corner3, sprite.getU(0.0F), sprite.getV(0.0F), normalX, normalY, normalZ);
            // bakeQuad turns the four vertices just added into one quad.
            this.quads.add(this.vertices.bakeQuad());
        }

        /**
         * Writes one vertex in opaque white so the sprite's own colours show unchanged. All four
         * corners get the same normal, so each face is lit flat.
         */
        private void putVertex(
                final Point point,
                final float u,
                final float v,
                final float normalX,
                final float normalY,
                final float normalZ
        ) {
            this.vertices.addVertex((float) point.x, (float) point.y, (float) point.z)
                    .setColor(255, 255, 255, 255)
                    .setUv(u, v)
                    .setUv2(0, 0)
                    .setNormal(normalX, normalY, normalZ);
        }

        /**
         * Point on a circle around the centre column in the XZ plane: radius 0.9 at angle 0 gives
         * (1.4, y, 0.5).
         */
        private static Point polar(final double radius, final double angle, final double y) {
            return new Point(0.5 + Math.cos(angle) * radius, y, 0.5 + Math.sin(angle) * radius);
        }

        /**
         * Rotates a local offset (radius along the spoke, tangent across it) by angle about the
         * centre. At angle π/2, radius 1 and tangent 0.1 give (0.4, y, 1.5).
         */
        private static Point radial(final double radius, final double tangent, final double angle, final double y) {
            final double cos = Math.cos(angle);
            final double sin = Math.sin(angle);
            return new Point(0.5 + cos * radius - sin * tangent, y, 0.5 + sin * radius + cos * tangent);
        }
    }
}
