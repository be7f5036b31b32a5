package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.util.HashMap;
import java.util.Map;

/**
 * The components of one world: each class's Component and its native id, registered with the world
 * on first use.
 */
public final class ComponentRegistry {
    /**
     * Classes outside ComponentMap, resolved once through their generated <R>Component.
     */
    private static final ClassValue<Component<?>> GENERATED = new ClassValue<>() {
        @Override
        protected Component<?> computeValue(Class<?> type) {
            String name = type.getPackageName() + "." + type.getSimpleName() + "Component";
            try {
                Class<?> generated = Class.forName(name, true, type.getClassLoader());
                return (Component<?>) generated.getMethod("getInstance").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName() + " has no generated " + name, e);
            }
        }
    };

    private final World world;
    /**
     * Ids of ComponentMap's components by index; 0 until registered.
     */
    private final long[] ids = new long[ComponentMap.size()];
    private final Map<Class<?>, Long> otherIds = new HashMap<>();

    ComponentRegistry(World world) {
        this.world = world;
    }

    public <T> Component<T> getComponent(Class<T> componentClass) {
        return this.getComponent(ComponentMap.getIndex(componentClass), componentClass);
    }

    /**
     * The index is ComponentMap.getIndex(componentClass): -1 for a class that ComponentMap doesn't
     * hold.
     */
    @SuppressWarnings("unchecked")
    public <T> Component<T> getComponent(int index, Class<T> componentClass) {
        return (index >= 0) ? ComponentMap.getInstanceByIndex(index) : (Component<T>) GENERATED.get(componentClass);
    }

    public long getComponentId(int index, Class<?> componentClass) {
        if (index >= 0) {
            if (this.ids[index] == 0L) {
                this.ids[index] = this.register(index, componentClass);
            }
            return this.ids[index];
        }
        Long id = this.otherIds.get(componentClass);
        if (id == null) {
            id = this.register(index, componentClass);
            this.otherIds.put(componentClass, id);
        }
        return id;
    }

    /**
     * Registers the class under its name with its layout's size and alignment; size 0 makes a tag.
     */
    private long register(int index, Class<?> componentClass) {
        MemoryLayout layout = this.getComponent(index, componentClass).layout();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment desc = ecs_component_desc_t.allocate(arena);
            MemorySegment type = ecs_component_desc_t.type(desc);
            ecs_type_info_t.size(type, (int) layout.byteSize());
            ecs_type_info_t.alignment(type, (int) layout.byteAlignment());
            ecs_type_info_t.name(type, arena.allocateFrom(componentClass.getName()));
            return flecs_h.ecs_component_init(this.world.worldSeg(), desc);
        }
    }
}
