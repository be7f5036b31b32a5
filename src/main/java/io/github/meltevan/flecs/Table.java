package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * A native ecs_table_t, as a group-by callback receives it.
 */
public final class Table {
    private final MemorySegment tableSeg;

    public Table(MemorySegment tableSeg) {
        this.tableSeg = tableSeg;
    }

    public MemorySegment tableSeg() {
        return this.tableSeg;
    }
}
