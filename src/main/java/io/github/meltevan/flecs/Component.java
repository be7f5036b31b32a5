package io.github.meltevan.flecs;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;

/**
 * Copies records of type T to and from native memory in the layout of their component; the
 * processor generates one implementation per @Component record.
 */
public interface Component<T> {
    MemoryLayout layout();

    /**
     * The byte size of the layout, the width of one row in a column.
     */
    default long size() {
        return this.layout().byteSize();
    }

    void write(MemorySegment segment, long offset, T data);

    T read(MemorySegment segment, long offset);

    T[] createArray(int size);
}
