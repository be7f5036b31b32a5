package example;

import io.github.meltevan.flecs.annotation.Component;

/**
 * Where an entity is.
 */
@Component
public record Position(float x, float y) {
}
