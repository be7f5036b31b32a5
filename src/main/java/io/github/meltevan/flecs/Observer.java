package io.github.meltevan.flecs;

/**
 * An observer registered with a world, made by one of ObserverBuilder's each or eachView
 * overloads; its callback runs when one of its events happens to an entity that has all its terms.
 */
public final class Observer extends Id {

    Observer(World world, long id) {
        super(world, id);
    }
}
