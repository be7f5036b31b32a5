/*
 * View over a MemorySegment with a count that the caller sets; it also reports its size.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

public interface ComponentRowView {
    void setSegment(MemorySegment segment);

    void setCount(int count);

    MemorySegment segment();

    long size();

    int count();
}
