/*
 * Callback taking a long entity id and one view bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView1WithEntityCallback<VA extends ComponentView> {
    void accept(long entity, VA viewA);
}
