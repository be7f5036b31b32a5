package io.github.meltevan.flecs;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;

/**
 * The union that __pthread_cond_s embeds twice, in its plainest form: its 8-byte layout only, as
 * nothing reads its members.
 * {@snippet lang=c :
 * typedef union {
 *     unsigned long long __value64;
 *     struct { unsigned int __low; unsigned int __high; } __value32;
 * } __atomic_wide_counter;
 * }
 */
public class __atomic_wide_counter {

    __atomic_wide_counter() {
        // Should not be called directly
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.unionLayout(
        flecs_h.C_LONG.withName("__value64"),
        MemoryLayout.structLayout(
            flecs_h.C_INT.withName("__low"),
            flecs_h.C_INT.withName("__high")
        ).withName("__value32")
    ).withName("__atomic_wide_counter");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }
}
