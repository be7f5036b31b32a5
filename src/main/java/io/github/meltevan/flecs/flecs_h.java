/*
 * Static bindings from Java to a native flecs library through the java.lang.foreign API, with one
 * wrapper method per C function and accessors for two exported constants. Each function has a
 * private nested holder class with a FunctionDescriptor and a downcall MethodHandle. Because a
 * nested class initialises only on first use, a symbol is resolved, and the library loaded through
 * Library, only when its wrapper is first called. Every function wrapper calls invokeExact and
 * rethrows any Throwable as an AssertionError. Pointers come back as segments that span all
 * memory, so callers can read them at any offset.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;

/**
 * The C layouts and the functions of flecs.h (the project's flecs stand-in, stubs/flecs/) that
 * the library calls, one static method per function. Each downcall handle is made on its first
 * call; the library, libflecs.so, is then loaded from java.library.path (which on Linux includes
 * LD_LIBRARY_PATH unless it is set).
 */
public class flecs_h {

    /**
     * Package-private and empty, because every member is static and nothing needs an instance.
     */
    flecs_h() {
        // Should not be called directly
    }

    /**
     * Loads the library once, on the first symbol looked up, so the layouts below need no native
     * library.
     */
    private static class Library {
        static {
            // Runs when SYMBOL_LOOKUP is first read. If loading fails, the UnsatisfiedLinkError
            // propagates and Library stays uninitialised, so later lookups throw
            // NoClassDefFoundError instead.
            System.loadLibrary("flecs");
        }

        /**
         * loaderLookup searches the libraries loaded by this class's loader. The static block
         * above runs first, in textual order, so libflecs is already loaded when the lookup is
         * built.
         */
        static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup();
    }

    /**
     * Turns an empty Optional into an UnsatisfiedLinkError that names the symbol. It is called
     * from the holder classes' static initialisers, and an Error thrown there propagates unwrapped
     * on the first call of that wrapper.
     */
    static MemorySegment findOrThrow(String symbol) {
        return Library.SYMBOL_LOOKUP.find(symbol)
            .orElseThrow(() -> new UnsatisfiedLinkError("unresolved symbol: " + symbol));
    }

    /**
     * Builds a handle to the interface method name on fi, typed by the descriptor's Java carrier
     * types. The handle takes the receiver as its first argument, so it must be bound to an
     * instance before it can serve as an upcall target. The lookup is flecs_h's own, so fi must be
     * accessible from this class. A missing or mismatched method is treated as impossible and
     * becomes an AssertionError.
     */
    static MethodHandle upcallHandle(Class<?> fi, String name, FunctionDescriptor fdesc) {
        try {
            return MethodHandles.lookup().findVirtual(fi, name, fdesc.toMethodType());
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    public static final ValueLayout.OfBoolean C_BOOL = ValueLayout.JAVA_BOOLEAN;
    public static final ValueLayout.OfByte C_CHAR = ValueLayout.JAVA_BYTE;
    public static final ValueLayout.OfShort C_SHORT = ValueLayout.JAVA_SHORT;
    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    /**
     * Always 8 bytes, whatever size the platform gives C long. Entity ids, component ids and sizes
     * all cross the boundary through this layout.
     */
    public static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;
    public static final ValueLayout.OfFloat C_FLOAT = ValueLayout.JAVA_FLOAT;
    public static final ValueLayout.OfDouble C_DOUBLE = ValueLayout.JAVA_DOUBLE;
    /**
     * A returned pointer spans all memory, so it can be read at any offset without a reinterpret.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, JAVA_BYTE));

    /**
     * The value is below 2^31, so the cast to int keeps it exactly.
     */
    private static final int EcsTableHasDontFragment = (int)16777216L;

    /**
     * The table flag {@code EcsTableHasDontFragment} (a macro of flecs.h). The stand-in never sets
     * it.
     */
    public static int EcsTableHasDontFragment() {
        return EcsTableHasDontFragment;
    }

    private static class EcsOnAdd$constants {
        /**
         * An entity id is 64 bits wide, so the constant is read as a long.
         */
        public static final ValueLayout.OfLong LAYOUT = flecs_h.C_LONG;
        /**
         * A found symbol comes back as a zero-length segment. Reinterpreting it to 8 bytes is what
         * lets the get at offset 0 stay in bounds.
         */
        public static final MemorySegment SEGMENT = flecs_h.findOrThrow("EcsOnAdd").reinterpret(LAYOUT.byteSize());
    }

    /**
     * The OnAdd event ({@code extern const ecs_entity_t EcsOnAdd}).
     */
    public static long EcsOnAdd() {
        // Reads the native variable on every call, so the value is whatever the library holds at
        // that moment.
        return EcsOnAdd$constants.SEGMENT.get(EcsOnAdd$constants.LAYOUT, 0L);
    }

    private static class EcsOnSet$constants {
        public static final ValueLayout.OfLong LAYOUT = flecs_h.C_LONG;
        public static final MemorySegment SEGMENT = flecs_h.findOrThrow("EcsOnSet").reinterpret(LAYOUT.byteSize());
    }

    /**
     * The OnSet event ({@code extern const ecs_entity_t EcsOnSet}).
     */
    public static long EcsOnSet() {
        return EcsOnSet$constants.SEGMENT.get(EcsOnSet$constants.LAYOUT, 0L);
    }

    private static class ecs_init {
        /**
         * No arguments; the world comes back as a pointer carrying C_POINTER's all-memory target
         * layout.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_init"),
                    DESC);
    }

    /**
     * Creates a world.
     */
    public static MemorySegment ecs_init() {
        var mh$ = ecs_init.HANDLE;
        try {
            // invokeExact needs the call site's static types to match the descriptor's carrier
            // types exactly, which is why the result is cast. A mismatch throws
            // WrongMethodTypeException, and the catch below turns it into an AssertionError.
            return (MemorySegment) mh$.invokeExact();
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_fini {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_INT, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_fini"),
                    DESC);
    }

    /**
     * Frees the world and everything in it.
     */
    public static int ecs_fini(MemorySegment world) {
        var mh$ = ecs_fini.HANDLE;
        try {
            // The C int result is returned unchanged.
            return (int) mh$.invokeExact(world);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_progress {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_BOOL, flecs_h.C_POINTER, flecs_h.C_FLOAT);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_progress"),
                    DESC);
    }

    /**
     * Runs every system once, in creation order.
     */
    public static boolean ecs_progress(MemorySegment world, float delta_time) {
        var mh$ = ecs_progress.HANDLE;
        try {
            // delta_time goes over as a C float, and the result comes back as a one-byte C bool.
            return (boolean) mh$.invokeExact(world, delta_time);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_get_world_info {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_get_world_info"),
                    DESC);
    }

    /**
     * The world's statistics, an ecs_world_info_t.
     */
    public static MemorySegment ecs_get_world_info(MemorySegment world) {
        var mh$ = ecs_get_world_info.HANDLE;
        try {
            // The pointer's target layout spans all memory, so ecs_world_info_t fields can be read
            // straight from the result without a reinterpret.
            return (MemorySegment) mh$.invokeExact(world);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_component_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_LONG, flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_component_init"),
                    DESC);
    }

    /**
     * Registers a component (an ecs_component_desc_t); size 0 makes a tag.
     */
    public static long ecs_component_init(MemorySegment world, MemorySegment desc) {
        var mh$ = ecs_component_init.HANDLE;
        try {
            // desc must be native memory laid out as ecs_component_desc_t. Passing a heap segment
            // as a pointer makes the linker throw IllegalArgumentException, which reaches the
            // caller as an AssertionError.
            return (long) mh$.invokeExact(world, desc);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_new {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_LONG, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_new"),
                    DESC);
    }

    /**
     * Returns the new entity's 64-bit id.
     */
    public static long ecs_new(MemorySegment world) {
        var mh$ = ecs_new.HANDLE;
        try {
            return (long) mh$.invokeExact(world);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_entity_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_LONG, flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_entity_init"),
                    DESC);
    }

    /**
     * Finds or makes the entity that an ecs_entity_desc_t names.
     */
    public static long ecs_entity_init(MemorySegment world, MemorySegment desc) {
        var mh$ = ecs_entity_init.HANDLE;
        try {
            return (long) mh$.invokeExact(world, desc);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_lookup_path_w_sep {
        /**
         * Parameters in order: world pointer, parent entity (a long), then path, separator and
         * prefix as pointers, and a C bool for recursive lookup.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_LONG,
            flecs_h.C_POINTER,
            flecs_h.C_LONG,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_BOOL
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_lookup_path_w_sep"),
                    DESC);
    }

    /**
     * The entity at path, 0 when none.
     */
    public static long ecs_lookup_path_w_sep(MemorySegment world, long parent, MemorySegment path, MemorySegment sep, MemorySegment prefix, boolean recursive) {
        var mh$ = ecs_lookup_path_w_sep.HANDLE;
        try {
            // path, sep and prefix are passed as raw addresses, so any string memory must stay
            // allocated until this call returns.
            return (long) mh$.invokeExact(world, parent, path, sep, prefix, recursive);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_add_id {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER, flecs_h.C_LONG, flecs_h.C_LONG);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_add_id"),
                    DESC);
    }

    /**
     * Takes the entity and the id as 64-bit values and returns nothing.
     */
    public static void ecs_add_id(MemorySegment world, long entity, long id) {
        var mh$ = ecs_add_id.HANDLE;
        try {
            mh$.invokeExact(world, entity, id);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_ensure_id {
        /**
         * After world, entity and id comes size, the byte count of the component value, as a
         * 64-bit value.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_LONG,
            flecs_h.C_LONG,
            flecs_h.C_LONG
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_ensure_id"),
                    DESC);
    }

    /**
     * Adds the id if missing and returns its storage; while deferred, storage the queued command copies from.
     */
    public static MemorySegment ecs_ensure_id(MemorySegment world, long entity, long id, long size) {
        var mh$ = ecs_ensure_id.HANDLE;
        try {
            // The result spans all memory. Staying within size bytes of it is up to the caller.
            return (MemorySegment) mh$.invokeExact(world, entity, id, size);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_get_mut_id {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_LONG,
            flecs_h.C_LONG
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_get_mut_id"),
                    DESC);
    }

    /**
     * The address of the id's value, 0 when the entity lacks it. Every caller reads the pointer
     * as an address, so it comes back as a long.
     */
    public static long ecs_get_mut_id(MemorySegment world, long entity, long id) {
        var mh$ = ecs_get_mut_id.HANDLE;
        try {
            // address() turns a NULL result into 0. Reading the value means rebuilding a segment
            // from this address and sizing it to the component.
            return ((MemorySegment) mh$.invokeExact(world, entity, id)).address();
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_set_id {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER, flecs_h.C_LONG, flecs_h.C_LONG, flecs_h.C_LONG, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_set_id"),
                    DESC);
    }

    /**
     * ptr must address at least size bytes of native memory holding the value for id.
     */
    public static void ecs_set_id(MemorySegment world, long entity, long id, long size, MemorySegment ptr) {
        var mh$ = ecs_set_id.HANDLE;
        try {
            mh$.invokeExact(world, entity, id, size, ptr);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_modified_id {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER, flecs_h.C_LONG, flecs_h.C_LONG);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_modified_id"),
                    DESC);
    }

    /**
     * Emits OnSet for the id.
     */
    public static void ecs_modified_id(MemorySegment world, long entity, long id) {
        var mh$ = ecs_modified_id.HANDLE;
        try {
            // Pairs with direct writes through ecs_ensure_id or ecs_get_mut_id storage, which the
            // bindings themselves do not announce.
            mh$.invokeExact(world, entity, id);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_is_deferred {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_BOOL, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_is_deferred"),
                    DESC);
    }

    /**
     * This answer says which kind of storage ecs_ensure_id returns: the entity's own, or the
     * buffer a queued command copies from.
     */
    public static boolean ecs_is_deferred(MemorySegment world) {
        var mh$ = ecs_is_deferred.HANDLE;
        try {
            return (boolean) mh$.invokeExact(world);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_record_find {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_POINTER, flecs_h.C_POINTER, flecs_h.C_LONG);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_record_find"),
                    DESC);
    }

    /**
     * The entity's ecs_record_t, NULL when there is none.
     */
    public static MemorySegment ecs_record_find(MemorySegment world, long entity) {
        var mh$ = ecs_record_find.HANDLE;
        try {
            // A NULL record comes back as a segment whose address() is 0, not as a Java null, so
            // test it by address.
            return (MemorySegment) mh$.invokeExact(world, entity);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_record_get_by_column {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_INT,
            flecs_h.C_LONG
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_record_get_by_column"),
                    DESC);
    }

    /**
     * record is of the kind ecs_record_find returns. column is a C int, the same type
     * ecs_table_get_column_index returns, so the two chain.
     */
    public static MemorySegment ecs_record_get_by_column(MemorySegment record, int column, long size) {
        var mh$ = ecs_record_get_by_column.HANDLE;
        try {
            return (MemorySegment) mh$.invokeExact(record, column, size);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_table_get_column_index {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_INT,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_LONG
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_table_get_column_index"),
                    DESC);
    }

    /**
     * The id's column in the table, -1 when it has none.
     */
    public static int ecs_table_get_column_index(MemorySegment world, MemorySegment table, long id) {
        var mh$ = ecs_table_get_column_index.HANDLE;
        try {
            // The -1 for a missing id arrives as a Java int, so it can be tested before the index
            // reaches ecs_record_get_by_column.
            return (int) mh$.invokeExact(world, table, id);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class flecs_table_traverse_add {
        /**
         * Four pointers in and a pointer out: the id is passed through id_ptr, not by value.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("flecs_table_traverse_add"),
                    DESC);
    }

    /**
     * The table reached by adding the id at id_ptr (the same table when it is there); fills the diff.
     */
    public static MemorySegment flecs_table_traverse_add(MemorySegment world, MemorySegment table, MemorySegment id_ptr, MemorySegment diff) {
        var mh$ = flecs_table_traverse_add.HANDLE;
        try {
            // id_ptr must point at native memory holding the 64-bit id. diff is caller-allocated
            // native memory that the call fills in.
            return (MemorySegment) mh$.invokeExact(world, table, id_ptr, diff);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_commit {
        /**
         * world, entity, then four pointers: the record, the destination table, and the added and
         * removed id lists.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_BOOL,
            flecs_h.C_POINTER,
            flecs_h.C_LONG,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_POINTER
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_commit"),
                    DESC);
    }

    /**
     * Moves the entity to the table; emits OnAdd for the added ids.
     */
    public static boolean ecs_commit(MemorySegment world, long entity, MemorySegment record, MemorySegment table, MemorySegment added, MemorySegment removed) {
        var mh$ = ecs_commit.HANDLE;
        try {
            // Takes a record like the one ecs_record_find returns and a table like the one
            // flecs_table_traverse_add returns. added can be the diff that call filled.
            return (boolean) mh$.invokeExact(world, entity, record, table, added, removed);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_table_lock {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_table_lock"),
                    DESC);
    }

    /**
     * Takes the same world and table pointers as ecs_table_unlock, with the same descriptor.
     */
    public static void ecs_table_lock(MemorySegment world, MemorySegment table) {
        var mh$ = ecs_table_lock.HANDLE;
        try {
            mh$.invokeExact(world, table);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_table_unlock {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_table_unlock"),
                    DESC);
    }

    public static void ecs_table_unlock(MemorySegment world, MemorySegment table) {
        var mh$ = ecs_table_unlock.HANDLE;
        try {
            mh$.invokeExact(world, table);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_query_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_POINTER, flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_query_init"),
                    DESC);
    }

    /**
     * desc must be native memory laid out as the query descriptor. The returned query pointer is
     * what ecs_query_iter and ecs_query_fini take.
     */
    public static MemorySegment ecs_query_init(MemorySegment world, MemorySegment desc) {
        var mh$ = ecs_query_init.HANDLE;
        try {
            return (MemorySegment) mh$.invokeExact(world, desc);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_query_fini {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_query_fini"),
                    DESC);
    }

    /**
     * Takes the pointer that ecs_query_init returned.
     */
    public static void ecs_query_fini(MemorySegment query) {
        var mh$ = ecs_query_fini.HANDLE;
        try {
            mh$.invokeExact(query);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_query_iter {
        /**
         * The return layout is a struct, so ecs_iter_t comes back by value. The linker then adds a
         * leading SegmentAllocator parameter to the handle to hold the result.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            ecs_iter_t.layout(),
            flecs_h.C_POINTER,
            flecs_h.C_POINTER
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_query_iter"),
                    DESC);
    }

    public static MemorySegment ecs_query_iter(SegmentAllocator allocator, MemorySegment world, MemorySegment query) {
        var mh$ = ecs_query_iter.HANDLE;
        try {
            // allocator supplies the memory for the returned ecs_iter_t, so the iterator lives as
            // long as that memory does.
            return (MemorySegment) mh$.invokeExact(allocator, world, query);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_iter_next {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_BOOL, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_iter_next"),
                    DESC);
    }

    /**
     * it is passed as a pointer to the ecs_iter_t segment, so the C side advances that struct in
     * place. Call it again while it returns true.
     */
    public static boolean ecs_iter_next(MemorySegment it) {
        var mh$ = ecs_iter_next.HANDLE;
        try {
            return (boolean) mh$.invokeExact(it);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_iter_fini {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_iter_fini"),
                    DESC);
    }

    /**
     * Takes the same iterator segment as ecs_iter_next.
     */
    public static void ecs_iter_fini(MemorySegment it) {
        var mh$ = ecs_iter_fini.HANDLE;
        try {
            mh$.invokeExact(it);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_field_w_size {
        /**
         * The field index crosses as a one-byte C char; size is a 64-bit value.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            flecs_h.C_POINTER,
            flecs_h.C_POINTER,
            flecs_h.C_LONG,
            flecs_h.C_CHAR
        );

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_field_w_size"),
                    DESC);
    }

    /**
     * The field's column at the iterator's rows, NULL for a tag.
     */
    public static MemorySegment ecs_field_w_size(MemorySegment it, long size, byte index) {
        var mh$ = ecs_field_w_size.HANDLE;
        try {
            // index is a Java byte and is passed with its sign, matching C_CHAR.
            return (MemorySegment) mh$.invokeExact(it, size, index);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_field_is_self {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_BOOL, flecs_h.C_POINTER, flecs_h.C_CHAR);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_field_is_self"),
                    DESC);
    }

    /**
     * Takes the same iterator segment and one-byte field index as ecs_field_w_size.
     */
    public static boolean ecs_field_is_self(MemorySegment it, byte index) {
        var mh$ = ecs_field_is_self.HANDLE;
        try {
            return (boolean) mh$.invokeExact(it, index);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_system_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_LONG, flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_system_init"),
                    DESC);
    }

    /**
     * desc must be native memory laid out as the system descriptor; the new system comes back as a
     * 64-bit entity id.
     */
    public static long ecs_system_init(MemorySegment world, MemorySegment desc) {
        var mh$ = ecs_system_init.HANDLE;
        try {
            return (long) mh$.invokeExact(world, desc);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class ecs_observer_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(flecs_h.C_LONG, flecs_h.C_POINTER, flecs_h.C_POINTER);

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                    flecs_h.findOrThrow("ecs_observer_init"),
                    DESC);
    }

    /**
     * Same shape as ecs_system_init: a native descriptor goes in, and the observer's 64-bit entity
     * id comes back.
     */
    public static long ecs_observer_init(MemorySegment world, MemorySegment desc) {
        var mh$ = ecs_observer_init.HANDLE;
        try {
            return (long) mh$.invokeExact(world, desc);
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
}
