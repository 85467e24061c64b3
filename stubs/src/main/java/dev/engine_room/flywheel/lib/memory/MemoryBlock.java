// Stand-in for Flywheel's MemoryBlock (dev.engine_room.flywheel.lib.memory): native memory through LWJGL, allocated for real.
package dev.engine_room.flywheel.lib.memory;

import org.lwjgl.system.MemoryUtil;

public sealed interface MemoryBlock permits TrackedMemoryBlockImpl {
    long ptr();

    long size();

    void free();

    static MemoryBlock mallocTracked(long size) {
        return new TrackedMemoryBlockImpl(MemoryUtil.nmemAlloc(size), size);
    }
}

// The block mallocTracked hands out.
final class TrackedMemoryBlockImpl implements MemoryBlock {
    private final long ptr;
    private final long size;

    TrackedMemoryBlockImpl(long ptr, long size) {
        this.ptr = ptr;
        this.size = size;
    }

    @Override
    public long ptr() {
        return ptr;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public void free() {
        MemoryUtil.nmemFree(ptr);
    }
}
