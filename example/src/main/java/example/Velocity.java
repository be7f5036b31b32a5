package example;

import io.github.meltevan.flecs.annotation.Component;

/**
 * How far an entity moves at each progress.
 */
@Component
public record Velocity(float dx, float dy) {
}
