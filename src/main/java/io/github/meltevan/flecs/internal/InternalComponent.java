package io.github.meltevan.flecs.internal;

import io.github.meltevan.flecs.annotation.Component;

/**
 * The library's own component, in ComponentMap's slot 0; it holds no fields.
 */
@Component
public record InternalComponent() {
}
