// Stand-in for Flywheel's MemoryBlock (dev.engine_room.flywheel.lib.memory): native memory through LWJGL, allocated for real.
package dev.engine_room.flywheel.lib.memory;

import org.lwjgl.system.MemoryUtil;

public class MemoryBlock {
    private final long ptr;
    private final long size;

    private MemoryBlock(long ptr, long size) {
        this.ptr = ptr;
        this.size = size;
    }

    public static MemoryBlock mallocTracked(long size) {
        return new MemoryBlock(MemoryUtil.nmemAlloc(size), size);
    }

    public long ptr() {
        return ptr;
    }

    public long size() {
        return size;
    }

    public void free() {
        MemoryUtil.nmemFree(ptr);
    }
}
