package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * A flecs world: its native handle, component registry, view cache and the arena its upcall
 * stubs live in.
 */
public final class World {
    /**
     * Spans all memory, so generated views read and write raw addresses through it.
     */
    public static final MemorySegment WHOLE_MEMORY = MemorySegment.NULL.reinterpret(Long.MAX_VALUE);
}
