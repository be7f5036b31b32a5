/*
 * Callback taking one view bounded by ComponentView and returning nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView1Callback<VA extends ComponentView> {
    void accept(VA viewA);
}
