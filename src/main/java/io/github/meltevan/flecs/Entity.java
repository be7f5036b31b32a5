package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * An entity of a world, from World.entity; its components are added by insert and set.
 */
public final class Entity extends EntityBase<Entity> {

    public Entity(World world, long id) {
        super(world, id);
    }

    /**
     * Writes the record into the world's component buffer and hands it to the native set, which
     * adds the component if it is missing and copies the value.
     */
    @SuppressWarnings("unchecked")
    public <T> Entity set(T value) {
        Class<T> componentClass = (Class<T>) value.getClass();
        int index = ComponentMap.getIndex(componentClass);
        Component<T> component = this.world.componentRegistry().getComponent(index, componentClass);
        long componentId = this.world.componentRegistry().getComponentId(index, componentClass);

        long size = component.size();
        MemorySegment buffer = this.world.buffers().componentBuffer().ensure(size);
        component.write(buffer, 0L, value);
        flecs_h.ecs_set_id(this.world.worldSeg(), this.id, componentId, size, buffer);
        return this;
    }
}
