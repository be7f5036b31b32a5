/*
 * Handles each @Component element in a compile round: anything other than a record gets an error,
 * and each record has its instance fields collected in declaration order. A check runs first that
 * stops generation if any array field lacks its length annotation. Each of the four generators
 * then builds one SourceFile from the same record and field list, and the text is written through
 * the Filer.
 */
package io.github.meltevan.flecs.processor;

import io.github.meltevan.flecs.internal.codegen.SourceFile;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * Turns each @Component record into its Component, View, MutView and RowView classes, written
 * beside the record through the Filer.
 */
@SupportedAnnotationTypes("io.github.meltevan.flecs.annotation.Component")
public class ComponentProcessor extends AbstractProcessor {

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Declares support for whatever source version the running compiler supports.
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        for (TypeElement annotation : annotations) {
            for (Element element : roundEnv.getElementsAnnotatedWith(annotation)) {
                // The error is attached to the element itself, and the loop moves on to the other
                // annotated elements.
                if (element.getKind() != ElementKind.RECORD) {
                    this.processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                        "@Component applies to records only", element);
                    continue;
                }
                this.generate((TypeElement) element);
            }
        }
        // Returning true claims the annotation, so no later processor is asked to handle it.
        return true;
    }

    private void generate(TypeElement recordElement) {
        // A record's instance fields are its components, in declaration order.
        List<VariableElement> fields = new ArrayList<>();
        for (VariableElement field : ElementFilter.fieldsIn(recordElement.getEnclosedElements())) {
            // Static fields are skipped because they are not part of a record's component data.
            if (!field.getModifiers().contains(Modifier.STATIC)) {
                fields.add(field);
            }
        }

        List<AbstractGenerator> generators = List.of(new ComponentGenerator(), new ComponentViewGenerator(),
            new ComponentMutViewGenerator(), new ComponentRowViewGenerator());
        for (AbstractGenerator generator : generators) {
            // The messager must be set before the check below, because getArrayLength reports
            // through it.
            generator.setMessager(this.processingEnv.getMessager());
        }

        // Each missing @FixedArray is reported once, here; the record then gets no classes.
        boolean valid = true;
        for (VariableElement field : fields) {
            // An array field is recognised by the "[]" suffix of its type's text; any generator
            // can do the check, since getArrayLength is shared.
            if (field.asType().toString().endsWith("[]") && generators.get(0).getArrayLength(field) < 0) {
                valid = false;
            }
        }
        if (!valid) {
            return;
        }

        for (AbstractGenerator generator : generators) {
            SourceFile sourceFile = generator.generate(recordElement, fields);
            try {
                // Passing recordElement as the originating element ties the generated file to the
                // record it came from.
                JavaFileObject file = this.processingEnv.getFiler()
                    .createSourceFile(sourceFile.qualifiedName(), recordElement);
                try (Writer writer = file.openWriter()) {
                    writer.write(sourceFile.content());
                }
            } catch (IOException e) {
                // A failed write is reported as a compile error, and the remaining generators
                // still run.
                this.processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                    "Cannot write " + sourceFile.qualifiedName() + ": " + e.getMessage(), recordElement);
            }
        }
    }
}
