package io.github.meltevan.flecs;

/**
 * Receives the row's entity, as a long, ahead of the five views.
 */
@FunctionalInterface
public interface ComponentView5WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> {
    void accept(long entity, VA va, VB vb, VC vc, VD vd, VE ve);
}
