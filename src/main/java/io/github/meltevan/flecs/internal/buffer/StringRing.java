/*
 * Rotates through a fixed set of native slots to hand out null-terminated UTF-8 copies of Java
 * strings, plus a shared "::" separator. Each set call takes the next slot, so a returned segment
 * stays intact only until the cursor comes back around to it, slotCount calls later.
 */
package io.github.meltevan.flecs.internal.buffer;

import io.github.meltevan.flecs.internal.FlecsAllocator;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;

public final class StringRing implements AutoCloseable {
    private final MemorySegment[] slots;
    private final long[] capacities; // capacité par slot
    private final MemorySegment separator;
    private int cursor;

    StringRing(int slotCount, long initialCapacity) {
        this.slots = new MemorySegment[slotCount];
        this.capacities = new long[slotCount];
        this.cursor = 0;
        for (int i = 0; i < slotCount; i++) {
            this.slots[i] = FlecsAllocator.malloc(initialCapacity);
            this.capacities[i] = initialCapacity;
        }
        // Three bytes fit the two separator characters and the terminator that setString appends.
        this.separator = FlecsAllocator.malloc(3L);
        this.separator.setString(0, "::");
    }

    public MemorySegment separator() {
        return this.separator;
    }

    public MemorySegment set(String value) {
        int i = this.cursor;
        this.cursor = (this.cursor + 1) % this.slots.length;
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        long needed = bytes.length + 1L; // +1 for null terminator

        if (needed > this.capacities[i]) {
            FlecsAllocator.free(this.slots[i]);
            // Resizing frees the slot's earlier segment; e.g. capacity 64 and a 100-byte string
            // give needed 101 and a new capacity of max(202, 128) = 202.
            this.capacities[i] = Math.max(needed * 2L, this.capacities[i] * 2L);
            this.slots[i] = FlecsAllocator.malloc(this.capacities[i]);
        }

        MemorySegment seg = this.slots[i];
        MemorySegment.copy(bytes, 0, seg, ValueLayout.JAVA_BYTE, 0, bytes.length);
        // The whole slot is returned, so readers must stop at this terminator.
        seg.set(ValueLayout.JAVA_BYTE, bytes.length, (byte) 0);
        return seg;
    }

    @Override
    public void close() {
        for (MemorySegment seg : this.slots) {
            if (seg != null && seg.address() != 0L) {
                FlecsAllocator.free(seg);
            }
        }
        FlecsAllocator.free(this.separator);
    }
}
