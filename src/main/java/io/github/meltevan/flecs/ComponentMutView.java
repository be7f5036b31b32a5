/*
 * View type that extends ComponentView and declares no methods of its own.
 */
package io.github.meltevan.flecs;

public interface ComponentMutView extends ComponentView {
}
