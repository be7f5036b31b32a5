package io.github.meltevan.flecs.processor;

import io.github.meltevan.flecs.annotation.FixedArray;
import io.github.meltevan.flecs.annotation.FixedString;

import javax.annotation.processing.Messager;
import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.RecordComponentElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.tools.Diagnostic;

/**
 * What the generators share. The fields they get are the record's instance fields; @FixedString
 * and @FixedArray target record components only, so they are read from the record component of
 * the same name.
 */
public abstract class AbstractGenerator implements Generator {
    private Messager messager;

    /**
     * Where a missing @FixedArray is reported; the processor sets it before generating.
     */
    public void setMessager(Messager messager) {
        this.messager = messager;
    }

    protected String getPackageName(TypeElement recordElement) {
        Element element = recordElement;
        while (!(element instanceof PackageElement)) {
            element = element.getEnclosingElement();
        }
        return ((PackageElement) element).getQualifiedName().toString();
    }

    /**
     * The @FixedString length, or ComponentGenerator.DEFAULT_STRING_SIZE without one.
     */
    protected int getStringSize(VariableElement field) {
        FixedString fixedString = this.recordComponent(field).getAnnotation(FixedString.class);
        return fixedString != null ? fixedString.length() : ComponentGenerator.DEFAULT_STRING_SIZE;
    }

    /**
     * The @FixedArray length; without one, a compile error on the record component and -1.
     */
    protected int getArrayLength(VariableElement field) {
        RecordComponentElement component = this.recordComponent(field);
        FixedArray fixedArray = component.getAnnotation(FixedArray.class);
        if (fixedArray == null) {
            this.messager.printMessage(Diagnostic.Kind.ERROR,
                "Array field '" + field.getSimpleName() + "' needs @FixedArray(length)", component);
            return -1;
        }
        return fixedArray.length();
    }

    /**
     * The MemoryAccess method that reads a value of the given type, e.g. int[] gives getIntArray.
     */
    protected String getGetterMethod(String typeName) {
        return switch (typeName) {
            case "byte" -> "getByte";
            case "short" -> "getShort";
            case "int" -> "getInt";
            case "long" -> "getLong";
            case "float" -> "getFloat";
            case "double" -> "getDouble";
            case "boolean" -> "getBoolean";
            case "byte[]" -> "getByteArray";
            case "short[]" -> "getShortArray";
            case "int[]" -> "getIntArray";
            case "long[]" -> "getLongArray";
            case "float[]" -> "getFloatArray";
            case "double[]" -> "getDoubleArray";
            case "boolean[]" -> "getBooleanArray";
            case "java.lang.String" -> "getString";
            default -> throw new IllegalArgumentException("Unsupported type: " + typeName);
        };
    }

    private RecordComponentElement recordComponent(VariableElement field) {
        TypeElement record = (TypeElement) field.getEnclosingElement();
        for (RecordComponentElement component : record.getRecordComponents()) {
            if (component.getSimpleName().contentEquals(field.getSimpleName())) {
                return component;
            }
        }
        throw new IllegalArgumentException("No record component for field " + field.getSimpleName());
    }
}
