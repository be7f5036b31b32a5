package io.github.meltevan.flecs;

/**
 * Receives the iterator and the index of a row within its batch, with no component values.
 */
@FunctionalInterface
public interface IterWithIndexCallback {
    void accept(Iter iter, int index);
}
