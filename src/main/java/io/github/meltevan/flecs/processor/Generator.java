/*
 * Defines a one-method contract that turns a type element and a list of variable elements into a
 * SourceFile.
 */
package io.github.meltevan.flecs.processor;

import io.github.meltevan.flecs.internal.codegen.SourceFile;

import java.util.List;

import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public interface Generator {
    SourceFile generate(TypeElement recordElement, List<VariableElement> fields);
}
