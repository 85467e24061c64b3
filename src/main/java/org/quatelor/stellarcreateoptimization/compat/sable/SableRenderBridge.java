/*
 * Maps block entities on a Sable sub-level into world render space without a compile-time
 * dependency on that mod. A single Access, built once when the class initializes, looks up the
 * companion singleton and the pose accessors as method handles, and records whether the mod is
 * absent, usable or incompatible. resolve asks Access for the block entity's containing sub-level
 * and its interpolated render pose, copies the pose into an immutable Transform, and wraps it in a
 * RenderSpace. Callers use that RenderSpace to map local bounds to world bounds and the world
 * camera into block space. Any failure during a resolve switches the shared status to INCOMPATIBLE
 * for every later call.
 */
package org.quatelor.stellarcreateoptimization.compat.sable;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Optional visual-space bridge. Every Sable type is resolved reflectively, so the mod need not be present.
 */
public final class SableRenderBridge {
    /**
     * Fully qualified names passed to Class.forName; the classes are loaded without
     * initialization, and only their public members are looked up.
     */
    private static final String COMPANION_CLASS = "dev.ryanhcode.sable.companion.SableCompanion";
    private static final String CLIENT_SUB_LEVEL_CLASS = "dev.ryanhcode.sable.companion.ClientSubLevelAccess";
    private static final String POSE_CLASS = "dev.ryanhcode.sable.companion.math.Pose3dc";
    /**
     * Smallest accepted absolute per-axis scale; toLocal divides by each scale, so
     * Transform.create rejects a pose with any axis below this.
     */
    private static final double MIN_SCALE = 1.0e-12;
    /**
     * Smallest accepted squared quaternion length; the rotation terms are divided by this value,
     * so smaller quaternions are rejected.
     */
    private static final double MIN_QUATERNION_NORM_SQUARED = 1.0e-24;
    /**
     * Built once during class initialization; a missing or mismatched mod yields an Access with no
     * handles whose status is never AVAILABLE.
     */
    private static final Access ACCESS = Access.create();

    /**
     * Shared immutable results for the outcomes that carry no transform, so those paths allocate
     * nothing.
     */
    private static final RenderSpace ABSENT = new RenderSpace(SupportStatus.ABSENT, Membership.UNKNOWN, null);
    private static final RenderSpace INCOMPATIBLE = new RenderSpace(SupportStatus.INCOMPATIBLE, Membership.UNKNOWN,
            null);
    private static final RenderSpace NOT_SUBLEVEL = new RenderSpace(SupportStatus.AVAILABLE, Membership.NOT_SUBLEVEL,
            null);

    private SableRenderBridge() {
    }

    /**
     * Reports the shared status, which becomes INCOMPATIBLE after the first failed resolve.
     */
    public static SupportStatus supportStatus() {
        return ACCESS.status();
    }

    /**
     * Returns one of the status-only constants unless the entity sits on a sub-level with a usable
     * pose. The pose is read at partialTicks, the fraction of a tick used for interpolation, and
     * its values are copied into doubles immediately.
     */
    public static RenderSpace resolve(BlockEntity blockEntity, float partialTicks) {
        SupportStatus status = ACCESS.status();
        if (status == SupportStatus.ABSENT) {
            return ABSENT;
        }
        if (status == SupportStatus.INCOMPATIBLE) {
            return INCOMPATIBLE;
        }

        try {
            // A null sub-level means the entity is in the regular world; this is a normal result
            // and does not mark the bridge incompatible.
            Object subLevel = ACCESS.getContainingClient(blockEntity);
            if (subLevel == null) {
                return NOT_SUBLEVEL;
            }

            Object pose = ACCESS.renderPose(subLevel, partialTicks);
            Transform transform = ACCESS.copyTransform(pose);
            // A null pose, a missing component, a non-finite value, a near-zero scale or a
            // near-zero quaternion all yield null here, and each one disables the bridge for the
            // rest of the run.
            if (transform == null) {
                ACCESS.markIncompatible();
                return INCOMPATIBLE;
            }

            return new RenderSpace(SupportStatus.AVAILABLE, Membership.SUBLEVEL, transform);
        } catch (Throwable ignored) {
            ACCESS.markIncompatible();
            return INCOMPATIBLE;
        }
    }

    public enum SupportStatus {
        ABSENT,
        AVAILABLE,
        INCOMPATIBLE
    }

    public enum Membership {
        UNKNOWN,
        NOT_SUBLEVEL,
        SUBLEVEL
    }

    /**
     * Copied render-time transform.
     */
    public static final class RenderSpace {
        private final SupportStatus supportStatus;
        private final Membership membership;
        private final Transform transform;

        private RenderSpace(SupportStatus supportStatus, Membership membership, Transform transform) {
            this.supportStatus = supportStatus;
            this.membership = membership;
            this.transform = transform;
        }

        public SupportStatus supportStatus() {
            return supportStatus;
        }

        public Membership membership() {
            return membership;
        }

        /**
         * True only when a transform was copied; the shared status constants never carry one.
         */
        public boolean isSubLevel() {
            return membership == Membership.SUBLEVEL && transform != null;
        }

        /**
         * Outside a sub-level the local bounds already are world bounds, so they are returned
         * unchanged. On a sub-level the result is null if any input or output coordinate is not
         * finite.
         */
        public AABB toWorldBounds(AABB localBounds) {
            return transform == null ? localBounds : transform.toWorldBounds(localBounds);
        }

        public Vec3 cameraInBlockSpace(Vec3 worldCamera) {
            return cameraInBlockSpace(worldCamera.x, worldCamera.y, worldCamera.z);
        }

        /**
         * Inverse of toWorldBounds for a single point: gives the camera's position in the
         * sub-level's block coordinates, or null if the result is not finite.
         */
        public Vec3 cameraInBlockSpace(double worldX, double worldY, double worldZ) {
            return transform == null ? new Vec3(worldX, worldY, worldZ) : transform.toLocal(worldX, worldY, worldZ);
        }
    }

    /**
     * Holds the looked-up method handles and the shared failure flag. Every handle is adapted to
     * Object parameter and return types, so invokeExact can call it without naming the mod's
     * classes at compile time.
     */
    private static final class Access {
        private final Object companion;
        private final MethodHandle getContainingClient;
        private final MethodHandle renderPose;
        private final MethodHandle position;
        private final MethodHandle orientation;
        private final MethodHandle rotationPoint;
        private final MethodHandle scale;
        /**
         * Status decided at creation; status() reports it unless failed has been set.
         */
        private final SupportStatus initialStatus;
        /**
         * Volatile so that a failure recorded on one thread is seen by calls on other threads.
         */
        private volatile boolean failed;

        private Access(Object companion, MethodHandle getContainingClient, MethodHandle renderPose,
                MethodHandle position, MethodHandle orientation, MethodHandle rotationPoint, MethodHandle scale,
                SupportStatus initialStatus) {
            this.companion = companion;
            this.getContainingClient = getContainingClient;
            this.renderPose = renderPose;
            this.position = position;
            this.orientation = orientation;
            this.rotationPoint = rotationPoint;
            this.scale = scale;
            this.initialStatus = initialStatus;
        }

        /**
         * Loads classes with initialize set to false, so their static initializers do not run
         * here. A missing companion class gives ABSENT when the mod is not loaded and INCOMPATIBLE
         * when it is. Once the companion class is found, any failure in the remaining lookups
         * makes the whole bridge INCOMPATIBLE, so the handles are never only partly filled.
         */
        private static Access create() {
            ClassLoader loader = SableRenderBridge.class.getClassLoader();
            Class<?> companionClass;
            try {
                companionClass = Class.forName(COMPANION_CLASS, false, loader);
            } catch (ClassNotFoundException ignored) {
                return unavailable(isSableLoaded(loader)
                        ? SupportStatus.INCOMPATIBLE
                        : SupportStatus.ABSENT);
            } catch (Throwable ignored) {
                return unavailable(SupportStatus.INCOMPATIBLE);
            }

            try {
                Class<?> clientSubLevelClass = Class.forName(CLIENT_SUB_LEVEL_CLASS, false, loader);
                Class<?> poseClass = Class.forName(POSE_CLASS, false, loader);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();

                // Reads the public static INSTANCE field once; every later getContainingClient
                // call is made on this stored instance.
                Object companion = lookup.findStaticGetter(companionClass, "INSTANCE", companionClass).invoke();
                // asType widens the declared sub-level and pose types to Object, matching the
                // Object arguments and (Object) casts used with invokeExact below; without it,
                // invokeExact would throw on the type mismatch.
                MethodHandle getContainingClient = lookup.findVirtual(
                                companionClass,
                                "getContainingClient",
                                MethodType.methodType(clientSubLevelClass, BlockEntity.class))
                        .asType(MethodType.methodType(Object.class, Object.class, BlockEntity.class));
                MethodHandle renderPose = lookup.findVirtual(
                                clientSubLevelClass,
                                "renderPose",
                                MethodType.methodType(poseClass, float.class))
                        .asType(MethodType.methodType(Object.class, Object.class, float.class));
                MethodHandle position = accessor(lookup, poseClass, "position", Vector3dc.class);
                MethodHandle orientation = accessor(lookup, poseClass, "orientation", Quaterniondc.class);
                MethodHandle rotationPoint = accessor(lookup, poseClass, "rotationPoint", Vector3dc.class);
                MethodHandle scale = accessor(lookup, poseClass, "scale", Vector3dc.class);

                return new Access(companion, getContainingClient, renderPose, position, orientation, rotationPoint,
                        scale, SupportStatus.AVAILABLE);
            } catch (Throwable ignored) {
                return unavailable(SupportStatus.INCOMPATIBLE);
            }
        }

        /**
         * Looks up a public no-argument instance method that returns returnType and erases it to
         * an Object-to-Object handle for invokeExact.
         */
        private static MethodHandle accessor(MethodHandles.Lookup lookup, Class<?> owner, String name,
                Class<?> returnType) throws ReflectiveOperationException {
            return lookup.findVirtual(owner, name, MethodType.methodType(returnType))
                    .asType(MethodType.methodType(Object.class, Object.class));
        }

        private static Access unavailable(SupportStatus status) {
            return new Access(null, null, null, null, null, null, null, status);
        }

        /**
         * First asks the mod list for the id sable, which may be unavailable or may throw, then
         * falls back to probing for the mod's main class.
         */
        private static boolean isSableLoaded(ClassLoader loader) {
            try {
                ModList modList = ModList.get();
                if (modList != null && modList.isLoaded("sable")) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
            try {
                Class.forName("dev.ryanhcode.sable.Sable", false, loader);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        private SupportStatus status() {
            return failed ? SupportStatus.INCOMPATIBLE : initialStatus;
        }

        private void markIncompatible() {
            failed = true;
        }

        private Object getContainingClient(BlockEntity blockEntity) throws Throwable {
            // The (Object) cast is required because invokeExact matches the call-site type
            // exactly.
            return (Object) getContainingClient.invokeExact(companion, blockEntity);
        }

        private Object renderPose(Object subLevel, float partialTicks) throws Throwable {
            return (Object) renderPose.invokeExact(subLevel, partialTicks);
        }

        /**
         * Reads all four pose components before validating any of them; a null pose or failed
         * validation returns null rather than throwing.
         */
        private Transform copyTransform(Object pose) throws Throwable {
            if (pose == null) {
                return null;
            }

            Object positionObject = (Object) position.invokeExact(pose);
            Object orientationObject = (Object) orientation.invokeExact(pose);
            Object rotationPointObject = (Object) rotationPoint.invokeExact(pose);
            Object scaleObject = (Object) scale.invokeExact(pose);
            return Transform.create((Vector3dc) positionObject, (Quaterniondc) orientationObject,
                    (Vector3dc) rotationPointObject, (Vector3dc) scaleObject);
        }
    }

    /**
     * Orthonormalized finite transform copied from Sable. Per-axis scale is preserved.
     */
    private static final class Transform {
        /**
         * World position that the rotation point maps to.
         */
        private final double px;
        private final double py;
        private final double pz;
        /**
         * Rotation point in local block coordinates; local points are taken relative to it before
         * they are scaled and rotated.
         */
        private final double rx;
        private final double ry;
        private final double rz;
        /**
         * Per-axis scale, applied along the local axes before rotation; it may be negative, but
         * its magnitude is never below MIN_SCALE.
         */
        private final double sx;
        private final double sy;
        private final double sz;
        /**
         * Row-major 3x3 rotation matrix, where m00 to m02 form the first row; toLocal uses its
         * transpose as the inverse.
         */
        private final double m00;
        private final double m01;
        private final double m02;
        private final double m10;
        private final double m11;
        private final double m12;
        private final double m20;
        private final double m21;
        private final double m22;

        private Transform(double px, double py, double pz, double rx, double ry, double rz, double sx, double sy,
                double sz, double m00, double m01, double m02, double m10, double m11, double m12, double m20,
                double m21, double m22) {
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.m00 = m00;
            this.m01 = m01;
            this.m02 = m02;
            this.m10 = m10;
            this.m11 = m11;
            this.m12 = m12;
            this.m20 = m20;
            this.m21 = m21;
            this.m22 = m22;
        }

        /**
         * Returns null on any null component, any non-finite value, a scale magnitude below
         * MIN_SCALE or a quaternion length below its threshold. The quaternion-to-matrix terms are
         * divided by the squared norm, so a non-unit quaternion still gives a pure rotation: for q
         * = (0, 0, 0, 2) the norm squared is 4 and m00 = 4 / 4 = 1, the same as the identity.
         */
        private static Transform create(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint,
                Vector3dc scale) {
            if (position == null || orientation == null || rotationPoint == null || scale == null) {
                return null;
            }

            double px = position.x();
            double py = position.y();
            double pz = position.z();
            double qx = orientation.x();
            double qy = orientation.y();
            double qz = orientation.z();
            double qw = orientation.w();
            double rx = rotationPoint.x();
            double ry = rotationPoint.y();
            double rz = rotationPoint.z();
            double sx = scale.x();
            double sy = scale.y();
            double sz = scale.z();

            if (!finite(px, py, pz, qx, qy, qz, qw, rx, ry, rz, sx, sy, sz)
                    || Math.abs(sx) < MIN_SCALE || Math.abs(sy) < MIN_SCALE || Math.abs(sz) < MIN_SCALE) {
                return null;
            }

            // Checked separately because squaring large finite components can overflow to
            // infinity.
            double normSquared = qx * qx + qy * qy + qz * qz + qw * qw;
            if (!Double.isFinite(normSquared) || normSquared < MIN_QUATERNION_NORM_SQUARED) {
                return null;
            }

            double xx = qx * qx;
            double yy = qy * qy;
            double zz = qz * qz;
            double xy = qx * qy;
            double xz = qx * qz;
            double yz = qy * qz;
            double wx = qw * qx;
            double wy = qw * qy;
            double wz = qw * qz;
            double invNorm = 1.0 / normSquared;
            return new Transform(px, py, pz, rx, ry, rz, sx, sy, sz,
                    (xx - yy - zz + qw * qw) * invNorm, 2.0 * (xy - wz) * invNorm, 2.0 * (xz + wy) * invNorm,
                    2.0 * (xy + wz) * invNorm, (yy - xx - zz + qw * qw) * invNorm, 2.0 * (yz - wx) * invNorm,
                    2.0 * (xz - wy) * invNorm, 2.0 * (yz + wx) * invNorm, (zz - xx - yy + qw * qw) * invNorm);
        }

        /**
         * Maps all eight corners and keeps their min and max, so the result encloses the box even
         * when rotation or a negative scale swaps its sides. Each corner c becomes p + R(S(c -
         * r)): with identity rotation, r = (8, 8, 8), scale 2 and p = (100, 64, 0), the local box
         * (0,0,0)-(16,16,16) maps to (84, 48, -16)-(116, 80, 16).
         */
        private AABB toWorldBounds(AABB localBounds) {
            if (!finite(localBounds.minX, localBounds.minY, localBounds.minZ,
                    localBounds.maxX, localBounds.maxY, localBounds.maxZ)) {
                return null;
            }

            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;

            for (int corner = 0; corner < 8; corner++) {
                // Bits 0, 1 and 2 of the corner index choose max over min for x, y and z; corner 5
                // (binary 101) is (maxX, minY, maxZ).
                double x = ((corner & 1) == 0 ? localBounds.minX : localBounds.maxX) - rx;
                double y = ((corner & 2) == 0 ? localBounds.minY : localBounds.maxY) - ry;
                double z = ((corner & 4) == 0 ? localBounds.minZ : localBounds.maxZ) - rz;

                x *= sx;
                y *= sy;
                z *= sz;

                double worldX = px + m00 * x + m01 * y + m02 * z;
                double worldY = py + m10 * x + m11 * y + m12 * z;
                double worldZ = pz + m20 * x + m21 * y + m22 * z;

                minX = Math.min(minX, worldX);
                minY = Math.min(minY, worldY);
                minZ = Math.min(minZ, worldZ);
                maxX = Math.max(maxX, worldX);
                maxY = Math.max(maxY, worldY);
                maxZ = Math.max(maxZ, worldZ);
            }

            // Overflow in the products can still give infinity from finite inputs, so the output
            // is checked as well.
            if (!finite(minX, minY, minZ, maxX, maxY, maxZ)) {
                return null;
            }
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Inverts the mapping: subtract p, rotate by the transposed matrix (the inverse of an
         * orthonormal rotation), divide by each scale, then add r back. With the example transform
         * above, world (116, 80, 16) gives local (16, 16, 16).
         */
        private Vec3 toLocal(double worldX, double worldY, double worldZ) {
            double x = worldX - px;
            double y = worldY - py;
            double z = worldZ - pz;

            double localX = rx + (m00 * x + m10 * y + m20 * z) / sx;
            double localY = ry + (m01 * x + m11 * y + m21 * z) / sy;
            double localZ = rz + (m02 * x + m12 * y + m22 * z) / sz;
            return finite(localX, localY, localZ) ? new Vec3(localX, localY, localZ) : null;
        }

        /**
         * True only when no value is NaN or infinite.
         */
        private static boolean finite(double... values) {
            for (double value : values) {
                if (!Double.isFinite(value)) {
                    return false;
                }
            }
            return true;
        }
    }
}
