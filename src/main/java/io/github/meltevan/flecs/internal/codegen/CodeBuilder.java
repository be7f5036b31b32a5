/*
 * Collects generated Java source text in one StringBuilder, with fixed four- and eight-space
 * indents; toString returns everything appended so far.
 */
package io.github.meltevan.flecs.internal.codegen;

/**
 * Accumulates generated source text; every method but toString returns this builder for chaining.
 */
public final class CodeBuilder {
    private final StringBuilder text = new StringBuilder();

    public CodeBuilder append(String value) {
        this.text.append(value);
        return this;
    }

    public CodeBuilder append(long value) {
        this.text.append(value);
        return this;
    }

    public CodeBuilder newline() {
        this.text.append('\n');
        return this;
    }

    public CodeBuilder indent4() {
        this.text.append("    ");
        return this;
    }

    public CodeBuilder indent8() {
        this.text.append("        ");
        return this;
    }

    @Override
    public String toString() {
        // The builder can keep being appended to after this call; each toString returns the full
        // text up to that point.
        return this.text.toString();
    }
}
