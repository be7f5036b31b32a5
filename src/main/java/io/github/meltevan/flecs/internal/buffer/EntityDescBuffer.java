package io.github.meltevan.flecs.internal.buffer;

import io.github.meltevan.flecs.ecs_entity_desc_t;
import io.github.meltevan.flecs.internal.FlecsAllocator;

import java.lang.foreign.MemorySegment;

/**
 * Owns one reusable native ecs_entity_desc_t, refilled for each named entity and freed on close.
 */
public final class EntityDescBuffer implements AutoCloseable {
    private final MemorySegment segment;

    public EntityDescBuffer() {
        this.segment = FlecsAllocator.malloc(ecs_entity_desc_t.layout().byteSize());
    }

    /**
     * Clears the descriptor and sets its name and separator. Both strings are only read during the
     * native call that takes the descriptor.
     */
    public MemorySegment named(MemorySegment name, MemorySegment separator) {
        this.segment.fill((byte) 0);
        ecs_entity_desc_t.name(this.segment, name);
        ecs_entity_desc_t.sep(this.segment, separator);
        return this.segment;
    }

    @Override
    public void close() {
        FlecsAllocator.free(this.segment);
    }
}
