/*
 * Lays out fixed-size records in native memory and moves Java values to and from them by byte
 * offset. Callers build a struct from the per-type layout methods with createStructLayout, which
 * inserts C-style padding, then look up each field's byte offset with offsetOf and pass that
 * offset to the set, get and AtIndex methods. Scalars move one value, arrays and strings move a
 * block of fixed length, and the AtIndex forms reach one element at offset plus index times the
 * element width. The only state is the constant access layouts.
 */
package io.github.meltevan.flecs.internal;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The layouts and reads and writes that generated components and views call. Strings are UTF-8,
 * NUL-terminated and cut to their fixed size; arrays are bounded by their fixed length.
 */
public final class MemoryAccess {
    /**
     * These access layouts are the unaligned variants, so a read or write succeeds at any offset;
     * the layout methods below return the aligned ones that createStructLayout uses for padding.
     */
    private static final ValueLayout.OfByte BYTE = ValueLayout.JAVA_BYTE;
    private static final ValueLayout.OfShort SHORT = ValueLayout.JAVA_SHORT_UNALIGNED;
    private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT_UNALIGNED;
    private static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG_UNALIGNED;
    private static final ValueLayout.OfFloat FLOAT = ValueLayout.JAVA_FLOAT_UNALIGNED;
    private static final ValueLayout.OfDouble DOUBLE = ValueLayout.JAVA_DOUBLE_UNALIGNED;
    private static final ValueLayout.OfBoolean BOOLEAN = ValueLayout.JAVA_BOOLEAN;

    private MemoryAccess() {
    }

    /**
     * The aligned layouts returned here carry each type's natural alignment, which
     * createStructLayout reads to decide where padding goes.
     */
    public static ValueLayout.OfByte byteLayout() {
        return ValueLayout.JAVA_BYTE;
    }

    public static ValueLayout.OfShort shortLayout() {
        return ValueLayout.JAVA_SHORT;
    }

    public static ValueLayout.OfInt intLayout() {
        return ValueLayout.JAVA_INT;
    }

    public static ValueLayout.OfLong longLayout() {
        return ValueLayout.JAVA_LONG;
    }

    public static ValueLayout.OfFloat floatLayout() {
        return ValueLayout.JAVA_FLOAT;
    }

    public static ValueLayout.OfDouble doubleLayout() {
        return ValueLayout.JAVA_DOUBLE;
    }

    public static ValueLayout.OfBoolean booleanLayout() {
        return ValueLayout.JAVA_BOOLEAN;
    }

    /**
     * A sequence of length elements, sized at length times the element width and aligned like one
     * element; intArrayLayout(3) is 12 bytes aligned to 4.
     */
    public static MemoryLayout byteArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_BYTE);
    }

    public static MemoryLayout shortArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_SHORT);
    }

    public static MemoryLayout intArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_INT);
    }

    public static MemoryLayout longArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_LONG);
    }

    public static MemoryLayout floatArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_FLOAT);
    }

    public static MemoryLayout doubleArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_DOUBLE);
    }

    public static MemoryLayout booleanArrayLayout(int length) {
        return MemoryLayout.sequenceLayout(length, ValueLayout.JAVA_BOOLEAN);
    }

    /**
     * A string of size bytes, its NUL included.
     */
    public static MemoryLayout stringLayout(int size) {
        // The same shape as byteArrayLayout; only size - 1 bytes of text fit, since the last byte
        // is kept for the NUL.
        return MemoryLayout.sequenceLayout(size, ValueLayout.JAVA_BYTE);
    }

    /**
     * The fields in the given order, each padded to its alignment as C does, and the whole padded
     * to the largest alignment so that rows follow one another aligned.
     */
    public static StructLayout createStructLayout(String name, MemoryLayout... fields) {
        List<MemoryLayout> members = new ArrayList<>();
        long offset = 0;
        long maxAlignment = 1;
        // Example for byte, int, short: the byte ends at 1, the int gets 3 bytes of padding and
        // ends at 8, and the short needs none and ends at 10.
        for (MemoryLayout field : fields) {
            long alignment = field.byteAlignment();
            // The bytes needed to reach the next multiple of alignment; the outer % makes this 0
            // when offset is already aligned, e.g. offset 8 with alignment 4.
            long padding = (alignment - offset % alignment) % alignment;
            if (padding > 0) {
                members.add(MemoryLayout.paddingLayout(padding));
            }
            members.add(field);
            offset += padding + field.byteSize();
            maxAlignment = Math.max(maxAlignment, alignment);
        }
        // In the example above, offset 10 and largest alignment 4 give 2 bytes of tail, for a
        // total size of 12.
        long tail = (maxAlignment - offset % maxAlignment) % maxAlignment;
        if (tail > 0) {
            members.add(MemoryLayout.paddingLayout(tail));
        }
        return MemoryLayout.structLayout(members.toArray(MemoryLayout[]::new)).withName(name);
    }

    public static long offsetOf(MemoryLayout layout, String fieldName) {
        // fieldName must match the name carried by one of the member layouts; the offset returned
        // includes any padding that createStructLayout inserted before that member.
        return layout.byteOffset(MemoryLayout.PathElement.groupElement(fieldName));
    }

    public static void set(MemorySegment segment, long offset, byte value) {
        segment.set(BYTE, offset, value);
    }

    public static void set(MemorySegment segment, long offset, short value) {
        segment.set(SHORT, offset, value);
    }

    public static void set(MemorySegment segment, long offset, int value) {
        segment.set(INT, offset, value);
    }

    public static void set(MemorySegment segment, long offset, long value) {
        segment.set(LONG, offset, value);
    }

    public static void set(MemorySegment segment, long offset, float value) {
        segment.set(FLOAT, offset, value);
    }

    public static void set(MemorySegment segment, long offset, double value) {
        segment.set(DOUBLE, offset, value);
    }

    public static void set(MemorySegment segment, long offset, boolean value) {
        segment.set(BOOLEAN, offset, value);
    }

    /**
     * Writes at most size - 1 bytes of the UTF-8 text, cut before a split character, then a NUL.
     */
    public static void set(MemorySegment segment, long offset, String value, int size) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The limit of size - 1 keeps room for the NUL that follows the text.
        int length = Math.min(bytes.length, size - 1);
        // A continuation byte after the cut means the last character would be split.
        while (length < bytes.length && length > 0 && (bytes[length] & 0xC0) == 0x80) {
            // Example: "héllo" with size 3 gives a limit of 2, which falls inside the two-byte é,
            // so length steps back to 1 and only "h" is written.
            length--;
        }
        MemorySegment.copy(bytes, 0, segment, BYTE, offset, length);
        // The NUL goes at offset + length, which is at most offset + size - 1, so it stays within
        // the string's size bytes.
        segment.set(BYTE, offset + length, (byte) 0);
    }

    public static void set(MemorySegment segment, long offset, byte[] value, int length) {
        // Elements of value past length are dropped, and missing ones are zeroed by zero below.
        int count = Math.min(value.length, length);
        MemorySegment.copy(value, 0, segment, BYTE, offset, count);
        // The width is the element size in bytes; it must match the access layout so that zeroing
        // starts right after the last copied element.
        zero(segment, offset, count, length, 1);
    }

    public static void set(MemorySegment segment, long offset, short[] value, int length) {
        int count = Math.min(value.length, length);
        MemorySegment.copy(value, 0, segment, SHORT, offset, count);
        // For example, a short[] of 1 into length 3 copies 2 bytes and zeroes the next 4.
        zero(segment, offset, count, length, 2);
    }

    public static void set(MemorySegment segment, long offset, int[] value, int length) {
        int count = Math.min(value.length, length);
        MemorySegment.copy(value, 0, segment, INT, offset, count);
        zero(segment, offset, count, length, 4);
    }

    public static void set(MemorySegment segment, long offset, long[] value, int length) {
        int count = Math.min(value.length, length);
        MemorySegment.copy(value, 0, segment, LONG, offset, count);
        zero(segment, offset, count, length, 8);
    }

    public static void set(MemorySegment segment, long offset, float[] value, int length) {
        int count = Math.min(value.length, length);
        MemorySegment.copy(value, 0, segment, FLOAT, offset, count);
        zero(segment, offset, count, length, 4);
    }

    public static void set(MemorySegment segment, long offset, double[] value, int length) {
        int count = Math.min(value.length, length);
        MemorySegment.copy(value, 0, segment, DOUBLE, offset, count);
        zero(segment, offset, count, length, 8);
    }

    public static void set(MemorySegment segment, long offset, boolean[] value, int length) {
        int count = Math.min(value.length, length);
        // Each boolean takes one byte, so element i sits at offset + i.
        for (int i = 0; i < count; i++) {
            segment.set(BOOLEAN, offset + i, value[i]);
        }
        zero(segment, offset, count, length, 1);
    }

    public static byte getByte(MemorySegment segment, long offset) {
        return segment.get(BYTE, offset);
    }

    public static short getShort(MemorySegment segment, long offset) {
        return segment.get(SHORT, offset);
    }

    public static int getInt(MemorySegment segment, long offset) {
        return segment.get(INT, offset);
    }

    public static long getLong(MemorySegment segment, long offset) {
        return segment.get(LONG, offset);
    }

    public static float getFloat(MemorySegment segment, long offset) {
        return segment.get(FLOAT, offset);
    }

    public static double getDouble(MemorySegment segment, long offset) {
        return segment.get(DOUBLE, offset);
    }

    public static boolean getBoolean(MemorySegment segment, long offset) {
        return segment.get(BOOLEAN, offset);
    }

    /**
     * The UTF-8 text up to the first NUL, reading no more than size bytes.
     */
    public static String getString(MemorySegment segment, long offset, int size) {
        int length = 0;
        // The scan stops at the first NUL or after size bytes, so a full field without a NUL is
        // still read as size bytes of text.
        while (length < size && segment.get(BYTE, offset + length) != 0) {
            length++;
        }
        byte[] bytes = new byte[length];
        MemorySegment.copy(segment, BYTE, offset, bytes, 0, length);
        // The bytes are decoded as UTF-8; the NUL itself is not part of the result.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] getByteArray(MemorySegment segment, long offset, int length) {
        // The result always has exactly length elements, whatever is stored in the segment.
        byte[] values = new byte[length];
        MemorySegment.copy(segment, BYTE, offset, values, 0, length);
        return values;
    }

    public static short[] getShortArray(MemorySegment segment, long offset, int length) {
        short[] values = new short[length];
        MemorySegment.copy(segment, SHORT, offset, values, 0, length);
        return values;
    }

    public static int[] getIntArray(MemorySegment segment, long offset, int length) {
        int[] values = new int[length];
        MemorySegment.copy(segment, INT, offset, values, 0, length);
        return values;
    }

    public static long[] getLongArray(MemorySegment segment, long offset, int length) {
        long[] values = new long[length];
        MemorySegment.copy(segment, LONG, offset, values, 0, length);
        return values;
    }

    public static float[] getFloatArray(MemorySegment segment, long offset, int length) {
        float[] values = new float[length];
        MemorySegment.copy(segment, FLOAT, offset, values, 0, length);
        return values;
    }

    public static double[] getDoubleArray(MemorySegment segment, long offset, int length) {
        double[] values = new double[length];
        MemorySegment.copy(segment, DOUBLE, offset, values, 0, length);
        return values;
    }

    public static boolean[] getBooleanArray(MemorySegment segment, long offset, int length) {
        boolean[] values = new boolean[length];
        for (int i = 0; i < length; i++) {
            // Booleans are read one byte at a time, matching how they are written.
            values[i] = segment.get(BOOLEAN, offset + i);
        }
        return values;
    }

    public static byte getByteAtIndex(MemorySegment segment, long offset, int index) {
        return segment.get(BYTE, offset + index);
    }

    public static short getShortAtIndex(MemorySegment segment, long offset, int index) {
        // The 2L makes the product a long, so a large index cannot overflow int before it is added
        // to offset.
        return segment.get(SHORT, offset + 2L * index);
    }

    public static int getIntAtIndex(MemorySegment segment, long offset, int index) {
        return segment.get(INT, offset + 4L * index);
    }

    public static long getLongAtIndex(MemorySegment segment, long offset, int index) {
        return segment.get(LONG, offset + 8L * index);
    }

    public static float getFloatAtIndex(MemorySegment segment, long offset, int index) {
        return segment.get(FLOAT, offset + 4L * index);
    }

    public static double getDoubleAtIndex(MemorySegment segment, long offset, int index) {
        return segment.get(DOUBLE, offset + 8L * index);
    }

    public static boolean getBooleanAtIndex(MemorySegment segment, long offset, int index) {
        return segment.get(BOOLEAN, offset + index);
    }

    public static void setByteAtIndex(MemorySegment segment, long offset, int index, byte value) {
        segment.set(BYTE, offset + index, value);
    }

    public static void setShortAtIndex(MemorySegment segment, long offset, int index, short value) {
        segment.set(SHORT, offset + 2L * index, value);
    }

    public static void setIntAtIndex(MemorySegment segment, long offset, int index, int value) {
        segment.set(INT, offset + 4L * index, value);
    }

    public static void setLongAtIndex(MemorySegment segment, long offset, int index, long value) {
        segment.set(LONG, offset + 8L * index, value);
    }

    public static void setFloatAtIndex(MemorySegment segment, long offset, int index, float value) {
        segment.set(FLOAT, offset + 4L * index, value);
    }

    public static void setDoubleAtIndex(MemorySegment segment, long offset, int index, double value) {
        segment.set(DOUBLE, offset + 8L * index, value);
    }

    public static void setBooleanAtIndex(MemorySegment segment, long offset, int index, boolean value) {
        segment.set(BOOLEAN, offset + index, value);
    }

    /**
     * Zeroes the elements from count to length, so a shorter array leaves no old values behind.
     */
    private static void zero(MemorySegment segment, long offset, int count, int length, int width) {
        if (count < length) {
            // The casts to long keep the slice start and size from overflowing int; for an int[]
            // with count 2 and length 4, the slice starts at offset + 8 and spans 8 bytes.
            segment.asSlice(offset + (long) count * width, (long) (length - count) * width).fill((byte) 0);
        }
    }
}
