package io.github.meltevan.flecs.callback;

/**
 * Functional interface for the on_replace lifecycle hook.
 *
 * <p>This callback is invoked when a component value is explicitly replaced,
 * providing both the old and new values.</p>
 *
 * @param <T> the component type
 */
@FunctionalInterface
public interface ReplaceHookCallback<T> {
    /**
     * Invokes the on_replace hook implementation.
     *
     * @param oldComponents the previous component values
     * @param newComponents the new component values
     */
    void invoke(T[] oldComponents, T[] newComponents);
}
