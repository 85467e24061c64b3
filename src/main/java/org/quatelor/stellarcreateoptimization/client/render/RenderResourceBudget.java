/*
 * Keeps byte and time budgets for render buffer builds on the client, all held in static fields
 * with no locking. beginFrame rereads the config limits and clears the per-frame counters for
 * build bytes, build time and instance uploads. It returns a Pressure built from the largest
 * retained-memory requests refused since the last frame. tryBuild reserves retained GPU and CPU
 * bytes plus scratch and returns a BuildTicket, which the caller either commits to keep the
 * retained Lease or just closes to give everything back. Retained totals and scratch are not reset
 * per frame; only closing leases and tickets lowers them.
 */
package org.quatelor.stellarcreateoptimization.client.render;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

public final class RenderResourceBudget {
    /**
     * Replaced on every beginFrame, so caps can shrink below what is already retained; Pressure
     * checks for that case.
     */
    private static StellarClientConfig.RenderBudgetSettings limits = StellarClientConfig.renderBudget();
    private static long retainedGpu;
    private static long retainedCpu;
    private static long scratch;
    private static long buildBytes;
    private static long buildNanos;
    private static long instanceBytes;
    /**
     * Largest GPU and CPU requests that tryRetain refused for lack of room this frame; requests
     * above the cap itself are never recorded.
     */
    private static long pendingGpuRequest;
    private static long pendingCpuRequest;

    private RenderResourceBudget() {
    }

    public static Pressure beginFrame() {
        limits = StellarClientConfig.renderBudget();
        Pressure pressure = new Pressure(pendingGpuRequest, pendingCpuRequest);
        pendingGpuRequest = pendingCpuRequest = 0L;
        instanceBytes = buildNanos = buildBytes = 0L;
        return pressure;
    }

    public static BuildTicket tryBuild(long gpuBytes, long cpuBytes, long scratchBytes) {
        if (!canStartBuild(gpuBytes, cpuBytes, scratchBytes)) {
            return null;
        }
        Lease retained = tryRetain(gpuBytes, cpuBytes);
        if (retained == null) {
            return null;
        }
        buildBytes += gpuBytes;
        scratch += scratchBytes;
        return new BuildTicket(retained, scratchBytes);
    }

    /**
     * Checks without reserving anything. The GPU size must be positive and within the mesh and
     * retained caps. The time check only needs buildNanos under the cap before starting, so the
     * last build of a frame can run past it.
     */
    public static boolean canStartBuild(long gpuBytes, long cpuBytes, long scratchBytes) {
        return gpuBytes > 0L && cpuBytes >= 0L && scratchBytes >= 0L
            && gpuBytes <= limits.maxMeshBytes() && gpuBytes <= limits.retainedGpuBytes() && cpuBytes <= limits.retainedCpuBytes()
            && buildNanos < limits.maxBuildNanos()
            && fits(buildBytes, gpuBytes, limits.staticBytesPerFrame())
            && fits(scratch, scratchBytes, limits.scratchBytes());
    }

    public static Lease tryRetain(long gpuBytes, long cpuBytes) {
        if (gpuBytes < 0L || cpuBytes < 0L) return null;
        long gpuCap = limits.retainedGpuBytes();
        long cpuCap = limits.retainedCpuBytes();
        if (gpuBytes > gpuCap || cpuBytes > cpuCap) {
            return null;
        }
        boolean gpuFits = fits(retainedGpu, gpuBytes, gpuCap);
        boolean cpuFits = fits(retainedCpu, cpuBytes, cpuCap);
        if (!gpuFits || !cpuFits) {
            if (!gpuFits) pendingGpuRequest = Math.max(pendingGpuRequest, gpuBytes);
            if (!cpuFits) pendingCpuRequest = Math.max(pendingCpuRequest, cpuBytes);
            return null;
        }
        retainedGpu += gpuBytes;
        retainedCpu += cpuBytes;
        return new Lease(gpuBytes, cpuBytes);
    }

    public static boolean tryUploadInstances(long bytes) {
        if (bytes < 0L || !fits(instanceBytes, bytes, limits.instanceBytesPerFrame())) return false;
        instanceBytes += bytes;
        return true;
    }

    /**
     * Compares as used <= cap - amount so that used + amount cannot overflow; e.g. used 60, amount
     * 50, cap 100 gives 60 <= 50, which is false.
     */
    private static boolean fits(long used, long amount, long cap) {
        return amount <= cap && used <= cap - amount;
    }

    public static final class Pressure {
        private final long gpuRequest;
        private final long cpuRequest;

        private Pressure(long gpuRequest, long cpuRequest) {
            this.gpuRequest = gpuRequest;
            this.cpuRequest = cpuRequest;
        }

        public boolean needsGpu() {
            long cap = limits.retainedGpuBytes();
            // True when retention already exceeds a lowered cap, or when a request refused last
            // frame would still not fit at the cap read now.
            return retainedGpu > cap || gpuRequest != 0L && gpuRequest <= cap && !fits(retainedGpu, gpuRequest, cap);
        }

        public boolean needsCpu() {
            long cap = limits.retainedCpuBytes();
            return retainedCpu > cap || cpuRequest != 0L && cpuRequest <= cap && !fits(retainedCpu, cpuRequest, cap);
        }

        public boolean active() {
            return needsGpu() || needsCpu();
        }
    }

    public static final class Lease implements AutoCloseable {
        private long gpuBytes, cpuBytes;

        private Lease(long gpuBytes, long cpuBytes) {
            this.gpuBytes = gpuBytes;
            this.cpuBytes = cpuBytes;
        }

        @Override
        public void close() {
            retainedGpu -= gpuBytes;
            retainedCpu -= cpuBytes;
            // Zeroing the sizes makes a second close subtract nothing.
            gpuBytes = cpuBytes = 0L;
        }
    }

    public static final class BuildTicket implements AutoCloseable {
        private final Lease retained;
        private final long scratchBytes;
        private final long started = System.nanoTime();
        private boolean committed;
        private boolean closed;

        private BuildTicket(Lease retained, long scratchBytes) {
            this.retained = retained;
            this.scratchBytes = scratchBytes;
        }

        public Lease commit() {
            if (closed || committed) throw new IllegalStateException("Build reservation already consumed");
            committed = true;
            return retained;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // Closing always returns the scratch and charges the elapsed time. The retained lease
            // is released only if commit was never called; after a commit the caller owns it.
            buildNanos += System.nanoTime() - started;
            scratch -= scratchBytes;
            if (!committed) retained.close();
        }
    }
}
