/*
 * Callback that receives an Iter, an int index and one component value.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component1WithIterCallback<A> {
    void accept(Iter iter, int index, A a);
}
