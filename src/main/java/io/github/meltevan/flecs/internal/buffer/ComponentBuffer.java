/*
 * Keeps one reusable native scratch block for component data, growing it on demand and zeroing the
 * requested prefix before each use; close releases it.
 */
package io.github.meltevan.flecs.internal.buffer;

import io.github.meltevan.flecs.internal.FlecsAllocator;

import java.lang.foreign.MemorySegment;

public final class ComponentBuffer implements AutoCloseable {
    private MemorySegment segment;
    private long capacity;

    public ComponentBuffer(long initialCapacity) {
        this.capacity = initialCapacity;
        this.segment = FlecsAllocator.malloc(initialCapacity);
    }

    public MemorySegment ensure(long needed) {
        if (needed > this.capacity) {
            // Grows to at least double, e.g. capacity 256 and needed 300 gives 512; old contents
            // are discarded because the block is replaced, not copied.
            this.capacity = Math.max(needed, this.capacity * 2L);
            FlecsAllocator.free(this.segment);
            this.segment = FlecsAllocator.malloc(this.capacity);
        }
        this.segment.asSlice(0, needed).fill((byte) 0);
        return this.segment;
    }

    @Override
    public void close() {
        if (this.segment != null && this.segment.address() != 0L) {
            FlecsAllocator.free(this.segment);
        }
    }
}
