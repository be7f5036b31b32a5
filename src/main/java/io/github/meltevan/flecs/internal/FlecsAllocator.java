package io.github.meltevan.flecs.internal;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Native malloc and free of the C library, for buffers that live until they are freed rather than
 * as long as an arena.
 */
public final class FlecsAllocator {
    private static final Linker LINKER = Linker.nativeLinker();

    private static final MethodHandle MALLOC = LINKER.downcallHandle(
            LINKER.defaultLookup().find("malloc").orElseThrow(),
            FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));

    private static final MethodHandle FREE = LINKER.downcallHandle(
            LINKER.defaultLookup().find("free").orElseThrow(),
            FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));

    private FlecsAllocator() {
    }

    /**
     * The returned segment spans the size bytes asked for; its contents are not cleared.
     */
    public static MemorySegment malloc(long size) {
        try {
            return ((MemorySegment) MALLOC.invokeExact(size)).reinterpret(size);
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    public static void free(MemorySegment segment) {
        try {
            FREE.invokeExact(segment);
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }
}
