package io.github.meltevan.flecs.internal.codegen;

import java.util.ArrayList;
import java.util.List;

/**
 * One generated Java source file: its package, class name and the text written for it.
 */
public final class SourceFile {
    private final String packageName;
    private final String className;
    private final String content;

    private SourceFile(String packageName, String className, String content) {
        this.packageName = packageName;
        this.className = className;
        this.content = content;
    }

    public static Builder builder(String packageName, String className) {
        return new Builder(packageName, className);
    }

    /**
     * The fully qualified name of the class, as the Filer takes it.
     */
    public String qualifiedName() {
        return this.packageName + "." + this.className;
    }

    /**
     * The whole file: comment, package, imports, then the class body.
     */
    public String content() {
        return this.content;
    }

    /**
     * Collects the parts of a file; imports are written in the order they were added.
     */
    public static final class Builder {
        private final String packageName;
        private final String className;
        private final List<String> imports = new ArrayList<>();
        private String fileComment;
        private String classBody = "";

        private Builder(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }

        public Builder fileComment(String comment) {
            this.fileComment = comment;
            return this;
        }

        public Builder addImport(String qualifiedName) {
            this.imports.add(qualifiedName);
            return this;
        }

        public Builder classBody(String body) {
            this.classBody = body;
            return this;
        }

        public SourceFile build() {
            CodeBuilder text = new CodeBuilder();
            if (this.fileComment != null) {
                text.append("// ").append(this.fileComment).newline();
            }
            text.append("package ").append(this.packageName).append(";").newline().newline();
            for (String name : this.imports) {
                text.append("import ").append(name).append(";").newline();
            }
            if (!this.imports.isEmpty()) {
                text.newline();
            }
            text.append(this.classBody);
            return new SourceFile(this.packageName, this.className, text.toString());
        }
    }
}
