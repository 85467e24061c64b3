/*
 * Holds the per-frame client state for display-board culling: the camera level and position
 * captured in beginFrame, a list of known controller boards with their face bounds, and a
 * render-type cache keyed by object identity. shouldCullCog finds the controller whose area
 * contains a board block and asks DisplayBoardOcclusionPolicy whether that block's cog is hidden
 * behind the board face. shouldCullController culls controllers that are outside the frustum or
 * beyond the configured distance. Controllers are registered and refreshed as they are seen,
 * pruned every 128 frames, and dropped on clearWorld; beginFrame must run before a frame's queries
 * for the camera fields to be current.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import com.simibubi.create.content.trains.display.FlapDisplayBlock;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.foundation.mixin.accessor.LevelRendererAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.compat.sable.SableRenderBridge;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class DisplayBoardRenderState {

    /**
     * Each lookup scans the whole list, so cost grows with the number of tracked boards; entries
     * hold their controller only weakly.
     */
    private static final List<BoardEntry> CONTROLLERS = new ArrayList<>();
    /**
     * Keys are compared by identity, not equals, so equal but distinct state objects get separate
     * entries; the map is emptied on resource reload and on world clear.
     */
    private static final IdentityHashMap<Object, RenderType> RENDER_TYPES = new IdentityHashMap<>();
    private static ClientLevel cameraLevel;
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static boolean cameraAvailable;
    /**
     * Starts at 0, so the first frame is 1, and wraps back to 1 before it can reach
     * Long.MAX_VALUE.
     */
    private static long frame;

    private DisplayBoardRenderState() {}

    public static void beginFrame() {
        frame++;
        if (frame == Long.MAX_VALUE) {
            frame = 1L;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        cameraLevel = minecraft.level;
        final Camera camera = minecraft.gameRenderer == null
                ? null : minecraft.gameRenderer.getMainCamera();
        cameraAvailable = cameraLevel != null && camera != null;
        // Without a level or camera, the old coordinates are kept but cameraAvailable is false, so
        // the cog check returns false and the controller check skips its distance test; pruning
        // also waits for a frame with a camera.
        if (!cameraAvailable) {
            return;
        }
        final Vec3 position = camera.getPosition();
        cameraX = position.x;
        cameraY = position.y;
        cameraZ = position.z;
        // Stale controllers are pruned every 128 frames.
        if ((frame & 0x7FL) == 0L) {
            pruneControllers();
        }
    }

    public static void observeController(final FlapDisplayBlockEntity controller) {
        // Only live controllers that have a level are tracked; other board blocks are matched
        // later through a controller's area.
        if (!controller.isController || !controller.hasLevel() || controller.isRemoved()) {
            return;
        }
        // Matching is by identity through the weak reference, and a match re-reads position,
        // facing and size, so the bounds follow a board that changes shape.
        for (final BoardEntry entry : CONTROLLERS) {
            if (entry.controller.get() == controller) {
                entry.update(controller, frame);
                return;
            }
        }
        CONTROLLERS.add(new BoardEntry(controller, frame));
    }

    public static boolean shouldCullCog(final FlapDisplayBlockEntity blockEntity,
                                        final float partialTicks) {
        // The cog is culled only in the main pass, with the config option on, a camera captured
        // this frame, a non-virtual board and the board in the camera's level.
        if (BeltGeometryRenderBatch.isShadowPass()
                || !StellarClientConfig.displayBoard().completePanelOcclusion()
                || !cameraAvailable
                || blockEntity.isVirtual()
                || blockEntity.getLevel() != cameraLevel) {
            return false;
        }
        final SableRenderBridge.RenderSpace renderSpace =
                SableRenderBridge.resolve(blockEntity, partialTicks);
        if (renderSpace.supportStatus() == SableRenderBridge.SupportStatus.INCOMPATIBLE) {
            return false;
        }
        double cullingCameraX = cameraX;
        double cullingCameraY = cameraY;
        double cullingCameraZ = cameraZ;
        // For a block in a sub-level, the camera is mapped into that block space so the test runs
        // in the board's own coordinates; a null mapping keeps the cog drawn.
        if (renderSpace.membership() == SableRenderBridge.Membership.SUBLEVEL) {
            final Vec3 cullingCamera = renderSpace.cameraInBlockSpace(cameraX, cameraY, cameraZ);
            if (cullingCamera == null) {
                return false;
            }
            cullingCameraX = cullingCamera.x;
            cullingCameraY = cullingCamera.y;
            cullingCameraZ = cullingCamera.z;
        }
        // A controller registers itself here, so its entry exists before the area lookup below
        // without a separate observe call.
        if (blockEntity.isController) {
            observeController(blockEntity);
        }
        final BlockPos position = blockEntity.getBlockPos();
        // The first entry whose area contains the block decides; if none does, for example before
        // its controller has been seen, the cog is drawn.
        for (final BoardEntry entry : CONTROLLERS) {
            if (!entry.contains(cameraLevel, position)) {
                continue;
            }
            return DisplayBoardOcclusionPolicy.isFullyOccluded(
                    cullingCameraX, cullingCameraY, cullingCameraZ,
                    position.getX(), position.getY(), position.getZ(),
                    entry.normalAxis,
                    entry.horizontalMin, entry.horizontalMax,
                    entry.verticalMin, entry.verticalMax);
        }
        return false;
    }

    public static RenderType cachedRenderType(final FlapDisplayBlockEntity blockEntity,
                                              final Object renderedState) {
        // The exact-class check means subclasses never read this cache, and rememberRenderType
        // never fills it for them.
        if (blockEntity.getClass() != FlapDisplayBlockEntity.class) {
            return null;
        }
        return RENDER_TYPES.get(renderedState);
    }

    public static void rememberRenderType(final FlapDisplayBlockEntity blockEntity,
                                          final Object renderedState,
                                          final RenderType renderType) {
        // Null render types are never stored, so a null from cachedRenderType always means no
        // cached value.
        if (blockEntity.getClass() == FlapDisplayBlockEntity.class && renderType != null) {
            RENDER_TYPES.put(renderedState, renderType);
        }
    }

    public static boolean shouldCullController(final FlapDisplayBlockEntity blockEntity,
                                               final float partialTicks) {
        // Only real controllers in the main pass, outside ponder scenes, are candidates; other
        // board blocks are never culled by this check.
        if (BeltGeometryRenderBatch.isShadowPass()
                || !blockEntity.isController || blockEntity.isVirtual()
                || blockEntity.getLevel() instanceof PonderLevel) {
            return false;
        }
        final SableRenderBridge.RenderSpace renderSpace =
                SableRenderBridge.resolve(blockEntity, partialTicks);
        if (renderSpace.supportStatus() == SableRenderBridge.SupportStatus.INCOMPATIBLE) {
            return false;
        }
        // A null world box means the render space cannot place the board, so nothing is culled.
        final AABB bounds = renderSpace.toWorldBounds(blockEntity.getRenderBoundingBox());
        if (bounds == null) {
            return false;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.levelRenderer != null) {
            final LevelRendererAccessor accessor =
                    (LevelRendererAccessor) minecraft.levelRenderer;
            // Uses the frustum Create has captured when there is one, otherwise the regular
            // culling frustum.
            final Frustum frustum = accessor.create$getCapturedFrustum() != null
                    ? accessor.create$getCapturedFrustum()
                    : accessor.create$getCullingFrustum();
            if (frustum != null && !frustum.isVisible(bounds)) {
                return true;
            }
        }

        final int maxDistance = StellarClientConfig.displayBoard().maxRenderDistance();
        // A distance of zero or less turns distance culling off; the frustum test above still
        // applies.
        if (maxDistance <= 0 || !cameraAvailable || blockEntity.getLevel() != cameraLevel) {
            return false;
        }
        // Compares squared values to avoid a square root; for example, a distance of 64 culls when
        // the nearest point of the box is more than 64 blocks away, that is above 4096.
        return distanceSquaredToBounds(cameraX, cameraY, cameraZ, bounds)
                > (double) maxDistance * maxDistance;
    }

    public static void clearWorld() {
        cameraLevel = null;
        cameraAvailable = false;
        // Entries and render types from the old world are dropped along with its camera level.
        CONTROLLERS.clear();
        RENDER_TYPES.clear();
    }

    public static void onResourceReload() {
        RENDER_TYPES.clear();
    }

    /**
     * On each axis, the gap from the point to the nearest face, or zero inside the span; x 5 with
     * a box from 0 to 2 gives dx 3, and any point inside the box gives 0.
     */
    static double distanceSquaredToBounds(final double x, final double y, final double z,
                                          final AABB bounds) {
        final double dx = x < bounds.minX ? bounds.minX - x
                : (x > bounds.maxX ? x - bounds.maxX : 0.0D);
        final double dy = y < bounds.minY ? bounds.minY - y
                : (y > bounds.maxY ? y - bounds.maxY : 0.0D);
        final double dz = z < bounds.minZ ? bounds.minZ - z
                : (z > bounds.maxZ ? z - bounds.maxZ : 0.0D);
        return dx * dx + dy * dy + dz * dz;
    }

    private static void pruneControllers() {
        final Iterator<BoardEntry> iterator = CONTROLLERS.iterator();
        while (iterator.hasNext()) {
            final BoardEntry entry = iterator.next();
            final FlapDisplayBlockEntity controller = entry.controller.get();
            // Drops entries whose controller was collected, removed, lost its level, stopped being
            // a controller, or went unseen for more than 256 frames, which is two prune intervals.
            if (controller == null || controller.isRemoved() || !controller.hasLevel()
                    || !controller.isController || frame - entry.lastSeenFrame > 256L) {
                iterator.remove();
            }
        }
    }

    private static final class BoardEntry {
        /**
         * Weak, so tracking a board does not keep its block entity reachable after the world drops
         * it.
         */
        private final WeakReference<FlapDisplayBlockEntity> controller;
        private ClientLevel level;
        private Direction facing;
        private Direction widthDirection;
        private Direction.Axis normalAxis;
        private int controllerX;
        private int controllerY;
        private int controllerZ;
        private int xSize;
        private int ySize;
        private double horizontalMin;
        private double horizontalMax;
        private double verticalMin;
        private double verticalMax;
        private long lastSeenFrame;

        private BoardEntry(final FlapDisplayBlockEntity controller, final long frame) {
            this.controller = new WeakReference<>(controller);
            update(controller, frame);
        }

        private void update(final FlapDisplayBlockEntity blockEntity, final long frame) {
            level = (ClientLevel) blockEntity.getLevel();
            final BlockPos position = blockEntity.getBlockPos();
            controllerX = position.getX();
            controllerY = position.getY();
            controllerZ = position.getZ();
            facing = blockEntity.getBlockState().getValue(FlapDisplayBlock.HORIZONTAL_FACING);
            // Clockwise then opposite is the counterclockwise direction; for a north-facing board
            // the width runs west from the controller.
            widthDirection = facing.getClockWise().getOpposite();
            normalAxis = facing.getAxis();
            // Clamped to at least 1 so the bounds always cover the controller block itself.
            xSize = Math.max(1, blockEntity.xSize);
            ySize = Math.max(1, blockEntity.ySize);
            // Far column of the board: controller x 10 facing north with xSize 3 steps west to
            // endX 8, giving horizontal bounds 8 to 11.
            final int endX = controllerX
                    + widthDirection.getStepX() * (xSize - 1);
            final int endZ = controllerZ
                    + widthDirection.getStepZ() * (xSize - 1);
            if (normalAxis == Direction.Axis.X) {
                horizontalMin = Math.min(controllerZ, endZ);
                horizontalMax = Math.max(controllerZ, endZ) + 1;
            } else {
                horizontalMin = Math.min(controllerX, endX);
                horizontalMax = Math.max(controllerX, endX) + 1;
            }
            // Rows extend downward from the controller: controllerY 64 with ySize 2 gives vertical
            // bounds 63 to 65.
            verticalMin = controllerY - ySize + 1;
            verticalMax = controllerY + 1;
            lastSeenFrame = frame;
        }

        private boolean contains(final ClientLevel currentLevel, final BlockPos position) {
            if (level != currentLevel) {
                return false;
            }
            // The block must lie in the controller's own plane along the normal axis.
            final int normalDelta = normalAxis == Direction.Axis.X
                    ? position.getX() - controllerX
                    : position.getZ() - controllerZ;
            if (normalDelta != 0) {
                return false;
            }
            // Projecting the offset onto the width direction gives the column index, and the row
            // counts downward from the controller; both must fall within the board's size.
            final int widthDelta = (position.getX() - controllerX) * widthDirection.getStepX()
                    + (position.getZ() - controllerZ) * widthDirection.getStepZ();
            final int row = controllerY - position.getY();
            return widthDelta >= 0 && widthDelta < xSize
                    && row >= 0 && row < ySize;
        }
    }
}
