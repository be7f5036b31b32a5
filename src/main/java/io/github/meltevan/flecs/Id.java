package io.github.meltevan.flecs;

/**
 * A flecs id of one world: an entity, a component or another id.
 */
public class Id {
    protected final World world;
    protected final long id;

    protected Id(World world, long id) {
        this.world = world;
        this.id = id;
    }

    public long id() {
        return this.id;
    }
}
