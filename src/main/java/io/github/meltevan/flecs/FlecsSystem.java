package io.github.meltevan.flecs;

/**
 * A system registered with a world, made by one of SystemBuilder's each or eachView overloads;
 * World.progress runs it.
 */
public final class FlecsSystem extends Id {

    FlecsSystem(World world, long id) {
        super(world, id);
    }
}
