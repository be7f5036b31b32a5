package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

/**
 * An observer's callback: it gets an iterator over the one entity that the event happened to.
 * {@snippet lang=c :
 * typedef void (*ecs_iter_action_t)(ecs_iter_t *it);
 * }
 */
public class ecs_iter_action_t {

    ecs_iter_action_t() {
        // Should not be called directly
    }

    /**
     * The function pointer's Java form. The iterator spans all memory (flecs_h.C_POINTER), so its
     * members read without a reinterpret.
     */
    public interface Function {
        void apply(MemorySegment it);
    }

    private static final FunctionDescriptor $DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER);

    private static final MethodHandle UP$MH = flecs_h.upcallHandle(ecs_iter_action_t.Function.class, "apply", $DESC);

    /**
     * Makes an upcall stub that calls fi; it lives as long as arena.
     */
    public static MemorySegment allocate(ecs_iter_action_t.Function fi, Arena arena) {
        return Linker.nativeLinker().upcallStub(UP$MH.bindTo(fi), $DESC, arena);
    }
}
