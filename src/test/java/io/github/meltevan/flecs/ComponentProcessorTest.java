/*
 * Checks the classes generated for the CodegenKinds record: the Component's write and read, the
 * MutView's chained setters, the View's getters and the RowView's offsets and sizes. Values go in
 * through one generated class and come back through another or through the layout, so any two of
 * them that disagree fail a test. The last test runs the system Java compiler in memory with
 * ComponentProcessor on a record whose array field lacks @FixedArray, and expects exactly one
 * error, placed on that field.
 */
package io.github.meltevan.flecs;

import io.github.meltevan.flecs.annotation.Component;
import io.github.meltevan.flecs.annotation.FixedArray;
import io.github.meltevan.flecs.annotation.FixedString;
import io.github.meltevan.flecs.processor.ComponentProcessor;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The classes that ComponentProcessor generates for a record with every supported field kind.
 */
class ComponentProcessorTest {
    private static final CodegenKinds SAMPLE = new CodegenKinds((byte) -7, (short) 300, 70000, 1L << 40,
        1.5f, -2.25, true, "héllo", "default size",
        new byte[] {1, 2, 3}, new short[] {-4, 5}, new int[] {6, 7, 8, 9}, new long[] {1L << 33, -1},
        new float[] {0.5f, 1.5f}, new double[] {2.5, -3.5}, new boolean[] {true, false, true});

    @Test
    void componentWritesAndReadsEveryFieldKind() {
        CodegenKindsComponent component = CodegenKindsComponent.getInstance();
        try (Arena arena = Arena.ofConfined()) {
            // Room for two rows, aligned to 8 for the long and double fields; the write and read
            // below use the second row, at offset size(), so a nonzero offset argument is
            // exercised.
            MemorySegment segment = arena.allocate(component.size() * 2, 8);
            component.write(segment, component.size(), SAMPLE);
            assertSameValues(SAMPLE, component.read(segment, component.size()));
        }
    }

    @Test
    void mutViewWritesWhatViewAndComponentRead() throws Exception {
        CodegenKindsComponent component = CodegenKindsComponent.getInstance();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment segment = arena.allocate(component.layout());
            CodegenKindsMutView mutView = new CodegenKindsMutView();
            mutView.setBaseAddress(segment.address());
            // Each setter returns the view, so one chain writes every field; array elements go in
            // one index at a time, with the same values as SAMPLE, so the component must read back
            // exactly SAMPLE.
            mutView.b((byte) -7).s((short) 300).i(70000).l(1L << 40).f(1.5f).d(-2.25).z(true)
                .name("héllo").dflt("default size")
                .bytes(0, (byte) 1).bytes(1, (byte) 2).bytes(2, (byte) 3).shorts(0, (short) -4).shorts(1, (short) 5)
                .ints(0, 6).ints(1, 7).ints(2, 8).ints(3, 9).longs(0, 1L << 33).longs(1, -1)
                .floats(0, 0.5f).floats(1, 1.5f).doubles(0, 2.5).doubles(1, -3.5)
                .flags(0, true).flags(1, false).flags(2, true);
            assertSameValues(SAMPLE, component.read(segment, 0));

            CodegenKindsView view = new CodegenKindsView();
            view.setBaseAddress(segment.address());
            // Each record component is checked by name through reflection: arrays through the
            // generated nameLength() and name(int) getters element by element, others through
            // name(). The boxed results compare equal only when the View returns the record's own
            // primitive type.
            for (RecordComponent rc : CodegenKinds.class.getRecordComponents()) {
                Object expected = rc.getAccessor().invoke(SAMPLE);
                if (expected.getClass().isArray()) {
                    int length = (int) CodegenKindsView.class.getMethod(rc.getName() + "Length").invoke(view);
                    assertEquals(Array.getLength(expected), length, rc.getName());
                    for (int k = 0; k < length; k++) {
                        Object actual = CodegenKindsView.class.getMethod(rc.getName(), int.class).invoke(view, k);
                        assertEquals(Array.get(expected, k), actual, rc.getName() + "[" + k + "]");
                    }
                } else {
                    assertEquals(expected, CodegenKindsView.class.getMethod(rc.getName()).invoke(view), rc.getName());
                }
            }
        }
    }

    @Test
    void longStringsAndArraysAreCutToTheirFixedSize() {
        CodegenKindsComponent component = CodegenKindsComponent.getInstance();
        // Each long value exceeds its size: name has 12 characters for 8 bytes, dflt 40 for 32,
        // and ints 6 elements for 4; the other arrays have exactly their lengths.
        CodegenKinds tooLong = new CodegenKinds((byte) 0, (short) 0, 0, 0, 0, 0, false, "abcdefghijkl",
            "x".repeat(40), new byte[3], new short[2], new int[] {1, 2, 3, 4, 5, 6}, new long[2],
            new float[2], new double[2], new boolean[3]);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment segment = arena.allocate(component.layout());
            component.write(segment, 0, tooLong);
            CodegenKinds read = component.read(segment, 0);
            // 7 bytes and the NUL fill the 8 of name; dflt takes the default size of 32.
            assertEquals("abcdefg", read.name());
            assertEquals("x".repeat(31), read.dflt());
            assertArrayEquals(new int[] {1, 2, 3, 4}, read.ints());

            // A 2-byte character split by the cut is dropped whole; the next field keeps its value.
            component.write(segment, 0, SAMPLE);
            CodegenKindsMutView mutView = new CodegenKindsMutView();
            mutView.setBaseAddress(segment.address());
            // "aaéééé" is 10 UTF-8 bytes and 7 fit before the NUL: a, a and two é take 6, and the
            // third é would need bytes 7 and 8, so it is dropped and 6 bytes are kept.
            mutView.name("aaéééé");
            assertEquals("aaéé", component.read(segment, 0).name());
            assertEquals("default size", component.read(segment, 0).dflt());
        }
    }

    @Test
    void rowViewSizesAndOffsetsMatchTheLayout() throws Exception {
        MemoryLayout layout = CodegenKindsComponent.getInstance().layout();
        CodegenKindsRowView rowView = new CodegenKindsRowView();
        // The RowView's size, and for every record component its nameOffset() and nameSize(), must
        // equal the layout's byteSize, byteOffset and selected element size, found by the same
        // name as a group element.
        assertEquals(layout.byteSize(), rowView.size());
        for (RecordComponent rc : CodegenKinds.class.getRecordComponents()) {
            MemoryLayout.PathElement path = MemoryLayout.PathElement.groupElement(rc.getName());
            assertEquals(layout.byteOffset(path), CodegenKindsRowView.class.getMethod(rc.getName() + "Offset").invoke(rowView), rc.getName());
            assertEquals(layout.select(path).byteSize(), CodegenKindsRowView.class.getMethod(rc.getName() + "Size").invoke(rowView), rc.getName());
        }
        // Each field is padded to its alignment, as in C, and the row to the largest alignment.
        assertEquals(List.of(0L, 2L, 4L, 8L), List.of(rowView.bOffset(), rowView.sOffset(), rowView.iOffset(), rowView.lOffset()));
        assertEquals(0, layout.byteSize() % 8);
    }

    @Test
    void arrayWithoutFixedArrayIsACompileError(@TempDir Path out) throws Exception {
        // The int field needs no annotation; only the int[] field lacks @FixedArray, so exactly
        // one error is expected.
        String source = "package q;\n"
            + "@io.github.meltevan.flecs.annotation.Component\n"
            + "record Bad(int x, int[] values) {}\n";
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///q/Bad.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // The class path is the directory or jar holding the Component annotation, found from its
        // code source, so the source can name the annotations.
        String classes = Path.of(Component.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // -d and -s send class files and any generated sources into the temporary directory;
        // setProcessors makes the task run this processor instance rather than discovering
        // processors.
        JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics,
            List.of("-classpath", classes, "-d", out.toString(), "-s", out.toString()), null, List.of(file));
        task.setProcessors(List.of(new ComponentProcessor()));

        assertFalse(task.call());
        List<Diagnostic<? extends JavaFileObject>> errors = diagnostics.getDiagnostics().stream()
            .filter(d -> d.getKind() == Diagnostic.Kind.ERROR).toList();
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).getMessage(null).contains("@FixedArray"));
        // getPosition is the character offset into the source, so this checks that the error
        // points at the values parameter name.
        assertTrue(source.startsWith("values", (int) errors.get(0).getPosition()));
    }

    private static void assertSameValues(CodegenKinds expected, CodegenKinds actual) {
        for (RecordComponent rc : CodegenKinds.class.getRecordComponents()) {
            try {
                // Objects.deepEquals compares the primitive arrays by content; a reflection
                // failure becomes an AssertionError so the helper needs no throws clause.
                assertTrue(Objects.deepEquals(rc.getAccessor().invoke(expected), rc.getAccessor().invoke(actual)), rc.getName());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/**
 * Every supported field kind, in an order that needs padding.
 */
@Component
record CodegenKinds(byte b, short s, int i, long l, float f, double d, boolean z,
        @FixedString(length = 8) String name, String dflt,
        @FixedArray(length = 3) byte[] bytes, @FixedArray(length = 2) short[] shorts,
        @FixedArray(length = 4) int[] ints, @FixedArray(length = 2) long[] longs,
        @FixedArray(length = 2) float[] floats, @FixedArray(length = 2) double[] doubles,
        @FixedArray(length = 3) boolean[] flags) {
}
